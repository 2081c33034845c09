/*
 * Tests the boot receiver and the wake foreground service. The first test sends three system
 * broadcasts and expects, for each, a MainActivity start tagged with that action; it also expects
 * no start for an unrelated action. The second test runs the service as the system would and
 * checks its foreground notification. It then checks that destroy and task removal each leave a
 * recovery alarm, and that firing the alarm relaunches MainActivity.
 */
package nl.raldefen.chielcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootAndServiceTest {
    @Test
    public void bootBroadcastsStartTheKiosk() {
        ShadowApplication app = shadowOf(KioskHost.app());
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_USER_UNLOCKED}) {
            KioskHost.app().sendBroadcast(new Intent(action));
            // The registered receiver runs on the main looper, so the looper is idled before the
            // started activity is read from the queue.
            ShadowLooper.idleMainLooper();
            Intent started = app.getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("chiel_boot_autostart", false));
            assertEquals(action, started.getStringExtra("chiel_boot_action"));
        }
        // Calling the receiver directly with SCREEN_ON shows that it checks the action in its own
        // code: no activity is started.
        BroadcastReceiver registered = app.getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0);
        registered.onReceive(KioskHost.app(), new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(app.getNextStartedActivity());
    }

    /** The wake service as the system runs it for the app's start request. */
    static ServiceController<ChielWakeForegroundService> startedService() {
        // start only records a start request; the recorded intent is then replayed through create
        // and startCommand, as the system would run it.
        ChielWakeForegroundService.start(KioskHost.app());
        Intent request = shadowOf(KioskHost.app()).getNextStartedService();
        return Robolectric.buildService(ChielWakeForegroundService.class, request).create().startCommand(0, 1);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) KioskHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void wakeServiceRunsInTheForegroundAndRecoversTheKiosk() throws Exception {
        ServiceController<ChielWakeForegroundService> service = startedService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("chiel_wake_listener", notification.getChannelId());
        assertEquals(4107, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        service.destroy();
        // Destroy leaves exactly one alarm where there were none while the service was running.
        assertEquals(1, alarms().getScheduledAlarms().size());
        startedService().get().onTaskRemoved(null);
        // onTaskRemoved on a second service instance also schedules an alarm, and allowWhileIdle
        // means it is set to fire even while the device idles.
        ShadowAlarmManager.ScheduledAlarm recovery = alarms().getNextScheduledAlarm();
        assertTrue(recovery.allowWhileIdle);

        // Firing the alarm's PendingIntent starts the service again; running that start as start
        // id 2 is the recovery run that launches MainActivity with the chiel_service_recovery
        // extra.
        recovery.operation.send();
        Intent recover = shadowOf(KioskHost.app()).getNextStartedService();
        Robolectric.buildService(ChielWakeForegroundService.class, recover).create().startCommand(0, 2);
        Intent relaunch = shadowOf(KioskHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("chiel_service_recovery", false));
    }
}
