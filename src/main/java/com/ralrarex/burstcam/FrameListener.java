/*
 * Callbacks from CameraPreview: a recording-state error code and the running frame count.
 */
package com.ralrarex.burstcam;

public interface FrameListener {
    void onStateError(int state);
    void onFrameCount(int count);
}
