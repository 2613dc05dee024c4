// Stand-in for ayeT's VideoCheckResponseMessage: the JSON answer of Video/videoCheck, filled by Gson.
package com.ayetstudios.publishersdk.messages;

public class VideoCheckResponseMessage {

    private String status;
    private boolean videoAvailable;
    private String message;

    public String getStatus() {
        return status;
    }

    public boolean isVideoAvailable() {
        return videoAvailable;
    }

    public String getMessage() {
        return message;
    }
}
