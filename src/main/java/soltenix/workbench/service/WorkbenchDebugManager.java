/*
 * Runs workbench debug sessions against a runtime target through RuntimeTransport. start records a
 * WorkbenchDebugSession, stores it, persists its summary and returns it at once; a daemon pool
 * thread then runs startOnRuntime. That thread zips the application directory, asks the runtime to
 * start, and polls events and snapshots every 500 ms until the session turns terminal.
 * sendCommand, stop and snapshot run on the caller's thread and merge runtime replies into the
 * same session object, which synchronizes its own state. Every state change is passed to the
 * optional WorkbenchRunSink through persistSummary or persistReport.
 */
package soltenix.workbench.service;

import soltenix.ingress.contract.FailureDiagnostics;
import soltenix.runtime.session.RetainedSessionStore;
import soltenix.runtime.trace.RuntimeTracePolicy;
import soltenix.workbench.transport.RuntimeTransport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkbenchDebugManager {
    /**
     * Passed to the session store together with the isTerminal predicate; pruneCompleted is called
     * after each background start attempt ends.
     */
    private static final int MAX_RETAINED_SESSIONS = 20;

    private final RuntimeTransport transport;
    private final WorkbenchRunSink runSink;
    private final ApplicationPackageBuilder packageBuilder = new ApplicationPackageBuilder();
    /**
     * A cached pool creates threads as they are needed, so each running session keeps one thread
     * busy in its poll loop; the threads are daemons, so they do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "WorkbenchDebugPoller");
        thread.setDaemon(true);
        return thread;
    });
    private final RetainedSessionStore<WorkbenchDebugSession> sessions =
            new RetainedSessionStore<>(MAX_RETAINED_SESSIONS, WorkbenchDebugSession::isTerminal);

    /**
     * Without a run sink, persistSummary and persistReport return without doing anything.
     */
    WorkbenchDebugManager(RuntimeTransport transport) {
        this(transport, null);
    }

    WorkbenchDebugManager(RuntimeTransport transport, WorkbenchRunSink runSink) {
        this.transport = transport;
        this.runSink = runSink;
    }

    /**
     * Returns while the session is still pending, before the runtime has been contacted.
     * sendCommand and stop report "not ready" until the background task sets the runtime session
     * id.
     */
    WorkbenchDebugSession start(JSONObject snapshot,
                                String targetId,
                                JSONObject variables,
                                String startTemplateId,
                                String operationPath,
                                JSONObject parameterOverrides,
                                JSONArray breakpoints,
                                String tracePolicy) {
        JSONObject application = snapshot.optJSONObject("application");
        String applicationId = application != null ? application.optString("applicationId", "") : "";
        JSONObject metadata = WorkbenchRunMetadata.fromSnapshot(snapshot, targetId, null);
        metadata.put("kind", "debug");
        // The policy is normalized once and reused for the metadata and the background request.
        String resolvedTracePolicy = RuntimeTracePolicy.fromString(tracePolicy).id();
        metadata.put("tracePolicy", resolvedTracePolicy);
        // A blank template id or operation path leaves the key out of the metadata rather than
        // storing an empty value.
        if (startTemplateId != null && !startTemplateId.trim().isEmpty()) {
            metadata.put("mainTemplateId", startTemplateId.trim());
        }
        if (operationPath != null && !operationPath.trim().isEmpty()) {
            metadata.put("operationPath", operationPath.trim());
        }
        WorkbenchDebugSession session = new WorkbenchDebugSession(applicationId, targetId, metadata);
        // The session is stored before the task is submitted, so get and sendCommand can find it
        // by id while the start is still in flight.
        sessions.put(session.getSessionId(), session);
        persistSummary(session);
        // The lambda reads the caller's snapshot, variables, overrides and breakpoints later on a
        // pool thread.
        executor.submit(() -> startOnRuntime(
                session,
                snapshot,
                variables,
                startTemplateId,
                operationPath,
                parameterOverrides,
                breakpoints,
                resolvedTracePolicy));
        return session;
    }

    WorkbenchDebugSession get(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Forwards a command and returns the runtime's reply with an "events" array added. Unknown or
     * not-yet-ready sessions get an error object instead.
     */
    JSONObject sendCommand(String sessionId, JSONObject command) {
        WorkbenchDebugSession session = sessions.get(sessionId);
        if (session == null) {
            return error("Debug session not found: " + sessionId);
        }
        String runtimeSessionId = session.getRuntimeSessionId();
        if (runtimeSessionId == null || runtimeSessionId.trim().isEmpty()) {
            return error("Runtime debug session is not ready");
        }
        // Local buffer sequence, not the runtime sequence. It marks where this call's new events
        // begin: if it is 12 and the fetch adds three events, events 13 to 15 are returned. Events
        // the poller adds meanwhile are included too.
        int beforeSequence = session.lastSequence();
        JSONObject result = transport.sendDebugCommand(session.getTargetId(), runtimeSessionId, command);
        JSONObject snapshot = result.optJSONObject("snapshot");
        if (snapshot != null) {
            session.setSnapshot(snapshot);
        }
        // Asks only for runtime events after the highest sequence seen so far. Overlap with the
        // poller's fetches is absorbed by deduplication in addRuntimeEvents.
        JSONObject eventsResponse = transport.fetchDebugEvents(
                session.getTargetId(),
                runtimeSessionId,
                session.getLastRuntimeSequence());
        if (eventsResponse.optBoolean("success", false)) {
            JSONObject trace = eventsResponse.optJSONObject("trace");
            if (trace != null) {
                session.setTraceReport(trace);
            }
            session.addRuntimeEvents(eventsResponse.optJSONArray("events"));
        }
        persistReport(session);
        JSONArray normalizedEvents = new JSONArray();
        for (JSONObject event : session.eventsAfter(beforeSequence)) {
            normalizedEvents.put(event);
        }
        // Replaces any "events" value the runtime put in its reply with the workbench-normalized
        // list.
        result.put("events", normalizedEvents);
        return result;
    }

    /**
     * Sent as an ordinary command, so it fails in the same way when the session is unknown or not
     * ready.
     */
    JSONObject stop(String sessionId) {
        JSONObject command = new JSONObject();
        command.put("type", "DEBUG_STOP");
        return sendCommand(sessionId, command);
    }

    /**
     * Queries the target directly; the result is not tied to any session held here.
     */
    JSONObject active(String targetId) {
        return transport.activeDebugSession(targetId);
    }

    JSONObject stopActive(String targetId) {
        return transport.stopActiveDebugSession(targetId);
    }

    /**
     * Before the runtime session id exists, this returns the local summary instead of a runtime
     * response, so callers see two response shapes.
     */
    JSONObject snapshot(String sessionId) {
        WorkbenchDebugSession session = sessions.get(sessionId);
        if (session == null) {
            return error("Debug session not found: " + sessionId);
        }
        String runtimeSessionId = session.getRuntimeSessionId();
        if (runtimeSessionId == null || runtimeSessionId.trim().isEmpty()) {
            JSONObject summary = session.summaryJson();
            persistSummary(session);
            return summary;
        }
        JSONObject response = transport.getDebugSnapshot(session.getTargetId(), runtimeSessionId);
        JSONObject snapshot = response.optJSONObject("snapshot");
        if (snapshot != null) {
            session.setSnapshot(snapshot);
        }
        persistReport(session);
        return response;
    }

    /**
     * Interrupts the pollers. An interrupt during a sleep throws into startOnRuntime's catch,
     * which marks the session failed; the finally block still deletes the zip and prunes.
     */
    void shutdown() {
        executor.shutdownNow();
    }

    private void startOnRuntime(WorkbenchDebugSession session,
                                JSONObject snapshot,
                                JSONObject variables,
                                String startTemplateId,
                                String operationPath,
                                JSONObject parameterOverrides,
                                JSONArray breakpoints,
                                String tracePolicy) {
        // Stays null until a zip is built, so the finally block deletes only a file that was
        // actually created.
        Path zipPath = null;
        try {
            JSONObject application = snapshot.optJSONObject("application");
            // Failing here skips markStarting, so startedAt stays 0 and the summary reports a null
            // duration.
            if (application == null) {
                session.markFailed("Current application snapshot is missing application metadata");
                persistReport(session);
                return;
            }
            session.markStarting();
            persistSummary(session);
            zipPath = packageBuilder.buildZip(Paths.get(application.optString("rootPath", "")));

            JSONObject request = new JSONObject();
            request.put("zipPath", zipPath.toString());
            request.put("applicationId", application.optString("applicationId", ""));
            // Picks the main template's file path, as traced in resolveMainTemplateFile.
            request.put("mainTemplateFile", resolveMainTemplateFile(snapshot, application, startTemplateId));
            request.put("variables", variables != null ? variables : new JSONObject());
            request.put("operationPath", operationPath != null ? operationPath : "");
            request.put("parameterOverrides", parameterOverrides != null ? parameterOverrides : new JSONObject());
            request.put("breakpoints", breakpoints != null ? breakpoints : new JSONArray());
            request.put("tracePolicy", RuntimeTracePolicy.fromString(tracePolicy).id());

            JSONObject accepted = transport.startDebugSession(session.getTargetId(), request);
            // A refusal is recorded using the runtime's own error code and message when it
            // supplies them, and defaults otherwise.
            if (!accepted.optBoolean("success", false)) {
                session.markFailed(
                        accepted.optString("errorCode", "DEBUG_SESSION_FAILED"),
                        accepted.optString("errorMessage", "Runtime target did not accept debug session"));
                persistReport(session);
                return;
            }
            // The runtime id is read from the top level first and then from a nested "data"
            // object.
            String runtimeSessionId = accepted.optString("sessionId", "");
            if (runtimeSessionId == null || runtimeSessionId.trim().isEmpty()) {
                JSONObject data = accepted.optJSONObject("data");
                runtimeSessionId = data != null ? data.optString("sessionId", "") : "";
            }
            if (runtimeSessionId == null || runtimeSessionId.trim().isEmpty()) {
                session.markFailed("Runtime target accepted debug session without returning a session id");
                persistReport(session);
                return;
            }
            // Marking the session running before applying the accepted snapshot lets that
            // snapshot's state move the status on to paused or terminal, instead of being
            // overwritten by "running".
            session.markRunning(runtimeSessionId);
            persistSummary(session);
            JSONObject acceptedSnapshot = accepted.optJSONObject("snapshot");
            if (acceptedSnapshot != null) {
                session.setSnapshot(acceptedSnapshot);
            }
            // Blocks this pool thread until the session is terminal or the thread is interrupted;
            // the zip is kept for that whole time.
            pollRuntimeEvents(session);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchDebugManager").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            session.markFailed("Workbench debug session failed: " + e.getMessage());
            persistReport(session);
        } finally {
            // Delete failures are only logged at FINE level, so cleanup never hides the session's
            // own outcome.
            if (zipPath != null) {
                try {
                    Files.deleteIfExists(zipPath);
                } catch (Exception ignored) {
                    Logger.getLogger("WorkbenchDebugManager").log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
                }
            }
            sessions.pruneCompleted();
        }
    }

    /**
     * Each round fetches new events, then the snapshot, whose state can make the session terminal,
     * then persists. A report is therefore written at least every 500 ms while the session runs.
     */
    private void pollRuntimeEvents(WorkbenchDebugSession session) throws InterruptedException {
        // On interrupt the loop exits quietly, without setting a terminal status.
        while (!Thread.currentThread().isInterrupted()) {
            JSONObject response = transport.fetchDebugEvents(
                    session.getTargetId(),
                    session.getRuntimeSessionId(),
                    session.getLastRuntimeSequence());
            if (response.optBoolean("success", false)) {
                JSONObject trace = response.optJSONObject("trace");
                if (trace != null) {
                    session.setTraceReport(trace);
                }
                session.addRuntimeEvents(response.optJSONArray("events"));
            }
            JSONObject snapshotResponse = transport.getDebugSnapshot(session.getTargetId(), session.getRuntimeSessionId());
            JSONObject snapshot = snapshotResponse.optJSONObject("snapshot");
            if (snapshot != null) {
                session.setSnapshot(snapshot);
            }
            persistReport(session);
            if (session.isTerminal()) {
                // The runtime may still publish events after it reports a terminal state, so a few
                // more fetches follow.
                drainTerminalEvents(session);
                persistReport(session);
                return;
            }
            Thread.sleep(500L);
        }
    }

    /**
     * Up to four extra fetches spaced 250 ms apart, about one second in total. It stops at the
     * first unsuccessful response.
     */
    private void drainTerminalEvents(WorkbenchDebugSession session) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(250L);
            JSONObject response = transport.fetchDebugEvents(
                    session.getTargetId(),
                    session.getRuntimeSessionId(),
                    session.getLastRuntimeSequence());
            if (!response.optBoolean("success", false)) {
                return;
            }
            JSONObject trace = response.optJSONObject("trace");
            if (trace != null) {
                session.setTraceReport(trace);
            }
            JSONArray events = response.optJSONArray("events");
            session.addRuntimeEvents(events);
            persistReport(session);
        }
    }

    /**
     * Same success/errorMessage shape as transport failures, so callers can check "success" either
     * way.
     */
    private JSONObject error(String message) {
        JSONObject json = new JSONObject();
        json.put("success", false);
        json.put("errorMessage", message != null ? message : "Debug request failed");
        return json;
    }

    /**
     * Example: id " checkout " with templateDocuments.checkout.relativeFilePath
     * "flows/checkout.json" returns that path. Without such an entry it returns "checkout.json",
     * and "orders.json" is kept as it is. A null or blank id uses the application's mainTemplateId
     * plus ".json", or "__main__.json".
     */
    private String resolveMainTemplateFile(JSONObject snapshot, JSONObject application, String startTemplateId) {
        String requested = startTemplateId != null ? startTemplateId.trim() : "";
        if (!requested.isEmpty()) {
            JSONObject documents = snapshot.optJSONObject("templateDocuments");
            JSONObject template = documents != null ? documents.optJSONObject(requested) : null;
            if (template != null) {
                String relativeFilePath = template.optString("relativeFilePath", "");
                if (!relativeFilePath.trim().isEmpty()) {
                    return relativeFilePath;
                }
            }
            return requested.endsWith(".json") ? requested : requested + ".json";
        }
        return application.optString("mainTemplateId", "__main__") + ".json";
    }

    /**
     * Saves the summary with a null report. Errors are printed to standard output and swallowed so
     * that the state change goes on.
     */
    private void persistSummary(WorkbenchDebugSession session) {
        if (runSink == null || session == null) {
            return;
        }
        try {
            runSink.saveRun(session.summaryJson(), null);
        } catch (Exception e) {
            System.out.println("Failed to persist debug summary: " + e.getMessage());
        }
    }

    /**
     * Chooses among three save paths. A running session with trusted paths saves the raw report. A
     * running session without trust gets its artifact paths sanitized. A terminal session has its
     * remote artifacts fetched, with the trust flag handed to the fetcher.
     */
    private void persistReport(WorkbenchDebugSession session) {
        if (runSink == null || session == null) {
            return;
        }
        try {
            if (!session.isTerminal() && runSink.trustReportedArtifactPaths()) {
                runSink.saveRun(session.summaryJson(), session.reportJson());
                return;
            }
            // The fetcher is closed after each save through try-with-resources.
            try (TraceRemoteArtifactFetcher fetcher =
                         new TraceRemoteArtifactFetcher(transport, runSink.trustReportedArtifactPaths())) {
                runSink.saveRun(session.summaryJson(), session.isTerminal()
                        ? fetcher.fetchRemoteArtifacts(session.getTargetId(), session.reportJson())
                        : fetcher.sanitizeReportedArtifactPaths(session.reportJson()));
            }
        } catch (Exception e) {
            // Failures are only logged, so the poll loop and command calls go on even when saving
            // fails.
            Logger.getLogger("WorkbenchDebugManager").log(Level.WARNING, "Failed to persist debug report: {0}", FailureDiagnostics.describe(e));
        }
    }
}
