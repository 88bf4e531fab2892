/*
 * Exposes recorder executions and validations as JSON calls over one runtime transport, handing
 * starts, lookups and stops to an execution manager and a debug manager that the constructor
 * builds around the same transport and optional run sink. Inputs are checked and normalized before
 * a manager sees them. Results come back as fresh JSON objects: deep copies, session summaries or
 * reports. A lookup of an unknown session id returns a SESSION_NOT_FOUND object with success false
 * instead of throwing, and close shuts down both managers, executions first.
 */
package soltenix.workbench.service;

import soltenix.runtime.trace.RuntimeTracePolicy;
import soltenix.workbench.transport.RuntimeTransport;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecorderExecutionFacade implements AutoCloseable {
    private final RuntimeTransport transport;
    private final WorkbenchExecutionManager executions;
    private final WorkbenchDebugManager validations;

    public RecorderExecutionFacade(RuntimeTransport transport) {
        // Passes a null run sink, which both managers receive unchanged.
        this(transport, null);
    }

    public RecorderExecutionFacade(RuntimeTransport transport, WorkbenchRunSink runSink) {
        if (transport == null) {
            throw new IllegalArgumentException("RuntimeTransport is required");
        }
        this.transport = transport;
        executions = new WorkbenchExecutionManager(transport, runSink);
        validations = new WorkbenchDebugManager(transport, runSink);
    }

    public JSONObject health(String targetId) {
        return copy(transport.health(targetId));
    }

    public JSONObject startExecution(JSONObject applicationSnapshot, String targetId, JSONObject variables,
            JSONObject runMetadata, String tracePolicy) {
        // The snapshot is checked and deep-copied first, a null variables object becomes an empty
        // one, and the trace policy name is normalized to a policy id before the manager starts
        // the session.
        WorkbenchExecutionSession session = executions.start(requireSnapshot(applicationSnapshot), targetId,
                variables != null ? variables : new JSONObject(), runMetadata, normalizeTracePolicy(tracePolicy));
        return session.summaryJson();
    }

    public JSONObject executionSummary(String sessionId) {
        WorkbenchExecutionSession session = executions.get(sessionId);
        return session != null ? session.summaryJson() : notFound("execution", sessionId);
    }

    public JSONObject executionEvents(String sessionId, int afterSequence) {
        WorkbenchExecutionSession session = executions.get(sessionId);
        if (session == null) {
            return notFound("execution", sessionId);
        }
        JSONObject result = session.summaryJson();
        // Negative cursors are clamped to zero, so -5 asks for the same events as 0; each returned
        // event is a copy placed into the summary under the events key.
        result.put("events", events(session.eventsAfter(Math.max(0, afterSequence))));
        return result;
    }

    public JSONObject executionReport(String sessionId) {
        WorkbenchExecutionSession session = executions.get(sessionId);
        return session != null ? session.reportJson() : notFound("execution", sessionId);
    }

    public JSONObject stopExecution(String sessionId) {
        return copy(executions.stop(sessionId));
    }

    public JSONObject startValidation(JSONObject applicationSnapshot, String targetId, JSONObject variables,
            String tracePolicy) {
        WorkbenchDebugSession session = validations.start(requireSnapshot(applicationSnapshot), targetId,
                variables != null ? variables : new JSONObject(), "", "", new JSONObject(), new JSONArray(),
                normalizeTracePolicy(tracePolicy));
        return session.summaryJson();
    }

    public JSONObject validationSummary(String sessionId) {
        WorkbenchDebugSession session = validations.get(sessionId);
        return session != null ? session.summaryJson() : notFound("validation", sessionId);
    }

    public JSONObject validationEvents(String sessionId, int afterSequence) {
        WorkbenchDebugSession session = validations.get(sessionId);
        if (session == null) {
            return notFound("validation", sessionId);
        }
        JSONObject result = session.summaryJson();
        result.put("events", events(session.eventsAfter(Math.max(0, afterSequence))));
        return result;
    }

    public JSONObject validationReport(String sessionId) {
        WorkbenchDebugSession session = validations.get(sessionId);
        return session != null ? session.reportJson() : notFound("validation", sessionId);
    }

    public JSONObject validationSnapshot(String sessionId) {
        return copy(validations.snapshot(sessionId));
    }

    public JSONObject stopValidation(String sessionId) {
        return copy(validations.stop(sessionId));
    }

    @Override
    public void close() {
        // Executions are shut down before validations; if the first shutdown throws, the second
        // one does not run.
        executions.shutdown();
        validations.shutdown();
    }

    private static JSONObject requireSnapshot(JSONObject snapshot) {
        // Rejects a missing snapshot or one without an application object, then returns a copy
        // made by serializing and reparsing, so later edits by the caller do not reach the started
        // session.
        if (snapshot == null || snapshot.optJSONObject("application") == null) {
            throw new IllegalArgumentException("Application snapshot with application metadata is required");
        }
        return new JSONObject(snapshot.toString());
    }

    private static String normalizeTracePolicy(String value) {
        return RuntimeTracePolicy.fromString(value).id();
    }

    private static JSONArray events(List<JSONObject> source) {
        JSONArray result = new JSONArray();
        if (source != null) {
            for (JSONObject event : source) {
                result.put(new JSONObject(event.toString()));
            }
        }
        return result;
    }

    private static JSONObject copy(JSONObject source) {
        // A null source gives an empty object rather than null, so callers always have an object
        // to return.
        return source != null ? new JSONObject(source.toString()) : new JSONObject();
    }

    private static JSONObject notFound(String kind, String sessionId) {
        // For kind execution and id s1 the message reads "Recorder execution session was not
        // found: s1"; a null id leaves the text after the colon empty.
        return new JSONObject()
                .put("success", false)
                .put("code", "SESSION_NOT_FOUND")
                .put("errorMessage", "Recorder " + kind + " session was not found: "
                        + (sessionId != null ? sessionId : ""));
    }

}
