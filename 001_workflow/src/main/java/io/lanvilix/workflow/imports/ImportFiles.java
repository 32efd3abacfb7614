package io.lanvilix.workflow.imports;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What an import reads, bounded on purpose.
 *
 * <p>An import's input is a directory, and a directory can hold anything a filesystem
 * can: a file far larger than memory, which an unbounded read turns into an
 * out-of-memory error instead of a refusal, and a symbolic link, which quietly reads
 * outside the directory the import was pointed at. Both are rejected rather than
 * followed.</p>
 */
public final class ImportFiles {

    /** The largest file an import will read: 5 MB. */
    public static final long MAX_FILE_BYTES = 5L << 20;

    private static final Logger log = LoggerFactory.getLogger(ImportFiles.class);

    private ImportFiles() {}

    /**
     * The files an import may read beneath {@code root}: regular files whose <em>real</em>
     * path is still inside the directory itself, which is how a symbolic directory
     * pointing elsewhere is caught before anything is read through it.
     */
    public static Stream<Path> walk(Path root) throws IOException {
        // Both sides are compared as real paths, so a root given through a symbolic link or a
        // relative path still contains its own files. A root that does not exist throws here.
        Path realRoot = root.toRealPath();
        // Files.walk does not follow links, so linked entries reach the filter as links. The
        // stream holds open directories and should be closed by the caller.
        return Files.walk(root).filter(file -> isImportable(realRoot, root, file));
    }

    private static boolean isImportable(Path realRoot, Path root, Path file) {
        if (Files.isSymbolicLink(file)) {
            // Rejected, not followed.
            log.warn("Import skips {}: it is a symbolic link", root.relativize(file));
            return false;
        }
        // Directories and special files are dropped without a warning.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try {
            if (file.toRealPath().startsWith(realRoot)) {
                return true;
            }
            log.warn("Import skips {}: it resolves outside the import root", root.relativize(file));
            return false;
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** The contents of a file already {@link #walk}ed: at most {@value #MAX_FILE_BYTES} bytes. */
    public static byte[] read(Path file) throws IOException {
        // Checked again here because read accepts any path, not only one from walk.
        if (Files.isSymbolicLink(file)) {
            throw new IOException("it is a symbolic link, which an import does not follow");
        }
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // One byte past the limit tells a file of exactly 5 MB (5,242,880 bytes, accepted)
            // from a larger one without reading the rest.
            byte[] bytes = in.readNBytes((int) MAX_FILE_BYTES + 1);
            if (bytes.length > MAX_FILE_BYTES) {
                throw new IOException("it is larger than "
                        + (MAX_FILE_BYTES >> 20) + " MB, the most an import reads from one file");
            }
            return bytes;
        }
    }
}
