/*
 * Tracks one workbench execution run: its lifecycle status, failure details, runtime task id and
 * an ordered event log held in a RuntimeEventBuffer. Callers move the session through
 * markStarting, markRunning and a terminal mark, feed polled runtime events through
 * addRuntimeEvents, and read it back via eventsAfter, summaryJson and reportJson. A session can
 * also be rebuilt from archived events; buffer sequences are then shifted by a fixed offset so
 * readers keep seeing the archived numbering. Mutable state is guarded by the instance monitor,
 * while the final identity fields are read without locking.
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

final class WorkbenchExecutionSession {

    private static final int DEFAULT_MAX_EVENTS = 10_000;

    private final String sessionId;
    private final String applicationId;
    private final String targetId;
    private final JSONObject runMetadata;
    private final long createdAt;
    private final RuntimeEventBuffer events;
    /**
     * Sequence of the first restored event minus one, or 0 for a fresh session; it is added to
     * buffer-local sequences on read and when naming new event ids.
     */
    private final long archivedSequenceOffset;

    private String status = "pending";
    private String errorMessage = "";
    private String errorCode = "";
    /**
     * Null means the transport never reported the flag; otherwise it holds the last Boolean
     * reported.
     */
    private Boolean commandMayHaveBeenSent;
    private boolean outcomeUnknown;
    private String runtimeTaskId = "";
    private JSONObject traceReport;
    private JSONObject runtimeResult;
    private long startedAt;
    private long finishedAt;
    private boolean stopRequested;

    WorkbenchExecutionSession(String applicationId, String targetId) {
        this(applicationId, targetId, null);
    }

    WorkbenchExecutionSession(String applicationId, String targetId, JSONObject runMetadata) {
        this(applicationId, targetId, runMetadata, DEFAULT_MAX_EVENTS);
    }

    WorkbenchExecutionSession(String applicationId, String targetId, JSONObject runMetadata, int maxEvents) {
        this(applicationId, targetId, runMetadata, maxEvents, null);
    }

    WorkbenchExecutionSession(String applicationId, String targetId, JSONObject runMetadata, JSONArray archivedEvents) {
        this(applicationId, targetId, runMetadata, DEFAULT_MAX_EVENTS, archivedEvents);
    }

    /**
     * The run id is the metadata "deviceRunKey" when present, else a random "wb-" UUID id.
     * Metadata is deep-copied through its JSON text, so later caller changes don't leak in. With
     * archived events, the first one must carry a numeric "sequence": archived sequences 41..60
     * give an offset of 40. Events with "sourceSequence" are re-added under the same id#sequence
     * key that addRuntimeEvents builds. Other archived events are added plainly. Only a fresh
     * session logs "session.created".
     */
    private WorkbenchExecutionSession(String applicationId, String targetId, JSONObject runMetadata,
            int maxEvents, JSONArray archivedEvents) {
        String runKey = runMetadata == null ? "" : runMetadata.optString("deviceRunKey");
        this.sessionId = runKey.isEmpty() ? "wb-" + UUID.randomUUID() : runKey;
        this.applicationId = applicationId != null ? applicationId : "";
        this.targetId = targetId != null ? targetId : "";
        this.runMetadata = runMetadata == null ? new JSONObject() : new JSONObject(runMetadata.toString());
        this.createdAt = System.currentTimeMillis();
        this.events = new RuntimeEventBuffer(maxEvents);
        if (archivedEvents != null && !archivedEvents.isEmpty()) {
            this.archivedSequenceOffset = archivedEvents.getJSONObject(0).getLong("sequence") - 1;
            for (int i = 0; i < archivedEvents.length(); i++) {
                JSONObject event = archivedEvents.getJSONObject(i);
                if (event.has("sourceSequence")) {
                    this.events.addDeduplicated(sessionId, event,
                            sourceKey(event.optString("sourceEventId", ""), event.optInt("sourceSequence", -1)));
                } else {
                    this.events.add(sessionId, event);
                }
            }
        } else {
            this.archivedSequenceOffset = 0;
            addSystemEvent("session.created", "info", "Execution session created");
        }
    }

    String getSessionId() {
        return sessionId;
    }

    String getTargetId() {
        return targetId;
    }

    synchronized String getRuntimeTaskId() {
        return runtimeTaskId;
    }

    String deviceRunKey() {
        return runMetadata.optString("deviceRunKey");
    }

    String tenantId() {
        return runMetadata.optString("tenantId");
    }

    String ownerId() {
        return runMetadata.optString("userId");
    }

    /**
     * Joins owner id and key with a slash, e.g. owner "u1" and key "k" give "u1/k"; with no
     * "userId" in metadata the result is "/k".
     */
    String phoneReference(String key) {
        return ownerId() + "/" + key;
    }

    /**
     * "unknown" counts as terminal only for runs that have a device run key.
     */
    synchronized boolean isTerminal() {
        return "succeeded".equals(status)
                || "failed".equals(status)
                || "cancelled".equals(status)
                || (!deviceRunKey().isEmpty() && "unknown".equals(status));
    }

    synchronized void markStarting() {
        status = "starting";
        startedAt = System.currentTimeMillis();
        addSystemEvent("session.starting", "info", "Starting application execution");
    }

    synchronized void markRunning(String taskId) {
        runtimeTaskId = taskId != null ? taskId : "";
        status = "running";
        addSystemEvent("session.running", "info", "Runtime task accepted");
    }

    /**
     * A null or blank status becomes "failed". A non-blank message becomes the error message for a
     * failed status, clears any earlier error message for other statuses, and is logged as a
     * "session.<status>" event at error or info level. A blank message leaves errorMessage
     * untouched and logs nothing.
     */
    synchronized void markTerminal(String terminalStatus, String message) {
        status = terminalStatus == null || terminalStatus.trim().isEmpty()
                ? "failed" : terminalStatus;
        finishedAt = System.currentTimeMillis();
        if (message != null && !message.trim().isEmpty()) {
            errorMessage = "failed".equals(status) ? message : "";
            addSystemEvent("session." + status,
                    "failed".equals(status) ? "error" : "info", message);
        }
    }

    /**
     * Unlike markTerminal, this always logs an event, falling back to "Execution failed" for a
     * null message.
     */
    synchronized void markFailed(String message) {
        status = "failed";
        errorMessage = message != null ? message : "Execution failed";
        finishedAt = System.currentTimeMillis();
        addSystemEvent("session.failed", "error", errorMessage);
    }

    /**
     * Records transport error details without changing status; response must not be null. The
     * may-have-been-sent flag changes only when the response holds a real Boolean, so an earlier
     * value survives responses that omit it. outcomeUnknown is recomputed on each call: true if
     * execution was already accepted, the response says so, or the command may have been sent.
     */
    synchronized void transportFailure(JSONObject response, boolean executionAlreadyAccepted) {
        errorCode = response.optString("errorCode", "");
        if (response.opt("commandMayHaveBeenSent") instanceof Boolean) {
            commandMayHaveBeenSent = response.getBoolean("commandMayHaveBeenSent");
        }
        outcomeUnknown = executionAlreadyAccepted
                || response.optBoolean("outcomeUnknown")
                || Boolean.TRUE.equals(commandMayHaveBeenSent);
    }

    synchronized void markStopRequested() {
        stopRequested = true;
        addSystemEvent("session.stop-requested", "warn", "Stop requested");
    }

    synchronized boolean stopRequested() {
        return stopRequested;
    }

    /**
     * Null entries are skipped. Each event is normalized into a copy and deduplicated on its
     * source "eventId#sequence" key, e.g. "e7#12"; an event with neither field yields "#-1".
     */
    synchronized void addRuntimeEvents(JSONArray runtimeEvents) {
        if (runtimeEvents == null) {
            return;
        }
        for (int i = 0; i < runtimeEvents.length(); i++) {
            JSONObject event = runtimeEvents.optJSONObject(i);
            if (event != null) {
                String sourceEventId = event.optString("eventId", "");
                int sourceSequence = event.optInt("sequence", -1);
                events.addDeduplicated(sessionId, normalizeRuntimeEvent(event, sourceEventId, sourceSequence),
                        sourceKey(sourceEventId, sourceSequence));
            }
        }
    }

    private static String sourceKey(String id, int sequence) {
        return id + "#" + sequence;
    }

    synchronized void setTraceReport(JSONObject report) {
        traceReport = report == null ? null : new JSONObject(report.toString());
    }

    synchronized void setRuntimeResult(JSONObject result) {
        runtimeResult = result == null ? null : new JSONObject(result.toString());
    }

    /**
     * Sequence is in the archived numbering; buffer entries that are not JSON objects are dropped.
     */
    synchronized List<JSONObject> eventsAfter(int sequence) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray bufferedEvents = bufferedEventsAfter(sequence);
        for (int i = 0; i < bufferedEvents.length(); i++) {
            JSONObject event = bufferedEvents.optJSONObject(i);
            if (event != null) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * With offset 40, a request after 45 asks the buffer for events after 5, and each returned
     * sequence is raised by 40.
     */
    private JSONArray bufferedEventsAfter(int sequence) {
        JSONArray buffered = events.eventsAfter(sequence - archivedSequenceOffset);
        // Map buffer-local sequence numbers back onto the archived numbering.
        if (archivedSequenceOffset != 0) {
            for (Object item : buffered) {
                JSONObject event = (JSONObject) item;
                event.put("sequence", event.getLong("sequence") + archivedSequenceOffset);
            }
        }
        return buffered;
    }

    /**
     * runId and sessionId are written again after the metadata so metadata cannot replace them,
     * and status, error and timing fields come later for the same reason; applicationId and
     * targetId, written before, can be overridden. Empty strings and zero timestamps become JSON
     * null.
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
        json.put("runtimeTaskId", runtimeTaskId.isEmpty() ? JSONObject.NULL : runtimeTaskId);
        json.put("status", status);
        json.put("errorMessage", errorMessage.isEmpty() ? JSONObject.NULL : errorMessage);
        if (!errorCode.isEmpty()) {
            json.put("errorCode", errorCode);
        }
        if (commandMayHaveBeenSent != null) {
            json.put("commandMayHaveBeenSent", commandMayHaveBeenSent);
        }
        if (outcomeUnknown) {
            json.put("outcomeUnknown", true);
        }
        if (!deviceRunKey().isEmpty() && stopRequested) {
            json.put("stopRequested", true);
        }
        json.put("createdAt", createdAt);
        json.put("startedAt", startedAt > 0 ? startedAt : JSONObject.NULL);
        json.put("finishedAt", finishedAt > 0 ? finishedAt : JSONObject.NULL);
        json.put("eventCount", events.size());
        if (startedAt > 0) {
            // A running session measures up to now; Math.max keeps a backwards clock step from
            // giving a negative duration.
            long end = finishedAt > 0 ? finishedAt : System.currentTimeMillis();
            json.put("durationMs", Math.max(0L, end - startedAt));
        } else {
            json.put("durationMs", JSONObject.NULL);
        }
        return json;
    }

    /**
     * Adds the whole event log plus copies of the result and trace, so callers cannot alter the
     * session's stored objects.
     */
    synchronized JSONObject reportJson() {
        JSONObject json = summaryJson();
        json.put("events", bufferedEventsAfter(0));
        json.put("result", runtimeResult != null ? new JSONObject(runtimeResult.toString()) : JSONObject.NULL);
        json.put("trace", traceReport != null ? new JSONObject(traceReport.toString()) : JSONObject.NULL);
        return json;
    }

    /**
     * Copies every metadata key, then fills kind "single", applicationName and targetName only
     * where metadata left them absent.
     */
    private void applyRunMetadata(JSONObject json) {
        for (String key : runMetadata.keySet()) {
            json.put(key, runMetadata.opt(key));
        }
        if (!json.has("kind")) {
            json.put("kind", "single");
        }
        if (!json.has("applicationName")) {
            json.put("applicationName", applicationId);
        }
        if (!json.has("targetName")) {
            json.put("targetName", targetId);
        }
    }

    /**
     * The id is offset plus the buffer's latest sequence plus one, the archived-scale sequence
     * this event is expected to get; offset 40 and latest 20 give "workbench-event-61". Callers
     * hold the monitor or run in the constructor.
     */
    private void addSystemEvent(String type, String level, String message) {
        JSONObject event = new JSONObject();
        event.put("eventId", "workbench-event-" + (archivedSequenceOffset + events.latestSequence() + 1));
        event.put("sessionId", sessionId);
        event.put("timestamp", Instant.now().toString());
        event.put("channel", "system");
        event.put("type", type != null ? type : "system.message");
        event.put("level", level != null ? level : "info");
        event.put("message", message != null ? message : "");
        event.put("templateId", JSONObject.NULL);
        event.put("operationPath", JSONObject.NULL);
        event.put("operationType", JSONObject.NULL);
        event.put("payload", new JSONObject());
        events.add(sessionId, event);
    }

    /**
     * The runtime's own sessionId is kept as runtimeSessionId before sessionId is replaced, and
     * the current runtimeTaskId is stamped on, so events added before markRunning carry null. A
     * missing or blank eventId gets a workbench-generated one.
     */
    private JSONObject normalizeRuntimeEvent(JSONObject source, String sourceEventId, int sourceSequence) {
        JSONObject event = new JSONObject(source.toString());
        event.put("sourceEventId", sourceEventId == null || sourceEventId.isEmpty()
                ? JSONObject.NULL : sourceEventId);
        event.put("sourceSequence", sourceSequence >= 0 ? sourceSequence : JSONObject.NULL);
        event.put("runtimeTaskId", runtimeTaskId.isEmpty() ? JSONObject.NULL : runtimeTaskId);
        event.put("runtimeSessionId", source.optString("sessionId", ""));
        event.put("sessionId", sessionId);
        if (!event.has("eventId") || event.optString("eventId").trim().isEmpty()) {
            event.put("eventId", "workbench-event-" + (archivedSequenceOffset + events.latestSequence() + 1));
        }
        ensureCommonFields(event);
        return event;
    }

    /**
     * Fills only keys the event lacks, so runtime events gain the same fields system events are
     * built with.
     */
    private void ensureCommonFields(JSONObject event) {
        Map<String, Object> defaults = new LinkedHashMap<String, Object>();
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
