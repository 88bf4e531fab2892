/*
 * Turns a failure into the one-line text that every log line of the service carries: the
 * exception's type and message, followed by each cause in turn.
 */
package soltenix.ingress.contract;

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
        Throwable cause = failure.getCause();
        while (cause != null && cause != failure) {
            text.append(" (caused by ").append(line(cause)).append(')');
            failure = cause;
            cause = cause.getCause();
        }
        return text.toString();
    }

    private static String line(Throwable failure) {
        String message = failure.getMessage();
        return failure.getClass().getName() + (message != null && !message.isBlank() ? ": " + message : "");
    }
}
