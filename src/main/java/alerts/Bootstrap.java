/*
 * Provides an initialize method that does nothing when called.
 */
package alerts;

public abstract class Bootstrap {
    public static void initialize() {
    }
}
