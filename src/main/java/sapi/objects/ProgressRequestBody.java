/*
 * OkHttp request body that streams a file to the server and reports upload progress. The HTTP
 * client calls writeTo, which copies the file into the sink in 2048-byte chunks, calling the
 * callback with a percent after each chunk and onFinish once the copy ends; contentType returns
 * the given media type and contentLength the file's current length.
 */
package sapi.objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import sapi.IProgressCallback;

@SuppressWarnings("WeakerAccess")
public class ProgressRequestBody extends RequestBody {

    private File mFile;
    private MediaType mMediaType;
    private IProgressCallback mCallback;
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public ProgressRequestBody(File file, MediaType mediaType, IProgressCallback callback) {
        mFile = file;
        mMediaType = mediaType;
        mCallback = callback;
    }

    @Override
    public MediaType contentType() {
        return mMediaType;
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long uploaded = 0;

        try (FileInputStream is = new FileInputStream(mFile)) {

            int read;

            while ((read = is.read(buffer)) != -1) {

                uploaded += read;
                sink.write(buffer, 0, read);

                if(mCallback != null){
                    // The product is taken in long before the int cast; e.g. 4096 of 8192 bytes
                    // gives 409600 / 8192 = 50. An empty file never enters the loop, so the
                    // division by zero length does not occur.
                    mCallback.onProgress((int)(100 * uploaded / contentLength()));
                }
            }
        }

        // Reached only when the copy completes; an IOException while reading or writing skips
        // onFinish.
        if(mCallback != null){
            mCallback.onFinish();
        }
    }
}
