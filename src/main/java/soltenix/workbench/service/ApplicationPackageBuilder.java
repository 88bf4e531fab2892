/*
 * Packs every regular file under an application directory into a new temporary ZIP, leaving out
 * any file whose relative path has a .soltenix component. Entries are added in order of their
 * relative path and named with forward slashes. Per-file IOExceptions are wrapped so they can
 * leave the stream lambda, then unwrapped in buildZip after the partial archive is deleted, as it
 * is when walking or closing the archive fails. The caller owns the returned temporary file.
 */
package soltenix.workbench.service;

import soltenix.ingress.contract.FailureDiagnostics;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates a ZIP package from the Workbench application directory, skipping Workbench-internal
 * {@code .soltenix} entries.
 */
final class ApplicationPackageBuilder {

    /**
     * Fails with IOException for a null or non-directory argument before any temporary file is
     * created.
     */
    Path buildZip(Path applicationDir) throws IOException {
        if (applicationDir == null || !Files.isDirectory(applicationDir)) {
            throw new IOException("Application directory does not exist: " + applicationDir);
        }
        Path zipPath = Files.createTempFile("soltenix-workbench-application-", ".zip");
        try (OutputStream outputStream = Files.newOutputStream(zipPath);
             ZipOutputStream zip = new ZipOutputStream(outputStream);
             Stream<Path> paths = Files.walk(applicationDir)) {
            // Sorting on the relative path string makes entry order repeatable, e.g. "a/b.txt" is
            // written before "b.txt".
            paths.filter(Files::isRegularFile)
                    .filter(path -> !isWorkbenchInternalPath(applicationDir, path))
                    .sorted(Comparator.comparing(path -> applicationDir.relativize(path).toString()))
                    .forEach(path -> addEntry(applicationDir, path, zip));
        } catch (RuntimeException | IOException e) {
            // Removes the partial archive, which the caller never gets the path of; a failed delete
            // is only logged so that the original failure is what gets rethrown.
            try {
                Files.deleteIfExists(zipPath);
            } catch (IOException ignored) {
                Logger.getLogger("ApplicationPackageBuilder").log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
            }
            // Restores the IOException that addEntry wrapped, so callers see the declared checked
            // exception.
            Throwable cause = e.getCause();
            if (e instanceof RuntimeException && cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw e;
        }
        return zipPath;
    }

    /**
     * Matches whole name components only: "lib/.soltenix/x" and ".soltenix/state" are excluded, but
     * "x.soltenix" is kept.
     */
    private boolean isWorkbenchInternalPath(Path applicationDir, Path file) {
        Path relativePath = applicationDir.relativize(file);
        for (Path part : relativePath) {
            if (".soltenix".equals(part.toString())) {
                return true;
            }
        }
        return false;
    }

    private void addEntry(Path applicationDir, Path file, ZipOutputStream zip) {
        // ZIP entry names need '/' separators, so "lib\a.jar" becomes "lib/a.jar".
        String entryName = applicationDir.relativize(file).toString().replace('\\', '/');
        try {
            zip.putNextEntry(new ZipEntry(entryName));
            Files.copy(file, zip);
            zip.closeEntry();
        } catch (IOException e) {
            // Wrapped because forEach cannot throw checked exceptions; buildZip unwraps it.
            throw new RuntimeException(e);
        }
    }
}
