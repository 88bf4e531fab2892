/*
 * Stand-in for a runtime target: the host program that runs an application zip is not on these
 * machines, so this class plays it in-process for the tests and the example. It opens the zip named
 * by "zipPath", reads the JSON template named by "mainTemplateFile" ({"steps":[{"name", "action":
 * "log"|"writeFile"|"fail", "message", "file", "content"}]}, "${name}" taken from "variables"),
 * runs its steps on a background thread and answers every call from that run's state. Files a run
 * writes live in a temporary folder of its own.
 */
package soltenix.workbench.transport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalRuntimeTarget implements RuntimeTransport {
    /** Pause before each step, so a run is seen running and can be stopped. */
    private static final long STEP_MILLIS = 100;

    private final List<String> targetIds;
    /** Runs by task id, by device reference ("ownerId/intentId") and by debug session id. */
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    /** Device outputs by reference ("ownerId/taskId/uuid"). */
    private final Map<String, Path> outputs = new ConcurrentHashMap<>();

    public LocalRuntimeTarget(String... targetIds) {
        this.targetIds = List.of(targetIds);
    }

    @Override
    public JSONObject health(String targetId) {
        JSONObject unknown = unknownTarget(targetId);
        if (unknown != null) return unknown;
        long running = runs.values().stream().distinct()
                .filter(run -> run.targetId.equals(targetId) && "running".equals(run.status)).count();
        return new JSONObject().put("success", true).put("targetId", targetId)
                .put("state", "ready").put("runningTasks", running);
    }

    @Override
    public JSONObject execute(String targetId, JSONObject request) {
        String intentId = request.optString("intentId", "");
        // A device run's task id is its intent id, so that "ownerId/intentId" names it too.
        Object started = intentId.isEmpty() ? start(targetId, request, "task-" + UUID.randomUUID(), null)
                : start(targetId, request, intentId, request.optString("ownerId", "") + "/" + intentId);
        if (started instanceof JSONObject) return (JSONObject) started;
        return new JSONObject().put("success", true).put("accepted", true).put("taskId", ((Run) started).id);
    }

    @Override
    public JSONObject getExecution(String targetId, String taskId) {
        Object found = find(targetId, taskId);
        if (found instanceof JSONObject) return (JSONObject) found;
        Run run = (Run) found;
        return new JSONObject().put("success", true).put("taskId", run.id).put("status", run.status)
                .put("result", new JSONObject().put("completedSteps", run.completedSteps)
                        .put("errorMessage", run.errorMessage != null ? run.errorMessage : JSONObject.NULL));
    }

    @Override
    public JSONObject fetchExecutionEvents(String targetId, String taskId) {
        return fetchExecutionEvents(targetId, taskId, 0);
    }

    @Override
    public JSONObject fetchExecutionEvents(String targetId, String reference, int afterSequence) {
        Object found = find(targetId, reference);
        if (found instanceof JSONObject) return (JSONObject) found;
        Run run = (Run) found;
        synchronized (run) {
            JSONObject reply = eventsReply(run, afterSequence).put("status", run.status);
            // A device run that has ended hands its result and outputs back with its events.
            if (run.isDevice() && run.isEnded()) {
                reply.put("terminalDetail", new JSONObject().put("success", "succeeded".equals(run.status))
                        .put("status", run.status).put("outputs", new JSONArray(run.outputs.toString()))
                        .put("errorMessage", run.errorMessage != null ? run.errorMessage : ""));
            }
            return reply;
        }
    }

    @Override
    public JSONObject stopExecution(String targetId, String taskIdOrReference) {
        Object found = find(targetId, taskIdOrReference);
        if (found instanceof JSONObject) return (JSONObject) found;
        ((Run) found).stopRequested = true;
        return new JSONObject().put("success", true).put("taskId", ((Run) found).id);
    }

    @Override
    public JSONObject fetchArtifact(String targetId, String pathOrReference) {
        JSONObject unknown = unknownTarget(targetId);
        if (unknown != null) return unknown;
        Path file = outputs.get(pathOrReference);
        if (file == null) {
            // Only files that this target's runs wrote are served.
            Path path = Path.of(pathOrReference).toAbsolutePath().normalize();
            boolean ours = runs.values().stream().anyMatch(run -> path.startsWith(run.workDir));
            file = ours && Files.isRegularFile(path) ? path : null;
        }
        if (file == null) return failure("NOT_FOUND", "No artifact at " + pathOrReference);
        try {
            byte[] bytes = Files.readAllBytes(file);
            return new JSONObject().put("success", true).put("base64", Base64.getEncoder().encodeToString(bytes))
                    .put("size", bytes.length).put("sha256", sha256(bytes))
                    .put("fileName", file.getFileName().toString())
                    .put("mimeType", file.toString().endsWith(".json") ? "application/json" : "text/plain");
        } catch (IOException e) {
            return failure("READ_FAILED", e.getMessage());
        }
    }

    @Override
    public JSONObject startDebugSession(String targetId, JSONObject request) {
        Object started = start(targetId, request, "debug-" + UUID.randomUUID(), "");
        if (started instanceof JSONObject) return (JSONObject) started;
        Run run = (Run) started;
        return new JSONObject().put("success", true).put("sessionId", run.id).put("snapshot", snapshot(run));
    }

    @Override
    public JSONObject fetchDebugEvents(String targetId, String runtimeSessionId, long afterSequence) {
        Object found = find(targetId, runtimeSessionId);
        return found instanceof JSONObject ? (JSONObject) found : eventsReply((Run) found, afterSequence);
    }

    @Override
    public JSONObject getDebugSnapshot(String targetId, String runtimeSessionId) {
        Object found = find(targetId, runtimeSessionId);
        if (found instanceof JSONObject) return (JSONObject) found;
        return new JSONObject().put("success", true).put("snapshot", snapshot((Run) found));
    }

    @Override
    public JSONObject sendDebugCommand(String targetId, String runtimeSessionId, JSONObject command) {
        Object found = find(targetId, runtimeSessionId);
        if (found instanceof JSONObject) return (JSONObject) found;
        Run run = (Run) found;
        if (!"DEBUG_STOP".equals(command.optString("type"))) {
            return failure("UNSUPPORTED_COMMAND", "Unsupported debug command: " + command.optString("type"));
        }
        run.stopRequested = true;
        awaitEnd(run);
        return new JSONObject().put("success", true).put("snapshot", snapshot(run));
    }

    @Override
    public JSONObject activeDebugSession(String targetId) {
        JSONObject unknown = unknownTarget(targetId);
        if (unknown != null) return unknown;
        Run run = activeDebugRun(targetId);
        return new JSONObject().put("success", true).put("active", run != null)
                .put("sessionId", run != null ? run.id : JSONObject.NULL);
    }

    @Override
    public JSONObject stopActiveDebugSession(String targetId) {
        JSONObject unknown = unknownTarget(targetId);
        if (unknown != null) return unknown;
        Run run = activeDebugRun(targetId);
        if (run == null) return failure("NOT_FOUND", "No active debug session on " + targetId);
        return sendDebugCommand(targetId, run.id, new JSONObject().put("type", "DEBUG_STOP"));
    }

    /**
     * Gives the started run, or the refusal to send back. The reference is null for a task, blank
     * for a debug session and "ownerId/intentId" for a device run.
     */
    private Object start(String targetId, JSONObject request, String id, String reference) {
        JSONObject unknown = unknownTarget(targetId);
        if (unknown != null) return unknown;
        String templateName = request.optString("mainTemplateFile", "");
        JSONObject template;
        try (ZipFile zip = new ZipFile(request.optString("zipPath", ""))) {
            ZipEntry entry = zip.getEntry(templateName);
            if (entry == null) {
                return failure("TEMPLATE_NOT_FOUND", "Template " + templateName + " is not in the application package");
            }
            try (InputStream in = zip.getInputStream(entry)) {
                template = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return failure("PACKAGE_UNREADABLE", "Application package could not be read: " + e.getMessage());
        } catch (RuntimeException e) {
            return failure("TEMPLATE_INVALID", "Template " + templateName + " is not valid JSON: " + e.getMessage());
        }
        Run run;
        try {
            run = new Run(id, targetId, reference, request.optString("tracePolicy", "failed_steps"),
                    Files.createTempDirectory("local-runtime-"));
        } catch (IOException e) {
            return failure("WORKDIR_FAILED", e.getMessage());
        }
        runs.put(id, run);
        if (run.isDevice()) runs.put(reference, run);
        JSONObject variables = request.optJSONObject("variables");
        Thread worker = new Thread(() -> runSteps(run, template.optJSONArray("steps"),
                variables != null ? variables : new JSONObject()), "LocalRuntimeTarget-" + id);
        worker.setDaemon(true);
        worker.start();
        return run;
    }

    private void runSteps(Run run, JSONArray steps, JSONObject variables) {
        String failedStep = null;
        String failure = null;
        for (int i = 0; steps != null && i < steps.length() && failedStep == null; i++) {
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                run.stopRequested = true;
            }
            if (run.stopRequested) break;
            JSONObject step = steps.getJSONObject(i);
            String name = step.optString("name", "step-" + (i + 1));
            String action = step.optString("action", "log");
            String message = substitute(step.optString("message", ""), variables);
            run.event("runtime", "step.started", "info", "Step " + name + " started", name, null);
            try {
                if ("log".equals(action)) {
                    run.event("runtime", "step.log", "info", message, name, null);
                } else if ("writeFile".equals(action)) {
                    writeFile(run, step.optString("file", name + ".txt"),
                            substitute(step.optString("content", ""), variables));
                } else if ("fail".equals(action)) {
                    throw new IllegalStateException(message.isEmpty() ? "Step " + name + " failed" : message);
                } else {
                    throw new IllegalArgumentException("Unknown action " + action);
                }
                run.completedSteps++;
                run.traceEvent("step.succeeded", "info", "Step " + name + " succeeded", name, null);
            } catch (Exception e) {
                failedStep = name;
                failure = "Step " + name + " failed: " + e.getMessage();
                run.event("runtime", "step.failed", "error", failure, name, null);
                run.traceEvent("step.failed", "error", failure, name, evidence(run, name, failure));
            }
        }
        String status = run.stopRequested ? "cancelled" : failedStep != null ? "failed" : "succeeded";
        run.event("runtime", "run." + status, failedStep != null ? "error" : "info", "Run " + status, null, null);
        synchronized (run) {
            run.trace.put("endedAt", Instant.now().toString()).put("status", status);
            run.errorMessage = failure;
            run.status = status;
        }
    }

    private void writeFile(Run run, String file, String content) throws IOException {
        Path path = run.workDir.resolve(file).normalize();
        if (!path.startsWith(run.workDir)) throw new IOException("File " + file + " leaves the run folder");
        Files.createDirectories(path.getParent());
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Files.write(path, bytes);
        if (run.isDevice()) {
            String artifactId = run.id + "/" + UUID.randomUUID();
            outputs.put(run.reference.substring(0, run.reference.lastIndexOf('/') + 1) + artifactId, path);
            synchronized (run) {
                run.outputs.put(new JSONObject().put("artifactId", artifactId).put("sha256", sha256(bytes))
                        .put("size", bytes.length).put("fileName", path.getFileName().toString()));
            }
        }
    }

    /** With failed_steps a failing step leaves its message as an evidence file; gives its id. */
    private String evidence(Run run, String step, String message) {
        if (!"failed_steps".equals(run.tracePolicy)) return null;
        try {
            String fileName = "failure-" + step.replaceAll("[^A-Za-z0-9_.-]+", "-") + ".txt";
            Path file = Files.writeString(run.workDir.resolve(fileName), message + System.lineSeparator());
            String id = "evidence-" + step;
            synchronized (run) {
                run.trace.getJSONObject("artifacts").getJSONArray("evidence").put(new JSONObject()
                    .put("id", id).put("operationPath", step)
                    .put("platformArtifacts", new JSONArray().put(new JSONObject()
                            .put("type", "failure-log").put("fileName", fileName)
                            .put("contentType", "text/plain").put("runtimePath", file.toString()))));
            }
            return id;
        } catch (IOException e) {
            return null;
        }
    }

    private static String substitute(String text, JSONObject variables) {
        for (String key : variables.keySet()) {
            text = text.replace("${" + key + "}", String.valueOf(variables.opt(key)));
        }
        return text;
    }

    private JSONObject eventsReply(Run run, long afterSequence) {
        synchronized (run) {
            JSONArray events = new JSONArray();
            for (JSONObject event : run.events) {
                if (event.getLong("sequence") > afterSequence) events.put(new JSONObject(event.toString()));
            }
            JSONObject reply = new JSONObject().put("success", true).put("events", events);
            if (!"off".equals(run.tracePolicy)) reply.put("trace", new JSONObject(run.trace.toString()));
            return reply;
        }
    }

    private static JSONObject snapshot(Run run) {
        String state = switch (run.status) {
            case "succeeded" -> "completed";
            case "cancelled" -> "stopped";
            default -> run.status;
        };
        return new JSONObject().put("sessionId", run.id).put("state", state)
                .put("completedSteps", run.completedSteps);
    }

    private Run activeDebugRun(String targetId) {
        return runs.values().stream().filter(run -> "".equals(run.reference) && run.targetId.equals(targetId) && !run.isEnded())
                .findFirst().orElse(null);
    }

    private static void awaitEnd(Run run) {
        for (int i = 0; i < 50 && !run.isEnded(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Gives the run, or the reply for an unknown target or id. */
    private Object find(String targetId, String id) {
        JSONObject unknown = unknownTarget(targetId);
        if (unknown != null) return unknown;
        Run run = id != null ? runs.get(id) : null;
        return run != null && run.targetId.equals(targetId) ? run : failure("NOT_FOUND", "No run " + id + " on " + targetId);
    }

    private JSONObject unknownTarget(String targetId) {
        return targetIds.contains(targetId) ? null : failure("TARGET_NOT_FOUND", "Unknown runtime target: " + targetId);
    }

    private static JSONObject failure(String code, String message) {
        return new JSONObject().put("success", false).put("errorCode", code).put("errorMessage", message);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Run {
        final String id;
        final String targetId;
        final String reference;
        final String tracePolicy;
        final Path workDir;
        final List<JSONObject> events = new ArrayList<>();
        final JSONObject trace;
        final JSONArray outputs = new JSONArray();
        volatile String status = "running";
        volatile String errorMessage;
        volatile int completedSteps;
        volatile boolean stopRequested;

        Run(String id, String targetId, String reference, String tracePolicy, Path workDir) {
            this.id = id;
            this.targetId = targetId;
            this.reference = reference;
            this.tracePolicy = tracePolicy;
            this.workDir = workDir.toAbsolutePath().normalize();
            this.trace = new JSONObject().put("sessionId", id).put("tracePolicy", tracePolicy)
                    .put("status", "running").put("startedAt", Instant.now().toString())
                    .put("events", new JSONArray());
            if ("failed_steps".equals(tracePolicy)) {
                trace.put("artifacts", new JSONObject().put("evidence", new JSONArray()));
            }
        }

        boolean isDevice() {
            return reference != null && !reference.isEmpty();
        }

        boolean isEnded() {
            return !"running".equals(status);
        }

        synchronized JSONObject event(String channel, String type, String level, String message, String step,
                String evidenceId) {
            JSONObject event = new JSONObject().put("eventId", id + "-" + (events.size() + 1))
                    .put("sequence", events.size() + 1).put("sessionId", id).put("channel", channel)
                    .put("type", type).put("level", level).put("message", message)
                    .put("timestamp", Instant.now().toString())
                    .put("operationPath", step != null ? step : JSONObject.NULL)
                    .putOpt("traceEvidenceArtifactId", evidenceId);
            events.add(event);
            return event;
        }

        /** Trace events go to the event stream and to the trace unless tracing is off. */
        synchronized void traceEvent(String type, String level, String message, String step, String evidenceId) {
            if ("off".equals(tracePolicy)) return;
            JSONObject event = event("trace", type, level, message, step, evidenceId);
            trace.getJSONArray("events").put(new JSONObject(event.toString()));
        }
    }
}
