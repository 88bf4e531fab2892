/*
 * Holds one trace artifact's file name, content type and bytes, replacing a null name with
 * artifact, a null or blank content type with application/octet-stream, and null bytes with an
 * empty array.
 */
package soltenix.workbench.service;

final class TraceArtifactFile {
    private final String fileName;
    private final String contentType;
    private final byte[] bytes;

    TraceArtifactFile(String fileName, String contentType, byte[] bytes) {
        this.fileName = fileName != null ? fileName : "artifact";
        this.contentType = (contentType != null && !contentType.trim().isEmpty())
                ? contentType
                : "application/octet-stream";
        this.bytes = bytes != null ? bytes : new byte[0];
    }

    String getFileName() {
        return fileName;
    }

    String getContentType() {
        return contentType;
    }

    byte[] getBytes() {
        return bytes;
    }

}
