/*
 * Drives whole bursts under Robolectric. Preview frames are pushed through the camera callback as
 * NV21 bytes with a bright top left quarter, the save service is run by hand, and the written
 * JPEGs are read back to find which corner came out bright. That corner shows how the app orients
 * frames for the back camera, the front camera and a level device. The tests also cover pausing
 * during a burst and a burst that runs past its frame limit.
 */
package com.ralrarex.burstcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BurstTest {

    ActivityController<CamActivity> controller;
    CamActivity activity;

    @Before
    public void start() throws Exception {
        Phone.setUp(true);
        controller = Phone.start(null);
        activity = controller.get();
    }

    static void press(CamActivity activity, int action) {
        // Sends a touch event at 0,0 with the given action to the shoot button; the tests use
        // ACTION_DOWN to begin a burst and ACTION_UP to end it.
        activity.findViewById(R.id.shoot).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Preview frames with a bright top left quarter, as the camera hands them to the preview. */
    void shoot(int frames) {
        int width = activity.previewSize.width, height = activity.previewSize.height;
        // The buffer takes the activity's own size. Bytes past width × height, the chroma part of
        // NV21, stay at the neutral 128, so the frame is gray.
        byte[] nv21 = new byte[activity.bufferSize];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma is 235 in the top left quarter and 16 elsewhere; at 800x600 the bright part
                // is x below 400 and y below 300.
                nv21[y * width + x] = (byte) (x < width / 2 && y < height / 2 ? 235 : 16);
            }
        }
        for (int i = 0; i < frames; i++) {
            // Every frame passes the same array.
            shadowOf(activity.camera).invokePreviewCallback(nv21);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
        // results posted from other threads are delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Phone.idle();
        }
        // Fails the test if the condition never became true.
        assertTrue(condition.getAsBoolean());
    }

    /** The next SaveService that the app started (the billing service is bound, not started). */
    ServiceController<SaveService> saveService() {
        Intent intent = shadowOf(activity).getNextStartedService();
        // Started intents without a component are skipped until one names a class, and that class
        // must be SaveService.
        while (intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedService();
        }
        assertEquals(SaveService.class.getName(), intent.getComponent().getClassName());
        // The service is only created here; each test chooses whether to run it through
        // startCommand or onHandleIntent.
        return Robolectric.buildService(SaveService.class, intent).create();
    }

    static File[] pictures() {
        // listFiles gives null when the directory is missing, which is treated as no pictures.
        File[] files = new File(StoragePaths.getAppDirectory()).listFiles();
        return files == null ? new File[0] : files;
    }

    static String brightCorner(File jpeg) throws Exception {
        BufferedImage image = ImageIO.read(jpeg);
        int w = image.getWidth(), h = image.getHeight();
        // Compares the blue byte of each sampled pixel with 128: the result is left if either
        // left-side sample is bright and top if either top-side sample is. For example, a bright
        // top right quarter leaves both left samples dark and the top right sample bright, giving
        // "top right".
        boolean left = (image.getRGB(w / 4, h / 4) & 0xff) > 128 || (image.getRGB(w / 4, 3 * h / 4) & 0xff) > 128;
        boolean top = (image.getRGB(w / 4, h / 4) & 0xff) > 128 || (image.getRGB(3 * w / 4, h / 4) & 0xff) > 128;
        return (top ? "top " : "bottom ") + (left ? "left" : "right");
    }

    /** Shoots, waits for the capture thread, pauses and runs the save service that pause starts. */
    void shootAndPause(int frames) throws Exception {
        press(activity, MotionEvent.ACTION_DOWN);
        // Pressing starts a save service, which is taken off the started list here so that the
        // later saveService call gets the one that pause starts.
        saveService();
        shoot(frames);
        press(activity, MotionEvent.ACTION_UP);
        // The capture thread must take all queued frames before pause.
        waitFor(() -> activity.preview.frameQueue.isEmpty());
        // Read before pause, so the join waits on the thread that ran the burst.
        Thread capture = activity.preview.captureThread;
        controller.pause();
        // Waits at most five seconds.
        capture.join(5000);
        // Runs the save work synchronously on the test thread, with a null intent.
        saveService().get().onHandleIntent(null);
    }

    @Test
    public void burstWritesEveryFrameWhileSaving() throws Exception {
        // Switches to the front camera before shooting; its pictures are expected with the bright
        // corner at top right.
        activity.findViewById(R.id.switch_cam).performClick();
        press(activity, MotionEvent.ACTION_DOWN);
        // startCommand runs the save service that the press started, so pictures are written while
        // the burst goes on.
        saveService().startCommand(0, 1);
        shoot(3);
        TextView counter = activity.findViewById(R.id.frame_count);
        assertEquals("3", counter.getText().toString());
        assertEquals(3, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
        press(activity, MotionEvent.ACTION_UP);
        // captureState 0 means no burst is in progress; the limit test below waits for the same
        // value.
        assertEquals(0, activity.captureState);

        // Three files and an emptied counter mean every frame was saved and the counter was reset.
        waitFor(() -> pictures().length == 3 && counter.getText().length() == 0);
        File[] files = pictures();
        // File names are expected to sort in shooting order, because the app's last path must
        // equal the last name.
        Arrays.sort(files);
        for (File file : files) {
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
            assertEquals("top right", brightCorner(file));
        }
        assertEquals(files[2].getPath(), activity.app.lastPath());
        controller.pause();
    }

    @Test
    public void pauseReleasesTheCameraAndSavesWhatIsLeft() throws Exception {
        // Back camera: the two frames still queued at pause are written, and the corner stays top
        // left.
        shootAndPause(2);
        assertNull(activity.camera);
        assertEquals(2, pictures().length);
        assertEquals("top left", brightCorner(pictures()[0]));

        // Resuming must open the camera again and restart its preview.
        controller.resume();
        assertNotNull(activity.camera);
        assertTrue(activity.preview.isPreviewRunning());
    }

    @Test
    public void levelDeviceMirrorsTheBurstVertically() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity of 5 along y only, which the activity is expected to take as a level device.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 5f, 0f}).build());
        assertTrue(activity.levelDevice);
        shootAndPause(1);
        // The same top left input as in the pause test comes out at bottom left, mirrored
        // vertically.
        assertEquals("bottom left", brightCorner(pictures()[0]));
    }

    @Test
    public void frameOverTheLimitStopsTheBurst() throws Exception {
        press(activity, MotionEvent.ACTION_DOWN);
        // 101 frames are expected to exceed the limit, which ends the burst by itself and shows
        // the memory toast.
        shoot(101);
        waitFor(() -> activity.captureState == 0);
        assertEquals(activity.getString(R.string.msg_err_ram_alloc), ShadowToast.getTextOfLatestToast());
        controller.pause();
    }
}
