/*
 * Drives each job from end to end through RecorderExecutionFacade and a local WorkbenchRunArchive
 * against LocalRuntimeTarget, on a fresh temporary application folder with three templates. Tests
 * start runs, poll the summary until the status is terminal, then wait until the archive holds a
 * terminal save before reading from it. Some tests close the facade and build one over a dynamic
 * proxy that records the calls made to the target or rewrites its replies. setUp gives each test
 * its own folder, archive and facade, and tearDown closes the facade and pauses so that late saves
 * land.
 */
package soltenix.workbench.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import soltenix.workbench.transport.LocalRuntimeTarget;
import soltenix.workbench.transport.RuntimeTransport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the facade and the archive, joined as a caller joins them, on the stand-in target. */
class WorkbenchJobsTest {
    /**
     * Statuses after which a run stops changing; both waiting helpers test against this set.
     */
    private static final Set<String> TERMINAL = Set.of("succeeded", "failed", "cancelled", "unknown");
    /**
     * Fills ${user} in the templates, so "for ${user}" is written as "for ada".
     */
    private static final JSONObject VARIABLES = new JSONObject().put("user", "ada");

    /**
     * JUnit makes and removes this folder for each test; the application and the archive's "runs"
     * folder both live under it.
     */
    @TempDir
    Path temp;
    private Path app;
    private WorkbenchRunArchive archive;
    private RecorderExecutionFacade facade;

    @BeforeEach
    void setUp() throws Exception {
        app = Files.createDirectories(temp.resolve("app"));
        // Logs, writes out.txt, then fails at step "pay" with "no pay button", giving a failed run
        // with one failing step to trace.
        Files.writeString(app.resolve("__main__.json"), steps(
                "{\"name\":\"greet\",\"action\":\"log\",\"message\":\"Hello ${user}\"}",
                "{\"name\":\"save\",\"action\":\"writeFile\",\"file\":\"out.txt\",\"content\":\"for ${user}\"}",
                "{\"name\":\"pay\",\"action\":\"fail\",\"message\":\"no pay button\"}"));
        // Only writes out.txt, so the run succeeds and leaves one output file.
        Files.writeString(app.resolve("passing.json"), steps(
                "{\"name\":\"save\",\"action\":\"writeFile\",\"file\":\"out.txt\",\"content\":\"for ${user}\"}"));
        // Forty log steps make a run that is still "running" when a test stops it or closes the
        // facade.
        String[] slow = new String[40];
        Arrays.fill(slow, "{\"action\":\"log\",\"message\":\"tick\"}");
        Files.writeString(app.resolve("slow.json"), steps(slow));
        // A .soltenix folder inside the application, which the packaging test expects to be kept
        // out of the zip.
        Files.createDirectories(app.resolve(".soltenix"));
        Files.writeString(app.resolve(".soltenix/state.json"), "{}");
        archive = WorkbenchRunArchive.local(temp.resolve("runs"));
        // Tests that need a proxied target close this facade and replace it.
        facade = new RecorderExecutionFacade(new LocalRuntimeTarget("local"), archive);
    }

    @AfterEach
    void tearDown() throws InterruptedException {
        facade.close();
        // Interrupted pollers make one last save; it must land before the folder is removed.
        Thread.sleep(200);
    }

    @Test
    void packagingKeepsApplicationFilesAndLeavesSoltenixOut() throws Exception {
        // The entries are compared in order, so the zip must hold the three templates as listed
        // and nothing from .soltenix.
        Path zip = new ApplicationPackageBuilder().buildZip(app);
        try (ZipFile file = new ZipFile(zip.toFile())) {
            List<String> names = file.stream().map(entry -> entry.getName()).toList();
            assertEquals(List.of("__main__.json", "passing.json", "slow.json"), names);
        } finally {
            // The zip is deleted even when the check fails.
            Files.delete(zip);
        }
    }

    @Test
    void healthAnswersForKnownTargetAndRefusesUnknown() {
        assertTrue(facade.health("local").getBoolean("success"));
        JSONObject unknown = facade.health("nowhere");
        assertFalse(unknown.getBoolean("success"));
        // An unknown target id answers success false with code TARGET_NOT_FOUND instead of
        // throwing.
        assertEquals("TARGET_NOT_FOUND", unknown.getString("errorCode"));
    }

