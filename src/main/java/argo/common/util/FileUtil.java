package argo.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
    /**
     * Closes a reader, writer, stream or socket, ignoring failures; returns null so a caller can
     * clear its field in the same line.
     */
    public static Object close(Object o) {
        // Anything that is not AutoCloseable, null included, is left alone.
        if (o instanceof AutoCloseable) {
            try {
                ((AutoCloseable) o).close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * The whole file; an empty array when it cannot be read.
     */
    public static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // Callers cannot tell an unreadable file from an empty one.
            return new byte[0];
        }
    }

    public static String makeFilePath(String dir, String name) {
        // A null dir leaves name relative to the working directory.
        return new File(dir, name).getPath();
    }
}
