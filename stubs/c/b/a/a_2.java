package c.b.a;

/**
 * Stand-in for the app's hidden string table: the texts are not decoded here, so every call
 * answers a neutral placeholder that names the asked index.
 */
public final class a_2 {

    private a_2() {
    }

    public static String a(int index) {
        return "hidden" + index;
    }
}
