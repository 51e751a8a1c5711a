/*
 * Declares the client operations: login and logout, file upload into a folder, folder and change
 * listings, metadata and antivirus results, push-token registration, user profile, social sign-in
 * validation and contact sync. Most calls block, return a BaseApiWrapper around the response model
 * and throw IOException. Most of them also take a validationKey as their last argument.
 */
package sapi.client;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import sapi.IProgressCallback;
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

public interface Sapi {

    BaseApiWrapper<LoginResponse> login(String username, String password) throws IOException;

    /**
     * Overload that sends a client id and client name along with the credentials.
     */
    BaseApiWrapper<LoginResponse> login(String username, String password, String clientId, String clientName) throws IOException;

    BaseApiWrapper<ResponseBody> logout() throws IOException;

    BaseApiWrapper<UploadedFileResponse> directUpload(File file, String contentType, long folderId, String validationKey) throws IOException;

    /**
     * Overload that takes an IProgressCallback alongside the upload arguments; the shorter form
     * has none.
     */
    BaseApiWrapper<UploadedFileResponse> directUpload(File file, String contentType, long folderId, IProgressCallback progressCallback, String validationKey) throws IOException;

    BaseApiWrapper<Folder> getRootFolder(String validationKey) throws IOException;

    BaseApiWrapper<Folder> getFolder(long id, String validationKey) throws IOException;

    BaseApiWrapper<ChangesWrapper> getChanges(long since, List<MetadataType> types, String validationKey) throws IOException;

    BaseApiWrapper<GetMetadataWrapper> getMetadata(MetadataRequest metadataRequest, String validationKey) throws IOException;

    BaseApiWrapper<BaseMetadata> getAntivirusValidationResult(long id, String validationKey) throws IOException;

    /**
     * Returns its response model directly rather than inside a BaseApiWrapper.
     */
    RegisterGCMResponse registerCloudPushToken(String token, String tinyDocVersion, String validationKey) throws IOException;

    BaseApiWrapper<UserDataWrapper> getUserProfile(String validationKey) throws IOException;

    /**
     * Returns an RxJava Single instead of blocking, so errors surface through the Single rather
     * than as a thrown IOException; the same holds for validateAccountKit.
     */
    Single<BaseApiWrapper<OauthTokens>> validateFacebook(String fbAccessToken, String tinyDocVersion, String deviceId, ExtendedInfo extendedInfo);

    Single<BaseApiWrapper<OauthTokens>> validateAccountKit(String akCode, String tinyDocVersion, String deviceId);

    BaseApiWrapper<ContactResponseWrapper> addMultipleContacts(List<ContactMetadata> contacts, String validationKey) throws IOException;

    BaseApiWrapper<AddOrUpdateContactResponse> addOrUpdateContact(ContactMetadata contact, String validationKey) throws IOException;

    /**
     * Looks contacts up by an array of uuids rather than one at a time.
     */
    BaseApiWrapper<ContactWrapper> getContacts(String[] uuids, String validationKey) throws IOException;


}
