/*
 * Checks the shared runtime helpers one at a time: which sessions the store prunes and in what
 * order, how the event buffer numbers events and copies them on read, how deduplication by key
 * lasts after an event is dropped, and how loosely trace policy ids are read.
 */
package soltenix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import soltenix.runtime.event.RuntimeEventBuffer;
import soltenix.runtime.session.RetainedSessionStore;
import soltenix.runtime.trace.RuntimeTracePolicy;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The session upkeep and trace-policy rules that every run rests on. */
class RuntimeSupportTest {

    @Test
    void pruningDropsOldestFinishedSessionsPastTheLimitAndKeepsRunningOnes() {
        // AtomicBoolean::get is the terminal test, so a true flag marks a finished session and
        // false keeps it running.
        RetainedSessionStore<AtomicBoolean> store = new RetainedSessionStore<>(2, AtomicBoolean::get);
        store.put("running", new AtomicBoolean(false));
        store.put("old", new AtomicBoolean(true));
        store.put("middle", new AtomicBoolean(true));
        store.put("new", new AtomicBoolean(true));
        // With four sessions and a limit of two, the walk skips "running", removes "old" and
        // "middle", then stops at size two, so "new" stays though it is terminal.
        store.pruneCompleted();
        assertNotNull(store.get("running"));
        assertNull(store.get("old"));
        assertNull(store.get("middle"));
        assertNotNull(store.get("new"));
    }

    @Test
    void eventBufferDropsOldestPastItsLimitAndKeepsCounting() {
        RuntimeEventBuffer buffer = new RuntimeEventBuffer(2);
        for (int i = 0; i < 4; i++) {
            buffer.add("s1", new JSONObject().put("message", "e" + i));
        }
        JSONArray kept = buffer.eventsAfter(0);
        assertEquals(2, buffer.size());
        assertEquals(4, buffer.latestSequence());
        // Sequences 1 and 2 were dropped, so the first kept event carries 3.
        assertEquals(3, kept.getJSONObject(0).getLong("sequence"));
        assertEquals("s1", kept.getJSONObject(1).getString("sessionId"));
        // Editing the returned copy leaves the buffer alone: eventsAfter(3) still finds only event
        // 4.
        kept.getJSONObject(0).put("sequence", 99);
        assertEquals(1, buffer.eventsAfter(3).length());
    }

    @Test
    void deduplicatedEventsIgnoreARepeatedKeyEvenAfterTheyAreDropped() {
        RuntimeEventBuffer buffer = new RuntimeEventBuffer(1);
        buffer.addDeduplicated("s1", new JSONObject(), "e1#1");
        buffer.addDeduplicated("s1", new JSONObject(), "e2#2");
        // "e1#1" left the one-slot buffer when "e2#2" came, but its key stays, so no third
        // sequence is given out.
        buffer.addDeduplicated("s1", new JSONObject(), "e1#1");
        assertEquals(2, buffer.latestSequence());
    }

    @Test
    void tracePolicyReadsIdsLooselyAndFallsBackToFailedSteps() {
        assertEquals(RuntimeTracePolicy.METADATA_ONLY, RuntimeTracePolicy.fromString(" Metadata_Only "));
        assertEquals("off", RuntimeTracePolicy.fromString("OFF").id());
        assertEquals(RuntimeTracePolicy.FAILED_STEPS, RuntimeTracePolicy.fromString("verbose"));
        assertEquals(RuntimeTracePolicy.FAILED_STEPS, RuntimeTracePolicy.fromString(" "));
        assertEquals(RuntimeTracePolicy.FAILED_STEPS, RuntimeTracePolicy.fromString(null));
    }
}
