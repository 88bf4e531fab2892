/*
 * Extends the run sink with listing by query, per-run reads of summary, report and trace, trace
 * artifact lookup, pruning by retention days and storage details; every operation except
 * storageInfo may throw IOException.
 */
package soltenix.workbench.service;

import java.io.IOException;
import java.nio.file.Path;

import org.json.JSONObject;

interface WorkbenchRunStore extends WorkbenchRunSink {
    JSONObject listRuns(JSONObject query) throws IOException;
    JSONObject getRun(String runId) throws IOException;
    JSONObject getReport(String runId) throws IOException;
    JSONObject getTrace(String runId) throws IOException;
    TraceArtifactFile getTraceArtifactFile(
            String runId,
            String fileName
    ) throws IOException;
    Path resolveTraceArtifact(String runId, String relativePath) throws IOException;
    int pruneExpired(int retentionDays) throws IOException;
    JSONObject storageInfo();
}
