/*
 * Writes a list of strings to a file, and reads one back, one string per line in the platform
 * default charset; files are named relative to the JVM's working directory.
 */
package sapi.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class FileUtils {

    /**
     * Files.write with no open options creates the file or truncates an existing one, so earlier
     * contents are replaced.
     */
    public static void writeListToFile(List<String> data, String fileName) throws IOException {
        Files.write(Paths.get(getPathToFile(fileName)), data, Charset.defaultCharset());
    }

    public static List<String> readListFromFile(String fileName) throws IOException {
        File file = new File(getPathToFile(fileName));
        return Files.readAllLines(Paths.get(file.getPath()), Charset.defaultCharset());
    }

    /**
     * Joins the user.dir working directory and the given name with the platform separator; the
     * name is appended as given, not resolved.
     */
    private static String getPathToFile(String fileName) {
        return System.getProperty("user.dir") + File.separator + fileName;
    }
}
