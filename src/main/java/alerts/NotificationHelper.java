/*
 * Creates a Notification.Builder for the given context and channel id.
 */
package alerts;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper {
    public static Notification.Builder createBuilder(Context ctx,String chId){
        return new Notification.Builder(ctx,chId);
    }
}
