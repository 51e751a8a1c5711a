/*
 * Adds one Cookie header, built from a fixed list of cookie strings, to every request before
 * passing it on. The list is kept by reference. It is given either to the constructor or through
 * the nested builder, which gathers cookies with withCookie and hands its own list to the new
 * interceptor.
 */
package sapi.interceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CookieInterceptor implements Interceptor {
    private static final String COOKIE_HEADER_TITLE = "Cookie";

    private List<String> mCookies;

    public CookieInterceptor(List<String> cookies) {
        mCookies = cookies;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.headers(original.headers());
        // With a null list no Cookie header is added. An empty list still adds a Cookie header
        // whose value is empty.
        if (mCookies != null) {
            StringBuilder cookieHeader = new StringBuilder();
            for (String cookie : mCookies) {
                // Each cookie is followed by ';', so ["a=1", "b=2"] gives "a=1;b=2;" with a
                // trailing semicolon.
                cookieHeader.append(cookie).append(";");
            }
            // addHeader appends rather than replaces, so any Cookie header already on the request
            // stays next to this one.
            requestBuilder.addHeader(COOKIE_HEADER_TITLE, cookieHeader.toString());
        }

        // Copying the method, body and URL makes the new request match the original except for the
        // added header.
        requestBuilder.method(original.method(), original.body())
                .url(original.url());

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    public static class CookieInterceptorBuilder {
        private List<String> mCookies;

        public CookieInterceptorBuilder() {
            mCookies = new ArrayList<>();
        }

        public CookieInterceptorBuilder withCookie(String cookie) {
            mCookies.add(cookie);
            return this;
        }

        public CookieInterceptor build() {
            // The builder hands over its own list, so cookies added after build() also show up in
            // that interceptor.
            return new CookieInterceptor(mCookies);
        }
    }
}
