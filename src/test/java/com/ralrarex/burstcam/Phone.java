/*
 * Builds the simulated device that every test starts from, and starts CamActivity on it. setUp
 * must run first. It clears the broadcast manager singleton, registers two cameras and their
 * parameters, mounts storage with free space and adds an accelerometer. When asked, it also
 * registers the store's billing service, bound to UnpaidStore. start walks the activity through
 * its lifecycle and wires the preview container so surface callbacks fire, and screen renders the
 * visible state as text.
 */
package com.ralrarex.burstcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as a phone does it: a back and a front camera (torch, auto focus and zoom),
 * mounted external storage with free space, an accelerometer and the store app; then CamActivity
 * started from the manifest, its preview surface created when the preview is attached and
 * destroyed when it is removed.
 */
class Phone {

    static void setUp(boolean store) throws ReflectiveOperationException {
        // Each start is a new process: no broadcast receivers are left from an earlier one.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The static instance is private, so it is cleared by reflection; the next getInstance
        // call then builds an empty manager.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        // Camera 0 faces back with sensor orientation 90, and camera 1 faces front with 270.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera is opened only to set its parameters and is released at once, so the app
            // finds both free.
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
            // Two preview sizes are offered; the tests expect the app to choose 800x600.
            shadowOf(params).addSupportedPreviewSize(800, 600);
            shadowOf(params).addSupportedPreviewSize(1280, 720);
            params.set("zoom-supported", "true");
            // ScreenTest scales the zoom bar against max-zoom 30: progress 50 gives zoom 15.
            params.set("max-zoom", "30");
            camera.setParameters(params);
            camera.release();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 262144 free blocks of 4 KiB is 1 GiB, the whole volume.
        setFreeBlocks(262144);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The activity reads this sensor to decide whether the device lies level, as BurstTest
        // checks.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        if (store) {
            // Uses the same action and package that BillingHelper.startSetup queries, so
            // queryIntentServices finds a service and bindService connects to the UnpaidStore
            // binder; without the store neither happens, and setup reports billing unavailable.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new UnpaidStore(app));
        }
    }

    /** Free space of the external storage, in blocks of 4 KiB. */
    static void setFreeBlocks(int blocks) {
        // Total size stays at 262144 blocks and only free and available space change; for example,
        // 100 blocks is 400 KiB, which ScreenTest treats as a full card.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, blocks, blocks);
    }

    static ActivityController<CamActivity> start(Bundle saved) {
        return start(CamActivity.class, saved);
    }

    static <T extends CamActivity> ActivityController<T> start(Class<T> activity, Bundle saved) {
        // The activity is created first so its preview container exists, and the listener is set
        // before the later lifecycle steps, which may attach the preview.
        ActivityController<T> controller = Robolectric.buildActivity(activity).create(saved);
        ViewGroup previewContainer = controller.get().findViewById(R.id.preview_container);
        previewContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // The fake holder's callbacks are called here by hand: attaching the SurfaceView
                // reports its surface created, and removing it reports the surface destroyed.
                for (SurfaceHolder.Callback callback : callbacks(child)) {
                    callback.surfaceCreated(((SurfaceView) child).getHolder());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                for (SurfaceHolder.Callback callback : callbacks(child)) {
                    callback.surfaceDestroyed(((SurfaceView) child).getHolder());
                }
            }
        });
        controller.start();
        // Saved state is restored between start and postCreate, the same order the platform uses.
        if (saved != null) {
            controller.restoreInstanceState(saved);
        }
        controller.postCreate(saved).resume().visible().topActivityResumed(true);
        // Idles the main looper so work posted during startup, such as a billing setup result, has
        // run before the caller looks.
        idle();
        return controller;
    }

    static List<SurfaceHolder.Callback> callbacks(View surface) {
        // A copy, so a callback that adds or removes callbacks while it runs does not change the
        // list being walked.
        return new ArrayList<SurfaceHolder.Callback>(shadowOf((SurfaceView) surface).getFakeSurfaceHolder().getCallbacks());
    }

    static void idle() {
        // Runs every task queued on the main looper; tests call it after clicks that post work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: the visible controls, the counter, the preview and any dialog. */
    static String screen(CamActivity activity) {
        StringBuilder out = new StringBuilder();
        // Only shown views are listed, by resource entry name, with a TextView's text in quotes
        // and "(selected)" for selected views; for example, a burst of three can print frame_count
        // "3".
        int[] ids = {R.id.shoot, R.id.flash, R.id.sound, R.id.switch_cam, R.id.pro, R.id.zoom, R.id.progress,
                R.id.frame_count, R.id.banner_container};
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view.isShown()) {
                out.append(activity.getResources().getResourceEntryName(id));
                if (view instanceof TextView) {
                    out.append(" \"").append(((TextView) view).getText()).append('"');
                }
                out.append(view.isSelected() ? " (selected)\n" : "\n");
            }
        }
        // preview is null until a camera is opened, so the line is left out then; otherwise it
        // reads like "preview 800x600 running".
        if (activity.preview != null) {
            out.append("preview ").append(activity.previewSize.width).append('x').append(activity.previewSize.height)
                    .append(activity.preview.isPreviewRunning() ? " running\n" : " stopped\n");
        }
        // Only the latest dialog counts, and only while it is showing.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            out.append("dialog: ").append(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).append('\n');
        }
        return out.toString();
    }
}
