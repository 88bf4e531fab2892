/*
 * The link to runtime targets, the programs that run packaged applications. Every call names the
 * target first and answers with a JSON reply that carries "success", plus "errorCode" and
 * "errorMessage" when it failed. The caller of the library hands in the implementation.
 */
package soltenix.workbench.transport;

import org.json.JSONObject;

public interface RuntimeTransport {
    JSONObject health(String targetId);

    /**
     * The request names the application zip ("zipPath"), its main template ("mainTemplateFile"),
     * "variables" and "tracePolicy"; a device run adds "intentId", "ownerId" and its deadline.
     */
    JSONObject execute(String targetId, JSONObject request);

    JSONObject getExecution(String targetId, String taskId);

    JSONObject fetchExecutionEvents(String targetId, String taskId);

    /**
     * Device runs are read by reference ("ownerId/runKey") and answer NOT_FOUND until dispatched.
     */
    JSONObject fetchExecutionEvents(String targetId, String reference, int afterSequence);

    JSONObject stopExecution(String targetId, String taskIdOrReference);

    /**
     * Answers "base64", "size", "sha256", "fileName" and "mimeType" for a runtime path or a device
     * output reference.
     */
    JSONObject fetchArtifact(String targetId, String pathOrReference);

    JSONObject startDebugSession(String targetId, JSONObject request);

    JSONObject fetchDebugEvents(String targetId, String runtimeSessionId, long afterSequence);

    JSONObject getDebugSnapshot(String targetId, String runtimeSessionId);

    JSONObject sendDebugCommand(String targetId, String runtimeSessionId, JSONObject command);

    JSONObject activeDebugSession(String targetId);

    JSONObject stopActiveDebugSession(String targetId);
}
