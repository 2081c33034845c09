/*
 * Starts MainActivity with Termux installed and its run-command permission granted, then checks
 * what start-up leaves behind. It expects a WebView bridge with the ChielKiosk plugin, the
 * keep-screen-on window flag, a held wake lock and two started services in a set order. It then
 * runs the wake service from its recorded intent to confirm that the service went to the
 * foreground.
 */
package nl.raldefen.chielcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startBringsUpBridgePluginWakeServiceAndKioskState() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo termux = new PackageInfo();
        termux.packageName = "com.termux";
        // Installing the package and granting the permission lets ChielTermuxRunnerBridge pass
        // both of its checks, so its RUN_COMMAND intent is recorded as a started service.
        shadowOf(app.getPackageManager()).installPackage(termux);
        shadowOf(app).grantPermissions("com.termux.permission.RUN_COMMAND");

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertNotNull(activity.getBridge().getWebView());
            assertTrue(activity.getBridge().getPlugin("ChielKiosk").getInstance() instanceof ChielKioskPlugin);
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            ShadowApplication shadowApp = shadowOf(app);
            // The started-service queue is read in order: the wake service intent must come first
            // and the Termux intent second, so this also asserts the start order.
            Intent wakeService = shadowApp.getNextStartedService();
            assertEquals(ChielWakeForegroundService.class.getName(), wakeService.getComponent().getClassName());
            Intent termuxRun = shadowApp.getNextStartedService();
            assertEquals("com.termux", termuxRun.getComponent().getPackageName());
            assertEquals("com.termux.RUN_COMMAND", termuxRun.getAction());

            // Robolectric only records service starts and does not run them, so the recorded
            // intent is replayed through create and startCommand.
            ChielWakeForegroundService service = Robolectric.buildService(ChielWakeForegroundService.class, wakeService)
                    .create().startCommand(0, 1).get();
            assertEquals(4107, shadowOf(service).getLastForegroundNotificationId());
            assertTrue(ChielWakeForegroundService.isForegroundReady());
        }
    }
}
