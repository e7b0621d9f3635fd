// Stand-in for the host platform (kd.bos), which cannot be had here: keeps a download in a temp file and gives its URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            File folder = Files.createTempDirectory("iscx").toFile();
            folder.deleteOnExit();
            File file = new File(folder, name);
            file.deleteOnExit();
            Files.copy(in, file.toPath());
            return file.toURI().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
