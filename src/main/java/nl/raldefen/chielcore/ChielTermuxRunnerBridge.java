/*
 * Tries to have Termux run the kiosk runner script in the background by sending its RUN_COMMAND
 * intent to Termux's command service. It first checks that the Termux package is installed and
 * that this app holds the run-command permission. A failed check logs its reason and returns. A
 * runtime exception from the start call is logged by class name only, so the calling activity
 * continues either way.
 */
package nl.raldefen.chielcore;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Best-effort start of the kiosk's runner inside Termux, through Termux's RUN_COMMAND service
 * intent. Skipped with a log line when Termux or its permission is missing; never fails the
 * activity.
 */
final class ChielTermuxRunnerBridge {
    private static final String TAG = "ChielTermux";
    private static final String TERMUX_PACKAGE = "com.termux";
    private static final String RUN_COMMAND_SERVICE = "com.termux.app.RunCommandService";
    private static final String RUN_COMMAND_ACTION = "com.termux.RUN_COMMAND";
    private static final String RUN_COMMAND_PERMISSION = "com.termux.permission.RUN_COMMAND";
    private static final String RUNNER_PATH = "/data/data/com.termux/files/home/chiel-core/runner.sh";

    /**
     * Checks run in a fixed order: the package lookup comes first, then the permission. The intent
     * is only built when both pass.
     */
    static void tryBootstrap(Activity activity) {
        try {
            try {
                activity.getPackageManager().getPackageInfo(TERMUX_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException missing) {
                Log.i(TAG, "runner-bootstrap skipped reason=termux-not-installed");
                return;
            }
            if (ContextCompat.checkSelfPermission(activity, RUN_COMMAND_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "runner-bootstrap skipped reason=run-command-permission");
                return;
            }
            Intent intent = new Intent(RUN_COMMAND_ACTION);
            intent.setClassName(TERMUX_PACKAGE, RUN_COMMAND_SERVICE);
            intent.putExtra("com.termux.RUN_COMMAND_PATH", RUNNER_PATH);
            intent.putExtra("com.termux.RUN_COMMAND_BACKGROUND", true);
            // Android O and later restrict plain service starts from the background, so those
            // versions use startForegroundService and earlier ones use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
            Log.i(TAG, "runner-bootstrap sent path=" + RUNNER_PATH);
        } catch (RuntimeException error) {
            Log.w(TAG, "runner-bootstrap failed error=" + error.getClass().getSimpleName());
        }
    }

    private ChielTermuxRunnerBridge() {}
}
