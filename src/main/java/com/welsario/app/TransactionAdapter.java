/*
 * Binds a list of TransactionModel entries to RecyclerView rows, each showing an amount and a
 * date. The adapter keeps the list it is given, not a copy, so later changes to that list appear
 * once the RecyclerView is notified.
 */
package com.welsario.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of the wallet's withdrawal history.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    private Context context;
    private ArrayList<TransactionModel> list;

    public TransactionAdapter(Context context, ArrayList<TransactionModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot set to false gives the row the parent's layout
        // params and leaves adding it to RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.cell_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransactionModel model = list.get(position);
        holder.amountTxt.setText(model.getAmount());
        holder.dateTxt.setText(model.getDate());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView amountTxt, dateTxt;

        ViewHolder(View itemView) {
            super(itemView);
            amountTxt = itemView.findViewById(R.id.ctAmountTxt);
            // Fonts are set once when a holder is created, not on every bind.
            amountTxt.setTypeface(Configurations.popBold);
            dateTxt = itemView.findViewById(R.id.ctDateTxt);
            dateTxt.setTypeface(Configurations.popRegular);
        }
    }
}
