/*
 * Retrofit declarations for the server endpoints that NetworkOperations calls. Each method maps to
 * an HTTP verb and path, and its parameters bind to form fields, multipart parts, JSON bodies,
 * headers or query values. Most methods return a Call that NetworkOperations runs with execute(),
 * while the two credential validations return an RxJava Single. Paths that start with a slash
 * resolve from the host root, and the few without one resolve below the base URL's path.
 */
package sapi;

import io.reactivex.Single;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import sapi.models.BaseApiWrapper;
import sapi.models.LoginResponse;
import sapi.models.RegisterGCMResponse;
import sapi.models.UploadedFileResponse;
import sapi.models.changes.ChangesWrapper;
import sapi.models.contact.ContactMetadata;
import sapi.models.contact.ContactWrapper;
import sapi.models.contact.response.AddOrUpdateContactResponse;
import sapi.models.contact.response.ContactResponseWrapper;
import sapi.models.credential.AccountKitValidateRequest;
import sapi.models.credential.FacebookValidateRequest;
import sapi.models.credential.OauthTokens;
import sapi.models.folder.FolderWrapper;
import sapi.models.metadata.BaseMetadata;
import sapi.models.metadata.GetMetadataWrapper;
import sapi.models.request.FileDataRequest;
import sapi.models.request.MetadataRequest;
import sapi.models.request.TokenRequest;
import sapi.models.wrappers.UserDataWrapper;

public interface SapiService {

    /**
     * The credentials go as form fields, while rememberme goes in the query string;
     * NetworkOperations always passes true for it.
     */
    @FormUrlEncoded
    @POST("/sapi/login?action=login")
    Call<BaseApiWrapper<LoginResponse>> login(@Field("login") String email, @Field("password") String password,
                                                    @Query("rememberme") boolean rememberMe);

    /**
     * Same endpoint, with the device id and name added as request headers.
     */
    @FormUrlEncoded
    @POST("/sapi/login?action=login")
    Call<BaseApiWrapper<LoginResponse>> login(@Field("login") String email, @Field("password") String password,
                                              @Query("rememberme") boolean rememberMe,
                                              @Header("X-deviceid") String deviceId,
                                              @Header("X-devicename") String deviceName);


    /**
     * Returns the raw ResponseBody, so the reply is never decoded into a model.
     */
    @GET("/sapi/login?action=logout")
    Call<ResponseBody> logout();

    /**
     * The "data" part holds the serialized FileDataRequest envelope. The unnamed part must be a
     * prebuilt MultipartBody.Part, whose own name and headers are used.
     */
    @Multipart
    @POST("/sapi/upload?action=save")
    Call<UploadedFileResponse> directUpload(@Part("data") BaseApiWrapper<FileDataRequest> requestWrapper,
                                            @Part MultipartBody.Part directUploadFile,
                                            @Query("validationkey") String key);

    /**
     * limit=1 is fixed in the path, and the caller reads only the first folder of the reply.
     */
    @GET("/sapi/media/folder/root?action=get&limit=1")
    Call<BaseApiWrapper<FolderWrapper>> getRootFolder(@Query("validationkey") String key);

    @GET("/sapi/media/folder?action=get")
    Call<BaseApiWrapper<FolderWrapper>> getFolder(@Query("id") long id,
                                                  @Query("validationkey") String key);

    /**
     * type holds either the comma-joined type names or "all", as produced by
     * getStringFromTypesList.
     */
    @GET("/sapi/profile/changes?action=get")
    Call<BaseApiWrapper<ChangesWrapper>> getChanges(@Query("from") long timestamp,
                                                    @Query("type") String types,
                                                    @Query("validationkey") String key);

    /**
     * This path has no leading slash, so Retrofit resolves it relative to the base URL's path,
     * unlike the absolute paths around it.
     */
    @POST("sapi/media?action=get")
    Call<BaseApiWrapper<GetMetadataWrapper>> getMetadata(@Body BaseApiWrapper<MetadataRequest> metadataRequestWrapper,
                                                         @Query("validationkey") String key);

    /**
     * Looks up one file's metadata by id; it is exposed to callers through
     * getAntivirusValidationResult.
     */
    @GET("/sapi/media/file?action=get")
    Call<BaseApiWrapper<BaseMetadata>> getAntivirusValidationResult(@Query("id") long id,
                                                                    @Query("validationkey") String key);


    /**
     * deviceid is sent as a query value here, not as a header as in the second login.
     */
    @POST("/sapi/profile/device/token?action=save")
    Call<RegisterGCMResponse> registerCloudPushToken(@Body BaseApiWrapper<TokenRequest> tokenWrapper,
                                                     @Query("deviceid") String deviceid,
                                                     @Query("validationkey") String validationKey);

    @GET("/sapi/profile/generic?action=get")
    Call<BaseApiWrapper<UserDataWrapper>> getUserProfile(@Query("validationkey") String validationKey);

    /**
     * Like getMetadata, this is a relative path. No validationkey is sent, and a non-2xx reply
     * reaches the subscriber as an error of the Single.
     */
    @POST("credential/facebook?action=validate")
    Single<BaseApiWrapper<OauthTokens>> validateFacebook(@Body BaseApiWrapper<FacebookValidateRequest> facebookData);

    @POST("credential/accountkit?action=validate")
    Single<BaseApiWrapper<OauthTokens>> validateAccountKit(@Body BaseApiWrapper<AccountKitValidateRequest> accountKitData);

    /**
     * Add/Update multiple Contacts on server side
     * @param contactsList to add/update
     * @return response wrapper with error and/or data
     */
    @POST("/sapi/contact?action=addcontacts")
    Call<BaseApiWrapper<ContactResponseWrapper>> addMultipleContacts(@Body BaseApiWrapper<ContactWrapper> contactsList, @Query("validationkey") String validationKey);

    /**
     * Add or update single contact on server side
     * @param contact - to add/update
     * @return response wrapper with error and/or data
     */
    @POST("/sapi/contact?action=contactsave")
    Call<AddOrUpdateContactResponse> addOrUpdateContact(@Body ContactMetadata contact, @Query("validationkey") String validationKey);

    /**
     * Get contacts data from server side
     * @param ids comma separated values of ids
     * @return response wrapper with error and/or data
     */
    @POST("/sapi/contact?action=get")
    Call<ContactWrapper> getContacts(@Query("id") String ids, @Query("validationkey") String validationKey);

}
