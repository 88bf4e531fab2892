/*
 * How much trace a runtime records for a run: nothing, event metadata only, or metadata plus
 * evidence files for the steps that fail. The lowercase id is what requests and stored runs carry.
 */
package soltenix.runtime.trace;

import java.util.Locale;

public enum RuntimeTracePolicy {
    OFF("off"),
    METADATA_ONLY("metadata_only"),
    FAILED_STEPS("failed_steps");

    private final String id;

    RuntimeTracePolicy(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Case and surrounding blanks are ignored, so " Metadata_Only " reads as METADATA_ONLY; null,
     * blank or unknown values fall back to FAILED_STEPS, the default of every run.
     */
    public static RuntimeTracePolicy fromString(String value) {
        String wanted = value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
        for (RuntimeTracePolicy policy : values()) {
            if (policy.id.equals(wanted)) {
                return policy;
            }
        }
        return FAILED_STEPS;
    }
}
