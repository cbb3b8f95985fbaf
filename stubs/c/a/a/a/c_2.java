package c.a.a.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting service's entry point (kits set up at start, a logger): the
 * service is not rebuilt here and nothing is sent; log lines go to the Android log.
 */
public final class c_2 {

    private static final Logger LOGGER = new Logger();

    private c_2() {
    }

    public static void a(Context context, Object... kits) {
        Log.d("CrashReporting", "stand-in started with " + kits.length + " kit(s); nothing is sent");
    }

    public static Logger f() {
        return LOGGER;
    }

    public static final class Logger {
        public void e(String tag, String message) {
            Log.e(tag, message);
        }
    }
}
