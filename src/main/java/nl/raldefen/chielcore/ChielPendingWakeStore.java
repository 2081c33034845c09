/*
 * Persists one pending wake phrase and its source in private SharedPreferences until it is
 * acknowledged. retain stores the phrase under a new sequence number and peek reads it back. ack
 * clears it only while the caller's sequence still matches the stored one. Entries older than
 * three minutes are dropped when read, and every access holds one lock so read-modify-write steps
 * do not interleave.
 */
package nl.raldefen.chielcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

final class ChielPendingWakeStore {
    private static final String TAG = "ChielWakeHandoff";
    private static final String PREFS = "chiel_pending_native_wake_v1";
    private static final String PHRASE = "phrase";
    private static final String SOURCE = "source";
    private static final String SEQUENCE = "sequence";
    private static final String SAVED_AT = "savedAt";
    /**
     * This is three minutes. An entry older than this, or with a save time in the future, is
     * treated as gone.
     */
    private static final long MAX_PENDING_AGE_MS = 180_000L;
    /**
     * Makes the sequence increment in retain and the check-then-remove in ack atomic within the
     * process.
     */
    private static final Object LOCK = new Object();

    static final class Snapshot {
        final String phrase;
        final String source;
        final int sequence;

        Snapshot(String phrase, String source, int sequence) {
            this.phrase = phrase;
            this.source = source;
            this.sequence = sequence;
        }

        boolean pending() {
            return !phrase.isEmpty() && !source.isEmpty();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Snapshot read(SharedPreferences preferences) {
        int sequence = preferences.getInt(SEQUENCE, 0);
        String phrase = preferences.getString(PHRASE, "");
        String source = preferences.getString(SOURCE, "");
        long savedAt = preferences.getLong(SAVED_AT, 0L);
        if (phrase == null || source == null || phrase.isEmpty() || source.isEmpty()) {
            return new Snapshot("", "", sequence);
        }
        long age = System.currentTimeMillis() - savedAt;
        // A savedAt of zero means no save time was stored. A negative age means the wall clock
        // moved backwards after saving.
        if (savedAt <= 0 || age < 0 || age > MAX_PENDING_AGE_MS) {
            // Only the payload keys are removed, so SEQUENCE stays and the next retain keeps
            // counting from it.
            preferences.edit().remove(PHRASE).remove(SOURCE).remove(SAVED_AT).commit();
            Log.w(TAG, "pending-expired sequence=" + sequence);
            return new Snapshot("", "", sequence);
        }
        return new Snapshot(phrase, source, sequence);
    }

    static Snapshot peek(Context context) {
        synchronized (LOCK) {
            return read(prefs(context));
        }
    }

    static Snapshot retain(Context context, String phrase, String source) {
        if (phrase == null || phrase.trim().isEmpty()
                || source == null || source.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot persist empty native speech");
        }
        synchronized (LOCK) {
            SharedPreferences preferences = prefs(context);
            int sequence = preferences.getInt(SEQUENCE, 0);
            // Wraps from Integer.MAX_VALUE to 1 instead of overflowing to a negative value. For
            // example, a stored 5 becomes 6.
            sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
            boolean committed = preferences.edit()
                    .putString(PHRASE, phrase)
                    .putString(SOURCE, source)
                    .putInt(SEQUENCE, sequence)
                    .putLong(SAVED_AT, System.currentTimeMillis())
                    .commit();
            if (!committed) {
                Log.e(TAG, "persistent-write-failed sequence=" + sequence);
            } else {
                Log.i(TAG, "durable-pending sequence=" + sequence + " source=" + source);
            }
            // The snapshot is returned even when the commit failed, so its sequence may not match
            // what is stored.
            return new Snapshot(phrase, source, sequence);
        }
    }

    static boolean ack(Context context, int sequence) {
        synchronized (LOCK) {
            SharedPreferences preferences = prefs(context);
            Snapshot current = read(preferences);
            // A mismatch means a later retain replaced the entry, so acking the older sequence
            // leaves the newer phrase in place.
            if (!current.pending() || current.sequence != sequence) {
                return false;
            }
            boolean committed = preferences.edit()
                    .remove(PHRASE)
                    .remove(SOURCE)
                    .remove(SAVED_AT)
                    .commit();
            if (!committed) {
                Log.e(TAG, "ack-write-failed sequence=" + sequence);
                return false;
            }
            Log.i(TAG, "durable-ack sequence=" + sequence);
            return true;
        }
    }
}
