/*
 * Persists cookie strings through FileUtils under the fixed name persistent, printing and
 * swallowing I/O failures instead of propagating them.
 */
package sapi;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import sapi.utils.FileUtils;

public class SaveToFileStrategy implements ISaveStrategy {

    private static final String FILE_NAME = "persistent";

    @Override
    public void save(List<String> cookies) {
        // Only null is rejected; an empty list is still passed to FileUtils.
        if (cookies == null) throw new IllegalStateException("cookie list can't be null");
        try {
            FileUtils.writeListToFile(cookies, FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> restore() {
        List<String> restore;
        try {
            restore = FileUtils.readListFromFile(FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read yields an immutable empty list, so callers get no cookies rather than
            // an exception.
            restore = Collections.emptyList();
        }

        return restore;
    }
}
