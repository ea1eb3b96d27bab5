package com.evsanor.pressreader.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper while the app's threads and the server replacement work. */
public final class Wait {

    private Wait() {
    }

    /** The first non-null, non-false answer within 30 s, else null. */
    public static <T> T until(Callable<T> check) throws Exception {
        // 1200 rounds of 25 ms: at least 30 s, plus the time of each idle and check.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            // Any non-null value but Boolean.FALSE ends the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        return null;
    }
}
