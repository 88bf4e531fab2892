/*
 * A bounded, ordered event log for one session. Each added event gets the buffer's next sequence
 * number, from 1, and the session id; past maxEvents the oldest events are dropped while the
 * numbering goes on, so readers asking for events after a sequence never see a number reused.
 */
package soltenix.runtime.event;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuntimeEventBuffer {
    private final int maxEvents;
    private final Deque<JSONObject> events = new ArrayDeque<>();
    /**
     * Keys stay after their event is dropped: runtimes resend whole event lists on every poll, and
     * a dropped event must not come back.
     */
    private final Set<String> keys = new HashSet<>();
    private long latestSequence;

    public RuntimeEventBuffer(int maxEvents) {
        this.maxEvents = maxEvents;
    }

    public synchronized void add(String sessionId, JSONObject event) {
        latestSequence++;
        event.put("sequence", latestSequence);
        event.put("sessionId", sessionId);
        events.addLast(event);
        while (events.size() > maxEvents) {
            events.removeFirst();
        }
    }

    /**
     * Adds the event only the first time its key is seen.
     */
    public synchronized void addDeduplicated(String sessionId, JSONObject event, String key) {
        if (keys.add(key)) {
            add(sessionId, event);
        }
    }

    /**
     * Copies, so callers may edit what they get without touching the log.
     */
    public synchronized JSONArray eventsAfter(long sequence) {
        JSONArray result = new JSONArray();
        for (JSONObject event : events) {
            if (event.getLong("sequence") > sequence) {
                result.put(new JSONObject(event.toString()));
            }
        }
        return result;
    }

    public synchronized long latestSequence() {
        return latestSequence;
    }

    public synchronized int size() {
        return events.size();
    }
}
