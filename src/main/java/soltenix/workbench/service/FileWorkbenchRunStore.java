/*
 * Keeps workbench run history on local disk, one directory per run under a root, holding
 * summary.json, report.json, trace.json and a trace/ package with manifest.json, events.jsonl and
 * artifacts/evidence.json. saveRun copies the report and takes its trace, or builds one from
 * report events on the "trace" channel. It passes that trace through the materializer against the
 * run's trace directory, then writes a normalized summary with counts and a trace policy before
 * the report and trace files. Each read path (listing, summary, report, trace, artifact lookups)
 * maps a run id to the same sanitized directory name that saveRun used. Every public method except
 * storageInfo is synchronized on the store, and each file is written to a .tmp sibling and then
 * moved over its target.
 */
package soltenix.workbench.service;

import soltenix.ingress.contract.FailureDiagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileWorkbenchRunStore implements WorkbenchRunStore {

    /**
     * Every run directory sits directly under this root. saveRun and listRuns create it on demand,
     * so it need not exist at construction.
     */
    private final Path root;
    /**
     * One materializer per store. It is used only by saveRun, under the store's lock.
     */
    private final TraceArtifactMaterializer traceArtifactMaterializer = new TraceArtifactMaterializer();

    FileWorkbenchRunStore(Path root) {
        // Rejected up front because every read and write resolves against the root.
        if (root == null) {
            throw new IllegalArgumentException("Run history root is required");
        }
        this.root = root;
    }

    @Override
    public synchronized void saveRun(JSONObject summary, JSONObject report) throws IOException {
        if (summary == null) {
            return;
        }
        // The run id is the first non-blank of runId, sessionId and batchId, trimmed. For example,
        // {"runId":" ","sessionId":"s-1"} gives "s-1". A summary with none of them is dropped
        // without error.
        String runId = firstNonEmpty(
                summary.optString("runId", ""),
                summary.optString("sessionId", ""),
                summary.optString("batchId", ""));
        if (runId.isEmpty()) {
            return;
        }
        Files.createDirectories(root);
        // The directory name is sanitized. For example, "run 42/a" becomes the single folder
        // "run-42-a".
        Path runDir = root.resolve(sanitizeRunId(runId));
        Files.createDirectories(runDir);

        // The string round trip gives a deep copy, so replacing its trace below does not alter the
        // caller's report.
        JSONObject reportToStore = report != null ? new JSONObject(report.toString()) : null;
        JSONObject trace = null;
        if (reportToStore != null) {
            storeOutputs(runDir, reportToStore);
            trace = reportToStore.optJSONObject("trace");
            if (trace == null) {
                // With no explicit trace, one is built from the report's trace-channel events. It
                // is null when there are none, and then no trace files are written.
                trace = traceFromEvents(reportToStore.optJSONArray("events"));
            }
            if (trace != null) {
                // The object the materializer returns replaces the trace in the stored report, so
                // report.json and trace.json hold the same version.
                trace = traceArtifactMaterializer.materialize(runDir.resolve("trace"), trace);
                reportToStore.put("trace", trace);
            }
        }

        // Normalization runs after materialization, so the counts and policy describe the trace as
        // stored.
        JSONObject normalized = normalizeSummary(summary, reportToStore);
        // listRuns and pruneExpired find runs only through summary.json, so a run without it is
        // invisible to them.
        writeJson(runDir.resolve("summary.json"), normalized);
        if (reportToStore != null) {
            writeJson(runDir.resolve("report.json"), reportToStore);
            if (trace != null) {
                writeJson(runDir.resolve("trace.json"), trace);
                persistTracePackage(runDir, normalized, reportToStore, trace);
            }
        }
    }

    @Override
    public synchronized JSONObject listRuns(JSONObject query) throws IOException {
        Files.createDirectories(root);
        JSONObject effectiveQuery = query != null ? query : new JSONObject();
        // limit defaults to 50 and is clamped to 1..500, so 0 gives 1 and 9999 gives 500. A
        // negative offset becomes 0.
        int limit = clamp(effectiveQuery.optInt("limit", 50), 1, 500);
        int offset = Math.max(0, effectiveQuery.optInt("offset", 0));
        List<JSONObject> matches = new ArrayList<JSONObject>();

        // Non-directories and directories without summary.json are skipped. A summary.json that is
        // not valid JSON makes the JSONObject constructor throw, which aborts the whole listing.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                if (!Files.isDirectory(path)) {
                    continue;
                }
                JSONObject summary = readJsonIfExists(path.resolve("summary.json"));
                if (summary != null && matchesQuery(summary, effectiveQuery)) {
                    matches.add(summary);
                }
            }
        }

        // Newest first by sortTime. Equal times fall back to runId in descending string order.
        matches.sort(Comparator.comparingLong((JSONObject item) -> sortTime(item)).reversed()
                .thenComparing(item -> item.optString("runId", ""), Comparator.reverseOrder()));

        JSONArray items = new JSONArray();
        // Paging happens after the full scan and sort. For example, 120 matches with offset 100
        // and limit 50 give end 120 and items 100..119, while total still reports 120. An offset
        // past the end gives an empty page.
        int end = Math.min(matches.size(), offset + limit);
        for (int i = offset; i < end; i++) {
            items.put(matches.get(i));
        }
        JSONObject result = new JSONObject();
        result.put("items", items);
        result.put("total", matches.size());
        result.put("limit", limit);
        result.put("offset", offset);
        result.put("storage", storageInfo());
        return result;
    }

    @Override
    public synchronized JSONObject getRun(String runId) throws IOException {
        // A missing run gives null. A null or blank id sanitizes to "run" and so reads that
        // folder.
        Path path = runDirectory(runId).resolve("summary.json");
        return readJsonIfExists(path);
    }

    @Override
    public synchronized JSONObject getReport(String runId) throws IOException {
        Path runDir = runDirectory(runId);
        JSONObject report = readJsonIfExists(runDir.resolve("report.json"));
        if (report != null) {
            return report;
        }
        // A run saved without a report answers with its summary instead.
        return readJsonIfExists(runDir.resolve("summary.json"));
    }

    @Override
    public synchronized JSONObject getTrace(String runId) throws IOException {
        // Lookup order is trace.json, then the report's embedded trace, then a trace derived from
        // the report's events. Each result is returned as a copy, with manifest.json attached when
        // it exists.
        Path runDir = runDirectory(runId);
        JSONObject trace = readJsonIfExists(runDir.resolve("trace.json"));
        if (trace != null) {
            return withTraceManifest(runDir, trace);
        }
        JSONObject report = readJsonIfExists(runDir.resolve("report.json"));
        if (report == null) {
            return null;
        }
        JSONObject reportTrace = report.optJSONObject("trace");
        if (reportTrace != null) {
            return withTraceManifest(runDir, reportTrace);
        }
        JSONObject derived = traceFromEvents(report.optJSONArray("events"));
        return derived != null ? withTraceManifest(runDir, derived) : null;
    }

    @Override
    public synchronized TraceArtifactFile getTraceArtifactFile(String runId, String fileName) throws IOException {
        if (runId == null || runId.trim().isEmpty() || fileName == null || fileName.trim().isEmpty()) {
            return null;
        }
        // Only the last path segment survives sanitizing. For example, "../x/shot 1.png" becomes
        // "shot-1.png". A name ending in a slash becomes empty and is refused.
        String safeFileName = sanitizeFileName(fileName);
        if (safeFileName.isEmpty()) {
            return null;
        }
        Path filesDir = runDirectory(runId.trim()).resolve("trace").resolve("artifacts").resolve("files");
        Path file = filesDir.resolve(safeFileName).normalize();
        // The sanitized name can still be "..", which normalizes to the parent of filesDir. The
        // prefix check refuses it, and directories or missing files give null.
        if (!file.startsWith(filesDir.normalize()) || !Files.isRegularFile(file)) {
            return null;
        }
        // probeContentType may return null or blank. The extension table is used in that case.
        String contentType = Files.probeContentType(file);
        if (contentType == null || contentType.trim().isEmpty()) {
            contentType = contentTypeForName(safeFileName);
        }
        // The whole file is read into memory.
        return new TraceArtifactFile(safeFileName, contentType, Files.readAllBytes(file));
    }

    @Override
    public synchronized Path resolveTraceArtifact(String runId, String relativePath) throws IOException {
        if (runId == null || runId.trim().isEmpty() || relativePath == null || relativePath.trim().isEmpty()) {
            return null;
        }
        // Backslashes become slashes, and one leading "trace/" is removed. This way
        // "trace/artifacts/x.png" and "artifacts/x.png" name the same file.
        String normalizedRelativePath = relativePath.trim().replace('\\', '/');
        if (normalizedRelativePath.startsWith("trace/")) {
            normalizedRelativePath = normalizedRelativePath.substring("trace/".length());
        }
        // Both sides are absolute and normalized so startsWith compares like with like. Unlike
        // getTraceArtifactFile, subdirectories are allowed here, but ".." segments or an absolute
        // path leading outside the trace directory give null.
        Path traceDirectory = runDirectory(runId.trim()).resolve("trace").toAbsolutePath().normalize();
        Path artifact = traceDirectory.resolve(normalizedRelativePath).normalize();
        if (!artifact.startsWith(traceDirectory) || !Files.isRegularFile(artifact)) {
            return null;
        }
        return artifact;
    }

    @Override
    public synchronized int pruneExpired(int retentionDays) throws IOException {
        if (!Files.isDirectory(root)) {
            return 0;
        }
        // Retention is at least one day. For example, 7 days puts the cutoff 604,800,000 ms before
        // now, and the 24L factor keeps the product in long arithmetic.
        int days = Math.max(1, retentionDays);
        long cutoff = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L);
        int deleted = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                if (!Files.isDirectory(path)) {
                    continue;
                }
                JSONObject summary = readJsonIfExists(path.resolve("summary.json"));
                // A run without a summary, or with no positive timestamp, gets time 0 and is never
                // pruned.
                long time = summary != null ? sortTime(summary) : 0L;
                if (time > 0L && time < cutoff) {
                    deleteRecursively(path);
                    deleted++;
                }
            }
        }
        return deleted;
    }

    @Override
    public JSONObject storageInfo() {
        JSONObject json = new JSONObject();
        json.put("type", "local-file");
        json.put("localPath", root.toString());
        json.put("resolvedLocalPath", root.toString());
        return json;
    }

    private JSONObject normalizeSummary(JSONObject summary, JSONObject report) {
        // Works on a copy, so the caller's summary is left untouched. updatedAt is set again on
        // every save.
        JSONObject normalized = new JSONObject(summary.toString());
        String runId = firstNonEmpty(
                normalized.optString("runId", ""),
                normalized.optString("sessionId", ""),
                normalized.optString("batchId", ""));
        normalized.put("runId", runId);
        normalized.put("updatedAt", System.currentTimeMillis());
        // This is also true when report.json survives from an earlier save. A later summary-only
        // save therefore keeps reportAvailable true.
        normalized.put("reportAvailable", report != null || Files.isRegularFile(runDirectory(runId).resolve("report.json")));
        // The count is the larger of the report's trace-channel events and the trace's own events.
        // For example, 3 and 5 give 5.
        int traceEventCount = traceEventCount(report != null ? report.optJSONArray("events") : null);
        JSONObject trace = report != null ? report.optJSONObject("trace") : null;
        if (trace != null) {
            JSONArray traceEvents = trace.optJSONArray("events");
            if (traceEvents != null) {
                traceEventCount = Math.max(traceEventCount, traceEvents.length());
            }
        }
        TraceStats stats = traceStats(trace, report != null ? report.optJSONArray("events") : null);
        normalized.put("traceEventCount", traceEventCount);
        // An earlier trace.json also counts, even when this save carries no trace.
        normalized.put("traceAvailable", traceEventCount > 0 || trace != null || Files.isRegularFile(runDirectory(runId).resolve("trace.json")));
        normalized.put("traceEvidenceAvailable", stats.traceEvidenceAvailable);
        normalized.put("tracePolicy", tracePolicy(trace, stats.traceEvidenceAvailable, traceEventCount));
        normalized.put("artifactCount", stats.artifactCount);
        normalized.put("visualSnapshotCount", stats.visualSnapshotCount);
        normalized.put("guardProbeCount", stats.guardProbeCount);
        normalized.put("selectorEvidenceCount", stats.selectorEvidenceCount);
        return normalized;
    }

    /**
     * Copies only events whose channel is exactly "trace". With none it returns null, so callers
     * treat the run as having no trace rather than an empty one.
     */
    private JSONObject traceFromEvents(JSONArray events) {
        if (events == null) {
            return null;
        }
        JSONArray traceEvents = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && "trace".equals(event.optString("channel", ""))) {
                traceEvents.put(new JSONObject(event.toString()));
            }
        }
        if (traceEvents.length() == 0) {
            return null;
        }
        JSONObject trace = new JSONObject();
        trace.put("status", "available");
        trace.put("events", traceEvents);
        return trace;
    }

    /**
     * Device outputs arrive as temporary files that are deleted once saveRun returns, so each one
     * is copied into the run's outputs folder and its localPath pointed at the copy. The index
     * prefix keeps two outputs of the same name apart, e.g. "1-receipt.txt".
     */
    private void storeOutputs(Path runDir, JSONObject report) throws IOException {
        JSONObject result = report.optJSONObject("result");
        JSONArray outputs = result != null ? result.optJSONArray("outputs") : null;
        for (int i = 0; outputs != null && i < outputs.length(); i++) {
            JSONObject output = outputs.optJSONObject(i);
            String localPath = output != null ? output.optString("localPath", "").trim() : "";
            Path source = localPath.isEmpty() ? null : Path.of(localPath);
            if (source == null || !Files.isRegularFile(source)) {
                continue;
            }
            Path stored = runDir.resolve("outputs")
                    .resolve((i + 1) + "-" + sanitizeFileName(output.optString("fileName", "output")));
            Files.createDirectories(stored.getParent());
            Files.copy(source, stored, StandardCopyOption.REPLACE_EXISTING);
            output.put("localPath", stored.toAbsolutePath().toString());
        }
    }

    private void persistTracePackage(Path runDir, JSONObject summary, JSONObject report, JSONObject trace)
            throws IOException {
        Path traceDir = runDir.resolve("trace");
        Files.createDirectories(traceDir);
        writeJson(traceDir.resolve("manifest.json"), buildTraceManifest(summary, report, trace));
        JSONArray events = trace.optJSONArray("events");
        if (events != null) {
            writeJsonLines(traceDir.resolve("events.jsonl"), events);
        }
        JSONObject artifacts = trace.optJSONObject("artifacts");
        if (artifacts != null) {
            JSONArray evidence = artifacts.optJSONArray("evidence");
            if (evidence != null) {
                JSONObject evidenceFile = new JSONObject();
                evidenceFile.put("items", evidence);
                writeJson(traceDir.resolve("artifacts").resolve("evidence.json"), evidenceFile);
            }
        }
    }

    private JSONObject buildTraceManifest(JSONObject summary, JSONObject report, JSONObject trace) {
        TraceStats stats = traceStats(trace, report != null ? report.optJSONArray("events") : null);
        JSONObject manifest = new JSONObject();
        manifest.put("schemaVersion", 1);
        // org.json's optString falls back only when the key is absent or null. A present but empty
        // sessionId therefore yields an empty traceId, not the runId.
        manifest.put("traceId", trace.optString("sessionId", summary.optString("runId", "")));
        manifest.put("runId", summary.optString("runId", ""));
        manifest.put("runtimeSessionId", trace.optString("sessionId", ""));
        manifest.put("applicationId", firstNonEmpty(trace.optString("applicationId", ""), summary.optString("applicationId", "")));
        manifest.put("mainTemplateId", trace.optString("mainTemplateId", ""));
        manifest.put("targetId", summary.optString("targetId", ""));
        manifest.put("platform", platformFromTarget(summary.optString("targetId", "")));
        manifest.put("tracePolicy", tracePolicy(trace, stats.traceEvidenceAvailable, stats.eventCount));
        // The summary's status wins over the trace's. startedAt and finishedAt are copied raw from
        // the summary, while the Iso fields come from the trace's startedAt and endedAt strings.
        manifest.put("status", firstNonEmpty(summary.optString("status", ""), trace.optString("status", "")));
        // When the summary lacks the key, opt gives null, and put with null leaves the key out of
        // the manifest.
        manifest.put("startedAt", summary.opt("startedAt"));
        manifest.put("finishedAt", summary.opt("finishedAt"));
        manifest.put("startedAtIso", trace.optString("startedAt", ""));
        manifest.put("finishedAtIso", trace.optString("endedAt", ""));
        JSONObject failure = firstFailureEvent(trace.optJSONArray("events"));
        if (failure != null) {
            manifest.put("failure", failure);
        }
        JSONObject summaryJson = new JSONObject();
        summaryJson.put("eventCount", stats.eventCount);
        summaryJson.put("artifactCount", stats.artifactCount);
        summaryJson.put("visualSnapshotCount", stats.visualSnapshotCount);
        summaryJson.put("guardProbeCount", stats.guardProbeCount);
        summaryJson.put("selectorEvidenceCount", stats.selectorEvidenceCount);
        manifest.put("summary", summaryJson);
        return manifest;
    }

    /**
     * Reports only the first "step.failed" event in array order. resultData is read from the event
     * itself, or else from its payload.
     */
    private JSONObject firstFailureEvent(JSONArray events) {
        if (events == null) {
            return null;
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && "step.failed".equals(event.optString("type", ""))) {
                JSONObject failure = new JSONObject();
                failure.put("globalSequence", event.opt("globalSequence"));
                failure.put("operationPath", event.optString("operationPath", ""));
                failure.put("operationType", event.optString("operationType", ""));
                failure.put("message", event.optString("message", ""));
                JSONObject resultData = event.optJSONObject("resultData");
                JSONObject payload = event.optJSONObject("payload");
                if (resultData == null && payload != null) {
                    resultData = payload.optJSONObject("resultData");
                }
                if (resultData != null) {
                    String code = resultData.optString("__error_code", "");
                    // "__error_code" takes precedence over "errorCode". Both fields are set only
                    // when resultData exists.
                    failure.put("errorCode", code.isEmpty() ? resultData.optString("errorCode", "") : code);
                    failure.put("guardPhase", resultData.optString("__guard_phase", ""));
                }
                return failure;
            }
        }
        return null;
    }

    /**
     * An explicit trimmed tracePolicy on the trace wins. Otherwise evidence gives "failed_steps",
     * and any events or a trace object give "metadata_only". For example, no trace and no events
     * give "off".
     */
    private String tracePolicy(JSONObject trace, boolean traceEvidenceAvailable, int traceEventCount) {
        String policy = trace != null ? trace.optString("tracePolicy", "") : "";
        if (!policy.trim().isEmpty()) {
            return policy.trim();
        }
        if (traceEvidenceAvailable) {
            return "failed_steps";
        }
        return traceEventCount > 0 || trace != null ? "metadata_only" : "off";
    }

    /**
     * Events come from the trace, or are derived from the report events when the trace has none.
     * The evidence flag is set by any event carrying a non-empty traceEvidenceArtifactId.
     */
    private TraceStats traceStats(JSONObject trace, JSONArray reportEvents) {
        TraceStats stats = new TraceStats();
        JSONArray traceEvents = trace != null ? trace.optJSONArray("events") : null;
        if (traceEvents == null) {
            JSONObject derived = traceFromEvents(reportEvents);
            traceEvents = derived != null ? derived.optJSONArray("events") : null;
        }
        stats.eventCount = traceEvents != null ? traceEvents.length() : 0;
        if (traceEvents != null) {
            for (int i = 0; i < traceEvents.length(); i++) {
                JSONObject event = traceEvents.optJSONObject(i);
                if (event != null && !event.optString("traceEvidenceArtifactId", "").isEmpty()) {
                    stats.traceEvidenceAvailable = true;
                }
            }
        }
        JSONObject artifacts = trace != null ? trace.optJSONObject("artifacts") : null;
        if (artifacts == null) {
            return stats;
        }
        // Every array-valued key counts toward artifacts, including evidence itself. Only the
        // "screenshots" bucket counts as visual here. The evidence items then add their
        // platformArtifacts on top.
        for (String key : artifacts.keySet()) {
            JSONArray bucket = artifacts.optJSONArray(key);
            if (bucket == null) {
                continue;
            }
            stats.artifactCount += bucket.length();
            if ("screenshots".equals(key)) {
                stats.visualSnapshotCount += bucket.length();
            }
        }
        JSONArray evidence = artifacts.optJSONArray("evidence");
        if (evidence != null) {
            // For example, {screenshots:[a,b], evidence:[{guardProbe:{x:1},
            // platformArtifacts:[{type:"visual-diff"}]}]} gives artifacts 4, visual 3, guard
            // probes 1 and selector evidence 1.
            stats.traceEvidenceAvailable = stats.traceEvidenceAvailable || evidence.length() > 0;
            for (int i = 0; i < evidence.length(); i++) {
                JSONObject item = evidence.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // A guard probe with content counts toward both guardProbeCount and
                // selectorEvidenceCount.
                Object guardProbe = item.opt("guardProbe");
                if (hasContent(guardProbe)) {
                    stats.guardProbeCount++;
                    stats.selectorEvidenceCount++;
                }
                JSONArray platformArtifacts = item.optJSONArray("platformArtifacts");
                if (platformArtifacts != null) {
                    stats.artifactCount += platformArtifacts.length();
                    for (int j = 0; j < platformArtifacts.length(); j++) {
                        JSONObject platformArtifact = platformArtifacts.optJSONObject(j);
                        String type = platformArtifact != null ? platformArtifact.optString("type", "") : "";
                        // Matching is a case-sensitive substring test, so "screenshot-full" and
                        // "visual-diff" both count.
                        if (type.contains("screenshot") || type.contains("visual")) {
                            stats.visualSnapshotCount++;
                        }
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Null, JSON null, empty arrays and objects, and blank strings have no content. Numbers and
     * booleans always do, since their string form is never blank.
     */
    private boolean hasContent(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() > 0;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() > 0;
        }
        return !String.valueOf(value).trim().isEmpty();
    }

    /**
     * The trace is copied before "manifest" is added, so the caller's object is not modified.
     */
    private JSONObject withTraceManifest(Path runDir, JSONObject trace) throws IOException {
        JSONObject result = new JSONObject(trace.toString());
        JSONObject manifest = readJsonIfExists(runDir.resolve("trace").resolve("manifest.json"));
        if (manifest != null) {
            result.put("manifest", manifest);
        }
        return result;
    }

    private String platformFromTarget(String targetId) {
        // Checks run in order on the lowercased id. For example, "Android-Browser" gives
        // "android", and an id matching no word gives "".
        String value = targetId != null ? targetId.toLowerCase(Locale.ROOT) : "";
        if (value.contains("android")) {
            return "android";
        }
        if (value.contains("browser")) {
            return "browser";
        }
        if (value.contains("desktop") || value.contains("windows") || value.contains("local")) {
            return "desktop";
        }
        return "";
    }

    /**
     * Uses the same channel filter as traceFromEvents, so both agree on which events are trace
     * events.
     */
    private int traceEventCount(JSONArray events) {
        if (events == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && "trace".equals(event.optString("channel", ""))) {
                count++;
            }
        }
        return count;
    }

    private boolean matchesQuery(JSONObject summary, JSONObject query) {
        // Each filter is an exact, case-sensitive match against the untrimmed summary value, and a
        // blank filter matches everything.
        if (!matchesText(summary.optString("kind", ""), query.optString("kind", ""))) {
            return false;
        }
        if (!matchesText(summary.optString("status", ""), query.optString("status", ""))) {
            return false;
        }
        if (!matchesText(summary.optString("applicationId", ""), query.optString("applicationId", ""))) {
            return false;
        }
        if (!matchesText(summary.optString("targetId", ""), query.optString("targetId", ""))) {
            return false;
        }
        if (!matchesText(summary.optString("flowId", ""), query.optString("flowId", ""))) {
            return false;
        }
        // q is a case-insensitive substring search over the listed fields joined by spaces. For
        // example, q "Login" matches an errorMessage of "login failed".
        String text = query.optString("q", "").trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return true;
        }
        String haystack = (
                summary.optString("runId", "") + " " +
                        summary.optString("sessionId", "") + " " +
                        summary.optString("batchId", "") + " " +
                        summary.optString("applicationId", "") + " " +
                        summary.optString("applicationName", "") + " " +
                        summary.optString("targetId", "") + " " +
                        summary.optString("targetName", "") + " " +
                        summary.optString("errorMessage", "")
        ).toLowerCase(Locale.ROOT);
        return haystack.contains(text);
    }

    private boolean matchesText(String value, String expected) {
        String filter = expected == null ? "" : expected.trim();
        return filter.isEmpty() || filter.equals(value);
    }

    /**
     * The first positive value of startedAt, createdAt and updatedAt is used. Saved summaries
     * always have updatedAt, so they never sort as 0.
     */
    private long sortTime(JSONObject item) {
        long startedAt = item.optLong("startedAt", 0L);
        if (startedAt > 0L) {
            return startedAt;
        }
        long createdAt = item.optLong("createdAt", 0L);
        if (createdAt > 0L) {
            return createdAt;
        }
        return item.optLong("updatedAt", 0L);
    }

    /**
     * Every read and write goes through this method, so stored and looked-up names stay identical.
     */
    private Path runDirectory(String runId) {
        return root.resolve(sanitizeRunId(runId));
    }

    /**
     * Output is pretty-printed with 2-space indents and ends with a line separator. The move over
     * the target lets readers see either the old or the new file, never a partial one. Where
     * atomic moves are unsupported, it logs a warning and falls back to a plain replacing move.
     */
    private void writeJson(Path path, JSONObject json) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temp name is fixed, such as "summary.json.tmp". The store's lock keeps two writes of
        // the same file from sharing it.
        Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
        Files.writeString(tmp, json.toString(2) + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Logger.getLogger("FileWorkbenchRunStore").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes one compact JSON object per line. Entries that are not objects are skipped, so the
     * line count can be below the array length.
     */
    private void writeJsonLines(Path path, JSONArray events) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null) {
                content.append(event).append(System.lineSeparator());
            }
        }
        Files.writeString(tmp, content.toString(), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Logger.getLogger("FileWorkbenchRunStore").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Absent files and directories give null rather than an exception. Invalid JSON still throws.
     */
    private JSONObject readJsonIfExists(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            return null;
        }
        return new JSONObject(Files.readString(path, StandardCharsets.UTF_8));
    }

    private void deleteRecursively(Path directory) throws IOException {
        try (Stream<Path> paths = Files.walk(directory)) {
            List<Path> ordered = new ArrayList<Path>();
            paths.forEach(ordered::add);
            // A child path sorts after its parent, so reverse order deletes contents before their
            // directory.
            ordered.sort(Comparator.reverseOrder());
            for (Path path : ordered) {
                Files.deleteIfExists(path);
            }
        }
    }

    private String sanitizeRunId(String runId) {
        // Each run of disallowed characters becomes one dash. For example, "a/b  c" gives "a-b-c",
        // and a blank or null id gives "run".
        String value = runId == null ? "" : runId.trim().replaceAll("[^A-Za-z0-9_.-]+", "-");
        // "." and ".." would resolve to the history root or its parent
        return value.isEmpty() || ".".equals(value) || "..".equals(value) ? "run" : value;
    }

    /**
     * Drops everything up to the last slash or backslash, then dashes out runs of disallowed
     * characters.
     */
    private String sanitizeFileName(String fileName) {
        String value = fileName == null ? "" : fileName.trim();
        value = value.replace('\\', '/');
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        return value.replaceAll("[^A-Za-z0-9_.-]+", "-");
    }

    /**
     * Consulted only when the platform cannot probe a type. Unknown extensions give
     * application/octet-stream.
     */
    private String contentTypeForName(String fileName) {
        String lower = fileName != null ? fileName.toLowerCase(Locale.ROOT) : "";
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        if (lower.endsWith(".txt") || lower.endsWith(".log")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the first non-blank value, trimmed, or "" when all are blank or null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * A mutable holder that traceStats fills. normalizeSummary and buildTraceManifest read it so
     * the summary and the manifest report the same counts.
     */
    private static final class TraceStats {
        private int eventCount;
        private int artifactCount;
        private int visualSnapshotCount;
        private int guardProbeCount;
        private int selectorEvidenceCount;
        private boolean traceEvidenceAvailable;
    }
}
