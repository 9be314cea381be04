package selrilix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubserver.StubServer;

/**
 * The host's part that the job tests share: the stand-in backend with the app pointed at it and a
 * "com.google" account on the device, and waiting on the main looper.
 */
public final class TestHost {

    private TestHost() {
    }

    /** The stand-in backend, emptied of earlier requests, with the app pointed at it and a "com.google" account. */
    public static StubServer backend(Context app) {
        StubServer server = StubServer.start();
        // Clears requests recorded earlier, so counts of received requests start from this test.
        server.reset();
        server.pointAppAt(app);
        AccountManager.get(app).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);
        return server;
    }

    /** Runs the main looper until done holds, 20 seconds at most. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is wall-clock time, 20 000 ms from now. It is checked before each round, so
        // a condition that never holds fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only tasks that are already due. The 20 ms sleep gives other threads time
            // to post back to the looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Advances the main looper in steps of 10 ms until value gives something other than null or false. */
    public static <T> T await(Supplier<T> value) {
        // At most 1000 rounds, each advancing the looper 10 ms and sleeping 5 ms: about 10 s of
        // looper time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T v = value.get();
            // Boolean.FALSE counts as not ready, so a boolean supplier behaves like waitFor. Any
            // other non-null value ends the wait.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }
}
