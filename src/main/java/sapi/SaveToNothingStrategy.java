/*
 * Discards saved cookies; restore returns a new, mutable, empty list on each call.
 */
package sapi;

import java.util.ArrayList;
import java.util.List;

public class SaveToNothingStrategy implements ISaveStrategy{

    @Override
    public void save(List<String> cookies) {
        //nothing to do
    }

    @Override
    public List<String> restore() {
        return new ArrayList<>();
    }
}
