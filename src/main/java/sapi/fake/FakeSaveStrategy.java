/*
 * ISaveStrategy that keeps nothing: save drops the given cookies, and restore always returns an
 * empty, immutable list.
 */
package sapi.fake;

import java.util.Collections;
import java.util.List;

import sapi.ISaveStrategy;

public class FakeSaveStrategy implements ISaveStrategy{
    public FakeSaveStrategy() { }

    @Override
    public void save(List<String> cookies) { }

    @Override
    public List<String> restore() {
        return Collections.emptyList();
    }
}
