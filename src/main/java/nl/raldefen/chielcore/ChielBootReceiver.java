/*
 * Relaunches MainActivity after boot, after user unlock or when this app's package is replaced.
 * The launch intent carries extras that mark it as an autostart and record which action triggered
 * it.
 */
package nl.raldefen.chielcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChielBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        boolean bootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(action);
        boolean packageReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        boolean userUnlocked = Intent.ACTION_USER_UNLOCKED.equals(action);
        if (!bootCompleted && !packageReplaced && !userUnlocked) {
            return;
        }

        try {
            Intent mainIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is required because a receiver context has no activity task. CLEAR_TOP with
            // SINGLE_TOP hands the intent to an existing MainActivity instead of stacking another
            // one.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.putExtra("chiel_boot_autostart", true);
            mainIntent.putExtra("chiel_boot_action", action == null ? "" : action);
            context.startActivity(mainIntent);
        } catch (RuntimeException ignored) {
            // Launch failures are ignored so the broadcast still completes.
        }
    }
}
