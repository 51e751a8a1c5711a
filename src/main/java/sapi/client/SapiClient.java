/*
 * Implements Sapi by forwarding each call, with its arguments in the same positions, to one
 * NetworkOperations instance built in the constructor. Beyond the interface, it exposes the
 * current session id found among that object's cookies. It also lets callers reset the client,
 * replace the session id, or change the base URL on the same instance.
 */
package sapi.client;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.ResponseBody;

import sapi.IProgressCallback;
import sapi.ISaveStrategy;
import sapi.NetworkOperations;
import sapi.models.BaseApiWrapper;
import sapi.models.LoginResponse;
import sapi.models.RegisterGCMResponse;
import sapi.models.UploadedFileResponse;
import sapi.models.changes.ChangesWrapper;
import sapi.models.contact.ContactMetadata;
import sapi.models.contact.ContactWrapper;
import sapi.models.contact.response.AddOrUpdateContactResponse;
import sapi.models.contact.response.ContactResponseWrapper;
import sapi.models.credential.ExtendedInfo;
import sapi.models.credential.OauthTokens;
import sapi.models.folder.Folder;
import sapi.models.metadata.BaseMetadata;
import sapi.models.metadata.GetMetadataWrapper;
import sapi.models.metadata.MetadataType;
import sapi.models.request.MetadataRequest;
import sapi.models.wrappers.UserDataWrapper;

public class SapiClient implements Sapi{

    /**
     * Cookie name matched by getSessionCookieIfExist and used by SapiServiceFactory to build the
     * JSESSIONID=value entry.
     */
    public static final String J_SESSION_COOKIE_TITLE = "JSESSIONID";

    /**
     * Sole delegate for every operation; it is assigned once in the constructor and not reassigned
     * in this class.
     */
    private NetworkOperations mNetworkOperations;

    public SapiClient(String webUrl) {
        // Passes null for the session, save strategy, device id and device name.
        this(webUrl, null, null, null, null);
    }


    public SapiClient(String webUrl, String jSession, ISaveStrategy saveStrategy, String deviceId, String deviceName) {
        mNetworkOperations = new NetworkOperations(webUrl, jSession, saveStrategy, deviceId, deviceName);
    }

    /**
     * Returns whatever list NetworkOperations currently holds; getSessionCookieIfExist walks it.
     */
    private List<Cookie> getCurrentCookie() {
        return mNetworkOperations.getCurrentCookies();
    }

    /**
     * Compares names case-sensitively and returns the first match, or null when there is none; for
     * example, cookies PLC=x and JSESSIONID=abc yield abc.
     */
    public String getSessionCookieIfExist() {
        for (Cookie cookie : getCurrentCookie()) {
            if (J_SESSION_COOKIE_TITLE.equals(cookie.name())) {
                return cookie.value();
            }
        }

        return null;
    }

    /**
     * This class holds no state besides the delegate, so the whole reset happens in
     * NetworkOperations.
     */
    public void resetClient() {
        mNetworkOperations.resetClient();
    }

    @Override
    public BaseApiWrapper<LoginResponse> login(String username, String password) throws IOException {
        return mNetworkOperations.login(username, password);
    }

    @Override
    public BaseApiWrapper<LoginResponse> login(String username, String password, String deviceId, String deviceName) throws IOException {
        return mNetworkOperations.login(username, password, deviceId, deviceName);
    }

    @Override
    public BaseApiWrapper<ResponseBody> logout() throws IOException {
        return mNetworkOperations.logout();
    }

    @Override
    public BaseApiWrapper<UploadedFileResponse> directUpload(File file, String fileType, long folderId, String validationKey) throws IOException {
        // Forwards to the full overload with a null progress callback.
        return directUpload(file, fileType, folderId, null, validationKey);
    }

    @Override
    public BaseApiWrapper<UploadedFileResponse> directUpload(File file, String fileType, long folderId, IProgressCallback callback, String validationKey) throws IOException {
        return mNetworkOperations.directUpload(file, fileType, folderId, callback, validationKey);
    }

    @Override
    public BaseApiWrapper<Folder> getRootFolder(String validationKey) throws IOException {
        return mNetworkOperations.getRootFolder(validationKey);
    }

    @Override
    public BaseApiWrapper<Folder> getFolder(long id, String validationKey) throws IOException {
        return mNetworkOperations.getFolder(id, validationKey);
    }

    @Override
    public BaseApiWrapper<ChangesWrapper> getChanges(long from, List<MetadataType> types, String validationKey) throws IOException {
        return mNetworkOperations.getChanges(from, types, validationKey);
    }

    @Override
    public BaseApiWrapper<GetMetadataWrapper> getMetadata(MetadataRequest request, String validationKey) throws IOException {
        return mNetworkOperations.getMetadata(request, validationKey);
    }

    @Override
    public BaseApiWrapper<BaseMetadata> getAntivirusValidationResult(long id, String validationKey) throws IOException {
        return mNetworkOperations.getAntivirusValidationResult(id, validationKey);
    }

    @Override
    public RegisterGCMResponse registerCloudPushToken(String token, String deviceId, String validationKey) throws IOException {
        return mNetworkOperations.registerCloudPushToken(token, deviceId, validationKey);
    }

    @Override
    public BaseApiWrapper<UserDataWrapper> getUserProfile(String validationKey) throws IOException {
        return mNetworkOperations.getUserProfile(validationKey);
    }

    @Override
    public Single<BaseApiWrapper<OauthTokens>> validateFacebook(String token, String deviceId, String platform, ExtendedInfo extendedInfo) {
        return mNetworkOperations.validateFacebook(token, deviceId, platform, extendedInfo);
    }

    @Override
    public Single<BaseApiWrapper<OauthTokens>> validateAccountKit(String code, String deviceId, String platform) {
        return mNetworkOperations.validateAccountKit(code, deviceId, platform);
    }

    @Override
    public BaseApiWrapper<ContactResponseWrapper> addMultipleContacts(List<ContactMetadata> contacts, String validationKey) throws IOException {
        return mNetworkOperations.addMultipleContacts(contacts, validationKey);
    }

    @Override
    public BaseApiWrapper<AddOrUpdateContactResponse> addOrUpdateContact(ContactMetadata contact, String validationKey) throws IOException {
        return mNetworkOperations.addOrUpdateContact(contact, validationKey);
    }

    @Override
    public BaseApiWrapper<ContactWrapper> getContacts(String[] ids, String validationKey) throws IOException {
        return mNetworkOperations.getContacts(ids, validationKey);
    }

    /**
     * The new session id is handed to updateJSessionAndValidationKey, so whatever that method
     * derives from it follows this call.
     */
    public void updateJSession(String jSession) {
        mNetworkOperations.updateJSessionAndValidationKey(jSession);
    }

    /**
     * Changes the URL on the existing delegate rather than building a new client object here.
     */
    public void updateUrl(String newUrl) {
        mNetworkOperations.updateUrl(newUrl);
    }

}
