/*
 * Hands the event sink to LinphoneEngine when Dart starts listening, and sets it to null when the
 * stream is cancelled.
 */
package alerts;

import y5.c_2;

public final class LinphoneEventsHandler implements c_2.d_2 {
    @Override
    public void onListen(Object arguments, c_2.b_2 events) {
        LinphoneEngine.instance.setEventSink(events);
    }

    @Override
    public void onCancel(Object arguments) {
        LinphoneEngine.instance.setEventSink(null);
    }
}
