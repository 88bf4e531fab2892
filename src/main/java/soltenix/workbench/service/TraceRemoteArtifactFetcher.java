/*
 * Brings the platform artifacts named in a runtime report onto the local disk so they can be read
 * from localPath. fetchRemoteArtifacts first runs sanitizeReportedArtifactPaths. When reported
 * paths are not trusted, that step moves each platform artifact's localPath into runtimePath and
 * removes every localPath key from the report copy. Each artifact in
 * trace.artifacts.evidence[].platformArtifacts[] is then either marked as already local or fetched
 * through the transport, decoded from base64 and written to a temporary file whose path becomes
 * its new localPath. The temporary files are kept in a list and deleted by close, so anything that
 * reads those localPath values must do so before close.
 */
package soltenix.workbench.service;

import soltenix.ingress.contract.FailureDiagnostics;
import soltenix.workbench.transport.RuntimeTransport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class TraceRemoteArtifactFetcher implements AutoCloseable {
    private final RuntimeTransport transport;
    /**
     * Defaults to true in the one-argument constructor; when false, paths in a report are treated
     * as paths on the runtime side and are never checked on the local disk.
     */
    private final boolean trustReportedArtifactPaths;
    /**
     * Every temporary file written by a fetch, in creation order, for close to delete.
     */
    private final List<Path> temporaryFiles = new ArrayList<>();

    TraceRemoteArtifactFetcher(RuntimeTransport transport) {
        this(transport, true);
    }

    TraceRemoteArtifactFetcher(RuntimeTransport transport, boolean trustReportedArtifactPaths) {
        this.transport = transport;
        this.trustReportedArtifactPaths = trustReportedArtifactPaths;
    }

    JSONObject sanitizeReportedArtifactPaths(JSONObject report) {
        if (report == null) {
            return null;
        }
        JSONObject copy = new JSONObject(report.toString());
        if (!trustReportedArtifactPaths) {
            JSONObject trace = copy.optJSONObject("trace");
            JSONObject artifacts = trace == null ? null : trace.optJSONObject("artifacts");
            JSONArray evidence = artifacts == null ? null : artifacts.optJSONArray("evidence");
            if (evidence != null) {
                for (int i = 0; i < evidence.length(); i++) {
                    JSONObject item = evidence.optJSONObject(i);
                    JSONArray platformArtifacts = item == null ? null : item.optJSONArray("platformArtifacts");
                    if (platformArtifacts == null) {
                        continue;
                    }
                    for (int j = 0; j < platformArtifacts.length(); j++) {
                        JSONObject artifact = platformArtifacts.optJSONObject(j);
                        // The reported path is kept as runtimePath so it can still be fetched
                        // after localPath is stripped below.
                        if (artifact != null && !artifact.optString("localPath", "").isBlank()) {
                            artifact.put("runtimePath", artifact.getString("localPath"));
                        }
                    }
                }
            }
            // Removal reaches every nesting level of the copy, not only the platform artifact
            // entries.
            stripReportedLocalPaths(copy);
        }
        return copy;
    }

    private static void stripReportedLocalPaths(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            object.remove("localPath");
            for (String key : object.keySet()) {
                stripReportedLocalPaths(object.opt(key));
            }
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                stripReportedLocalPaths(array.opt(i));
            }
        }
    }

    JSONObject fetchRemoteArtifacts(String targetId, JSONObject report) {
        // Works on the sanitized copy, so the caller's report is never changed; a null report
        // returns null.
        JSONObject copy = sanitizeReportedArtifactPaths(report);
        if (copy == null) {
            return null;
        }
        JSONObject trace = copy.optJSONObject("trace");
        if (trace == null) {
            return copy;
        }
        JSONObject artifacts = trace.optJSONObject("artifacts");
        if (artifacts == null) {
            return copy;
        }
        JSONArray evidence = artifacts.optJSONArray("evidence");
        if (evidence == null) {
            return copy;
        }
        for (int i = 0; i < evidence.length(); i++) {
            JSONObject item = evidence.optJSONObject(i);
            JSONArray platformArtifacts = item == null ? null : item.optJSONArray("platformArtifacts");
            if (platformArtifacts == null) {
                continue;
            }
            for (int j = 0; j < platformArtifacts.length(); j++) {
                JSONObject platformArtifact = platformArtifacts.optJSONObject(j);
                if (platformArtifact != null) {
                    fetchPlatformArtifact(targetId, platformArtifact);
                }
            }
        }
        return copy;
    }

    private void fetchPlatformArtifact(String targetId, JSONObject artifact) {
        String localPath = artifact.optString("localPath", "").trim();
        // Only a trusted path to an existing regular file skips the fetch; untrusted reports have
        // had localPath stripped, so this value is empty for them.
        if (trustReportedArtifactPaths && isReadableLocalFile(localPath)) {
            artifact.put("remoteFetchStatus", "local_file_available");
            return;
        }
        // The runtime is asked for localPath, then runtimePath, then path only if it is absolute;
        // for example path /data/run/shot.png is used, while shots/shot.png is ignored and ends in
        // skipped_no_runtime_path.
        String runtimePath = firstNonEmpty(localPath, artifact.optString("runtimePath", ""), absolutePathOnly(artifact.optString("path", "")));
        if (runtimePath.isEmpty()) {
            artifact.put("remoteFetchStatus", "skipped_no_runtime_path");
            return;
        }
        if (transport == null) {
            artifact.put("remoteFetchStatus", "skipped_no_transport");
            return;
        }
        try {
            JSONObject response = transport.fetchArtifact(targetId, runtimePath);
            // A response without success true is recorded as failed, with the first non-empty of
            // errorMessage, message or a default text.
            if (!response.optBoolean("success", false)) {
                artifact.put("remoteFetchStatus", "failed");
                artifact.put("remoteFetchMessage", firstNonEmpty(
                        response.optString("errorMessage", ""),
                        response.optString("message", ""),
                        "Runtime artifact fetch failed"));
                return;
            }
            String base64 = response.optString("base64", "").trim();
            if (base64.isEmpty()) {
                artifact.put("remoteFetchStatus", "failed");
                artifact.put("remoteFetchMessage", "Runtime artifact response did not include base64 content");
                return;
            }
            // Malformed base64 throws here and, like any transport or file error, ends in the
            // failed status with the exception message.
            byte[] bytes = Base64.getDecoder().decode(base64);
            Path temp = Files.createTempFile("soltenix-trace-artifact-", suffixFor(artifact));
            // The path is tracked before writing, so a file left behind by a failed write is still
            // deleted on close.
            temporaryFiles.add(temp);
            Files.write(temp, bytes);
            artifact.put("runtimePath", runtimePath);
            // localPath now points at the temporary copy, and runtimePath keeps the remote
            // location.
            artifact.put("localPath", temp.toString());
            artifact.put("remoteFetchStatus", "downloaded");
            artifact.put("remoteFileName", response.optString("fileName", artifact.optString("fileName", "")));
            artifact.put("remoteMimeType", response.optString("mimeType", artifact.optString("contentType", "")));
            // Response fields take precedence, falling back to the artifact's own fileName and
            // contentType, and to the decoded byte count for size.
            artifact.put("remoteSize", response.optLong("size", bytes.length));
        } catch (Exception e) {
            Logger.getLogger("TraceRemoteArtifactFetcher")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            artifact.put("remoteFetchStatus", "failed");
            artifact.put("remoteFetchMessage", e.getMessage() != null ? e.getMessage() : "Runtime artifact fetch failed");
        }
    }

    private boolean isReadableLocalFile(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            return Files.isRegularFile(Path.of(value.trim()));
        } catch (Exception e) {
            Logger.getLogger("TraceRemoteArtifactFetcher")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return false;
        }
    }

    private String absolutePathOnly(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        String trimmed = value.trim();
        String normalized = trimmed.replace('\\', '/');
        // Returns the trimmed text with its backslashes intact when it starts with / or with a
        // drive letter such as C:\x; anything else gives empty.
        return normalized.startsWith("/") || normalized.matches("^[A-Za-z]:/.*") ? trimmed : "";
    }

    private String suffixFor(JSONObject artifact) {
        String fileName = artifact.optString("fileName", "");
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            // The extension keeps only letters, digits and dots, so shot.p-n-g gives .png and
            // report.JSON gives .JSON; a name ending in a dot or lacking one falls through to the
            // content type.
            return fileName.substring(dot).replaceAll("[^A-Za-z0-9.]+", "");
        }
        String contentType = artifact.optString("contentType", "");
        // Checks run in order, so image/png gives .png, application/json gives .json, text/plain
        // gives .txt and anything else .artifact.
        if (contentType.contains("png")) {
            return ".png";
        }
        if (contentType.contains("json")) {
            return ".json";
        }
        if (contentType.contains("text")) {
            return ".txt";
        }
        return ".artifact";
    }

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

    @Override
    public void close() {
        // Deletion failures are logged at fine level and skipped so the remaining files are still
        // deleted; the list is then cleared, so a second close does nothing.
        for (Path path : temporaryFiles) {
            try {
                Files.deleteIfExists(path);
            } catch (Exception ignored) {
                Logger.getLogger("TraceRemoteArtifactFetcher")
                        .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
            }
        }
        temporaryFiles.clear();
    }
}
