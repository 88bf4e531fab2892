/*
 * Exposes a run store through a public type: saving, listing and reading runs, reports, traces and
 * trace artifact paths pass straight to the store, while its pruneExpired and getTraceArtifactFile
 * are not forwarded. The two local factories pick a fixed-root file store or a store built from
 * root and storage-info suppliers.
 */
package soltenix.workbench.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class WorkbenchRunArchive implements WorkbenchRunSink {

    private final WorkbenchRunStore store;

    /**
     * Rejects a null store up front, since every method dereferences it.
     */
    WorkbenchRunArchive(WorkbenchRunStore store) {
        if (store == null) {
            throw new IllegalArgumentException("Workbench run store is required");
        }
        this.store = store;
    }

    public static WorkbenchRunArchive local(Path root) {
        return new WorkbenchRunArchive(new FileWorkbenchRunStore(root));
    }

    public static WorkbenchRunArchive local(Supplier<Path> root, Supplier<JSONObject> storageInfo) {
        return new WorkbenchRunArchive(new ConfigurableWorkbenchRunStore(root, storageInfo));
    }

    @Override
    public void saveRun(JSONObject summary, JSONObject report) throws IOException {
        store.saveRun(summary, report);
    }

    public JSONObject listRuns(JSONObject query) throws IOException {
        return store.listRuns(query);
    }

    public JSONObject getRun(String runId) throws IOException {
        return store.getRun(runId);
    }

    public JSONObject getReport(String runId) throws IOException {
        return store.getReport(runId);
    }

    public JSONObject getTrace(String runId) throws IOException {
        return store.getTrace(runId);
    }

    public Path resolveTraceArtifact(String runId, String relativePath) throws IOException {
        return store.resolveTraceArtifact(runId, relativePath);
    }

    public JSONObject storageInfo() {
        return store.storageInfo();
    }
}
