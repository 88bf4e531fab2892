/*
 * Runs workbench application snapshots on a runtime target through RuntimeTransport, tracking each
 * run as a WorkbenchExecutionSession and, when a WorkbenchRunSink is given, saving summaries and
 * reports to it. start registers the session, saves a first summary and hands the run to a daemon
 * worker. The worker zips the application root and sends an execute request, or for sessions with
 * a device run key runs a dispatch-and-recover loop. It then polls events every 500 ms until a
 * terminal status. Phone outputs are downloaded, checked against their manifest and kept as temp
 * files only while the final report is saved; stop and shutdown reach the worker through the
 * session stop flag and the volatile stopping field.
 */
package soltenix.workbench.service;

import soltenix.ingress.contract.FailureDiagnostics;
import soltenix.runtime.session.RetainedSessionStore;
import soltenix.runtime.trace.RuntimeTracePolicy;
import soltenix.workbench.transport.RuntimeTransport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkbenchExecutionManager {
    /**
     * Limit handed to RetainedSessionStore together with WorkbenchExecutionSession::isTerminal;
     * pruneCompleted is called each time a worker finishes.
     */
    private static final int MAX_RETAINED_SESSIONS = 20;
    /**
     * Total fetchArtifact calls per phone output: the first call plus up to two retries 500 ms
     * apart. The count is also quoted in the transfer-failure message.
     */
    static final int PHONE_OUTPUT_FETCH_ATTEMPTS = 3;
    /**
     * Added to phoneDispatchedAt, or to the current time when that is absent, to form
     * phoneDispatchDeadline. For example, a dispatch at t ms gives a deadline of t + 300000. After
     * the deadline, a missing or offline phone run ends as PHONE_DISPATCH_EXPIRED.
     */
    static final Duration PHONE_DISPATCH_WINDOW = Duration.ofMinutes(5);

    private final RuntimeTransport transport;
    private final WorkbenchRunSink runSink;
    private final ApplicationPackageBuilder packageBuilder = new ApplicationPackageBuilder();
    /**
     * A cached pool gives each concurrent session its own thread, since runSession blocks while
     * polling. Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "WorkbenchExecutionPoller");
            thread.setDaemon(true);
            return thread;
        });
    private final RetainedSessionStore<WorkbenchExecutionSession> sessions;
    /**
     * Set by shutdown and read by the worker loops around each blocking transport call; volatile
     * so worker threads see the change.
     */
    private volatile boolean stopping;

    WorkbenchExecutionManager(RuntimeTransport transport) {
        // With no sink, persistSummary and persistReport return at once, and pollRuntimeEvents
        // never fetches phone outputs.
        this(transport, null);
    }

    WorkbenchExecutionManager(RuntimeTransport transport, WorkbenchRunSink runSink) {
        this.transport = transport;
        this.runSink = runSink;
        this.sessions = new RetainedSessionStore<>(
                MAX_RETAINED_SESSIONS, WorkbenchExecutionSession::isTerminal);
    }

    JSONObject health(String targetId) {
        return transport.health(targetId);
    }

    WorkbenchExecutionSession start(JSONObject snapshot, String targetId, JSONObject variables) {
        // Defaults to no extra run metadata and the FAILED_STEPS trace policy.
        return start(snapshot, targetId, variables, null, RuntimeTracePolicy.FAILED_STEPS.id());
    }

    WorkbenchExecutionSession start(
            JSONObject snapshot, String targetId, JSONObject variables, JSONObject runMetadata) {
        return start(snapshot, targetId, variables, runMetadata, RuntimeTracePolicy.FAILED_STEPS.id());
    }

    WorkbenchExecutionSession start(
            JSONObject snapshot,
            String targetId,
            JSONObject variables,
            JSONObject runMetadata,
            String tracePolicy) {
        JSONObject application = snapshot.optJSONObject("application");
        // A snapshot without application still gets a session with an empty applicationId;
        // runSession then marks it failed instead of throwing here.
        String applicationId = application != null ? application.optString("applicationId", "") : "";
        JSONObject metadata = WorkbenchRunMetadata.fromSnapshot(snapshot, targetId, runMetadata);
        // The normalised id is written into the metadata and also passed to the worker, so the
        // stored run and the request carry the same policy.
        String resolvedTracePolicy = RuntimeTracePolicy.fromString(tracePolicy).id();
        metadata.put("tracePolicy", resolvedTracePolicy);
        // A kind that is absent or blank becomes single; any non-blank kind from the snapshot or
        // runMetadata is kept.
        if (!metadata.has("kind") || metadata.optString("kind", "").trim().isEmpty()) {
            metadata.put("kind", "single");
        }
        WorkbenchExecutionSession session = new WorkbenchExecutionSession(
                applicationId,
                targetId,
                metadata,
                snapshot.optJSONArray("phoneArchivedEvents"));
        // Registered before submission, so get and stop can find the session even before the
        // worker starts.
        sessions.put(session.getSessionId(), session);
        // A stop already requested for a phone run carries over only when the session has a device
        // run key. executeDeviceIntent then skips a fresh dispatch, and pollRuntimeEvents sends
        // the stop.
        if (snapshot.optBoolean("phoneStopRequested") && !session.deviceRunKey().isEmpty()) {
            session.markStopRequested();
        }
        persistSummary(session);
        // Returns without waiting; callers follow progress through get.
        executor.submit(() -> runSession(session, snapshot, variables, resolvedTracePolicy));
        return session;
    }

    WorkbenchExecutionSession get(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * For device runs this only sets the flag, and pollRuntimeEvents sends the remote stop. For
     * other runs the stop is forwarded once a runtime task id exists, and the transport reply is
     * returned instead of the summary.
     */
    JSONObject stop(String sessionId) {
        WorkbenchExecutionSession session = sessions.get(sessionId);
        if (session == null) {
            return error("Execution session not found: " + sessionId);
        }
        session.markStopRequested();
        if (!session.deviceRunKey().isEmpty()) return session.summaryJson();
        String runtimeTaskId = session.getRuntimeTaskId();
        if (runtimeTaskId == null || runtimeTaskId.trim().isEmpty()) return session.summaryJson();
        return transport.stopExecution(session.getTargetId(), runtimeTaskId);
    }

    void shutdown() {
        // The flag is set before interrupting, so a worker returning from a transport call breaks
        // out instead of acting on the reply. shutdownNow interrupts workers that are sleeping
        // between polls.
        stopping = true;
        executor.shutdownNow();
    }

    private void runSession(
            WorkbenchExecutionSession session,
            JSONObject snapshot,
            JSONObject variables,
            String tracePolicy) {
        // Kept outside the try so the finally block can delete the built zip on every exit path,
        // early returns included.
        Path zipPath = null;
        // Set just before the execute call. After that point any exception means the request may
        // have reached the target, so the failure is recorded as DEVICE_OUTCOME_UNKNOWN.
        boolean executionAttempted = false;
        try {
            JSONObject application = snapshot.optJSONObject("application");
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
            // Without a mainTemplateId, the requested file is __main__.json.
            request.put("mainTemplateFile", application.optString("mainTemplateId", "__main__") + ".json");
            request.put("variables", variables != null ? variables : new JSONObject());
            request.put("tracePolicy", RuntimeTracePolicy.fromString(tracePolicy).id());
            // Device runs use the run key as intentId and carry the dispatch deadline that
            // executeDeviceIntent enforces.
            if (!session.deviceRunKey().isEmpty()) {
                long dispatchedAt = snapshot.optLong("phoneDispatchedAt",
                        System.currentTimeMillis());
                request.put("intentId", session.deviceRunKey())
                        .put("deviceHubTenantId", session.tenantId())
                        .put("ownerId", session.ownerId())
                        .put("phoneDispatchDeadline",
                                dispatchedAt + PHONE_DISPATCH_WINDOW.toMillis());
                if (snapshot.has("phoneOutputBindings")) {
                    request.put("fileBindings", snapshot.getJSONArray("phoneOutputBindings"));
                }
            }

            executionAttempted = true;
            JSONObject reply = session.deviceRunKey().isEmpty() ? transport.execute(session.getTargetId(), request)
                    : executeDeviceIntent(session, request);
            // taskId wins over jobId, and both are trimmed; the result is null when both are
            // blank.
            String taskId = firstNonEmpty(reply.optString("taskId", ""), reply.optString("jobId", ""));
            // A reply is rejected when accepted is explicitly false, or when success is false and
            // it is not a legacy acceptance. For example, {accepted:true, jobId:"j1"} passes as
            // legacy. {success:true} with no id passes here but fails at the taskId check below.
            boolean legacyAcceptance = reply.optBoolean("accepted") && taskId != null;
            if (!reply.optBoolean("accepted", true)
                    || (!reply.optBoolean("success") && !legacyAcceptance)) {
                session.transportFailure(reply, false);
                String message = reply.optString("errorMessage",
                        "Runtime target did not accept execution");
                // A device reply flagged outcomeUnknown, such as PHONE_DISPATCH_EXPIRED, ends in
                // the unknown state instead of failed.
                if (!session.deviceRunKey().isEmpty() && reply.optBoolean("outcomeUnknown")) {
                    session.markTerminal("unknown", message);
                } else {
                    session.markFailed(message);
                }
                persistReport(session);
                return;
            }
            if (taskId == null) {
                session.transportFailure(new JSONObject()
                        .put("errorCode", "DEVICE_OUTCOME_UNKNOWN")
                        .put("outcomeUnknown", true), false);
                session.markFailed("Runtime target accepted execution without returning a task id");
                persistReport(session);
                return;
            }
            session.markRunning(taskId);
            persistSummary(session);
            pollRuntimeEvents(session, taskId);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchExecutionManager").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            // An interrupted device run restores the interrupt flag and returns without marking
            // the session failed or saving a report. The session stays in its last saved state.
            if (e instanceof InterruptedException
                    && !session.deviceRunKey().isEmpty()) {
                Thread.currentThread().interrupt();
                return;
            }
            if (executionAttempted) {
                session.transportFailure(new JSONObject()
                        .put("errorCode", "DEVICE_OUTCOME_UNKNOWN")
                        .put("outcomeUnknown", true), false);
            }
            session.markFailed("Workbench execution failed: " + e.getMessage());
            persistReport(session);
        } finally {
            if (zipPath != null) {
                try {
                    Files.deleteIfExists(zipPath);
                } catch (Exception ignored) {
                    Logger.getLogger("WorkbenchExecutionManager").log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
                }
            }
            // Runs after this session may have turned terminal, so the store can drop finished
            // sessions.
            sessions.pruneCompleted();
        }
    }

    /**
     * Loops every 500 ms. It first asks the phone for events on the run key: success means the run
     * already exists, and that is reported as accepted with the key as task id. NOT_FOUND or an
     * offline reply after the deadline gives an unknown outcome. NOT_FOUND before the deadline
     * dispatches the request.
     */
    private JSONObject executeDeviceIntent(
            WorkbenchExecutionSession session, JSONObject request) throws InterruptedException {
        String target = session.getTargetId();
        String key = session.deviceRunKey();
        long deadline = request.getLong("phoneDispatchDeadline");
        while (!stopping && !Thread.currentThread().isInterrupted()) {
            JSONObject receipt = transport.fetchExecutionEvents(
                    target, session.phoneReference(key), 0);
            // Checked again after the blocking call, so a shutdown during it never leads to a new
            // dispatch.
            if (stopping) break;
            if (receipt.optBoolean("success")) {
                return new JSONObject().put("success", true).put("accepted", true).put("taskId", key);
            }
            boolean missing = "NOT_FOUND".equals(receipt.optString("errorCode"));
            if ((missing || retryableDisconnect(receipt))
                    && System.currentTimeMillis() >= deadline) {
                return new JSONObject()
                        .put("success", false).put("accepted", false)
                        .put("outcomeUnknown", true)
                        .put("errorCode", "PHONE_DISPATCH_EXPIRED")
                        .put("errorMessage", "The phone did not confirm dispatch before the deadline");
            }
            if (missing) {
                // A stop before dispatch reports acceptance without dispatching. pollRuntimeEvents
                // then sends the stop, and a NOT_FOUND reply to it marks the session cancelled.
                if (session.stopRequested()) {
                    return new JSONObject()
                            .put("success", true)
                            .put("accepted", true)
                            .put("taskId", key);
                }
                JSONObject reply = transport.execute(target, request);
                // Offline, command-failure and PHONE_RUN_WAITING_FOR_PREDECESSOR replies fall
                // through to sleep and check again. Any other reply, success or failure, goes back
                // to runSession's acceptance checks.
                if (!retryableDisconnect(reply)
                        && !"PHONE_RUN_WAITING_FOR_PREDECESSOR"
                                .equals(reply.optString("errorCode"))) {
                    return reply;
                }
            } else if (!retryableDisconnect(receipt)) {
                // Any other receipt error is returned with accepted false, so runSession treats it
                // as a rejection.
                return receipt.put("accepted", false);
            }
            Thread.sleep(500);
        }
        // Reached only on shutdown or interrupt. runSession's catch then returns without failing
        // the device session.
        throw new InterruptedException("Device run recovery interrupted");
    }

    private boolean retryableDisconnect(JSONObject reply) {
        // Only failed replies count; a successful reply with one of these codes is not a
        // disconnect.
        return !reply.optBoolean("success") && Set.of(
                "DEVICE_OFFLINE", "DEVICE_COMMAND_FAILED")
                .contains(reply.optString("errorCode"));
    }

    /**
     * Each pass may send one stop for a phone run, then fetches events, appends them and any
     * trace, saves the report, and finishes on a terminal status. Phone runs fetch by
     * phoneReference; other runs fetch by task id.
     */
    private void pollRuntimeEvents(WorkbenchExecutionSession session, String taskId) throws Exception {
        boolean phone = !session.deviceRunKey().isEmpty();
        boolean stopped = false;
        while (!stopping && !Thread.currentThread().isInterrupted()) {
            // stopped becomes true only on a successful stop reply, so a failed stop is retried on
            // the next pass.
            if (phone && session.stopRequested() && !stopped) {
                JSONObject reply = transport.stopExecution(
                        session.getTargetId(), session.phoneReference(taskId));
                stopped = reply.optBoolean("success");
                if ("NOT_FOUND".equals(reply.optString("errorCode"))) {
                    session.markTerminal("cancelled",
                            terminalMessage("cancelled"));
                    persistReport(session);
                    return;
                }
            }
            JSONObject response = phone
                    ? transport.fetchExecutionEvents(session.getTargetId(), session.phoneReference(taskId), 0) : transport.fetchExecutionEvents(session.getTargetId(), taskId);
            if (stopping) break;
            // Phone disconnects are retried until stop or shutdown; any other failed fetch fails
            // the session at once.
            if (phone && retryableDisconnect(response)) {
                Thread.sleep(500);
                continue;
            }
            if (!response.optBoolean("success", false)) {
                session.transportFailure(response, true);
                session.markFailed(response.optString("errorMessage", "Failed to fetch execution events"));
                persistReport(session);
                return;
            }
            // An unknown outcome ends a phone session in the unknown state and fails any other
            // session.
            if (response.optBoolean("outcomeUnknown") || "unknown".equals(response.optString("status"))) {
                session.transportFailure(response, true);
                if (phone) session.markTerminal("unknown", "Runtime execution outcome is unknown");
                else session.markFailed("Runtime execution outcome is unknown");
                persistReport(session);
                return;
            }

            JSONArray events = response.optJSONArray("events");
            session.addRuntimeEvents(events);
            JSONObject trace = response.optJSONObject("trace");
            if (trace != null) session.setTraceReport(trace);
            // Saved on every pass, so the stored report follows progress before the run is
            // terminal.
            persistReport(session);

            String status = response.optString("status", "");
            if (isTerminal(status)) {
                JSONObject deviceDetail = response.optJSONObject("terminalDetail");
                // A phone response with terminalDetail needs no extra getExecution call.
                JSONObject detail = deviceDetail != null ? deviceDetail
                        : transport.getExecution(session.getTargetId(), taskId);
                List<Path> temporary = new ArrayList<>();
                try {
                    if (phone && deviceDetail != null && runSink != null) {
                        // The string round trip copies the detail, so fetchPhoneOutputs edits only
                        // the copy. The original detail goes to setRuntimeResult, and the copy
                        // with localPath entries goes to persistReport.
                        deviceDetail = new JSONObject(deviceDetail.toString());
                        JSONObject transferFailure = fetchPhoneOutputs(
                                session, taskId, deviceDetail, temporary);
                        if (transferFailure != null) {
                            session.transportFailure(transferFailure, false);
                            session.markFailed(
                                    transferFailure.getString("errorMessage"));
                            persistReport(session);
                            return;
                        }
                    }
                    // The detail is stored as the runtime result when it came from the phone, or
                    // when the fetched record reports success, a result or a status.
                    if (detail != null && (deviceDetail != null
                            || detail.optBoolean("success", false)
                            || detail.has("result")
                            || detail.has("status"))) {
                        session.setRuntimeResult(detail);
                    }
                    session.markTerminal(status, terminalMessage(status));
                    persistReport(session, deviceDetail);
                } finally {
                    // Temp files are deleted only after persistReport returns, so they exist just
                    // while the report is being saved.
                    for (Path path : temporary) {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException cleanup) {
                            Logger.getLogger(getClass().getName()).log(
                                    Level.WARNING,
                                    "Failed to delete temporary phone output: {0}",
                                    FailureDiagnostics.describe(cleanup));
                        }
                    }
                }
                return;
            }
            Thread.sleep(500);
        }
    }

    /**
     * Stale path and artifact fields are removed first, so only outputs that pass verification end
     * up with a localPath. A bad manifest or response marks that output saasArtifactStatus
     * not_available and moves on. Only a disconnect that lasts through every retry returns a
     * failure object; otherwise the result is null.
     */
    private JSONObject fetchPhoneOutputs(WorkbenchExecutionSession session,
            String taskId, JSONObject detail, List<Path> temporary)
            throws Exception {
        JSONArray outputs = detail.optJSONArray("outputs");
        if (outputs == null) return null;
        for (int i = 0; i < outputs.length(); i++) {
            JSONObject output = outputs.getJSONObject(i);
            output.remove("localPath");
            output.remove("saasArtifactId");
            output.remove("saasArtifactUrl");
            try {
                String reference = output.getString("artifactId");
                String digest = output.getString("sha256");
                long size = output.getLong("size");
                // For taskId t1, the reference must be t1/ followed by 36 lowercase hex digits or
                // dashes; Pattern.quote makes regex characters in taskId match literally. The
                // digest must be 64 lowercase hex digits, and the size 0 to 52428800 bytes.
                if (!reference.matches(Pattern.quote(taskId) + "/[0-9a-f-]{36}")
                        || !digest.matches("[0-9a-f]{64}")
                        || size < 0
                        || size > 50L * 1024L * 1024L) {
                    throw new IOException("Invalid phone output manifest");
                }
                JSONObject fetched = fetchPhoneArtifact(session, reference);
                if (retryableDisconnect(fetched)) {
                    return new JSONObject()
                            .put("errorCode", "PHONE_OUTPUT_TRANSFER_FAILED")
                            .put("errorMessage", "The phone reported a terminal result, but its output file could not be transferred after "
                                    + PHONE_OUTPUT_FETCH_ATTEMPTS
                                    + " attempts (" + fetched.optString("errorCode")
                                    + ").");
                }
                // The response must repeat the manifest digest and size. A missing size reads as
                // -1 and so never matches.
                if (!fetched.optBoolean("success")
                        || !digest.equals(fetched.optString("sha256"))
                        || size != fetched.optLong("size", -1)) {
                    throw new IOException("Phone output response did not match its manifest");
                }
                byte[] bytes = Base64.getDecoder()
                        .decode(fetched.getString("base64"));
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
                // The hash is recomputed over the decoded bytes. HexFormat.of() gives lowercase
                // hex, matching the lowercase form the digest was checked against.
                if (bytes.length != size || !digest.equals(HexFormat.of().formatHex(hash))) {
                    throw new IOException("Phone output failed integrity verification");
                }
                Path file = Files.createTempFile("workbench-phone-output-", ".bin");
                // Registered before writing, so a failed write still leaves the file to the
                // caller's cleanup.
                temporary.add(file);
                Files.write(file, bytes);
                output.put("localPath", file.toString())
                        .put("fileName", output.optString("fileName", "output-" + (i + 1)));
            } catch (InterruptedException interrupted) {
                // Interrupts are rethrown instead of being treated as one bad output, so shutdown
                // still ends the poll.
                throw interrupted;
            } catch (Exception failure) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "Phone output could not be verified: {0}",
                        FailureDiagnostics.describe(failure));
                output.put("saasArtifactStatus", "not_available");
            }
        }
        return null;
    }

    private JSONObject fetchPhoneArtifact(
            WorkbenchExecutionSession session, String reference)
            throws InterruptedException {
        // Up to three calls in all. stopping is checked before each retry and again at the end, so
        // shutdown never returns a half-finished transfer.
        JSONObject response = transport.fetchArtifact(
                session.getTargetId(), session.phoneReference(reference));
        for (int attempt = 1;
                attempt < PHONE_OUTPUT_FETCH_ATTEMPTS
                        && retryableDisconnect(response); attempt++) {
            if (stopping) {
                throw new InterruptedException(
                        "Phone output transfer interrupted");
            }
            Thread.sleep(500);
            response = transport.fetchArtifact(
                    session.getTargetId(), session.phoneReference(reference));
        }
        if (stopping) {
            throw new InterruptedException("Phone output transfer interrupted");
        }
        return response;
    }

    private boolean isTerminal(String status) {
        // unknown is not listed here; pollRuntimeEvents handles it before this check.
        return "succeeded".equals(status) || "failed".equals(status) || "cancelled".equals(status);
    }

    private String terminalMessage(String status) {
        switch (status) { case "succeeded": return "Execution completed";
            case "cancelled": return "Execution cancelled";
            // Every other status, failed included, gets the failure message.
            default: return "Execution failed"; }
    }

    private JSONObject error(String message) {
        JSONObject json = new JSONObject();
        json.put("success", false);
        // Used by stop for unknown ids, in the same success and errorMessage shape as transport
        // replies.
        json.put("errorMessage", message != null ? message : "Execution request failed");
        return json;
    }

    private String firstNonEmpty(String... values) {
        if (values == null) return null;
        // Returns the first non-blank value trimmed, or null when there is none.
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return null;
    }

    private void persistSummary(WorkbenchExecutionSession session) {
        // Saves the summary without a report. Errors are logged only, so a storage failure never
        // stops a run.
        if (runSink == null || session == null) return;
        try {
            runSink.saveRun(session.summaryJson(), null);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchExecutionManager").log(
                    Level.WARNING, "Failed to persist execution summary: {0}", FailureDiagnostics.describe(e));
        }
    }

    private void persistReport(WorkbenchExecutionSession session) {
        persistReport(session, null);
    }

    private void persistReport(
            WorkbenchExecutionSession session, JSONObject deviceDetail) {
        if (runSink == null || session == null) return;
        try {
            // A running session whose sink trusts reported paths is saved as-is. Terminal reports
            // always pass through the fetcher so remote artifacts are collected.
            if (!session.isTerminal() && runSink.trustReportedArtifactPaths()) {
                runSink.saveRun(session.summaryJson(), session.reportJson());
                return;
            }
            try (TraceRemoteArtifactFetcher fetcher =
                    new TraceRemoteArtifactFetcher(transport, runSink.trustReportedArtifactPaths())) {
                JSONObject report = session.reportJson();
                // Device detail is removed before the fetcher runs and put back afterwards. Its
                // non-blank errorMessage then replaces the report's own.
                if (deviceDetail != null) report.remove("result");
                report = session.isTerminal()
                        ? fetcher.fetchRemoteArtifacts(session.getTargetId(), report)
                        : fetcher.sanitizeReportedArtifactPaths(report);
                if (deviceDetail != null) {
                    report.put("result", deviceDetail);
                    String error = deviceDetail.optString("errorMessage", "");
                    if (!error.isBlank()) report.put("errorMessage", error);
                }
                // Saved inside the try-with-resources, so the fetcher is closed only after saveRun
                // returns.
                runSink.saveRun(session.summaryJson(), report);
            }
        } catch (Exception e) {
            Logger.getLogger("WorkbenchExecutionManager").log(
                    Level.WARNING, "Failed to persist execution report: {0}", FailureDiagnostics.describe(e));
        }
    }
}
