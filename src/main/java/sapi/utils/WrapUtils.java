/*
 * Prepares both halves of a file upload: a metadata request with the file's name, byte length and
 * target folder id, wrapped with a null second argument, and a multipart form part whose body
 * reports progress through a callback.
 */
package sapi.utils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import sapi.IProgressCallback;
import sapi.models.BaseApiWrapper;
import sapi.models.request.FileDataRequest;
import sapi.objects.ProgressRequestBody;

public class WrapUtils {
    private static final String MEDIA_TYPE_MULTIPART_FORM_DATA = "multipart/form-data";

    public static BaseApiWrapper<FileDataRequest> wrapUploadFileData(File file, long folderId) {
        // File.length returns 0 for a missing file rather than throwing, so the metadata is still
        // built.
        FileDataRequest fileData = new FileDataRequest(file.getName(), file.length(), folderId);

        return new BaseApiWrapper<>(fileData, null);
    }

    public static MultipartBody.Part wrapFile(File file, IProgressCallback callback, String fileType) {
        // The body is tagged multipart/form-data rather than with the file's own content type.
        RequestBody requestFile = new ProgressRequestBody(file, MediaType.parse(MEDIA_TYPE_MULTIPART_FORM_DATA), callback);
        // fileType becomes the form field name, and the file's name the filename sent with the
        // part.
        return MultipartBody.Part.createFormData(fileType, file.getName(), requestFile);
    }
}
