/*
 * Builds a MediaRecorder bound to the given Context through its Context constructor.
 */
package alerts;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class MediaRecorderFactory {
  public static MediaRecorder createRecorder(Context context) {
    return new MediaRecorder(context);
  }
}
