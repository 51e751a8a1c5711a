package sapi;

import java.util.List;

/**
 * Given to SessionCookieJar, which keeps cookies as strings through it.
 */
public interface ISaveStrategy {

    /**
     * stores list of cookies
     *
     * @param cookies for storing
     */
    void save(List<String> cookies);

    /**
     * restores a list of string representation of cookies
     * @return list of cookies
     */
    List<String> restore();
}
