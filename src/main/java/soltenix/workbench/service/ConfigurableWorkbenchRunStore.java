/*
 * Implements WorkbenchRunStore by forwarding every run-history call to a FileWorkbenchRunStore for
 * the path the supplier returns at call time. The delegate is cached and replaced only when that
 * path changes, so a reconfigured path takes effect on the next call. storageInfo merges the
 * supplied storage settings with local-file defaults and reports where history is actually stored.
 */
package soltenix.workbench.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Delegates run history to the local store and reports that only the local backend is available.
 */
final class ConfigurableWorkbenchRunStore implements WorkbenchRunStore {

    private final Supplier<Path> localPathSupplier;
    private final Supplier<JSONObject> storageInfoSupplier;

    /**
     * Cached delegate and the path it was built for; read and written only inside the synchronized
     * delegate().
     */
    private FileWorkbenchRunStore localStore;
    private Path localPath;

    ConfigurableWorkbenchRunStore(Supplier<Path> localPathSupplier,
                                  Supplier<JSONObject> storageInfoSupplier) {
        this.localPathSupplier = Objects.requireNonNull(localPathSupplier,
                "Run history local path supplier is required");
        this.storageInfoSupplier = Objects.requireNonNull(storageInfoSupplier,
                "Run history storage information supplier is required");
    }

    @Override
    public void saveRun(JSONObject summary, JSONObject report) throws IOException {
        delegate().saveRun(summary, report);
    }

    @Override
    public JSONObject listRuns(JSONObject query) throws IOException {
        return delegate().listRuns(query);
    }

    @Override
    public JSONObject getRun(String runId) throws IOException {
        return delegate().getRun(runId);
    }

    @Override
    public JSONObject getReport(String runId) throws IOException {
        return delegate().getReport(runId);
    }

    @Override
    public JSONObject getTrace(String runId) throws IOException {
        return delegate().getTrace(runId);
    }

    @Override
    public TraceArtifactFile getTraceArtifactFile(String runId, String fileName) throws IOException {
        return delegate().getTraceArtifactFile(runId, fileName);
    }

    @Override
    public Path resolveTraceArtifact(String runId, String relativePath) throws IOException {
        return delegate().resolveTraceArtifact(runId, relativePath);
    }

    @Override
    public int pruneExpired(int retentionDays) throws IOException {
        return delegate().pruneExpired(retentionDays);
    }

    @Override
    public JSONObject storageInfo() {
        JSONObject info = storageInfoSupplier.get();
        // Rebuilding from the string form makes a new object, so the puts below do not change the
        // one the supplier returned; a null result gives empty settings.
        JSONObject result = info != null ? new JSONObject(info.toString()) : new JSONObject();
        Path configuredPath = configuredLocalPath();
        // Only missing keys get defaults, so a supplied type or localPath is kept, while
        // activeType and resolvedLocalPath always show the local store in use.
        if (!result.has("type")) {
            result.put("type", "local-file");
        }
        if (!result.has("localPath")) {
            result.put("localPath", configuredPath.toString());
        }
        result.put("activeType", "local-file");
        result.put("resolvedLocalPath", configuredPath.toString());
        return result;
    }

    /**
     * The supplier is asked on every call; if it moves from one path to another, a new store
     * replaces the old one. Synchronization keeps concurrent callers from building two stores or
     * reading a half-updated pair.
     */
    private synchronized FileWorkbenchRunStore delegate() {
        Path configuredPath = configuredLocalPath();
        if (localStore == null || !configuredPath.equals(localPath)) {
            localPath = configuredPath;
            localStore = new FileWorkbenchRunStore(configuredPath);
        }
        return localStore;
    }

    private Path configuredLocalPath() {
        // A null supplied path makes every delegated call and storageInfo fail with
        // NullPointerException.
        return Objects.requireNonNull(localPathSupplier.get(), "Run history local path is required");
    }
}
