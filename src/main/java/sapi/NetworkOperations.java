/*
 * Implements INetworkOperations as blocking wrappers around a Retrofit SapiService. Each method
 * builds its request, runs execute() on the calling thread, and turns the Response into a
 * BaseApiWrapper that holds either the decoded body or an ErrorResponse built from the HTTP
 * status. The service object is rebuilt by createService, resetClient and
 * updateJSessionAndValidationKey, and every rebuild gets the same SessionCookieJar and the stored
 * device id and name. resetClient calls resetSession on the jar before its rebuild. The two
 * credential validations skip this pattern and return the service's Single as it is.
 */
package sapi;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import sapi.client.SessionCookieJar;
import sapi.logger.Logger;
import sapi.models.BaseApiWrapper;
import sapi.models.ErrorResponse;
import sapi.models.LoginResponse;
import sapi.models.RegisterGCMResponse;
import sapi.models.UploadedFileResponse;
import sapi.models.changes.ChangesWrapper;
import sapi.models.contact.ContactMetadata;
import sapi.models.contact.ContactWrapper;
import sapi.models.contact.response.AddOrUpdateContactResponse;
import sapi.models.contact.response.ContactResponseWrapper;
import sapi.models.credential.AccountKitValidateRequest;
import sapi.models.credential.ExtendedInfo;
import sapi.models.credential.FacebookValidateRequest;
import sapi.models.credential.OauthTokens;
import sapi.models.folder.Folder;
import sapi.models.folder.FolderWrapper;
import sapi.models.metadata.BaseMetadata;
import sapi.models.metadata.GetMetadataWrapper;
import sapi.models.metadata.MetadataType;
import sapi.models.request.FileDataRequest;
import sapi.models.request.MetadataRequest;
import sapi.models.request.TokenRequest;
import sapi.models.wrappers.UserDataWrapper;
import sapi.utils.NormalizeUtils;
import sapi.utils.WrapUtils;

/**
 * This class is using for network communication with the server.
 * Provide methods to send HTTP request and get HTTP response
 * from backend in the sync style
 */
public class NetworkOperations implements INetworkOperations {

    private static final String TAG = "NetworkOperations";

    /**
     * Sent as the type query value when the caller asks for no specific metadata types.
     */
    private static final String ALL_TYPES = "all";

    /**
     * Separator placed between type names when several are joined into one query value; a list of
     * exactly ONLY_ONE_TYPE_IN_LIST entries is sent as a bare name with no separator.
     */
    private static final String TYPES_APPENDER = ",";
    private static final int ONLY_ONE_TYPE_IN_LIST = 1;

    /**
     * Read only after a failed plain login. When the header is present, a case-insensitive match
     * with DEVICE_IS_LINKED_STATUS sets the ErrorResponse's device-linked flag.
     */
    private static final String DEVICE_STATUS_HEADER = "X-device-status";
    private static final String DEVICE_IS_LINKED_STATUS = "linked";

    /**
     * Replaced on every URL or session change; each request goes through whichever instance is
     * current at call time.
     */
    private SapiService mService;
    /**
     * Lives as long as this object and is handed to every rebuilt service, so all service
     * instances share one cookie store.
     */
    private SessionCookieJar mCookieJar;
    /**
     * Stored so that every rebuild of the service is given the same device values.
     */
    private String mDeviceId;
    private String mDeviceName;

    public NetworkOperations(String webUrl, String jSession, ISaveStrategy cookieSaveStrategy, String deviceId, String deviceName) {
        mCookieJar = new SessionCookieJar(cookieSaveStrategy);
        // Throws IllegalStateException for a null or empty URL before any service is built; the
        // cookie jar has already been created by then.
        checkIfUrlNullOrEmpty(webUrl);
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        // Must run after the device fields are assigned, because createService passes mDeviceId
        // and mDeviceName to the factory.
        createService(webUrl, jSession);
    }

    /**
     * Returns whatever the shared jar reports, so it reflects cookies from every request made
     * through any rebuilt service.
     */
    public List<Cookie> getCurrentCookies() {
        return mCookieJar.getAllCookies();
    }

