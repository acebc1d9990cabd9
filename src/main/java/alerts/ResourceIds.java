/*
 * Holds the small notification icon's resource id, notificationIcon, for other code to read.
 */
package alerts;

import com.jallerex.ervox.R;

public abstract class ResourceIds {
    public static int notificationIcon = R.drawable.ic_notification;
}
