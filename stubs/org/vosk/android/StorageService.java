// Stand-in for vosk-android's org.vosk.android.StorageService, which no registry serves: it
// copies a model folder out of the app's assets and opens org.vosk.Model (com.alphacephei:vosk)
// on the copy, off the main thread. Written from ChielKioskPlugin's call only.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.vosk.Model;

public final class StorageService {
    public interface Callback<R> {
        void onComplete(R result);
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Copies the asset folder sourcePath to targetPath in app storage and opens the model there.
     * The model or the IOException reaches its callback on the main thread.
     */
    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            try {
                File target = new File(app.getFilesDir(), targetPath);
                if (copyAssets(app.getAssets(), sourcePath, target) == 0) {
                    throw new IOException("Asset folder " + sourcePath + " is missing or empty");
                }
                Model model = new Model(target.getAbsolutePath());
                main.post(() -> completeCallback.onComplete(model));
            } catch (IOException error) {
                main.post(() -> errorCallback.onComplete(error));
            }
        });
    }

    /** Copies an asset file or folder tree; returns the number of files copied. */
    private static int copyAssets(AssetManager assets, String source, File target) throws IOException {
        String[] children = assets.list(source);
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            int copied = 0;
            for (String child : children) {
                copied += copyAssets(assets, source + "/" + child, new File(target, child));
            }
            return copied;
        }
        try (InputStream input = assets.open(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
            return 1;
        } catch (FileNotFoundException missing) {
            return 0;
        }
    }

    private StorageService() {}
}