    /**
     * Unlike createService, this does not call setWebUrl. It also passes a null session value, so
     * the new service starts without the jSession given at construction.
     */
    public void resetClient() {
        mCookieJar.resetSession();
        mService = SapiServiceFactory.createService(SapiService.class, null, mCookieJar, mDeviceId, mDeviceName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseApiWrapper<LoginResponse> login(String login, String password) throws IOException {
        Logger.info(TAG, "logging in user with name: " + login);
        Response<BaseApiWrapper<LoginResponse>> response = mService.login(login, password, true).execute();

        BaseApiWrapper<LoginResponse> responseWrapper;

        // A 2xx status with a decoded body is returned as-is, including any error the server
        // placed inside the wrapper. Any other outcome becomes a wrapper with null data.
        if (response.isSuccessful() && response.body() != null) {
            responseWrapper = response.body();
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            // Of the two login overloads, only this one copies the device status header into the
            // error.
            addDeviceStatus(response, errorResponse);
            Logger.error(TAG, "error while logging in user with name: " + login
                    + "error msg: " + errorResponse.getMessage()
                    + " error code: " + errorResponse.getCode());
            responseWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return responseWrapper;
    }

    /**
     * Does nothing when the header is missing or errorResponse is null. Otherwise the flag is set
     * from a case-insensitive comparison: "LINKED" gives true, and any other value, such as
     * "unlinked", gives false.
     */
    private void addDeviceStatus(Response<BaseApiWrapper<LoginResponse>> response, ErrorResponse errorResponse) {
        String deviceStatus = response.headers().get(DEVICE_STATUS_HEADER);
        if (deviceStatus != null) {
            boolean isDeviceLinked = deviceStatus.equalsIgnoreCase(DEVICE_IS_LINKED_STATUS);
            if (errorResponse != null) {
                errorResponse.setDeviceLinked(isDeviceLinked);
            }
        }
    }

    @Override
    public BaseApiWrapper<LoginResponse> login(String login, String password, String deviceId, String deviceName) throws IOException {
        Logger.info(TAG, "logging in user with name: " + login);
        // The device id and name go out as X-deviceid and X-devicename headers. They come from the
        // arguments, not from the values stored at construction.
        Response<BaseApiWrapper<LoginResponse>> response = mService.login(login, password, true, deviceId, deviceName).execute();

        BaseApiWrapper<LoginResponse> responseWrapper;

        if (response.isSuccessful() && response.body() != null) {
            responseWrapper = response.body();
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "error while logging in user with name: " + login
                    + "error msg: " + errorResponse.getMessage()
                    + " error code: " + errorResponse.getCode());
            responseWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return responseWrapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseApiWrapper<ResponseBody> logout() throws IOException {
        Logger.info(TAG, "logging out user");
        Response<ResponseBody> response = mService.logout()
                .execute();

        BaseApiWrapper<ResponseBody> responseWrapper;

        // Unlike the other calls, logout counts any 2xx status as success even if the body is
        // null, so the data on success may be null.
        if (response.isSuccessful()) {
            responseWrapper = new BaseApiWrapper<>(response.body(), null);
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "error while logout user");
            responseWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return responseWrapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseApiWrapper<UploadedFileResponse> directUpload(File file, String materialType,
                                                             long folderId, IProgressCallback callback, String validationKey) throws IOException {

        Logger.debug(TAG, "type of file: " + materialType + " folderId: " + folderId);

        Logger.info(TAG, "uploading of file with name: " + file.getName());

        // Metadata and content are packed separately: the wrapped FileDataRequest becomes the
        // "data" part, and the second part carries the file together with the progress callback
        // and material type.
        BaseApiWrapper<FileDataRequest> wrappedFileData = WrapUtils.wrapUploadFileData(file, folderId);
        MultipartBody.Part rawFile = WrapUtils.wrapFile(file, callback, materialType);

        Response<UploadedFileResponse> response = mService.directUpload(wrappedFileData, rawFile, validationKey)
                .execute();

        BaseApiWrapper<UploadedFileResponse> responseWrapper;

        // The server's own error field is copied into the wrapper's error slot, so an upload with
        // a 2xx status can still report an error.
        if (response.isSuccessful() && response.body() != null) {
            responseWrapper = new BaseApiWrapper<>(response.body(), response.body().getError());
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "error while uploading file: " + errorResponse.getMessage()
                    + " error code: " + errorResponse.getCode());
            responseWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return responseWrapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseApiWrapper<Folder> getRootFolder(String validationKey) throws IOException {
        Logger.debug(TAG, "get root folder was called");
        Response<BaseApiWrapper<FolderWrapper>> response = mService.getRootFolder(validationKey)
                .execute();

        BaseApiWrapper<Folder> baseApiWrapper;

        // A body flagged as an error response also takes the failure branch. In that case the
        // ErrorResponse is built from the HTTP status and message, not from the body. On success,
        // the first folder in the returned list is the result; the root request asks for limit=1.
        if (response.isSuccessful() && response.body() != null && !response.body().isErrorResponse()) {
            baseApiWrapper = new BaseApiWrapper<>(response.body().getData().getFolders().get(0), null);
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "error while getting root folder. With msg: " + errorResponse.getMessage()
                    + " error code: " + errorResponse.getCode());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseApiWrapper<Folder> getFolder(long id, String validationKey) throws IOException {
        Logger.debug(TAG, "get folder was called");
        Response<BaseApiWrapper<FolderWrapper>> response = mService.getFolder(id, validationKey)
                .execute();

        BaseApiWrapper<Folder> baseApiWrapper;

        // Unwrapped the same way as getRootFolder: the first entry of the folder list is returned
        // for the requested id.
        if (response.isSuccessful() && response.body() != null && !response.body().isErrorResponse()) {
            baseApiWrapper = new BaseApiWrapper<>(response.body().getData().getFolders().get(0), null);
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "error while getting folder. With msg: " + errorResponse.getMessage()
                    + " error code: " + errorResponse.getCode());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseApiWrapper<ChangesWrapper> getChanges(long timestamp, List<MetadataType> types, String validationKey) throws IOException {
        Logger.debug(TAG, "get changes was called");
        // The types list is flattened into a single type query value by getStringFromTypesList
        // before the request is sent.
        Response<BaseApiWrapper<ChangesWrapper>> response = mService.getChanges(timestamp, getStringFromTypesList(types), validationKey)
                .execute();

        BaseApiWrapper<ChangesWrapper> baseApiWrapper;

        // The body is passed through untouched, so an error the server reports inside a 2xx reply
        // stays in the returned wrapper.
        if (response.isSuccessful() && response.body() != null) {
            baseApiWrapper = response.body();
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "Error while getChanges method with msg: " + errorResponse.getMessage());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    @Override
    public BaseApiWrapper<GetMetadataWrapper> getMetadata(MetadataRequest metadataRequest, String validationKey) throws IOException {
        Logger.debug(TAG, "get metadata was called");
        // The request goes out inside the same BaseApiWrapper envelope that the responses use,
        // with a null error.
        Response<BaseApiWrapper<GetMetadataWrapper>> response = mService.getMetadata(new BaseApiWrapper<>(metadataRequest, null), validationKey)
                .execute();

        BaseApiWrapper<GetMetadataWrapper> baseApiWrapper;

        if (response.isSuccessful() && response.body() != null) {
            baseApiWrapper = response.body();
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "Error while getMetadata method with msg: " + errorResponse.getMessage());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    @Override
    public BaseApiWrapper<BaseMetadata> getAntivirusValidationResult(long fileId, String validationKey) throws IOException {

        // Unlike the other blocking calls, this one logs nothing before the request; failures are
        // logged as in the rest of the class.
        Response<BaseApiWrapper<BaseMetadata>> response = mService.getAntivirusValidationResult(fileId, validationKey)
                .execute();

        BaseApiWrapper<BaseMetadata> baseApiWrapper;

        if (response.isSuccessful() && response.body() != null) {
            baseApiWrapper = response.body();
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "Error while getAntivirusValidationResult method with msg: " + errorResponse.getMessage());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    @Override
    public RegisterGCMResponse registerCloudPushToken(String token, String deviceId, String validationKey) throws IOException {

        Logger.debug(TAG, "registerCloudPushToken was called");
        TokenRequest tokenRequestBody = new TokenRequest(token);
        // The token is sent inside a TokenRequest body envelope, while deviceId travels as a query
        // parameter.
        Response<RegisterGCMResponse> response = mService.registerCloudPushToken(new BaseApiWrapper<>(tokenRequestBody, null), deviceId, validationKey)
                .execute();

        RegisterGCMResponse baseApiWrapper;

        if (response.isSuccessful() && response.body() != null) {
            baseApiWrapper = response.body();
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "Error while registerCloudPushToken method with msg: " + errorResponse.getMessage());
            // RegisterGCMResponse is returned directly instead of a BaseApiWrapper, so the failure
            // case builds one with null data and the HTTP error.
            baseApiWrapper = new RegisterGCMResponse(null, errorResponse);
        }

        return baseApiWrapper;
    }

    @Override
    public BaseApiWrapper<UserDataWrapper> getUserProfile(String validationKey) throws IOException {

        Logger.debug(TAG, "getUserProfile was called");
        Response<BaseApiWrapper<UserDataWrapper>> response = mService.getUserProfile(validationKey)
                .execute();

        BaseApiWrapper<UserDataWrapper> baseApiWrapper;

        if (response.isSuccessful() && response.body() != null) {
            baseApiWrapper = response.body();
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "Error while getUserProfile method with msg: " + errorResponse.getMessage());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    @Override
    public Single<BaseApiWrapper<OauthTokens>> validateFacebook(String token, String deviceId, String platform, ExtendedInfo extendedInfo) {
        Logger.debug(TAG, "validate facebook was called");

        FacebookValidateRequest r = new FacebookValidateRequest();
        r.setToken(token);
        r.setDeviceid(deviceId);
        r.setPlatform(platform);
        r.setExtendedInfo(extendedInfo);

        BaseApiWrapper<FacebookValidateRequest> w = new BaseApiWrapper<>(r, null);

        // Nothing is executed or logged for the outcome here. A non-2xx reply reaches the
        // subscriber as an error of the Single instead of an ErrorResponse.
        return mService.validateFacebook(w);
    }

    @Override
    public Single<BaseApiWrapper<OauthTokens>> validateAccountKit(String code, String deviceId, String platform) {
        Logger.debug(TAG, "validate accountkit was called");

        AccountKitValidateRequest r = new AccountKitValidateRequest();
        r.setCode(code);
        r.setDeviceid(deviceId);
        r.setPlatform(platform);

        BaseApiWrapper<AccountKitValidateRequest> w = new BaseApiWrapper<>(r, null);

        // Follows the same path as validateFacebook, with a code in place of the token and no
        // extended info.
        return mService.validateAccountKit(w);
    }

    @Override
    public BaseApiWrapper<ContactResponseWrapper> addMultipleContacts(List<ContactMetadata> contactsList, String validationKey) throws IOException {
        Logger.debug(TAG, "addMultipleContacts was called");
        // The list is wrapped twice: first in a ContactWrapper, then in the BaseApiWrapper
        // envelope that forms the request body.
        Response<BaseApiWrapper<ContactResponseWrapper>> response = mService.addMultipleContacts(new BaseApiWrapper<>(new ContactWrapper(contactsList), null), validationKey)
                .execute();

        BaseApiWrapper<ContactResponseWrapper> baseApiWrapper;

        if (response.isSuccessful() && response.body() != null) {
            baseApiWrapper = response.body();
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "Error while addMultipleContacts method with msg: " + errorResponse.getMessage());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    @Override
    public BaseApiWrapper<AddOrUpdateContactResponse> addOrUpdateContact(ContactMetadata contactMetadata, String validationKey) throws IOException {

        Logger.debug(TAG, "addOrUpdateContact was called");
        // The single contact is posted without the envelope. The response type carries its own
        // error, which is copied into the wrapper below.
        Response<AddOrUpdateContactResponse> response = mService.addOrUpdateContact(contactMetadata, validationKey)
                .execute();

        BaseApiWrapper<AddOrUpdateContactResponse> baseApiWrapper;

        if (response.isSuccessful() && response.body() != null) {
            baseApiWrapper = new BaseApiWrapper<>(response.body(), response.body().getError());
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "Error while addOrUpdateContact method with msg: " + errorResponse.getMessage());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    @Override
    public BaseApiWrapper<ContactWrapper> getContacts(String[] ids, String validationKey) throws IOException {

        Logger.debug(TAG, "getContacts was called");
        // The ids array is collapsed into one string by NormalizeUtils before it becomes the id
        // query value.
        String normalizedIds = NormalizeUtils.normalizeContactIdsString(ids);
        Response<ContactWrapper> response = mService.getContacts(normalizedIds, validationKey)
                .execute();

        BaseApiWrapper<ContactWrapper> baseApiWrapper;

        if (response.isSuccessful() && response.body() != null) {
            // ContactWrapper exposes its error as a public field; copying it lets callers check
            // this result the same way as the others.
            baseApiWrapper = new BaseApiWrapper<>(response.body(), response.body().error);
        } else {
            ErrorResponse errorResponse = getHttpError(response);
            Logger.error(TAG, "Error while getContacts method with msg: " + errorResponse.getMessage());
            baseApiWrapper = new BaseApiWrapper<>(null, errorResponse);
        }

        return baseApiWrapper;
    }

    /**
     * A null argument leaves the current service in place. Otherwise the service is rebuilt with
     * the new session id and the same jar and device values, and setWebUrl is not called.
     */
    public void updateJSessionAndValidationKey(String jSessionId) {
        if (jSessionId != null) {
            mService = SapiServiceFactory.createService(SapiService.class, jSessionId, mCookieJar, mDeviceId, mDeviceName);
        }
    }

    /**
     * The URL is validated first, so a null or empty URL throws and the current service stays
     * unchanged. The new service is created with a null session value.
     */
    public void updateUrl(String webUrl) {
        checkIfUrlNullOrEmpty(webUrl);
        createService(webUrl, null);
    }

    private void checkIfUrlNullOrEmpty(String webUrl) {
        if (webUrl == null || webUrl.isEmpty()) {
            throw new IllegalStateException("webUrl cant be null or empty");
        }
    }

    /**
     * Called from the constructor with its jSession value and from updateUrl with null. The
     * factory's URL is set first, and then the service is built.
     */
    private void createService(String webUrl, String jSessionId) {
        SapiServiceFactory.setWebUrl(webUrl);
        mService = SapiServiceFactory.createService(SapiService.class, jSessionId, mCookieJar, mDeviceId, mDeviceName);
    }

    /**
     * Uses only the status line: the numeric code as a string and the reason phrase, so a 404
     * gives code "404". The error body is not read.
     */
    private ErrorResponse getHttpError(Response response) {
        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setCode(String.valueOf(response.code()));
        errorResponse.setMessage(response.message());
        return errorResponse;
    }

    /**
     * Null or empty gives "all", a one-element list gives that type's name alone, and longer lists
     * are joined with commas.
     */
    protected String getStringFromTypesList(List<MetadataType> types) {
        if (types != null && !types.isEmpty()) {
            if (types.size() == ONLY_ONE_TYPE_IN_LIST) {
                return types.get(0).getName();
            } else {
                StringBuilder result = new StringBuilder();

                for (MetadataType metadataType : types) {
                    result.append(metadataType.getName()).append(TYPES_APPENDER);
                }

                // Deletes everything from the last separator to the end. For example, names a and
                // b build "a,b," in the loop, and this step leaves "a,b".
                result.delete(result.lastIndexOf(TYPES_APPENDER), result.length());

                return result.toString();
            }
        } else {
            return ALL_TYPES;
        }
    }
}
