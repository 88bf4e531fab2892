/*
 * Runs the library's jobs the way a caller does: a runtime target (here the in-process stand-in
 * from stubs/), a local run archive and the facade, on the application folder named first on the
 * command line, with the archive under the second argument or a temporary folder. Each reply is
 * printed on one line.
 */
package soltenix.workbench.example;

import soltenix.workbench.service.RecorderExecutionFacade;
import soltenix.workbench.service.WorkbenchRunArchive;
import soltenix.workbench.transport.LocalRuntimeTarget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class WorkbenchExample {
    private static final Set<String> TERMINAL = Set.of("succeeded", "failed", "cancelled", "unknown");

    public static void main(String[] args) throws Exception {
        Path application = Path.of(args.length > 0 ? args[0] : "example/app").toAbsolutePath();
        Path root = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("workbench-runs-");
        WorkbenchRunArchive archive = WorkbenchRunArchive.local(root);
        JSONObject variables = new JSONObject().put("user", "ada").put("order", "A-17");
        try (RecorderExecutionFacade facade = new RecorderExecutionFacade(new LocalRuntimeTarget("local"), archive)) {
            print("health local", facade.health("local"));
            print("health nowhere", facade.health("nowhere"));

            JSONObject started = facade.startExecution(snapshot(application, "__main__"), "local", variables,
                    new JSONObject().put("flowId", "checkout"), "failed_steps");
            String runId = started.getString("sessionId");
            print("execution", await(() -> facade.executionSummary(runId), archive, runId));
            printEvents(facade.executionEvents(runId, 0));
            print("execution report", facade.executionReport(runId));
            print("stop unknown", facade.stopExecution("wb-no-such-run"));

            JSONObject device = new JSONObject().put("deviceRunKey", "device-" + UUID.randomUUID())
                    .put("tenantId", "tenant-1").put("userId", "owner-1");
            String deviceRunId = facade.startExecution(snapshot(application, "passing"), "local", variables, device,
                    "metadata_only").getString("sessionId");
            print("device run", await(() -> facade.executionSummary(deviceRunId), archive, deviceRunId));
            print("device outputs", new JSONObject().put("outputs",
                    archive.getReport(deviceRunId).optQuery("/result/outputs")));

            String validationId = facade.startValidation(snapshot(application, "passing"), "local", variables,
                    "metadata_only").getString("sessionId");
            print("validation", await(() -> facade.validationSummary(validationId), archive, validationId));
            printEvents(facade.validationEvents(validationId, 0));
            print("validation snapshot", facade.validationSnapshot(validationId));
            print("validation report", facade.validationReport(validationId));
            print("stop validation", facade.stopValidation(validationId));

            print("archive list", archive.listRuns(new JSONObject()));
            print("archive run", archive.getRun(runId));
            print("archive report", archive.getReport(runId));
            JSONObject trace = archive.getTrace(runId);
            print("archive trace", trace);
            // A run refused before it started, or one that did not fail, has no evidence file.
            Object evidencePath = trace != null
                    ? trace.optQuery("/artifacts/evidence/0/platformArtifacts/0/relativePath") : null;
            Path evidenceFile = evidencePath != null ? archive.resolveTraceArtifact(runId, evidencePath.toString()) : null;
            System.out.println("evidence file " + evidenceFile
                    + (evidenceFile != null ? ": " + Files.readString(evidenceFile).trim() : ""));
            print("storage", archive.storageInfo());
        }
    }

    private static JSONObject snapshot(Path application, String template) {
        return new JSONObject().put("application", new JSONObject().put("applicationId", "sample-app")
                .put("applicationName", "Sample app").put("rootPath", application.toString())
                .put("mainTemplateId", template));
    }

    /**
     * Follows a summary until its status is terminal, then waits for the archive to hold the final
     * save, so that what is read back from it is complete.
     */
    private static JSONObject await(Callable<JSONObject> summary, WorkbenchRunArchive archive, String runId)
            throws Exception {
        JSONObject current = summary.call();
        for (int i = 0; i < 300 && !TERMINAL.contains(current.optString("status")); i++) {
            Thread.sleep(100);
            current = summary.call();
        }
        for (int i = 0; i < 100; i++) {
            JSONObject stored = archive.getRun(runId);
            if (stored != null && TERMINAL.contains(stored.optString("status"))) break;
            Thread.sleep(100);
        }
        return current;
    }

    private static void printEvents(JSONObject reply) {
        for (Object item : reply.getJSONArray("events")) {
            JSONObject event = (JSONObject) item;
            System.out.println("  event " + event.get("sequence") + " " + event.optString("channel") + " "
                    + event.optString("type") + ": " + event.optString("message"));
        }
    }

    /** Event lists are printed one line an event, so a reply shows only their count. */
    private static void print(String label, JSONObject reply) {
        JSONObject shown = reply != null ? new JSONObject(reply.toString()) : new JSONObject();
        if (shown.optJSONArray("events") != null) {
            shown.put("events", shown.getJSONArray("events").length() + " events");
        }
        System.out.println(label + ": " + shown);
    }
}
