/*
 * Holds one static method that returns at once without doing anything.
 */
package alerts;

public abstract class NoOpHelper {

    public static void doNothing(){
    }

}
