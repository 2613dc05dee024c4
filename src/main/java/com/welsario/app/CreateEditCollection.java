/*
 * Lets the user create a new collection record in the Parse backend or edit an existing one. Edit
 * mode is chosen when the launching intent carries any extras, and the "objectID" extra names the
 * record to load. In edit mode onCreate loads the object before it returns, fills both fields and
 * wires the member and delete buttons. Done checks both fields, builds or updates the object, sets
 * the owner and saves it in the background. A new collection also caches a Wallet as JSON in
 * shared preferences and then opens CollectionMembers, while an edit sets
 * Configurations.mustReload and closes the screen.
 */
package com.welsario.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;
import java.util.Objects;

public class CreateEditCollection extends AppCompatActivity {
    /**
     * Holds the activity itself so the anonymous listeners and callbacks below can pass it
     * wherever a Context is needed.
     */
    Context ctx = this;
    TextView titleTxt;
    EditText nameTxt, descriptionTxt;
    Button manageMembersButton, deleteButton, backButton, doneButton;
    /**
     * Null means create mode; it is set in onCreate when an objectID is passed, or built in the
     * Done handler on the first save. After that first save it stays non-null, so a later Done tap
     * on this screen takes the edit branch.
     */
    ParseObject collObj;

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on first start and on every return to this screen. When another screen has
        // raised mustDismiss, the flag is cleared so it closes one screen per setting, and
        // mustReload is raised so a screen that checks it on start will query again.
        if (Configurations.mustDismiss) {
            Configurations.mustDismiss = false;
            Configurations.mustReload = true;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.create_edit_collection);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Code per cambiare i colori della status bar (parte superiore dello smartphone), solo su Android Lollipop e successivi
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY)); }

        titleTxt = findViewById(R.id.cecTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        nameTxt = findViewById(R.id.cecNameTxt);
        nameTxt.setTypeface(Configurations.popRegular);
        descriptionTxt = findViewById(R.id.cecDescriptionTxt);
        descriptionTxt.setTypeface(Configurations.popRegular);

        manageMembersButton = findViewById(R.id.cecManageMembersButton);
        manageMembersButton.setTypeface(Configurations.popBold);
        deleteButton = findViewById(R.id.cecDeleteButton);
        deleteButton.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.cecBackButton);
        doneButton = findViewById(R.id.cecDoneButton);
        doneButton.setTypeface(Configurations.popBold);

        // Qui controllo se mi vine passato un parametro
        Bundle extras = getIntent().getExtras();
        // Any extras at all select edit mode; the record id is then read from the "objectID" key.
        if (extras != null) {

            // 1. Mi faccio passare ciò che mi viene passato
            String objID = extras.getString("objectID");

            // 2. Faccio il download del botto
            collObj = ParseObject.createWithoutData(Configurations.COLLECTIONS_CLASS_NAME, objID);
            try {
                // fetchIfNeeded blocks until the object is loaded. If it throws, the catch shows the
                // error and hides the buttons: Done would save the unloaded object over the stored
                // one, and the member and delete buttons get no listeners.
                collObj.fetchIfNeeded().getParseObject(Configurations.COLLECTIONS_CLASS_NAME);

                // 3. Se sono qui ho capito che devo editare un oggetto già esistente
                titleTxt.setText("Edit Collection");
                // Runs only after the fetch has succeeded, so getString in showCollectionDetails
                // reads loaded values.
                showCollectionDetails();

                manageMembersButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, CollectionMembers.class);
                        // Passing isEditingMembers true tells CollectionMembers it was opened from
                        // an existing collection; the launch after a first save passes only
                        // objectID.
                        Bundle bundle = new Bundle(); bundle.putString("objectID", collObj.getObjectId()); bundle.putBoolean("isEditingMembers", true); intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        // setCancelable(false) means the dialog closes only through Delete or
                        // Cancel, and Cancel does nothing else.
                        builder.setMessage("Are you sure you want to delete this Collection?")
                                .setTitle(R.string.app_name)
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Configurations.showHUD(ctx);
                                        collObj.deleteInBackground(new DeleteCallback() {
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // Both flags are raised before finish, so a screen
                                                    // beneath that checks mustDismiss on start, as this
                                                    // class does, also closes, and mustReload asks for a
                                                    // fresh query.
                                                    Configurations.hideHUD(); Configurations.mustDismiss = true; Configurations.mustReload = true; finish();
                                                } else {
                                                    Configurations.hideHUD(); Configurations.simpleAlert(e.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .setCancelable(false)
                                .setIcon(R.drawable.logo);
                        AlertDialog dialog = builder.create(); dialog.show();
                    }
                });


            } catch (ParseException e) {
                Configurations.simpleAlert(e.getMessage(), ctx);
                manageMembersButton.setVisibility(View.INVISIBLE); deleteButton.setVisibility(View.INVISIBLE); doneButton.setVisibility(View.INVISIBLE);
            }

        } else {
            // Devo creare una nuova Room
            titleTxt.setText("Create Room");
            // Create mode has no stored object yet, so member management and delete are hidden,
            // and only Done is left to act.
            manageMembersButton.setVisibility(View.INVISIBLE); deleteButton.setVisibility(View.INVISIBLE);
        }

        // Tap fatto sul pulsante Done
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // matches("") is true only for empty text, so if either field is empty an alert is
                // shown and the method returns before the HUD appears.
                if (nameTxt.getText().toString().matches("") || descriptionTxt.getText().toString().matches("")) { Configurations.simpleAlert("Please enter a Name and a Description of your Collection.", ctx); return; }
                // The HUD shown here is hidden on both the success and the error path of the save
                // callback.
                Configurations.showHUD(ctx); dismissKeyboard();

                ParseUser currUser = ParseUser.getCurrentUser();

                boolean isNewCollection = false;

                if (collObj == null) {
                    collObj = new ParseObject(Configurations.COLLECTIONS_CLASS_NAME);

                    // Aggiungo l'utente corrente come membro del gruppo (Perché il gruppo è appena stato creato dunque l'utente è attivamente membro del gruppo)
                    List<String> membersArray = java.util.Collections.singletonList(currUser.getObjectId());
                    // A new collection starts with a single member, the creator's objectId.
                    collObj.put(Configurations.COLLECTIONS_MEMBERS, membersArray);

                    SharedPreferences mPreferences = getApplicationContext().getSharedPreferences("WelsarioPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = mPreferences.edit();
                    // The Wallet takes the typed name and a message count of 0, is turned into
                    // JSON by Gson and stored under "UserRoom" in the "WelsarioPref" preferences.
                    // apply() writes in the background, and this runs before the save below is
                    // started.
                    Wallet currentRoom = new Wallet(); currentRoom.setName(nameTxt.getText().toString()); currentRoom.setMsg(0);
                    Gson gson = new Gson(); String json = gson.toJson(currentRoom);
                    mEditor.putString("UserRoom", json); mEditor.apply();

                    isNewCollection = true;
                } else {

                    // In edit mode the member list fetched from the server is put back as it was.
                    List<String> membersArray = collObj.getList(Configurations.COLLECTIONS_MEMBERS);
                    collObj.put(Configurations.COLLECTIONS_MEMBERS, membersArray);

                }

                collObj.put(Configurations.COLLECTIONS_NAME, nameTxt.getText().toString());
                collObj.put(Configurations.COLLECTIONS_DESCRIPTION, descriptionTxt.getText().toString());
                // The owner field is set to the current user on every save, edits included.
                collObj.put(Configurations.COLLECTIONS_OWNER, currUser);

                // The anonymous callback can capture only effectively final locals, so the flag is
                // copied here.
                boolean finalIsNewCollection = isNewCollection;
                collObj.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            Configurations.hideHUD();
                            // A new collection opens CollectionMembers with only objectID and
                            // leaves this screen open beneath it. An edit raises mustReload and
                            // closes the screen.
                            if (finalIsNewCollection) {
                                // Porta l'utente dentro alla pagina di aggiunta membri alla Room
                                Intent intent = new Intent(ctx, CollectionMembers.class);
                                Bundle bundle = new Bundle(); bundle.putString("objectID", collObj.getObjectId()); intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                Configurations.mustReload = true;
                                finish();
                            }
                        } else {
                            Configurations.hideHUD(); Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });

            }
        });

        nameTxt.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Se ho inserito un qualcosa e dopo quella cosa li ho inseriti un carattere di "FINE RIGA", ebbene formatto
                if(s.length() > 0 && s.subSequence(s.length()-1, s.length()).toString().equalsIgnoreCase("\n")){
                    String formattedText = nameTxt.getText().toString().replace("\n", "");

                    nameTxt.setText(formattedText); nameTxt.setSelection(nameTxt.getText().length());
                }

                // Controllo qui se è stato raggiunto il numero max di caratteri
                if (s.length() >= 25) { Configurations.simpleAlert("Title can have max 25 characters", ctx); }

                // LengthFilter stops input past 25 characters. setFilters replaces the whole
                // filter array, so it drops any filters the layout declared.
                InputFilter[] fArray = new InputFilter[1];
                fArray[0] = new InputFilter.LengthFilter(25);
                nameTxt.setFilters(fArray);
            }

            public void afterTextChanged(Editable s) {

            }
        });

        descriptionTxt.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Se ho inserito un qualcosa e dopo quella cosa li ho inseriti un carattere di "FINE RIGA", ebbene formatto
                if(s.length() > 0 && s.subSequence(s.length()-1, s.length()).toString().equalsIgnoreCase("\n")){
                    String formattedText = descriptionTxt.getText().toString().replace("\n", "");

                    descriptionTxt.setText(formattedText); descriptionTxt.setSelection(descriptionTxt.getText().length());
                }

                // Controllo qui se è stato raggiunto il numero max di caratteri
                if (s.length() >= Configurations.MAX_CHARACTERS_FOR_BUZZ) { Configurations.simpleAlert("Description can have max "+Configurations.MAX_CHARACTERS_FOR_BUZZ+" characters", ctx); }

                InputFilter[] fArray = new InputFilter[1];
                fArray[0] = new InputFilter.LengthFilter(Configurations.MAX_CHARACTERS_FOR_BUZZ);
                descriptionTxt.setFilters(fArray);
            }

            public void afterTextChanged(Editable s) {

            }
        });

        // Back closes the screen without saving and without changing any Configurations flags.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Copies the name and description from collObj into the fields, so it must be called only
     * after the object has been fetched.
     */
    void showCollectionDetails() {
        nameTxt.setText(collObj.getString(Configurations.COLLECTIONS_NAME));
        descriptionTxt.setText(collObj.getString(Configurations.COLLECTIONS_DESCRIPTION));
    }

    // Nasconde la tastiera dai campi nome e descrizione
    void dismissKeyboard() {
        // Hides the soft keyboard for the windows of both fields before the save starts.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(descriptionTxt.getWindowToken(), 0);
    }
}
