/*
 * Holds sessions by id in the order they were put. The managers use it from the caller's thread and
 * from their pool threads, so every method locks the store.
 */
package soltenix.runtime.session;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class RetainedSessionStore<T> {
    private final int maxRetained;
    private final Predicate<T> isTerminal;
    private final Map<String, T> sessions = new LinkedHashMap<>();

    public RetainedSessionStore(int maxRetained, Predicate<T> isTerminal) {
        this.maxRetained = maxRetained;
        this.isTerminal = isTerminal;
    }

    public synchronized void put(String id, T session) {
        sessions.put(id, session);
    }

    public synchronized T get(String id) {
        return sessions.get(id);
    }

    /**
     * While more than maxRetained sessions are held, the oldest terminal ones go first; running
     * sessions are never dropped, so the store can stay above the limit while they run.
     */
    public synchronized void pruneCompleted() {
        Iterator<T> iterator = sessions.values().iterator();
        while (sessions.size() > maxRetained && iterator.hasNext()) {
            if (isTerminal.test(iterator.next())) {
                iterator.remove();
            }
        }
    }
}
