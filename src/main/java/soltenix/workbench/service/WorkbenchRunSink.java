/*
 * Receives finished runs as summary and report pairs; reported artifact paths are trusted by
 * default.
 */
package soltenix.workbench.service;

import java.io.IOException;

import org.json.JSONObject;

public interface WorkbenchRunSink {
    default boolean trustReportedArtifactPaths() {
        return true;
    }

    void saveRun(JSONObject summary, JSONObject report) throws IOException;
}
