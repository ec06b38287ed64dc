/*
 * Creates the diagnostic directories, event file and report temporary files with owner-only POSIX
 * permissions applied at creation. It falls back to default permissions on file systems that
 * reject POSIX attributes.
 */
package ch.so.agi.gretl.runtime.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/** Erstellt diagnostische Dateien ohne transienten öffentlichen Umask-Zustand. */
final class PrivateDiagnosticFiles {
    private PrivateDiagnosticFiles() {}

    static void createParents(Path parent) throws IOException {
        try {
            // The permissions apply only to directories created here; existing ones keep theirs.
            Files.createDirectories(
                    parent, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        } catch (UnsupportedOperationException unsupported) {
            Files.createDirectories(parent);
        }
    }

    /** Bevorzugt POSIX-Rechte; ohne POSIX-Unterstützung bleibt die atomare Exklusivität über CREATE_NEW. */
    static OutputStream newEventFile(Path path) throws IOException {
        // CREATE_NEW makes opening fail when the file already exists, so an existing file is never
        // reused or overwritten.
        var options = Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            return Channels.newOutputStream(
                    Files.newByteChannel(
                            path,
                            options,
                            PosixFilePermissions.asFileAttribute(
                                    PosixFilePermissions.fromString("rw-------"))));
        } catch (UnsupportedOperationException unsupported) {
            return Files.newOutputStream(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
    }

    static Path newReportTemporary(Path parent, String prefix) throws IOException {
        try {
            return Files.createTempFile(
                    parent,
                    prefix,
                    ".tmp",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException unsupported) {
            // Without POSIX attributes the file still gets a unique name in parent with the given
            // prefix and a .tmp suffix.
            return Files.createTempFile(parent, prefix, ".tmp");
        }
    }
}
