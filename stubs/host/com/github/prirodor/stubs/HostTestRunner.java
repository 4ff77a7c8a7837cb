/*
 * Host stand-in (Robolectric only): the runner every test and the launcher use. Before each run
 * it gives the answers a device gives and Robolectric does not: the phone-state permission
 * granted, the app's launcher screen as the running task, and a back camera.
 */
package com.github.prirodor.stubs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Camera;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Method;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

public class HostTestRunner extends RobolectricTestRunner {
    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostLifecycle.class;
    }

    public static class HostLifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(app.getPackageName(),
                    "com.github.prirodor.bilisound.ui.activity.MainActivity");
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            camera.orientation = 90;
            ShadowCamera.clearCameraInfo();
            ShadowCamera.addCameraInfo(0, camera);
        }
    }
}
