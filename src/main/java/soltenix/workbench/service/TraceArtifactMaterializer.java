/*
 * Copies the platform artifact files listed in a trace into a trace directory and records the
 * outcome on a copy of the trace, leaving the caller's JSON untouched. materialize walks
 * artifacts.evidence[].platformArtifacts[] and hands each object to materializePlatformArtifact.
 * That method reads the file at localPath, picks a destination inside the directory, copies the
 * file there and writes relativePath, packagePath and status fields back. One destination set is
 * shared across the whole trace, so fallback-named files with the same name are not overwritten.
 */
package soltenix.workbench.service;

import soltenix.ingress.contract.FailureDiagnostics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class TraceArtifactMaterializer {

    JSONObject materialize(Path traceDir, JSONObject trace) throws IOException {
        if (trace == null) {
            return null;
        }
        JSONObject copy = new JSONObject(trace.toString());
        // A trace without an artifacts object or an evidence array comes back as an unchanged
        // copy.
        JSONObject artifacts = copy.optJSONObject("artifacts");
        if (artifacts == null) {
            return copy;
        }
        JSONArray evidence = artifacts.optJSONArray("evidence");
        if (evidence == null) {
            return copy;
        }
        Set<Path> destinations = new HashSet<>();
        for (int i = 0; i < evidence.length(); i++) {
            JSONObject evidenceItem = evidence.optJSONObject(i);
            if (evidenceItem == null) {
                continue;
            }
            JSONArray platformArtifacts = evidenceItem.optJSONArray("platformArtifacts");
            if (platformArtifacts == null) {
                continue;
            }
            for (int j = 0; j < platformArtifacts.length(); j++) {
                JSONObject artifact = platformArtifacts.optJSONObject(j);
                if (artifact != null) {
                    materializePlatformArtifact(traceDir, artifact, destinations);
                }
            }
        }
        return copy;
    }

    private void materializePlatformArtifact(Path traceDir, JSONObject artifact, Set<Path> destinations)
            throws IOException {
        if (traceDir == null || artifact == null) {
            return;
        }
        // Artifacts without a localPath, or called with a null directory, are left with no status
        // fields at all.
        String localPath = artifact.optString("localPath", "").trim();
        if (localPath.isEmpty()) {
            return;
        }
        Path source = Path.of(localPath);
        if (!Files.isRegularFile(source)) {
            artifact.put("materialized", false);
            artifact.put("materializationStatus", "source_missing");
            return;
        }
        Path normalizedTraceDir = traceDir.toAbsolutePath().normalize();
        String fallbackPath = "artifacts/files/" + safeFileName(artifact);
        // The destination comes from relativePath, then packagePath or path with a leading trace/
        // removed, then artifacts/files/ plus a sanitized name; for example packagePath
        // trace/shots/a.png gives shots/a.png, while an absolute path gives empty and is passed
        // over.
        String relativePath = firstNonEmpty(
                artifact.optString("relativePath", ""),
                relativeFromPackagePath(artifact.optString("packagePath", "")),
                relativeFromPackagePath(artifact.optString("path", "")),
                fallbackPath);
        Path destination = normalizedTraceDir.resolve(relativePath).normalize();
        // After normalization, a path such as ../../etc/x resolves outside the trace directory and
        // is refused here instead of copied.
        if (!destination.startsWith(normalizedTraceDir)) {
            artifact.put("materialized", false);
            artifact.put("materializationStatus", "invalid_relative_path");
            return;
        }
        // Artifacts named by their file name alone may share it across steps; a number in front
        // keeps the later copy from overwriting the earlier one, e.g. "2-shot.png".
        for (int n = 2; !destinations.add(destination) && relativePath.equals(fallbackPath); n++) {
            destination = destination.resolveSibling(n + "-" + safeFileName(artifact));
        }
        Files.createDirectories(destination.getParent());
        // When the source already sits at the destination, the copy is skipped so the file is not
        // copied onto itself.
        if (!samePath(source, destination)) {
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
        // Backslashes become forward slashes, so relativePath and the trace/-prefixed packagePath
        // use the same separators on every platform.
        String normalizedRelativePath = normalizedTraceDir.relativize(destination).toString().replace('\\', '/');
        artifact.put("relativePath", normalizedRelativePath);
        artifact.put("packagePath", "trace/" + normalizedRelativePath);
        artifact.put("materialized", true);
        artifact.put("materializationStatus", "copied");
        artifact.put("materializedSize", Files.size(destination));
    }

    private boolean samePath(Path first, Path second) {
        try {
            // toRealPath fails on a destination that does not exist yet, the usual case on a first
            // copy, so the comparison then falls back to normalized absolute paths.
            return first.toRealPath().equals(second.toRealPath());
        } catch (IOException e) {
            Logger.getLogger("TraceArtifactMaterializer")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
        }
    }

    private String relativeFromPackagePath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "";
        }
        String value = path.trim().replace('\\', '/');
        if (value.startsWith("trace/")) {
            return value.substring("trace/".length());
        }
        // Absolute Unix paths and Windows drive paths such as C:/x cannot serve as relative
        // destinations.
        if (value.startsWith("/") || value.matches("^[A-Za-z]:/.*")) {
            return "";
        }
        return value;
    }

    private String safeFileName(JSONObject artifact) {
        String name = firstNonEmpty(artifact.optString("fileName", ""), artifact.optString("id", ""), "artifact");
        // Runs of characters other than letters, digits, dot, underscore and hyphen collapse to
        // one underscore, so my shot (1).png becomes my_shot_1_.png.
        String sanitized = name.replaceAll("[^A-Za-z0-9._-]+", "_");
        return sanitized.isEmpty() ? "artifact" : sanitized;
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
}
