package com.ralbenex.mp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as the system would: the service that binding creates, and the activity from
 * the launcher, behind the licence check (the test application is the platform's).
 */
public class AppRunner
{
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<NeutronMPService> serviceController;
    public ActivityController<NeutronMPCore> activityController;

    /** Each test runs as a new process: the statics a process starts with are reset. */
    public AppRunner()
    {
        // The engine is stopped first, so a previous test's engine is down. Clearing "log" then
        // means engineLog shows only this runner's calls.
        NeutronMP.APPStop();
        NeutronMP.setSetting("log", "", false);
        NeutronMPCore.errorDialogShown = false;
        NeutronMPMediaBrowserService.setInstance(null);
        FileUtil.instance = null;
    }

    public NeutronMPService service()
    {
        if (serviceController == null) {
            // Set before the service is created, so anything it checks at creation sees storage as
            // mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            serviceController = Robolectric.buildService(NeutronMPService.class).create();
            // Binding then returns this instance's binder, so the activity talks to this service
            // rather than a new one.
            shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NeutronMPService.class), serviceController.get().onBind(null));
        }
        return serviceController.get();
    }

    /** Launches the activity, accepts the privacy policy and runs until the engine has started. */
    public NeutronMPCore launch(Intent intent)
    {
        service();
        // The host has no EGL: the config is given as a GPU with 8888 surfaces reports it.
        GLRenderController.sConfig = new EglConfigChooser().new ChosenConfig();
        GLRenderController.sConfig.has8888 = true;
        // Granted before the activity is built, so launching does not stop to ask for it.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activityController = Robolectric.buildActivity(NeutronMPCore.class, intent).setup();
        idle();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing is accepted; the latest dialog may be an older one already
        // dismissed.
        if (policy != null && policy.isShowing()) {
            policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // At most 10 rounds, each up to 3 × 200 ms of main-looper time, which is 6 s. After that
        // the launch goes on whether or not the engine is ready.
        for (int i = 0; i < 10 && !service().isReady(); i++) {
            idle();
        }
        idle();
        return activityController.get();
    }

    public NeutronMPCore launch()
    {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs what is queued on the main thread and on the service's thread. */
    public void idle()
    {
        // Three rounds, since work on one thread can post more work to the other.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // handlerThread stays null until the service has created it.
            if (serviceController != null && serviceController.get().handlerThread != null) {
                shadowOf(serviceController.get().handlerThread.getLooper()).idle();
            }
        }
    }

    /** Sets an engine setting and announces it, as the engine does when the user changes it. */
    public void setting(String key, String value)
    {
        NeutronMP.setSetting(key, value, false);
        NeutronMP.onSettingChanged(key);
        idle();
    }

    /** Forgets the services started so far, so the next one seen is what the test starts. */
    public void clearStartedServices()
    {
        while (shadowOf(app).getNextStartedService() != null) {
            // what was started before
        }
    }

    /** What the engine stand-in last received under this name. */
    public static String engine(String call)
    {
        return NeutronMP.APPSettingGet(call);
    }

    /** The calls that reached the engine since this runner was made, as "NAME(args);" in order. */
    public static String engineLog()
    {
        return NeutronMP.APPSettingGet("log");
    }

    /** Runs the code and returns the exit status it asked for, or null if it did not exit. */
    public static Integer exitStatusOf(Runnable code)
    {
        final Integer[] status = { null };
        SecurityManager previous = System.getSecurityManager();
        // Records the requested exit code and throws, so System.exit returns here and does not end
        // the test JVM. checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            code.run();
        } catch (SecurityException e) {
            // the exit that was asked for
        } finally {
            // Restored in finally, even when the code throws something else.
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /**
     * A system binder of the named interface, in place of the one the host leaves empty: each call
     * of the named method is handed on, every other call answers nothing.
     */
    public static Object systemBinder(String iface, String method, java.util.function.Consumer<Object[]> calls)
        throws ClassNotFoundException
    {
        Class<?> type = Class.forName(iface);
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
            if (m.getName().equals(method)) {
                calls.accept(args);
            }
            Class<?> result = m.getReturnType();
            // A primitive return gets its default value (0 or false) from a one-element array,
            // since null would fail to unbox. Objects and void get null.
            return result.isPrimitive() && result != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(result, 1), 0) : null;
        });
    }
}
