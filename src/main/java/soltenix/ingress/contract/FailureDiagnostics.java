/*
 * Turns a failure into the one-line text that every log line of the service carries: the
 * exception's type and message, followed by each cause in turn.
 */
package soltenix.ingress.contract;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class FailureDiagnostics {
    private FailureDiagnostics() {}

    /**
     * For example "java.io.IOException: disk full (caused by java.lang.IllegalStateException:
     * closed)". A null failure gives "unknown failure"; the cause chain is cut where it loops.
     */
    public static String describe(Throwable failure) {
        if (failure == null) {
            return "unknown failure";
        }
        StringBuilder text = new StringBuilder(line(failure));
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(failure);
        for (Throwable cause = failure.getCause(); cause != null && seen.add(cause); cause = cause.getCause()) {
            text.append(" (caused by ").append(line(cause)).append(')');
        }
        return text.toString();
    }

    private static String line(Throwable failure) {
        String message = failure.getMessage();
        return failure.getClass().getName() + (message != null && !message.isBlank() ? ": " + message : "");
    }
}
