/*
 * Checks the cappuccino Logger and EventBus on the host runner. Logger output is read back from
 * ShadowLog. EventBus delivery is read from a Listener that records each Event passed to its
 * @BindEventBus method.
 */
package com.github.prirodor.cappuccino;

import android.util.Log;

import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.logger.Logger;
import com.github.prirodor.cappuccino.logger.LoggerMute;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(HostTestRunner.class)
public class LibraryTest {
    /**
     * An empty tag: the test expects the class's simple name, "Plain", as the log tag.
     */
    @LoggerTag("")
    static class Plain {
    }

    @LoggerTag("Custom")
    static class Tagged {
    }

    @LoggerMute
    static class Muted {
    }

    public static class Listener {
        final List<Event> received = new ArrayList<>();

        @BindEventBus
        public void onEvent(Event event) {
            received.add(event);
        }
    }

    @Test
    public void loggerWritesEachLevelUnderTheClassTagAndNothingForMutedClasses() {
        ShadowLog.clear();
        Logger.w(Plain.class, "a %d", 1);
        Logger.e(new Tagged(), "b");
        Logger.i(new Muted(), "c");
        Logger.printStackTrace(new IllegalStateException("boom"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Four calls give three entries, because the @LoggerMute class writes nothing; "a %d" with
        // 1 formats to "a 1".
        assertEquals(3, logs.size());
        assertEquals("Plain", logs.get(0).tag);
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("a 1", logs.get(0).msg);
        assertEquals("Custom", logs.get(1).tag);
        assertEquals(Log.ERROR, logs.get(1).type);
        // printStackTrace logs the exception's class name and message as the third entry.
        assertTrue(logs.get(2).msg.contains("IllegalStateException: boom"));
    }

    @Test
    public void eventBusDeliversToBoundObjectsOnlyAndDuplicatesEqualTheirOrigin() {
        Event event = Event.create("e");
        Event other = Event.create("e");
        Listener bound = new Listener();
        Listener unbound = new Listener();
        EventBus.bind(bound);
        EventBus.bind(unbound);
        // Binding and then unbinding leaves this listener with nothing delivered.
        EventBus.unbind(unbound);
        EventBus.broadcast(Event.duplicate(event).body(7));
        EventBus.unbind(bound);
        // bound is unbound before the original is broadcast, so only the duplicate reaches it. The
        // duplicate equals event and carries body 7, while a separate Event.create("e") is not
        // equal to it.
        EventBus.broadcast(event);
        assertEquals(1, bound.received.size());
        assertTrue(unbound.received.isEmpty());
        assertEquals(event, bound.received.get(0));
        assertEquals(7, bound.received.get(0).body());
        assertFalse(other.equals(event));
    }
}
