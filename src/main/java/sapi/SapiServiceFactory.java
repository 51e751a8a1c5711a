/*
 * Builds Retrofit service proxies over OkHttp. createService assembles a new client on each call.
 * That client carries a cookie interceptor seeded from the jar's restored strings and an optional
 * session id, fixed timeouts, the jar itself, a device interceptor, and then every interceptor in
 * customInterceptors. It binds the client to the URL last given to setWebUrl, with Gson and RxJava
 * 2 adapters. createFakeService instead reuses two static builders aimed at DEFAULT_WEB_URL and
 * adds a FakeInterceptor, so setWebUrl must run before createService but not before
 * createFakeService.
 */
package sapi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import sapi.client.SapiClient;
import sapi.client.SessionCookieJar;
import sapi.fake.FakeInterceptor;
import sapi.interceptor.CookieInterceptor;
import sapi.interceptor.DeviceInterceptor;

public class SapiServiceFactory {

    public static final String DEFAULT_WEB_URL = "https://sapi-dev.example/";
    /**
     * Base URL for createService; it stays null until setWebUrl is called, and Retrofit's baseUrl
     * rejects null.
     */
    private static String sWebUrl;

    /**
     * Shared by every createFakeService call; each call adds another FakeInterceptor to this same
     * builder before building.
     */
    private static OkHttpClient.Builder mFakeOkHttpClientBuilder = new OkHttpClient.Builder();
    /**
     * Fixed to DEFAULT_WEB_URL and Gson only; unlike createService, no RxJava call adapter is
     * registered here.
     */
    private static Retrofit.Builder mRetrofitBuilder = new Retrofit.Builder()
            .baseUrl(DEFAULT_WEB_URL)
            .addConverterFactory(GsonConverterFactory.create());

    /**
     * Read on each createService call, so interceptors added here reach only services created
     * afterwards.
     */
    public static List<Interceptor> customInterceptors = new ArrayList<>();

    public static <T> T createService(Class<T> serviceClass, String jSession,
                                      SessionCookieJar cookieJar, String deviceId,
                                      String deviceName) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        CookieInterceptor.CookieInterceptorBuilder cookieInterceptor = new CookieInterceptor.CookieInterceptorBuilder();
        // cookieJar must be non-null, since its restored strings are read before anything else.
        for (String s : cookieJar.getPLCCookie()) {
            cookieInterceptor.withCookie(s);
        }
        // A null session adds no entry; otherwise a value such as abc123 becomes the string
        // JSESSIONID=abc123.
        if(jSession != null)
        cookieInterceptor.withCookie(SapiClient.J_SESSION_COOKIE_TITLE + "=" + jSession);
        builder.addInterceptor(cookieInterceptor.build());

        builder.writeTimeout(100, TimeUnit.SECONDS);
        builder.readTimeout(100, TimeUnit.SECONDS);
        builder.connectTimeout(200, TimeUnit.SECONDS);
        builder.cookieJar(cookieJar);
        // OkHttp runs application interceptors in the order added: cookie first, then device, then
        // the custom ones.
        builder.addInterceptor(new DeviceInterceptor(deviceId, deviceName));

        for (Interceptor interceptor : customInterceptors) {
            builder.addInterceptor(interceptor);
        }

        OkHttpClient client = builder.build();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(sWebUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();

        return retrofit.create(serviceClass);
    }


    @SuppressWarnings("unused")
    private static void addLogsToClient(OkHttpClient.Builder builder) {
        // BODY level logs request and response lines, headers and bodies for a builder this is
        // applied to before build.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(logging);
    }

    public static <T> T createFakeService(Class<T> serviceClass) {
        OkHttpClient client = mFakeOkHttpClientBuilder.addInterceptor(new FakeInterceptor()).build();
        Retrofit retrofit = mRetrofitBuilder.client(client).build();
        return retrofit.create(serviceClass);
    }

    public static void setWebUrl(String webUrl) {
        sWebUrl = webUrl;
    }
}
