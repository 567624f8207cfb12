/*
 * One queued operation for the capture thread: an opcode, the frame bytes and the enqueue time in
 * milliseconds.
 */
package com.ralrarex.burstcam;

class Frame {

    byte[] data;
    long timestamp;
    // 1: frame data, 9: stop the capture thread
    int opcode;

    final CameraPreview preview;

    Frame(CameraPreview preview) {
        this.preview = preview;
    }
}
