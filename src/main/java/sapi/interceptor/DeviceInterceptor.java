/*
 * Tags each request with device id and device name headers before passing it on. If either value
 * is null, the request goes on untouched.
 */
package sapi.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceInterceptor implements Interceptor {
    private static final String HEADER_DEVICE_ID = "X-deviceid";
    private static final String HEADER_DEVICE_NAME = "X-devicename";

    private String mDeviceId;
    private String mDeviceName;

    public DeviceInterceptor(String deviceId, String deviceName) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response res;
        // Both values are needed, so a request never carries only one of the two device headers.
        if (mDeviceId == null || mDeviceName == null) {
            res = chain.proceed(chain.request());
            return res;
        }
        Request original = chain.request();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.headers(original.headers());

        // addHeader appends, so device headers already on the original request are kept next to
        // the new ones. Method, body and URL are copied unchanged.
        requestBuilder.addHeader(HEADER_DEVICE_ID, mDeviceId)
                .addHeader(HEADER_DEVICE_NAME, mDeviceName)
                .method(original.method(), original.body())
                .url(original.url());

        Request request = requestBuilder.build();
        res = chain.proceed(request);
        return res;
    }
}
