package selrilix.android.sparpionierbase.views.supportive;

import android.os.Handler;

// Returns true while an earlier call from the last three seconds still blocks
public class ClickThrottle {

    /**
     * Shared static flag, so one throttle covers every caller in the process.
     */
    public static boolean pending = false;

    public static boolean acquireThrottle() {
        if (!pending) {
            pending = true;
            // The reset is posted to a Handler on the calling thread's Looper, so that thread
            // needs one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pending = false;
                }
            }, 3000L);
            // False means the caller got the throttle and may proceed.
            return false;
        }
        return true;
    }
}
