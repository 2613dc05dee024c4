// Stand-in for the khoiron iOS-style ActionSheet: a bottom list dialog (title, items, cancel) that calls back data(text, position) on a tap.
package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid;

import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ActionSheet {

    private final Context context;
    private final List<String> data;
    private String title = "";
    private String cancelTitle = "Cancel";
    private int colorTitle = Color.GRAY;
    private int colorTitleCancel = Color.parseColor("#007AFF");
    private int colorData = Color.parseColor("#007AFF");

    public ActionSheet(Context context, List<String> data) {
        this.context = context;
        this.data = data;
    }

    public ActionSheet setTitle(String title) {
        this.title = title;
        return this;
    }

    public ActionSheet setCancelTitle(String cancelTitle) {
        this.cancelTitle = cancelTitle;
        return this;
    }

    public ActionSheet setColorTitle(int colorTitle) {
        this.colorTitle = colorTitle;
        return this;
    }

    public ActionSheet setColorTitleCancel(int colorTitleCancel) {
        this.colorTitleCancel = colorTitleCancel;
        return this;
    }

    public ActionSheet setColorData(int colorData) {
        this.colorData = colorData;
        return this;
    }

    // Builds and shows the sheet; a tap on an item dismisses it and calls back with the item's text and position.
    public void create(final ActionSheetCallBack callBack) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(8), dp(8), dp(8), dp(8));

        // Title and items
        LinearLayout itemsCard = card();
        if (title != null && !title.isEmpty()) {
            TextView titleTxt = row(title, colorTitle, 13);
            itemsCard.addView(titleTxt);
        }
        for (int i = 0; i < data.size(); i++) {
            if (itemsCard.getChildCount() > 0) itemsCard.addView(divider());
            final int position = i;
            final String text = String.valueOf(data.get(i));
            TextView itemTxt = row(text, colorData, 18);
            itemTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    callBack.data(text, position);
                }
            });
            itemsCard.addView(itemTxt);
        }
        root.addView(itemsCard);

        // Cancel
        LinearLayout cancelCard = card();
        TextView cancelTxt = row(cancelTitle, colorTitleCancel, 18);
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancelCard.addView(cancelTxt);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = dp(8);
        root.addView(cancelCard, cancelParams);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
    }

    private LinearLayout card() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(12));
        card.setBackground(background);
        return card;
    }

    private TextView row(String text, int color, int textSizeSp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(dp(12), dp(14), dp(12), dp(14));
        return textView;
    }

    private View divider() {
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return line;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
