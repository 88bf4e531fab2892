/*
 * Holds the state of one workbench debug run: its ids, a status lifecycle, the latest runtime
 * snapshot, the result and trace copies, and an event buffer that mixes workbench system events
 * with normalized runtime events. Status goes from pending to starting, then running or paused,
 * and setSnapshot maps runtime states onto succeeded, failed or cancelled. Public methods are
 * synchronized on the instance, because the manager's poller thread and request threads update it
 * at the same time. summaryJson and reportJson build fresh JSON for persistence and responses,
 * copying the stored objects.
 */
package soltenix.workbench.service;

import soltenix.runtime.event.RuntimeEventBuffer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkbenchDebugSession {
    /**
     * Used as maxEvents for the event buffer when no limit is given.
     */
    private static final int DEFAULT_MAX_EVENTS = 10_000;

    private final String sessionId;
    private final String applicationId;
    private final String targetId;
    private final JSONObject runMetadata;
    private final long createdAt;
    private final RuntimeEventBuffer events;
    /**
     * Highest runtime "sequence" merged so far, starting at 0. The manager asks the runtime for
     * events after this value.
     */
    private long lastRuntimeSequence;
    /**
     * Terminal values are succeeded, failed and cancelled, as listed in isTerminal.
     */
    private String status = "pending";
    private String errorMessage = "";
    private String errorCode = "";
    /**
     * Stays empty until markRunning; the manager treats an empty value as "not ready for
     * commands".
     */
    private String runtimeSessionId = "";
    private JSONObject snapshot;
    private JSONObject result;
    private JSONObject traceReport;
    /**
     * Zero means unset; summaryJson then writes null for the time and for durationMs.
     */
    private long startedAt;
    private long finishedAt;

    WorkbenchDebugSession(String applicationId, String targetId) {
        this(applicationId, targetId, null);
    }

    WorkbenchDebugSession(String applicationId, String targetId, JSONObject runMetadata) {
        this(applicationId, targetId, runMetadata, DEFAULT_MAX_EVENTS);
    }

    WorkbenchDebugSession(String applicationId, String targetId, JSONObject runMetadata, int maxEvents) {
        this.sessionId = "wb-debug-" + UUID.randomUUID();
        this.applicationId = applicationId != null ? applicationId : "";
        this.targetId = targetId != null ? targetId : "";
        // The metadata is deep-copied through a toString round trip, so later changes to the
        // caller's object do not leak in.
        this.runMetadata = runMetadata == null ? new JSONObject() : new JSONObject(runMetadata.toString());
        this.createdAt = System.currentTimeMillis();
        this.events = new RuntimeEventBuffer(maxEvents);
        // Every session's event history begins with this system event.
        addSystemEvent("session.created", "info", "Debug session created");
    }

    /**
     * Final fields, read without locking.
     */
    String getSessionId() {
        return sessionId;
    }

    String getTargetId() {
        return targetId;
    }

    synchronized String getRuntimeSessionId() {
        return runtimeSessionId;
    }

    synchronized long getLastRuntimeSequence() {
        return lastRuntimeSequence;
    }

    synchronized boolean isTerminal() {
        return "succeeded".equals(status) || "failed".equals(status) || "cancelled".equals(status);
    }

    synchronized int eventCount() {
        return events.size();
    }

    /**
     * Clamps the buffer's long sequence to an int for eventsAfter(int).
     */
    synchronized int lastSequence() {
        return (int) Math.min(Integer.MAX_VALUE, events.latestSequence());
    }

    synchronized void markStarting() {
        this.status = "starting";
        this.startedAt = System.currentTimeMillis();
        addSystemEvent("session.starting", "info", "Starting debug session");
    }

    synchronized void markRunning(String nextRuntimeSessionId) {
        this.runtimeSessionId = nextRuntimeSessionId != null ? nextRuntimeSessionId : "";
        this.status = "running";
        addSystemEvent("session.running", "info", "Runtime debug session accepted");
    }

    /**
     * A blank status becomes "failed". The error message is kept only for failed, and cleared for
     * other statuses; a blank message adds no event. errorCode is left unchanged.
     */
    synchronized void markTerminal(String terminalStatus, String message) {
        this.status = terminalStatus != null && !terminalStatus.trim().isEmpty() ? terminalStatus : "failed";
        this.finishedAt = System.currentTimeMillis();
        if (message != null && !message.trim().isEmpty()) {
            this.errorMessage = "failed".equals(this.status) ? message : "";
            addSystemEvent("session." + this.status, "failed".equals(this.status) ? "error" : "info", message);
        }
    }

    synchronized void markFailed(String message) {
        markFailed("DEBUG_SESSION_FAILED", message);
    }

    /**
     * errorCode is set before the event is added, so the event carries the code. Example:
     * DEBUG_SESSION_FAILED gives messageKey "errors.DEBUG_SESSION_FAILED".
     */
    synchronized void markFailed(String code, String message) {
        this.status = "failed";
        this.errorCode = code != null ? code : "DEBUG_SESSION_FAILED";
        this.errorMessage = message != null ? message : "Debug session failed";
        this.finishedAt = System.currentTimeMillis();
        addSystemEvent("session.failed", "error", this.errorMessage);
    }

    /**
     * Entries that are not objects are skipped. Each event's dedup key is eventId#sequence, so an
     * event with no eventId and sequence 7 has key "#7".
     */
    synchronized void addRuntimeEvents(JSONArray runtimeEvents) {
        if (runtimeEvents == null) {
            return;
        }
        for (int i = 0; i < runtimeEvents.length(); i++) {
            JSONObject event = runtimeEvents.optJSONObject(i);
            if (event == null) {
                continue;
            }
            String sourceEventId = event.optString("eventId", "");
            long sourceSequence = event.optLong("sequence", -1L);
            String key = sourceEventId + "#" + sourceSequence;
            // A missing sequence reads as -1 and cannot lower the running maximum.
            lastRuntimeSequence = Math.max(lastRuntimeSequence, sourceSequence);
            events.addDeduplicated(sessionId, normalizeRuntimeEvent(event, sourceEventId, sourceSequence), key);
        }
    }

    synchronized void setSnapshot(JSONObject nextSnapshot) {
        // A null snapshot clears the stored copy without changing the status.
        this.snapshot = nextSnapshot == null ? null : new JSONObject(nextSnapshot.toString());
        if (this.snapshot != null) {
            String state = this.snapshot.optString("state", "");
            // Once terminal, later runtime states are ignored: a "running" snapshot after
            // "completed" leaves the status at succeeded.
            if (isTerminal()) {
                return;
            }
            if ("completed".equals(state)) {
                markTerminal("succeeded", "Debug execution completed");
            } else if ("failed".equals(state)) {
                markTerminal("failed", "Debug execution failed");
            } else if ("stopped".equals(state)) {
                markTerminal("cancelled", "Debug execution stopped");
            } else if ("paused".equals(state)) {
                this.status = "paused";
            } else if ("running".equals(state)) {
                this.status = "running";
            }
        }
    }

    /**
     * Stores a copy, and takes over its nested "trace" as the trace report when present.
     */
    synchronized void setResult(JSONObject nextResult) {
        this.result = nextResult == null ? null : new JSONObject(nextResult.toString());
        JSONObject trace = this.result != null ? this.result.optJSONObject("trace") : null;
        if (trace != null) {
            setTraceReport(trace);
        }
    }

    synchronized void setTraceReport(JSONObject report) {
        this.traceReport = report == null ? null : new JSONObject(report.toString());
    }

    /**
     * Returns only the object entries after the given buffer sequence.
     */
    synchronized List<JSONObject> eventsAfter(int sequence) {
        List<JSONObject> resultEvents = new ArrayList<>();
        JSONArray bufferedEvents = events.eventsAfter(sequence);
        for (int i = 0; i < bufferedEvents.length(); i++) {
            JSONObject event = bufferedEvents.optJSONObject(i);
            if (event != null) {
                resultEvents.add(event);
            }
        }
        return resultEvents;
    }

    /**
     * Metadata is merged after the base fields, then runId and sessionId are put again, so
     * metadata cannot override them. Status, errors and times are written last for the same
     * reason. durationMs runs to the present while unfinished: startedAt 1000 and now 4500 give
     * 3500.
     */
    synchronized JSONObject summaryJson() {
        JSONObject json = new JSONObject();
        json.put("runId", sessionId);
        json.put("sessionId", sessionId);
        json.put("applicationId", applicationId);
        json.put("targetId", targetId);
        applyRunMetadata(json);
        json.put("runId", sessionId);
        json.put("sessionId", sessionId);
        json.put("runtimeSessionId", runtimeSessionId.isEmpty() ? JSONObject.NULL : runtimeSessionId);
        json.put("status", status);
        json.put("errorMessage", errorMessage.isEmpty() ? JSONObject.NULL : errorMessage);
        json.put("errorCode", errorCode.isEmpty() ? JSONObject.NULL : errorCode);
        json.put("createdAt", createdAt);
        json.put("startedAt", startedAt > 0 ? startedAt : JSONObject.NULL);
        json.put("finishedAt", finishedAt > 0 ? finishedAt : JSONObject.NULL);
        json.put("eventCount", events.size());
        json.put("lastRuntimeSequence", lastRuntimeSequence);
        if (startedAt > 0) {
            long end = finishedAt > 0 ? finishedAt : System.currentTimeMillis();
            json.put("durationMs", Math.max(0L, end - startedAt));
        } else {
            json.put("durationMs", JSONObject.NULL);
        }
        if (snapshot != null) {
            json.put("snapshot", new JSONObject(snapshot.toString()));
        }
        return json;
    }

    /**
     * Adds the full event list from sequence 0, with copies of the result and trace, or null.
     */
    synchronized JSONObject reportJson() {
        JSONObject json = summaryJson();
        json.put("events", events.eventsAfter(0L));
        json.put("result", result != null ? new JSONObject(result.toString()) : JSONObject.NULL);
        json.put("trace", traceReport != null ? new JSONObject(traceReport.toString()) : JSONObject.NULL);
        return json;
    }

    /**
     * Copies every metadata key, then fills kind, applicationName and targetName only where they
     * are still missing.
     */
    private void applyRunMetadata(JSONObject json) {
        for (String key : runMetadata.keySet()) {
            json.put(key, runMetadata.opt(key));
        }
        if (!json.has("kind")) {
            json.put("kind", "debug");
        }
        if (!json.has("applicationName")) {
            json.put("applicationName", applicationId);
        }
        if (!json.has("targetName")) {
            json.put("targetName", targetId);
        }
    }

    /**
     * The id comes from the next buffer sequence: a latest sequence of 4 gives
     * "workbench-debug-event-5". The event is added without deduplication.
     */
    private void addSystemEvent(String type, String level, String message) {
        JSONObject event = new JSONObject();
        event.put("eventId", "workbench-debug-event-" + (events.latestSequence() + 1));
        event.put("sessionId", sessionId);
        event.put("timestamp", Instant.now().toString());
        event.put("channel", "system");
        event.put("type", type != null ? type : "system.message");
        event.put("level", level != null ? level : "info");
        event.put("message", message != null ? message : "");
        // Error-level events carry code fields only once an errorCode has been set, so
        // markTerminal("failed") has them only after an earlier markFailed.
        if (!errorCode.isEmpty() && "error".equalsIgnoreCase(level)) {
            event.put("errorCode", errorCode);
            event.put("messageKey", "errors." + errorCode);
            event.put("messageArguments", new JSONObject());
        }
        event.put("templateId", JSONObject.NULL);
        event.put("operationPath", JSONObject.NULL);
        event.put("operationType", JSONObject.NULL);
        event.put("payload", new JSONObject());
        events.add(sessionId, event);
    }

    /**
     * Works on a copy of the source and keeps its original id and sequence. It then replaces
     * sessionId with the workbench id and adds the runtime session id.
     */
    private JSONObject normalizeRuntimeEvent(JSONObject source, String sourceEventId, long sourceSequence) {
        JSONObject event = new JSONObject(source.toString());
        event.put("sourceEventId", sourceEventId != null && !sourceEventId.isEmpty() ? sourceEventId : JSONObject.NULL);
        event.put("sourceSequence", sourceSequence >= 0 ? sourceSequence : JSONObject.NULL);
        event.put("runtimeSessionId", runtimeSessionId.isEmpty() ? JSONObject.NULL : runtimeSessionId);
        event.put("sessionId", sessionId);
        // A missing or blank eventId gets a workbench id in the same form as system events.
        if (!event.has("eventId") || event.optString("eventId").trim().isEmpty()) {
            event.put("eventId", "workbench-debug-event-" + (events.latestSequence() + 1));
        }
        ensureCommonFields(event);
        return event;
    }

    /**
     * Defaults fill only absent keys, so values the runtime supplied, explicit nulls included, are
     * kept.
     */
    private void ensureCommonFields(JSONObject event) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("channel", "system");
        defaults.put("type", "system.message");
        defaults.put("level", "info");
        defaults.put("message", "");
        defaults.put("templateId", JSONObject.NULL);
        defaults.put("operationPath", JSONObject.NULL);
        defaults.put("operationType", JSONObject.NULL);
        defaults.put("payload", new JSONObject());
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (!event.has(entry.getKey())) {
                event.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
