/*
 * Builds run metadata for a session from an application snapshot, letting caller overrides win.
 * Values from the snapshot's "application" object and the target id are written only where
 * overrides lack the key or hold a blank string. The batch variant passes an empty target and then
 * forces kind "batch", replacing any override.
 */
package soltenix.workbench.service;

import org.json.JSONObject;

final class WorkbenchRunMetadata {
    private WorkbenchRunMetadata() {}

    static JSONObject fromSnapshot(JSONObject snapshot, String targetId, JSONObject overrides) {
        JSONObject metadata = overrides == null ? new JSONObject() : new JSONObject(overrides.toString());
        JSONObject application = snapshot != null ? snapshot.optJSONObject("application") : null;
        if (application != null) {
            putIfMissing(metadata, "applicationId", application.optString("applicationId", ""));
            putIfMissing(metadata, "applicationName", application.optString("applicationName", ""));
            putIfMissing(metadata, "mainTemplateId", application.optString("mainTemplateId", "__main__"));
            putIfMissing(metadata, "applicationRootPath", application.optString("rootPath", ""));
            putIfMissing(metadata, "workspaceId", application.optString("workspaceId", ""));
            putIfMissing(metadata, "workspaceName", application.optString("workspaceName", ""));
            putIfMissing(metadata, "workspacePath", application.optString("workspacePath", ""));
        }
        // One target id fills id, name and endpoint, e.g. "dev-1" for all three unless overridden.
        putIfMissing(metadata, "targetId", targetId != null ? targetId : "");
        putIfMissing(metadata, "targetName", targetId != null ? targetId : "");
        putIfMissing(metadata, "targetEndpoint", targetId != null ? targetId : "");
        return metadata;
    }

    static JSONObject batchFromSnapshot(JSONObject snapshot, JSONObject overrides) {
        JSONObject metadata = fromSnapshot(snapshot, "", overrides);
        metadata.put("kind", "batch");
        return metadata;
    }

    /**
     * Blank counts as missing: an override of "  " is replaced, while a non-string value such as 0
     * reads as "0" and is kept.
     */
    private static void putIfMissing(JSONObject json, String key, String value) {
        if (!json.has(key) || json.optString(key, "").trim().isEmpty()) {
            json.put(key, value != null ? value : "");
        }
    }
}
