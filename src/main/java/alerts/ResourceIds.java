/*
 * Holds a single mutable static int identifier, avatar, for other code to read.
 */
package alerts;

public abstract class ResourceIds {
    public static int avatar = 2131492864;
}
