package g.a.a;

import android.app.Activity;

/**
 * Stand-in for a library that MainActivity starts at the end of onCreate; its two calls do not
 * identify it, so they are kept and do nothing visible.
 */
public final class a_2 {

    private a_2() {
    }

    public static void a() {
    }

    public static void a(Activity activity) {
    }
}
