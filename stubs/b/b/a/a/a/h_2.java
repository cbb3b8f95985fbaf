package b.b.a.a.a;

/**
 * Stand-in for the billing library's purchase details handed to the purchase callback; the app
 * reads nothing from them.
 */
public class h_2 {
}
