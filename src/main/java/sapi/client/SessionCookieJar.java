/*
 * Keeps one in-memory cookie list for OkHttp and sends it with every request, whatever the URL. It
 * persists only cookies named PLC, through an ISaveStrategy, falling back to SaveToNothingStrategy
 * when none is given. getPLCCookie reads the persisted strings back, while resetSession clears
 * only the in-memory list.
 */
package sapi.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import sapi.ISaveStrategy;
import sapi.SaveToNothingStrategy;

public class SessionCookieJar implements CookieJar {

    private ISaveStrategy mSaveStrategy;
    /**
     * Starts as an immutable empty list and is replaced, never modified in place, by merges and
     * resets.
     */
    private List<Cookie> mCookies;

    public SessionCookieJar(ISaveStrategy saveStrategy) {
        mCookies = Collections.emptyList();
        if (saveStrategy == null) {
            mSaveStrategy = new SaveToNothingStrategy();
        }else{
            mSaveStrategy = saveStrategy;
        }

    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        List<String> strings = new ArrayList<>();
        // Received JSESSIONID=a and PLC=x save the single string PLC=x; with no cookie named PLC,
        // an empty list is still saved.
        if (cookies != null && !cookies.isEmpty() && mCookies != cookies) {
            for (Cookie cookie : cookies) {
                if (cookie.name().equals("PLC")) {
                    strings.add(cookie.name() + "=" + cookie.value() + ";");
                }
            }

            mSaveStrategy.save(strings);
        }
        // The stored cookies are merged; a received cookie replaces a stored one with the same
        // name, domain and path.
        if (cookies != null && mCookies != cookies) {
            List<Cookie> merged = new ArrayList<>();
            for (Cookie stored : mCookies) {
                boolean replaced = false;
                for (Cookie cookie : cookies) {
                    if (cookie.name().equals(stored.name()) && cookie.domain().equals(stored.domain())
                            && cookie.path().equals(stored.path())) {
                        replaced = true;
                    }
                }
                if (!replaced) {
                    merged.add(stored);
                }
            }
            merged.addAll(cookies);
            mCookies = merged;
        }
    }



    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        // The same list object is returned for every URL and domain.
        return mCookies;
    }

    public List<Cookie> getAllCookies() {
        return mCookies;
    }

    public void resetSession(){
        // Persisted PLC strings are untouched, so getPLCCookie still returns them afterwards.
        mCookies = Collections.emptyList();
    }

    public List<String> getPLCCookie() {
        return mSaveStrategy.restore();
    }

}
