/*
 * Checks that ImportFiles.walk lists the regular files under a root, including nested ones, while
 * skipping symbolic links to files and to directories. It also checks that read refuses a link,
 * and that read accepts a file of exactly MAX_FILE_BYTES but refuses one byte more.
 */
package io.lanvilix.workflow.imports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportFilesTest {

    @TempDir
    Path temp;

    @Test
    void walkListsRegularFilesAndSkipsLinks() throws IOException {
        // getParent turns the created root/sub path back into root, so one call makes both
        // directories.
        Path root = Files.createDirectories(temp.resolve("root/sub")).getParent();
        Path outside = Files.createDirectories(temp.resolve("outside"));
        Files.writeString(outside.resolve("secret.yaml"), "x");
        Files.writeString(root.resolve("a.yaml"), "a");
        Files.writeString(root.resolve("sub/b.yaml"), "b");
        // Both links point outside the root, one at a file and one at a whole directory, so
        // following either would bring secret.yaml into the listing.
        Files.createSymbolicLink(root.resolve("link.yaml"), outside.resolve("secret.yaml"));
        Files.createSymbolicLink(root.resolve("dir"), outside);

        // The stream is closed by try-with-resources once the listing has been checked.
        try (Stream<Path> files = ImportFiles.walk(root)) {
            assertThat(files.map(f -> root.relativize(f).toString()))
                    .containsExactlyInAnyOrder("sub/b.yaml", "a.yaml");
        }
        // read refuses the link even though it points at a readable regular file.
        assertThatThrownBy(() -> ImportFiles.read(root.resolve("link.yaml"))).isInstanceOf(IOException.class);
    }

    @Test
    void readAcceptsExactlyFiveMegabytesAndRefusesMore() throws IOException {
        // The two files hold exactly the limit and one byte past it, and the int casts hold
        // because the limit fits an int.
        Path exact = Files.write(temp.resolve("exact"), new byte[(int) ImportFiles.MAX_FILE_BYTES]);
        Path over = Files.write(temp.resolve("over"), new byte[(int) ImportFiles.MAX_FILE_BYTES + 1]);

        assertThat(ImportFiles.read(exact)).hasSize((int) ImportFiles.MAX_FILE_BYTES);
        // The refusal's message names the limit as 5 MB.
        assertThatThrownBy(() -> ImportFiles.read(over)).isInstanceOf(IOException.class).hasMessageContaining("5 MB");
    }
}
