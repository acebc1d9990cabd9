/*
 * Hands the event sink to LinphoneEngine when Dart starts listening, and sets it to null when the
 * stream is cancelled.
 */
package alerts;

import io.flutter.plugin.common.EventChannel;

public final class LinphoneEventsHandler implements EventChannel.StreamHandler {
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        LinphoneEngine.INSTANCE.setEventSink(events);
    }

    @Override
    public void onCancel(Object arguments) {
        LinphoneEngine.INSTANCE.setEventSink(null);
    }
}