    @Test
    void executionRunsToTerminalStatusWithOrderedEventsAndReport() throws Exception {
        String id = start("passing", "failed_steps", null);
        assertEquals("succeeded", await(() -> facade.executionSummary(id), id).getString("status"));
        JSONArray events = facade.executionEvents(id, 0).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            // Sequences start at 1 with no gaps, so the event at index i has sequence i + 1.
            assertEquals(i + 1, events.getJSONObject(i).getLong("sequence"));
        }
        assertEquals("session.succeeded", events.getJSONObject(events.length() - 1).getString("type"));
        // Asking after the second-to-last sequence gives back only the last event,
        // session.succeeded.
        assertEquals(1, facade.executionEvents(id, events.length() - 1).getJSONArray("events").length());
        JSONObject report = facade.executionReport(id);
        assertEquals("succeeded", report.getJSONObject("result").getString("status"));

        String slow = start("slow", "off", null);
        // Waiting for "running" makes the stop hit a run in progress, which must then end as
        // "cancelled".
        awaitStatus(() -> facade.executionSummary(slow), "running");
        assertTrue(facade.stopExecution(slow).getBoolean("success"));
        assertEquals("cancelled", await(() -> facade.executionSummary(slow), slow).getString("status"));
    }

    @Test
    void deviceRunIsDispatchedByIntentAndKeepsVerifiedOutputs() throws Exception {
        List<String> references = new ArrayList<>();
        facade.close();
        // The hook records the reference passed to the three-argument fetchExecutionEvents, the
        // form device runs are read by, and leaves every reply as it was.
        facade = new RecorderExecutionFacade(observed(new LocalRuntimeTarget("local"), (method, args) -> {
            if (method.equals("fetchExecutionEvents") && args.length == 3) references.add((String) args[1]);
            return UnaryOperator.identity();
        }), archive);
        String id = start("passing", "off", deviceMetadata("run-1"));
        // A device run's session id is its deviceRunKey rather than a generated one.
        assertEquals("run-1", id);
        assertEquals("succeeded", await(() -> facade.executionSummary(id), id).getString("status"));
        // The reference joins the userId and the run key as "owner-1/run-1".
        assertEquals("owner-1/run-1", references.get(0));

        // A kept output has a localPath whose bytes match the sha256 and size the report records,
        // and it carries no saasArtifactStatus.
        JSONObject output = archive.getReport(id).getJSONObject("result").getJSONArray("outputs").getJSONObject(0);
        byte[] stored = Files.readAllBytes(Path.of(output.getString("localPath")));
        assertEquals("for ada", new String(stored));
        assertEquals(output.getString("sha256"), sha256(stored));
        assertEquals(output.getLong("size"), stored.length);
        assertFalse(output.has("saasArtifactStatus"));
    }

    @Test
    void phoneOutputWhoseDigestDoesNotMatchIsNotAvailable() throws Exception {
        facade.close();
        // For every reply that has terminal outputs, the hook replaces the first output's digest
        // with one that cannot match the fetched bytes.
        facade = new RecorderExecutionFacade(observed(new LocalRuntimeTarget("local"), (method, args) -> reply -> {
            JSONArray outputs = (JSONArray) reply.optQuery("/terminalDetail/outputs");
            if (outputs != null) outputs.getJSONObject(0).put("sha256", "0".repeat(64));
            return reply;
        }), archive);
        String id = start("passing", "off", deviceMetadata("run-2"));
        assertEquals("succeeded", await(() -> facade.executionSummary(id), id).getString("status"));
        JSONObject output = archive.getReport(id).getJSONObject("result").getJSONArray("outputs").getJSONObject(0);
        // A digest that does not match marks the output not_available and leaves no local copy.
        assertEquals("not_available", output.getString("saasArtifactStatus"));
        assertFalse(output.has("localPath"));
    }

    @Test
    void validationRunsToTerminalStatusWithEventsSnapshotAndReport() throws Exception {
        String id = facade.startValidation(snapshot("passing"), "local", VARIABLES, "metadata_only")
                .getString("sessionId");
        assertEquals("succeeded", await(() -> facade.validationSummary(id), id).getString("status"));
        JSONArray events = facade.validationEvents(id, 0).getJSONArray("events");
        assertEquals("session.created", events.getJSONObject(0).getString("type"));
        assertEquals("completed", facade.validationSnapshot(id).getJSONObject("snapshot").getString("state"));
        JSONObject report = facade.validationReport(id);
        assertEquals("metadata_only", report.getJSONObject("trace").getString("tracePolicy"));
        // Validations are started and read through the validation methods but archived with kind
        // "debug".
        assertEquals("debug", archive.getRun(id).getString("kind"));
    }

    @Test
    void failedStepsTraceKeepsEvidenceInArchiveAndOffKeepsNone() throws Exception {
        // failed_steps keeps an evidence file for the failing step "pay" whose text holds the
        // step's message.
        String failed = start("__main__", "failed_steps", null);
        assertEquals("failed", await(() -> facade.executionSummary(failed), failed).getString("status"));
        JSONObject trace = archive.getTrace(failed);
        assertEquals("pay", trace.getJSONObject("manifest").getJSONObject("failure").getString("operationPath"));
        String relative = (String) trace.query("/artifacts/evidence/0/platformArtifacts/0/relativePath");
        Path evidence = archive.resolveTraceArtifact(failed, relative);
        assertTrue(Files.readString(evidence).contains("no pay button"));
        // A relative path that climbs out of the run's folder resolves to null.
        assertNull(archive.resolveTraceArtifact(failed, "../summary.json"));

        // With trace off the run still fails and is archived with its policy id, but no trace is
        // saved.
        String off = start("__main__", "off", null);
        assertEquals("failed", await(() -> facade.executionSummary(off), off).getString("status"));
        assertNull(archive.getTrace(off));
        assertEquals("off", archive.getRun(off).getString("tracePolicy"));

        // Two steps' evidence files of one name, with no path of their own, each keep their content.
        JSONArray evidenceItems = new JSONArray();
        // Two files, both named shot.txt, in separate folders with different text.
        for (String step : List.of("first", "second")) {
            Path file = Files.writeString(Files.createDirectories(temp.resolve(step)).resolve("shot.txt"), step);
            evidenceItems.put(new JSONObject().put("platformArtifacts", new JSONArray()
                    .put(new JSONObject().put("fileName", "shot.txt").put("localPath", file.toString()))));
        }
        // saveRun is called directly with a hand-built run whose artifact entries carry only
        // fileName and localPath; the archive gives each entry a relativePath of its own under the
        // run.
        archive.saveRun(new JSONObject().put("runId", "shared-name"), new JSONObject().put("trace",
                new JSONObject().put("artifacts", new JSONObject().put("evidence", evidenceItems))));
        JSONObject stored = archive.getTrace("shared-name");
        for (int i = 0; i < 2; i++) {
            // Reading each back by the path it was given must return that step's own text.
            String path = (String) stored.query("/artifacts/evidence/" + i + "/platformArtifacts/0/relativePath");
            assertEquals(i == 0 ? "first" : "second",
                    Files.readString(archive.resolveTraceArtifact("shared-name", path)));
        }
    }

    @Test
    void archiveListsReadsAndFiltersSavedRuns() throws Exception {
        // A failing run and a passing run, both with trace off, give the archive exactly two saves
        // to list.
        String failed = start("__main__", "off", null);
        String passed = start("passing", "off", null);
        await(() -> facade.executionSummary(failed), failed);
        await(() -> facade.executionSummary(passed), passed);

        // A null filter lists every saved run.
        assertEquals(2, archive.listRuns(null).getInt("total"));
        JSONArray failures = archive.listRuns(new JSONObject().put("status", "failed")).getJSONArray("items");
        assertEquals(1, failures.length());
        assertEquals(failed, failures.getJSONObject(0).getString("runId"));
        // "q" matches part of a run id: the id without its first three characters still finds the
        // passing run.
        assertEquals(passed, archive.listRuns(new JSONObject().put("q", passed.substring(3)))
                .getJSONArray("items").getJSONObject(0).getString("runId"));
        assertEquals("failed", archive.getRun(failed).getString("status"));
        // The archived report keeps the run's events even with trace off.
        assertTrue(archive.getReport(failed).getJSONArray("events").length() > 0);
    }

    @Test
    void closeStopsThePollers() throws Exception {
        String id = start("slow", "off", null);
        // Waiting for "running" makes the close land while the target is still working.
        awaitStatus(() -> facade.executionSummary(id), "running");
        facade.close();
        Thread.sleep(200);
        // The target goes on ticking, but no poller takes its events any more.
        int events = facade.executionSummary(id).getInt("eventCount");
        Thread.sleep(1200);
        assertEquals(events, facade.executionSummary(id).getInt("eventCount"));
    }

    @Test
    void unknownSessionsAnswerSessionNotFound() {
        // Summary, events and report answer code SESSION_NOT_FOUND for an unknown id, while stop
        // and snapshot answer success false.
        assertEquals("SESSION_NOT_FOUND", facade.executionSummary("nope").getString("code"));
        assertEquals("SESSION_NOT_FOUND", facade.executionEvents("nope", 0).getString("code"));
        assertEquals("SESSION_NOT_FOUND", facade.validationReport("nope").getString("code"));
        assertFalse(facade.stopExecution("nope").getBoolean("success"));
        assertFalse(facade.validationSnapshot("nope").getBoolean("success"));
    }

    @Test
    void snapshotWithoutApplicationIsRefused() {
        // A snapshot with no "application" object throws at start, before any session exists; a
        // rootPath at the top level does not count.
        assertThrows(IllegalArgumentException.class,
                () -> facade.startExecution(new JSONObject(), "local", VARIABLES, null, "off"));
        assertThrows(IllegalArgumentException.class,
                () -> facade.startValidation(new JSONObject().put("rootPath", app.toString()), "local", null, "off"));
    }

    @Test
    void missingTemplateOrTargetFailsTheRunWithTheTargetsMessage() throws Exception {
        // A template with no file does not throw: start still returns an id, and the run fails
        // with the target's message as its errorMessage.
        String id = start("absent", "off", null);
        JSONObject summary = await(() -> facade.executionSummary(id), id);
        assertEquals("failed", summary.getString("status"));
        assertEquals("Template absent.json is not in the application package", summary.getString("errorMessage"));

        // An unknown target likewise fails a validation after it starts, leaving TARGET_NOT_FOUND
        // in the summary's errorCode.
        String unknown = facade.startValidation(snapshot("passing"), "nowhere", null, "off").getString("sessionId");
        JSONObject validation = await(() -> facade.validationSummary(unknown), unknown);
        assertEquals("TARGET_NOT_FOUND", validation.getString("errorCode"));
    }

    /**
     * Starts an execution on target "local" with VARIABLES and returns its session id.
     */
    private String start(String template, String tracePolicy, JSONObject runMetadata) {
        return facade.startExecution(snapshot(template), "local", VARIABLES, runMetadata, tracePolicy)
                .getString("sessionId");
    }

    /**
     * The template id names "<id>.json" in the application folder, as the message for "absent"
     * shows.
     */
    private JSONObject snapshot(String template) {
        return new JSONObject().put("application", new JSONObject().put("applicationId", "app-1")
                .put("rootPath", app.toString()).put("mainTemplateId", template));
    }

    /**
     * The userId becomes the first part of the run's reference, and the key becomes its session
     * id.
     */
    private static JSONObject deviceMetadata(String key) {
        return new JSONObject().put("deviceRunKey", key).put("tenantId", "tenant-1").put("userId", "owner-1");
    }

    /**
     * Wraps the step objects in the {"steps":[...]} form that every template file here uses.
     */
    private static String steps(String... steps) {
        return "{\"steps\":[" + String.join(",", steps) + "]}";
    }

    /** Follows the summary to a terminal status, then waits until the archive holds that save. */
    private JSONObject await(Callable<JSONObject> summary, String id) throws Exception {
        // A null wanted status means any terminal status.
        JSONObject current = awaitStatus(summary, null);
        // Up to 100 checks 50 ms apart, about five seconds, then returns anyway; the caller's
        // later asserts catch a save that never came.
        for (int i = 0; i < 100; i++) {
            JSONObject stored = archive.getRun(id);
            if (stored != null && TERMINAL.contains(stored.optString("status"))) break;
            Thread.sleep(50);
        }
        return current;
    }

    private static JSONObject awaitStatus(Callable<JSONObject> summary, String wanted) throws Exception {
        // 200 checks 50 ms apart give a run about ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            JSONObject current = summary.call();
            String status = current.optString("status");
            if (wanted != null ? wanted.equals(status) : TERMINAL.contains(status)) return current;
            Thread.sleep(50);
        }
        throw new AssertionError("Run did not reach " + (wanted != null ? wanted : "a terminal status"));
    }

    /**
     * Given a call's method name and arguments, returns the change to apply to that call's reply.
     */
    interface ReplyHook {
        UnaryOperator<JSONObject> on(String method, Object[] args);
    }

    /** Lets a test see the calls the library makes and change the target's replies. */
    private static RuntimeTransport observed(RuntimeTransport target, ReplyHook hook) {
        return (RuntimeTransport) Proxy.newProxyInstance(RuntimeTransport.class.getClassLoader(),
                new Class<?>[] {RuntimeTransport.class}, (proxy, method, args) -> {
                    // The hook runs before the call, so it sees the arguments even when the target
                    // then throws.
                    UnaryOperator<JSONObject> change = hook.on(method.getName(), args);
                    try {
                        // Reflection wraps the target's exceptions; rethrowing the cause lets the
                        // facade see what an unproxied target would throw.
                        return change.apply((JSONObject) method.invoke(target, args));
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex, the same form as the digest the report records.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
