package PrileZo;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the local files a procedure names.
 */
public class LocalFiles {
    /** The bytes of the file; the mode is not used (files are read whole). */
    public static byte[] readBytes(ExecutionContext context, String path, int mode) throws QueryException {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new ValidationException("The file " + path + " cannot be read: " + Strings.getMessage(e));
        }
    }
}
