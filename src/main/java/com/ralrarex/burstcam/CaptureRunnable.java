/*
 * Consumer loop of the capture thread. It blocks on the preview's frame queue and passes each
 * frame op to Capture.frame with the preview size, timestamp and mirror flags. It then returns the
 * buffer to the camera, and it ends on the stop op or on any exception.
 */
package com.ralrarex.burstcam;

import android.util.Log;

import com.ralrarex.lib.Capture;

class CaptureRunnable implements Runnable {

    final CameraPreview preview;

    CaptureRunnable(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public void run() {
        Frame frame;
        boolean exit;

        exit = false;
        while (!exit) {
            try {
                frame = preview.frameQueue.take();
                // Opcodes other than 1 and 9 are taken from the queue and ignored.
                switch (frame.opcode) {
                    case 9:
                        exit = true;
                        break;
                    case 1:
                        Capture.frame(preview.previewSize.width, preview.previewSize.height,
                                frame.timestamp, frame.data, preview.mirrorHorizontal, preview.upsideDown,
                                preview.mirrorVertical);
                        synchronized (this) {
                            // The buffer is returned only while a camera is attached; once the
                            // camera is cleared, the buffer is left out of circulation.
                            if (preview.camera != null) {
                                preview.camera.addCallbackBuffer(frame.data);
                            }
                        }
                        break;
                }
            }
            catch (Exception e) {
                Log.e("CamView", "CaptureDriver", e);
                exit = true;
                break;
            }
        }
    }
}
