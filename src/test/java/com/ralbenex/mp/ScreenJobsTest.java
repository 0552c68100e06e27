/*
 * Robolectric tests that drive the player's activity, NeutronMPCore, through start-up, dialogs,
 * the GL loop, input and window changes. The tests trigger effects either directly on the activity
 * or through NeutronMP's static callbacks. Each test builds an AppRunner, and most launch the
 * activity through it. Before asserting, tests call runner.idle() so that posted work has run.
 * Effects bound for the engine are read back through AppRunner.engine under names such as
 * COREAction or INPOnTouchDown. Window, dialog and started-activity effects are read through
 * Robolectric shadows. Settings change through runner.setting, and the window or controllers are
 * then checked against them.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The app's start and its screen: licence, splash and dialogs, GL loop, input, window. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest
{
    @Test
    public void refusedLicenceEndsTheProcessWithStatusOne()
    {
        // The application object is built by hand, so its base context is attached by reflection
        // through ContextWrapper.attachBaseContext, borrowed from a fresh AppRunner's app, so that
        // onCreate has a context to work with.
        final NeutronMP app = new NeutronMP();
        ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, app, "attachBaseContext",
            ReflectionHelpers.ClassParameter.from(Context.class, new AppRunner().app.getBaseContext()));
        // AppRunner.exitStatusOf runs onCreate and yields the status it exits with; in this fresh
        // setup onCreate is expected to exit with status 1 instead of returning.
        assertEquals(Integer.valueOf(1), AppRunner.exitStatusOf(app::onCreate));
    }

    @Test
    public void privacyPolicyShowsAssetTextAndCancelFinishes()
    {
        AppRunner runner = new AppRunner();
        // The service is started before the activity is set up, and idle() afterwards lets the
        // policy dialog be posted and shown.
        runner.service();
        NeutronMPCore core = Robolectric.buildActivity(NeutronMPCore.class).setup().get();
        runner.idle();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        CharSequence text = ((TextView) policy.findViewById(android.R.id.message)).getText();
        // The message must be longer than 20 characters, which shows real text was loaded rather
        // than an empty one; the text itself serves as the failure message.
        assertTrue(text.toString(), text.length() > 20);
        // Cancelling with the negative button is expected to finish the activity once the posted
        // work runs.
        policy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runner.idle();
        assertTrue(core.isFinishing());
    }

    @Test
    public void engineErrorShowsItsTextInADialog()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        // An engine message with code 8 and a text payload goes through the service; the dialog
        // must show the payload verbatim.
        runner.service().sendCoreObjectMessage(8, "disk full");
        runner.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("disk full", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void glLoopRunsEngineFramesAndReportsSizeVisibilityAndBack()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        assertNotNull(core.engine);
        GlFrameRenderer renderer = core.engine.renderer;
        // A dynamic proxy implements GL10 with a handler that returns null for every call, so the
        // renderer's callbacks can run with no GL context and only what they send to the engine is
        // checked.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> null);
        renderer.onSurfaceCreated(gl, null);
        // The 480 by 800 size passed here must come back in the UIOnDisplaySize record as
        // "480,800".
        renderer.onSurfaceChanged(gl, 480, 800);
        renderer.drawFrame(gl);
        assertTrue(AppRunner.engine("UIOnDisplaySize"), AppRunner.engine("UIOnDisplaySize").contains("480,800"));
        // After surface creation, resize and one frame, a UIOnVisible record must exist; the
        // second drawFrame is then expected to return 1.
        assertFalse(AppRunner.engine("UIOnVisible").isEmpty());
        assertEquals(1, renderer.drawFrame(gl));
        // Back goes through onBackPressed and must be forwarded to UIOnBackButton after idle().
        core.onBackPressed();
        runner.idle();
        assertFalse(AppRunner.engine("UIOnBackButton").isEmpty());

        // A GPU without 8888 and 565 surfaces gets an opaque 888 surface.
        GLRenderController.sConfig.has8888 = false;
        GLRenderController.sConfig.has888 = true;
        // A new GLRenderController is built after the static sConfig flags change, and the format
        // its view requested is read from the fake surface holder.
        assertEquals(PixelFormat.RGB_888, shadowOf(new GLRenderController(core).glView).getFakeSurfaceHolder().getRequestedFormat());
    }

    @Test
    public void touchReachesTheEngineWithItsOwnCoordinates()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        long t = SystemClock.uptimeMillis();
        // Each MotionEvent is single-pointer with metaState 0, and each engine record must start
        // with 0 followed by the event's own unscaled x and y: 120,340 for the down, 130,350 for
        // the move and 140,360 for the up.
        core.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120f, 340f, 0));
        assertTrue(AppRunner.engine("INPOnTouchDown"), AppRunner.engine("INPOnTouchDown").startsWith("0,120,340"));
        core.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 130f, 350f, 0));
        assertTrue(AppRunner.engine("INPOnTouchMove").startsWith("0,130,350"));
        core.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 140f, 360f, 0));
        assertTrue(AppRunner.engine("INPOnTouchUp").startsWith("0,140,360"));
    }

    @Test
    public void keysReachTheEngineAsTheirCommands()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        core.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        // Escape reaches COREAction as 14,65, then its character code 27, then its key code.
        assertEquals("14,65,27," + KeyEvent.KEYCODE_ESCAPE, AppRunner.engine("COREAction"));
        core.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // A d-pad key has no character, so it is sent in a different form: 40,65, then the key
        // code in the third field, then 0.
        assertEquals("40,65," + KeyEvent.KEYCODE_DPAD_UP + ",0", AppRunner.engine("COREAction"));
        core.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // A letter key uses the same 14,65 form as Escape, with 97, lowercase a, as its character.
        assertEquals("14,65,97," + KeyEvent.KEYCODE_A, AppRunner.engine("COREAction"));
        android.media.AudioManager am = (android.media.AudioManager) core.getSystemService(Context.AUDIO_SERVICE);
        // The stream is set to 3 first so that volume-down has a step to take; after idle() the
        // level must be one lower, 3 to 2.
        am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 3, 0);
        int volume = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        core.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        runner.idle();
        assertEquals(volume - 1, am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void softKeyboardEditsReachTheEngineAsCharactersAndDeletions()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        NeutronMP.onShowSoftKeyboard(true, 0, "ab");
        runner.idle();
        assertTrue(core.softInputShown);
        // Typing into inputField becomes a COREAction call: the appended c goes as 14,65,99,0,
        // with 99 its character code.
        core.inputField.append("c");
        assertEquals("14,65,99,0", AppRunner.engine("COREAction"));
        // Removing the single character at index 2 is sent as 16,65,-1,0, with -1 in the character
        // field.
        core.inputField.getText().delete(2, 3);
        assertEquals("16,65,-1,0", AppRunner.engine("COREAction"));
        // Hiding passes null text, and softInputShown must turn false after idle().
        NeutronMP.onShowSoftKeyboard(false, 0, null);
        runner.idle();
        assertFalse(core.softInputShown);
    }

    @Test
    public void forcedDisplayModeFullScreenAndWakeLockChangeTheWindow()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        // Display mode 3 is expected to lock the activity to landscape once the posted work runs.
        NeutronMP.onForceDisplayMode(3);
        runner.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, core.getRequestedOrientation());
        // No idle() follows the FullScreen setting in the test, so the FLAG_FULLSCREEN bit must
        // already be set on the window when checked.
        runner.setting("FullScreen", "1");
        assertTrue((core.getWindow().getAttributes().flags
            & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The UI_WAKE_LOCK event with "1" must set keep-screen-on on the engine's GL view.
        NeutronMP.onMiscEvent("UI_WAKE_LOCK", "1");
        runner.idle();
        assertTrue(core.engine.getGlView().getKeepScreenOn());
    }

    @Test
    public void pickedFileIsCopiedToTheCacheAndReachesTheEngine() throws Exception
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        NeutronMP.onSelectFile();
        runner.idle();
        // onSelectFile starts a chooser for a result; the test takes that intent and later answers
        // it.
        Intent chooser = shadowOf(core).getNextStartedActivityForResult().intent;
        assertNotNull(chooser);
        // A file is created under the files directory, and its file: URI is returned as the picked
        // data.
        File picked = new File(core.getFilesDir(), "list.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("track.mp3".getBytes());
        }
        shadowOf(core).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        runner.idle();
        String path = AppRunner.engine("COREOnFileSelected");
        // The engine must receive a path under the cache directory rather than the picked file's
        // own path, which shows the content was copied there.
        assertTrue(path, path.startsWith(core.getCacheDir().getPath()));
    }

    @Test
    public void clipboardTextAndUrlsReachTheirTargets()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        ((ClipboardManager) core.getSystemService(Context.CLIPBOARD_SERVICE)).setText("copied words");
        NeutronMP.onGetClipboardData();
        runner.idle();
        assertEquals("copied words", AppRunner.engine("COREClipboardResult"));
        NeutronMP.onOpenURL("https://example.org/help");
        runner.idle();
        // The started ACTION_VIEW activity is read through the application's shadow, and its data
        // must be the URL exactly as passed.
        Intent view = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
    }

    /**
     * True when FLAG_SHOW_WALLPAPER is set among the activity window's flags.
     */
    static boolean showsWallpaper(NeutronMPCore core)
    {
        return (core.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0;
    }

    @Test
    public void autoRotateTurnsTheScreenWithTheDeviceAndTheWallpaperFollowsItsOwnSetting()
    {
        AppRunner runner = new AppRunner();
        SensorManager sm = (SensorManager) runner.app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before launch so it exists when the activity and its rotation
        // controller are created.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        NeutronMPCore core = runner.launch();
        runner.setting("AutoRotate", "1");
        // The controller's orientation listener is driven directly with 270 degrees; either
        // landscape orientation passes.
        GLRenderController.getController(core.engine).listener.onOrientationChanged(270);
        runner.idle();
        int requested = core.getRequestedOrientation();
        assertTrue(String.valueOf(requested), requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

        // The wallpaper flag follows the Wallpaper setting both ways while AutoRotate stays on.
        runner.setting("Wallpaper", "0");
        assertFalse(showsWallpaper(core));
        runner.setting("Wallpaper", "1");
        assertTrue(showsWallpaper(core));

        runner.setting("AutoRotate", "0");
        // Turning AutoRotate off must drop the controller, so getController returns null.
        assertEquals(null, GLRenderController.getController(core.engine));
    }
}
