/*
 * Fetches a video check result for one publisher and user off the main thread and hands it to a
 * callback on the main thread. execute passes the callback in, and checkVideo stores it while
 * building the path "Video/videoCheck/<publisherId>/<userId>". It then fetches that path through
 * NetworkClient and parses the JSON with MessageParser. onPostExecute passes the outcome and the
 * parsed message to notifyResult.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ayetstudios.publishersdk.interfaces.VideoCheckCallback;
import com.ayetstudios.publishersdk.messages.VideoCheckResponseMessage;

public class VideoCheckTask extends AsyncTask<VideoCheckCallback, Void, Boolean>
{
    private static final String TAG = VideoCheckTask.class.getSimpleName();

    private Context context = null;
    private VideoCheckResponseMessage responseMessage = null;
    private VideoCheckCallback callback = null;
    private String publisherId = "";
    private String userId = "";

    public VideoCheckTask(Context context, String publisherId, String userId) {
        this.context = context;
        this.publisherId = publisherId;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(VideoCheckCallback... params) {
        return checkVideo(params);
    }

    // Expects exactly one callback; returns true only when a response was received and parsed.
    protected Boolean checkVideo(VideoCheckCallback... params) {
        Boolean ret = false;
        // With zero or several callbacks nothing is fetched, and the callback field stays null, so
        // no one is notified.
        if (params.length == 1) {
            this.callback = params[0];
            try {
                String urlFragment = "Video/videoCheck/" + this.publisherId + "/" + this.userId;
                String jsonString = NetworkClient.request(this.context, urlFragment, "");
                // Only the publisher id is logged, not the user id.
                Log.d(TAG, "doInBackground =>  Url: Video/videoCheck/" + this.publisherId);
                // A null reply leaves the result false and the message null.
                if (jsonString != null) {
                    this.responseMessage = new MessageParser().parse(jsonString, VideoCheckResponseMessage.class);
                    ret = true;
                }
            } catch (Exception e) {
                // Any failure, including a parse error, yields false.
                Log.d(TAG, "doInBackground " + "" + " =>  Exception: " + e.getMessage());
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean isResultOk) {
        notifyResult(isResultOk);
    }

    protected void notifyResult(Boolean isResultOk) {
        // On failure the callback gets false together with a null message.
        if (this.callback != null) {
            this.callback.onDone(isResultOk, this.responseMessage);
        }
    }

}
