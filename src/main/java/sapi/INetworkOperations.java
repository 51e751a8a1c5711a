/*
 * Declares the blocking server calls the client layer relies on: sign-in and sign-out, file
 * upload, folder and change listing, metadata and antivirus lookups, push-token registration,
 * profile fetch, and contact storage. Most methods return a BaseApiWrapper that holds either data
 * or an ErrorResponse. In the implementation, HTTP failures arrive inside that wrapper, while
 * IOException still escapes on transport faults. The two credential validations instead return an
 * RxJava Single that the caller must subscribe to. Most data calls take a validationKey that is
 * forwarded as a query parameter.
 */
package sapi;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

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

public interface INetworkOperations {

    BaseApiWrapper<LoginResponse> login(String login, String password) throws IOException;

    /**
     * Besides the credentials, this overload sends the device id and device name taken from its
     * arguments.
     */
    BaseApiWrapper<LoginResponse> login(String login, String password, String deviceId, String deviceName) throws IOException;

    BaseApiWrapper<ResponseBody> logout() throws IOException;

    /**
     * The callback goes with the file content so progress can be reported while the upload runs.
     */
    BaseApiWrapper<UploadedFileResponse> directUpload(File file, String materialType, long folderId, IProgressCallback callback, String validationKey) throws IOException;

    BaseApiWrapper<Folder> getRootFolder(String validationKey) throws IOException;

    BaseApiWrapper<Folder> getFolder(long id, String validationKey) throws IOException;

    /**
     * In the implementation, a null or empty types list asks for every type, sent as "all".
     */
    BaseApiWrapper<ChangesWrapper> getChanges(long from, List<MetadataType> types, String validationKey) throws IOException;

    BaseApiWrapper<GetMetadataWrapper> getMetadata(MetadataRequest request, String validationKey) throws IOException;

    BaseApiWrapper<BaseMetadata> getAntivirusValidationResult(long fileId, String validationKey) throws IOException;

    RegisterGCMResponse registerCloudPushToken(String token, String deviceId, String validationKey) throws IOException;

    BaseApiWrapper<UserDataWrapper> getUserProfile(String validationKey) throws IOException;

    /**
     * Errors here come through the Single rather than as an IOException or an ErrorResponse.
     */
    Single<BaseApiWrapper<OauthTokens>> validateFacebook(String token, String deviceId, String platform, ExtendedInfo extendedInfo);

    Single<BaseApiWrapper<OauthTokens>> validateAccountKit(String code, String deviceId, String platform);

    BaseApiWrapper<ContactResponseWrapper> addMultipleContacts(List<ContactMetadata> contacts, String validationKey) throws IOException;

    BaseApiWrapper<AddOrUpdateContactResponse> addOrUpdateContact(ContactMetadata contact, String validationKey) throws IOException;

    /**
     * The implementation collapses the ids into one query value before sending.
     */
    BaseApiWrapper<ContactWrapper> getContacts(String[] ids, String validationKey) throws IOException;
}
