package testsupport;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

/** Waits for work of other threads, running what they post to the main looper meanwhile. */
public final class Await {
    private Await() {
    }

    /**
     * Polls every 10 ms for up to 10 seconds, failing the test on timeout, and runs main-looper
     * tasks between polls.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
