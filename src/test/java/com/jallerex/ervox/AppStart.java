package com.jallerex.ervox;

import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric creates ErvoxApplication from the manifest and launches
 * MainActivity as the launcher does; this prints the channels the Flutter side can then call.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        System.out.println("ERVOX started: " + activity.getApplication().getClass().getName()
                + " hosts " + activity.getClass().getName());
        for (String channel : dart.getChannelNames()) System.out.println("  channel " + channel);
        assertTrue(dart.getChannelNames().contains("ervox/linphone"));
    }
}
