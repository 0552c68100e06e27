/*
 * Checks app start in two steps. An activity built right after the service shows the splash
 * progress views. A full launch through AppRunner then binds the activity to the service, starts
 * the engine and hands it the home and external files paths.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launchShowsSplashBindsServiceAndStartsEngineWithInstallerPaths()
    {
        AppRunner runner = new AppRunner();
        NeutronMPService service = runner.service();
        // This activity is built without AppRunner.launch, so the splash layout is read as the
        // activity first shows it. It is finished before the real launch.
        NeutronMPCore core = org.robolectric.Robolectric.buildActivity(NeutronMPCore.class).setup().get();
        ProgressBar bar = core.findViewById(ViewIds.layout_splash__progress);
        TextView text = core.findViewById(ViewIds.layout_splash__progress_text);
        System.out.println("start: splash shown, progress bar " + (bar != null) + ", text '" + text.getText() + "'");
        core.finish();

        core = runner.launch();
        System.out.println("start: service bound " + (service.getCore() == core) + ", engine started " + service.isReady());
        System.out.println("start: engine APPStart(" + AppRunner.engine("APPStart") + ")");
        assertNotNull(bar);
        assertTrue(service.isReady());
        assertEquals(core, service.getCore());
        // The recorded APPStart arguments are comma-separated; the seventh and eighth are the
        // paths.
        String[] args = AppRunner.engine("APPStart").split(",");
        assertTrue(args[6], args[6].endsWith("/app_home"));
        assertTrue(args[7], args[7].contains("external-files"));
    }
}
