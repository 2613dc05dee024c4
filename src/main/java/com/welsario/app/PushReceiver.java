/*
 * Handles an opened push. It copies buzzID and pushType from the Parse payload into static
 * Configurations fields, then starts Home so that screen can read them.
 */
package com.welsario.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened push: keeps its buzzID and pushType for Home, which then opens BuzzDetails or Chats.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getStringExtra("com.parse.Data");
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                // optString returns an empty string for a missing key, so an older value is
                // cleared. A malformed payload leaves both fields unchanged.
                Configurations.buzzIDFromPush = json.optString("buzzID", "");
                Configurations.pushTypeFromPush = json.optString("pushType", "");
            } catch (JSONException e) {
                Log.i(Configurations.TAG, "PUSH DATA: " + e.getMessage());
            }
        }

        Intent homeIntent = new Intent(context, Home.class);
        // A receiver's Context is not an activity, so starting one needs NEW_TASK.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
    }
}
