/*
 * Shows the camera preview on a surface and, while recording, hands each preview frame to a
 * background capture thread through a bounded queue. Five callback buffers circulate between the
 * camera and that thread. When idle, a buffer goes back to the camera at once; when recording, it
 * goes back after the capture thread has processed it. The surface callbacks build this cycle,
 * starting the thread before the preview, and tear it down again.
 */
package com.ralrarex.burstcam;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class CameraPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    boolean upsideDown;
    Camera.Size previewSize;
    int bufferSize;
    int frameCount;
    List<byte[]> frameBuffers;
    boolean mirrorHorizontal;
    boolean mirrorVertical;
    /**
     * Fair queue holding up to five pending operations, matching the five camera buffers; put
     * blocks while it is full.
     */
    BlockingQueue<Frame> frameQueue = new ArrayBlockingQueue<Frame>(5, true);
    SurfaceHolder holder;
    /**
     * Volatile because the capture thread reads it to return buffers while setCamera may replace
     * it from another thread.
     */
    volatile Camera camera;
    boolean previewRunning;
    boolean recording;
    FrameListener listener;
    Thread captureThread;

    public CameraPreview(Context context, Camera camera, FrameListener listener,
                          Camera.Size previewSize, int bufferSize) {

        super(context);

        this.camera = camera;
        this.listener = listener;
        this.previewSize = previewSize;
        this.bufferSize = bufferSize;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    // Misc configuration and beginning/ending burst

    void setMirrorHorizontal(boolean flip) {
        this.mirrorHorizontal = flip;
    }

    void setMirrorVertical(boolean flip) {
        this.mirrorVertical = flip;
    }

    void setUpsideDown(boolean flip) {
        this.upsideDown = flip;
    }

    void setCamera(Camera camera) {
        synchronized (this) {
            this.camera = camera;
        }
    }

    void startRecording() {
        // Starting twice reports onStateError(2) and keeps the running count instead of resetting
        // it.
        if (recording) {
            listener.onStateError(2);
        }
        else {
            frameCount = 0;
            recording = true;
        }
    }

    void stopRecording() {
        if (recording) {
            recording = false;
        }
    }

    // Frame queue management

    void startCaptureThread() {
        // Drops stale operations so the new thread starts with an empty queue.
        frameQueue.clear();
        captureThread = new Thread(new CaptureRunnable(this));
        captureThread.start();
    }

    void stopCaptureThread() {
        // Clearing first makes room for the stop operation; frames dropped here are not processed.
        frameQueue.clear();
        if (captureThread != null && captureThread.isAlive()) {
            // opcode 9 ends the capture thread
            enqueueOp(9, null);
        }
    }

    void enqueueOp(int op, byte[] data) {
        Frame frame = new Frame(this);
        frame.opcode = op;
        frame.data = data;
        // The timestamp is the enqueue time in milliseconds, not a camera time, and the capture
        // thread passes it on with the frame.
        frame.timestamp = System.currentTimeMillis();
        try {
            this.frameQueue.put(frame);
        }
        catch (Exception e) {
            // If put is interrupted, the operation is logged and dropped.
            Log.e("CamView", "putOp", e);
        }
    }

    // Preview

    public boolean isPreviewRunning() {
        return this.previewRunning;
    }

    // SurfaceHolder.Callback

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(this.holder);
                camera.setPreviewCallbackWithBuffer(this);
                // Each buffer holds bufferSize bytes, which the caller must size for one preview
                // frame at previewSize.
                frameBuffers = new ArrayList<byte[]>(5);
                for (int i = 0; i < 5; i++) {
                    byte[] buffer = new byte[bufferSize];
                    frameBuffers.add(buffer);
                }
                for (int i = 0; i < 5; i++) {
                    camera.addCallbackBuffer(frameBuffers.get(i));
                }
                // The consumer thread runs before startPreview, so the first recorded frames
                // already have a reader.
                startCaptureThread();
                camera.setDisplayOrientation((upsideDown ? 180 : 0));
                camera.startPreview();
                previewRunning = true;
            }
            catch (Exception e) {
                // On failure previewRunning stays false.
                Log.e("CamView", "Start preview", e);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        previewRunning = false;
        this.stopCaptureThread();
        if (camera != null) {
            camera.stopPreview();
        }
        if (frameBuffers != null) {
            frameBuffers.clear();
            frameBuffers = null;
        }
    }

    // PreviewCallback

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Checks this.camera rather than the camera parameter, so frames arriving after
        // setCamera(null) are ignored and their buffers are not returned.
        if (data != null && this.camera != null) {
            if (recording) {
                // opcode 1 hands the frame to the capture thread
                enqueueOp(1, data);
                // Counted on the camera callback thread; for example, the third frame since
                // startRecording reports onFrameCount(3).
                frameCount++;
                listener.onFrameCount(frameCount);
            }
            else {
                // While idle, the buffer goes straight back to the camera so the preview keeps
                // flowing.
                this.camera.addCallbackBuffer(data);
            }
        }
    }
}
