// Stand-in for the platform class kd.bos.cache.TempFileCache: keeps a file for download; here a real file under java.io.tmpdir.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {
    /** Writes the stream to a new file named `name` and returns its URL, "file://" + the file's path. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path file = Files.createTempDirectory("kd-tempfile").resolve(name);
            Files.copy(in, file);
            return "file://" + file.toAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
