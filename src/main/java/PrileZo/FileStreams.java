package PrileZo;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Opens the files a reader works on.
 */
public class FileStreams {
    /** The file, read from the offset on. */
    public static InputStream openInput(QueryContext context, String fileName, long offset) throws FunctionException {
        try {
            InputStream in = new FileInputStream(fileName);
            in.skipNBytes(offset);
            return in;
        } catch (Exception e) {
            throw new FunctionException("QueryBulk", "Could not open " + fileName + ": " + Strings.getMessage(e), e);
        }
    }
}
