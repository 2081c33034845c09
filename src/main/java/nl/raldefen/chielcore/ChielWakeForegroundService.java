/*
 * Keeps the wake-word listener running as a foreground service with an ongoing, silent
 * notification and warms the shared TextToSpeech engine when it is created. start launches it, as
 * a foreground service on Android O and later, and cancels any pending recovery alarm. When the
 * task is removed or the service is destroyed while explicitStopRequested is false, an alarm about
 * 1.5 s later sends a RECOVER intent to the service, which promotes itself again and reopens
 * MainActivity. foregroundReady is true once startForeground has run and false again after
 * onDestroy.
 */
package nl.raldefen.chielcore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class ChielWakeForegroundService extends Service {
  private static final String LOG_TAG = "ChielWakeService";
  private static final String CHANNEL_ID = "chiel_wake_listener";
  private static final int NOTIFICATION_ID = 4107;
  private static final int RECOVERY_REQUEST_ID = 4108;
  private static final String ACTION_RECOVER = "nl.example.chielcore.action.RECOVER_WAKE";
  private static final long UNEXPECTED_RECOVERY_DELAY_MS = 1500L;
  private static volatile boolean foregroundReady = false;
  private static volatile boolean explicitStopRequested = false;

  /**
   * Cancelling first stops a queued recovery alarm from firing a second start right after this
   * one.
   */
  public static void start(Context context) {
    explicitStopRequested = false;
    cancelRecovery(context.getApplicationContext());
    Intent intent = new Intent(context, ChielWakeForegroundService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  public static boolean isForegroundReady() {
    return foregroundReady;
  }

  public static void stop(Context context) {
    // Der App-Start darf den Wake-Dienst nicht beenden; der Dienst bleibt
    // Vordergrunddienst.
    explicitStopRequested = false;
    // Apart from the flag, its only effect is cancelling a pending recovery alarm.
    cancelRecovery(context.getApplicationContext());
    Log.i(LOG_TAG, "handoff keep-foreground=true");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Promoting in onCreate as well meets the startForeground deadline that startForegroundService
    // sets.
    promoteToForeground();
    ChielSharedTextToSpeech.prewarm(getApplicationContext());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    explicitStopRequested = false;
    promoteToForeground();
    // Restarts with a null intent under START_STICKY are tolerated; only the alarm's RECOVER
    // intent reopens the activity.
    if (intent != null && ACTION_RECOVER.equals(intent.getAction())) {
      Log.i(LOG_TAG, "self-recovery start");
      relaunchKioskAfterRecovery();
    }
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    if (!explicitStopRequested) {
      Log.w(LOG_TAG, "task removed; scheduling wake recovery");
      scheduleRecovery(getApplicationContext(), UNEXPECTED_RECOVERY_DELAY_MS);
    }
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    foregroundReady = false;
    if (!explicitStopRequested) {
      Log.w(LOG_TAG, "service destroyed unexpectedly; scheduling wake recovery");
      scheduleRecovery(getApplicationContext(), UNEXPECTED_RECOVERY_DELAY_MS);
    }
    super.onDestroy();
  }

  private static PendingIntent recoveryPendingIntent(Context context) {
    Intent intent = new Intent(context, ChielWakeForegroundService.class);
    intent.setAction(ACTION_RECOVER);
    // Schedule and cancel build the same intent and request code, so cancel finds the alarm that
    // schedule set.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return PendingIntent.getForegroundService(context, RECOVERY_REQUEST_ID, intent, flags);
    }
    return PendingIntent.getService(context, RECOVERY_REQUEST_ID, intent, flags);
  }

  private static void scheduleRecovery(Context context, long delayMs) {
    try {
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (alarmManager == null) return;
      // ELAPSED_REALTIME_WAKEUP with setAndAllowWhileIdle can fire in Doze; the delay has a 1000
      // ms floor, so 1500 stays 1500, and the log shows the requested value.
      alarmManager.setAndAllowWhileIdle(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + Math.max(1_000L, delayMs),
        recoveryPendingIntent(context)
      );
      Log.i(LOG_TAG, "recovery scheduled delayMs=" + delayMs);
    } catch (RuntimeException exception) {
      Log.e(LOG_TAG, "self-recovery schedule failed=" + exception.getClass().getSimpleName());
    }
  }

  private static void cancelRecovery(Context context) {
    try {
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (alarmManager != null) alarmManager.cancel(recoveryPendingIntent(context));
    } catch (RuntimeException ignored) {
    }
  }

  private void relaunchKioskAfterRecovery() {
    try {
      Intent intent = new Intent(this, MainActivity.class);
      // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP reuses a
      // running MainActivity.
      intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP
      );
      intent.putExtra("chiel_service_recovery", true);
      startActivity(intent);
    } catch (RuntimeException exception) {
      // If the system refuses a background activity start, the service keeps running and only the
      // relaunch is lost.
      Log.w(LOG_TAG, "kiosk relaunch deferred=" + exception.getClass().getSimpleName());
    }
  }

  private void promoteToForeground() {
    ensureChannel();
    startForeground(NOTIFICATION_ID, buildNotification());
    foregroundReady = true;
  }

  private void ensureChannel() {
    // Runs on every promotion; creating a channel whose id already exists adds no second channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Chiel wake-word",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Houdt offline Hé Chiel-herkenning actief bij screen-off.");
    channel.setSound(null, null);
    manager.createNotificationChannel(channel);
  }

  private Notification buildNotification() {
    Intent launchIntent = new Intent(this, MainActivity.class);
    launchIntent.addFlags(
      Intent.FLAG_ACTIVITY_CLEAR_TOP |
      Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Tapping the notification brings MainActivity forward.
    PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL_ID)
      : new Notification.Builder(this);
    return builder
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("CHIEL CORE")
      .setContentText("Offline wake-word actief")
      .setContentIntent(launchPendingIntent)
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .build();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
