/*
 * Test helpers acting for the device and its owner: the Robolectric application, a registered
 * speech recognition service, a granted microphone permission, and an answer to the activity's
 * pending permission dialog.
 */
package nl.raldefen.chielcore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.speech.RecognitionService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What a test sets up on the device: its speech service, and the owner's answer to a permission dialog. */
final class KioskHost {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a service that resolves the RecognitionService interface intent, so the app's
     * lookup for a speech recognizer finds one.
     */
    static void installSpeechService() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    static void grantMicrophone() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Answers the open permission dialog as the owner does. */
    static void answerMicrophoneDialog(MainActivity activity, boolean grant) throws InterruptedException {
        WebLayer.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) grantMicrophone();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
