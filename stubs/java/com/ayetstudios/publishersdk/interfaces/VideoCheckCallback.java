// Stand-in for ayeT's VideoCheckCallback: the answer of a video check (unnamed.VideoCheckTask calls it).
package com.ayetstudios.publishersdk.interfaces;

import com.ayetstudios.publishersdk.messages.VideoCheckResponseMessage;

public interface VideoCheckCallback {
    void onDone(Boolean isResultOk, VideoCheckResponseMessage responseMessage);
}
