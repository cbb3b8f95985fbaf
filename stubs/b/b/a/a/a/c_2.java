package b.b.a.a.a;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing processor. No store is reached: it reports itself initialised
 * and answers that nothing is purchased. Only a test's own call to completePurchase marks a
 * product bought and runs the purchase callback.
 */
public class c_2 {

    /**
     * The billing callbacks: error, product purchased, purchase history restored, initialised.
     */
    public interface c_3 {
        void a(int error, Throwable throwable);

        void a(String productId, h_2 details);

        void e();

        void f();
    }

    private final c_3 handler;
    private final Set<String> purchased = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public c_2(Context context, String licenseKey, c_3 handler) {
        this.handler = handler;
    }

    public static boolean a(Context context) {
        return true;
    }

    public void c() {
        mainHandler.post(handler::f);
    }

    public boolean a(String productId) {
        return purchased.contains(productId);
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void f() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * For tests only: what the store would report after the user paid for productId.
     */
    public void completePurchase(String productId) {
        purchased.add(productId);
        handler.a(productId, new h_2());
    }
}
