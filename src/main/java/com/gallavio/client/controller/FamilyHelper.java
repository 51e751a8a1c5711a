package com.gallavio.client.controller;

import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.FamilyException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.IProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.ProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Class that provides methods to call to the SAPI services that
 * allows the user to create and manage a family.
 */
public class FamilyHelper {

    // op name that identifies the event to save a family
    public static final String OP_NAME_SAVEFAMILY = "savefamily";

    // op name that identifies the event to invite a member to a family
    public static final String OP_NAME_INVITEFAMILY = "invitefamily";

    // op name that identifies the event to remove a family invitation
    public static final String OP_NAME_REMOVE_INVITE_FAMILY = "removeinvite";

    // op name that identifies the event to remove a family user
    public static final String OP_NAME_REMOVE_USER = "removeuser";

    // op name that identifies the event to remove a whole family
    public static final String OP_NAME_DELETEFAMILY = "deletefamily";

    // op name that identifies the event to exit a family
    public static final String OP_NAME_EXITFAMILY = "exitfamily";

    // op name that identifies the event to join a family
    public static final String OP_NAME_JOINIGFAMILY = "joiningfamily";

    // op name that identifies the event of a family update
    public static final String OP_NAME_UPDATE = "updatingfamily";

    // log tag
    private static final String TAG_LOG = FamilyHelper.class.getSimpleName();

    // singleton instance of the helper class
    private static FamilyHelper instance = null;

    // Instance attributes
    private Controller controller;

    // sapi handler instance
    private SapiHandler sapiHandler;

    // Profile pictures handler
    private IProfilePictureSapiManager profilePictureSapiManager;

    // intent extra used to start app with family invite token
    public static final String FAMILY_INVITE_TOKEN_EXTRA = "family_invite_token";


    // protected constructor, the singleton is obtained through getInstance()
    protected FamilyHelper(Controller controller) {
        // The controller must be assigned first, because getSapiHandler reads the configuration
        // from it. The handler must exist before the picture manager, which is built on it.
        this.controller = controller;
        sapiHandler = getSapiHandler();
        profilePictureSapiManager = new ProfilePictureSapiManager(sapiHandler);
    }


    // Getter for sapi handler
    protected SapiHandler getSapiHandler() {
        // The handler is created lazily on first use and then reused for all later calls.
        if(sapiHandler == null) {
            sapiHandler = new SapiHandler(controller.getConfiguration(),
                    controller.getConfiguration().getCredentialsProvider());
        }
        return sapiHandler;
    }


    /**
     * Checks that a family already exists, it can be simple by checking the
     * number of family members
     * @return true if a family exists
     */
    public boolean familyExists() {
        boolean result = false;
        FamilyPlugin plugin = Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin();
        // A missing plugin counts as "no family", and so does a member count of zero.
        if(plugin != null) {
            FamilyMembers familyMembers = plugin.getFamilyMembers();
            int membersCount = familyMembers.getAllMembersCount();
            result = (membersCount != 0);
        }
        return result;
    }


    /**
     * Gets a local path to store a profile picture for a family member. It
     * doesn't guarantee that it'll exists or not, it just returns a valid
     * path for the family member profile picture for the specified family member
     * id
     *
     * @param familyMemberId string with the family member userid
     * @return local path where the member profile picture could be stored
     */
    public static String getFamilyMemberProfilePicturePath(String familyMemberId) {
        String path = null;
        FileAdapter familyProfilePictureDirectoryFileAdapter = new FileAdapter(getFamilyProfilePicturesDirectory());
        try {
            // Calling this creates the pictures directory as a side effect. The returned path need
            // not exist, and it is null if the directory check fails with IOException.
            if(!familyProfilePictureDirectoryFileAdapter.exists()) {
                familyProfilePictureDirectoryFileAdapter.mkdir();
            }
            // The member id is used unchanged as the file name, for example "<private
            // dir>/.familyProfilePictures/u42".
            path = getFamilyProfilePicturesDirectory() + FileAdapter.getFileSeparator() + familyMemberId;
        } catch(IOException e) {
            Log.error(TAG_LOG, "unable to get family profile picture path, returning null", e);
        }
        return path;
    }


    /**
     * Gets the local directory to store the family profile pictures
     *
     * @return string with the family profile picture directory
     */
    public static String getFamilyProfilePicturesDirectory() {
        StringBuffer buffer = new StringBuffer();
        // The result is the private data directory followed by ".familyProfilePictures". The
        // reader and the writer of picture files both build paths from this.
        buffer.append(PlatformFactory.getPrivateDataDirectory()).append(FileAdapter.getFileSeparator()).append(".familyProfilePictures");
        return buffer.toString();
    }


    /**
     * According to a family member userid the method tries to get it from
     * the local storage. If the contact does not exists it will return null.
     * @param familyMemberId String with the family member userid
     * @return the bytes of the profile picture read from the local storage
     * of the familyMemberId if exists null otherwise
     */
    public byte[] getFamilyMemberProfilePicture(final String familyMemberId) {
        byte[] result = null;
        FileAdapter familyProfilePictureDirectoryFileAdapter = null;
        familyProfilePictureDirectoryFileAdapter = new FileAdapter(getFamilyProfilePicturesDirectory());
        try {
            if(!familyProfilePictureDirectoryFileAdapter.exists()) {
                familyProfilePictureDirectoryFileAdapter.mkdir();
            }
            FileAdapter profilePictureFileAdapter = null;
            profilePictureFileAdapter = new FileAdapter(getFamilyProfilePicturesDirectory() + FileAdapter.getFileSeparator()
                    + familyMemberId);
            if(profilePictureFileAdapter.exists()) {
                InputStream is = profilePictureFileAdapter.openInputStream();
                try {
                    // The file size is cast to int and used as the exact buffer length. The file is
                    // read with a single read call into that buffer.
                    int length = (int) profilePictureFileAdapter.getSize();
                    byte[] image = new byte[length];
                    BufferedInputStream in = new BufferedInputStream(is);
                    in.read(image, 0, image.length);
                    in.close();
                    result = image;
                } finally {
                    is.close();
                }
            }
        } catch(Exception e) {
            Log.error(TAG_LOG, "Error getting family member profile picture from local storage", e);
            result = null;
        }
        // a zero length picture is returned as null
        if (result != null && result.length == 0) {
            result = null;
        }
        return result;
    }


    /**
     * The group id is unboxed outside the try block. A row with no family id makes this method
     * throw instead of returning a member.
     */
    protected static FamilyModel.FamilyMember getFamilyMember(Tuple member) {
        String userId        = member.getStringFieldOrNullIfUndefined(member.getColIndexOrThrow("member_user_id"));
        Long   groupID       = member.getLongFieldOrNullIfUndefined(member.getColIndexOrThrow("member_family_id"));
        FamilyModel.FamilyMember familyMember   = new FamilyModel.FamilyMember(groupID.longValue(),userId);
        // Any failure from here on is logged, and the member comes back with only the fields set
        // so far.
        try {
            familyMember.setGroupId(groupID);
            familyMember.setUserId(userId);
            String emailAddress = member.getStringFieldOrNullIfUndefined(member.getColIndexOrThrow("member_email_sddress"));
            familyMember.setEmailAddress(emailAddress);
            String firstName  = member.getStringFieldOrNullIfUndefined(member.getColIndexOrThrow("member_firstname"));
            familyMember.setFirstName(firstName);
            String lastName  = member.getStringFieldOrNullIfUndefined(member.getColIndexOrThrow("member_lastname"));
            familyMember.setLastName(lastName);
            String phoneNumber  = member.getStringFieldOrNullIfUndefined(member.getColIndexOrThrow("member_phone_number"));
            familyMember.setPhoneNumber(phoneNumber);
            Long isOwner  = member.getLongFieldOrNullIfUndefined(member.getColIndexOrThrow("member_is_owner"));
            // Only the stored value 1 means owner; 0 or any other number means not owner. A null
            // value throws, which is caught below, and leaves the owner flag unset.
            // fillMemberTuple writes 1 or 0 to match.
            boolean ownerVal = isOwner.longValue() == 1L;
            familyMember.setOwner(ownerVal);
        } catch (Exception e) {
            Log.error(TAG_LOG, "error creating family member from tuple",e);
        }
        return familyMember;
    }


    protected FamilyPlugin getFamilyPlugin() {
        return Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin();
    }


    /**
     * Store into the plugin database the family model, only one instance of
     * the model will be saved, if it already exists it will be deleted
     * @param newFamilyModel the family model
     */
    public void storeFamilyModel(FamilyModel newFamilyModel) {
        // The old model is captured before the reset; once the reset runs it can no longer be
        // read.
        FamilyModel oldFamilyModel = getFamilyModel();
        // The bus message is suppressed here so listeners see one change, from the old model to
        // the new one, and never an intermediate empty model.
        resetFamilyModel(false);
        getFamilyPlugin().storeFamilyModel(newFamilyModel);
        Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(oldFamilyModel, newFamilyModel));
    }


    /**
     * Store into the plugin the family invites
     * @param familyInvites vector with the family invites
     */
    public void storeFamilyInvites(Vector<FamilyModel.Invite> familyInvites) {
        // The model is snapshotted before the write and read again after it, so the message
        // carries both states.
        FamilyModel oldFamilyModel = getFamilyModel();
        getFamilyPlugin().storeFamilyInvites(familyInvites);
        Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(oldFamilyModel, getFamilyModel()));
    }


    /**
     * Store into the plugin the family members
     * @param familyMembers vector with the family members
     */
    public void storeFamilyMembers(Vector<FamilyModel.FamilyMember> familyMembers) {
        FamilyModel oldFamilyModel = getFamilyModel();
        getFamilyPlugin().storeFamilyMembers(familyMembers);
        Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(oldFamilyModel, getFamilyModel()));
    }


    /**
     * Remove the family model from the plugin local storage
     */
    public void resetFamilyModel() {
        // Unlike storeFamilyModel, this public reset sends a message in which both sides are the
        // empty model.
        resetFamilyModel(true);
    }

    // Reset family model, possibly sending a message through the message bus
    public void resetFamilyModel(boolean sendBusMessage) {
        getFamilyPlugin().resetFamilyModel();
        if (sendBusMessage) {
            Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(FamilyModel.EMPTY_MODEL, FamilyModel.EMPTY_MODEL));
        }
    }


    /**
     * Get the family model from the plugin local storage
     */
    public FamilyModel getFamilyModel() {
        return new FamilyModel(getFamilyModelMetadata(), getAllFamilyMembers(), getAllFamilyInvites());
    }

    public FamilyModel.FamilyModelMetadata getFamilyModelMetadata() {
        Vector<FamilyModel.FamilyModelMetadata> metadatas = getFamilyPlugin().getFamilyModelMetadatas().getFamilyMetadataList();
        // Only the first stored metadata row is used. With none, the model gets id -1 and an empty
        // name, the same as generateEmptyFamilyModel.
        return metadatas.isEmpty() ? 
                new FamilyModel.FamilyModelMetadata(-1L,"") :
                metadatas.get(0);
    }

    /**
     * Get all family members from the plugin local storage
     */
    public Vector<FamilyModel.FamilyMember> getAllFamilyMembers() {
        FamilyPlugin plugin = getFamilyPlugin();
        Table familyMembersTable = plugin.getFamilyMembers().getTable();
        return getAllFamilyMembers(familyMembersTable);
    }


    /**
     * Get all family invites from the plugin local storage
     */
    public Vector<FamilyModel.Invite> getAllFamilyInvites() {
        FamilyPlugin plugin = getFamilyPlugin();
        return plugin.getFamilyInvites().getInviteTickets();
    }

    protected Vector<FamilyModel.FamilyMember> getAllFamilyMembers(Table familyMembersTable) {
        QueryResult items = null;
        Vector<FamilyModel.FamilyMember> allItems = new Vector<FamilyModel.FamilyMember>();
        try {
            // Any IOException yields the vector collected so far, which is empty when the failure
            // happens at open or query.
            familyMembersTable.open();
            items = familyMembersTable.query();
            if (items != null && items.hasMoreElements()) {
                allItems = new Vector<FamilyModel.FamilyMember>(items.getCount());
                Tuple itemTuple = null;
                while (items.hasMoreElements()) {
                    itemTuple = items.nextElement();
                    allItems.add(getFamilyMember(itemTuple));
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", e);
        } finally {
            // The table and the query result are closed independently, so a failure closing one
            // still lets the other be closed.
            try {
                if (familyMembersTable != null) {
                    familyMembersTable.close();
                }
            } catch (Exception e) {
                // The table could not be closed, nothing to do
            }
            try {
                if (items != null) {
                    items.close();
                }
            } catch (Exception e) {
                // The QueryResult could not be closed, nothing to do
            }
        }
        return allItems;
    }


    /**
     * Get the display name of a member
     * @param member the family member tuple
     * @return String with the display name, null if the member is null
     */
    public static String getMemberDisplayName(Tuple member) {
        String name = null;
        // A null tuple gives a null name. Otherwise the name comes from getVisibleName of the
        // member built from the tuple.
        if (member != null) {
            FamilyModel.FamilyMember familyMember = getFamilyMember(member);
            name = familyMember.getVisibleName();
        }
        return name;
    }


    /**
     * Update family members profile pictures
     */
    public void updateAllFamilyMembersPicturesFromServer() {
        Vector<FamilyModel.FamilyMember> familyMembers = getAllFamilyMembers();
        for (FamilyModel.FamilyMember familyMember : familyMembers) {
            // One download task is queued per locally stored member. Each task saves its picture
            // and sends its own change message.
            FamilyMemberDownloadProfilePictureTask task = new FamilyMemberDownloadProfilePictureTask(familyMember.getUserId(), this);
            controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task, 0, TaskType.TYPE_DOWNLOAD);
        }
    }


    /**
     * The current user is the family owner or not
     * @return true if the user is the family owner
     */
    public boolean isUserFamilyOwner() {
        String myUserId = controller.getConfiguration().getUserId();
        // The owner check uses the local store, not the server.
        FamilyModel model = getFamilyModel();
        return isUserFamilyOwner(myUserId, model.getMembers());
    }


    /**
     * Returns true is the user is the owner, if it can't be found the user is not the owner
     * @param userId String with the user userid
     * @param members current list of family members
     * @return true if the userId param is owner of the family
     */
    public static boolean isUserFamilyOwner(final String userId, Vector<FamilyModel.FamilyMember> members) {
        boolean result = false;
        // The first member with a matching id decides the result. An id that is not found means
        // not owner. userId must not be null.
        for (FamilyModel.FamilyMember familyMember : members) {
            if (userId.equals(familyMember.getUserId())) {
                result = familyMember.isOwner();
                break;
            }
        }
        return result;
    }


    /**
     * Fill the family member tuple of information contained into the member
     * @param memberTuple the member tuple to file
     * @param member the family member
     */
    public static void fillMemberTuple(Tuple memberTuple, FamilyModel.FamilyMember member) {
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_family_id"),member.getGroupId());
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_user_id"),member.getUserId());
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_firstname"),member.getFirstName());
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_lastname"),member.getLastName());
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_phone_number"),member.getPhoneNumber());
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_email_sddress"),member.getEmailAddress());
        memberTuple.setField(memberTuple.getColIndexOrThrow("member_is_owner"),member.isOwner() ? 1L : 0L);
    }


    /**
     * The family name is fixed, so every save sends {"data":{"family":{"name":"CloudFamily"}}}.
     */
    private JSONObject assembleSaveFamilyRequestBody() throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject aData = new JSONObject();
        JSONObject aFamily = new JSONObject();
        aFamily.put("name", "CloudFamily");
        aData.put("family",aFamily);
        result.put("data", aData);
        return result;
    }


    /**
     * Parses a JSONObject containing the family info in the format:
     *   {
     *       "id": the family id (long)
     *       "name": "Family Name"
     *       "users": [
     *          {
     *               "userid": user id
     *               "firstname": first name
     *               "lastname": last name
     *               "phonenumber": phone number
     *               "emailaddress": email address
     *               "owner": true if the user owns the family
     *           }, ... <other family members>
     *       ]
     *       "invites": [
     *          {
     *              "status": <P-Pending,...>,
     *              "email": email address of the invited user,
     *              "expiredate": expiration date,
     *          }, ...<other invites>
     *       ]
     *   }
     * @param familyObject Family info in JSON object format
     * @return FamilyModel object with the family information
     * @throws JSONException in case of error parsing the family object 
     */
    public static FamilyModel parseJSONFamilyObject(JSONObject familyObject) throws JSONException {
        // The opt getters never throw for missing keys. A missing id gives 0, and missing "users"
        // or "invites" arrays give empty vectors.
        long familyId = familyObject.optLong("id");
        String familyName = familyObject.optString("name");
        JSONArray members = familyObject.optJSONArray("users");
        JSONArray invites = familyObject.optJSONArray("invites");

        Vector<FamilyModel.FamilyMember> resultMembers = parseMembers(members, familyId);
        // Only pending invites are kept in the model. Invites with any other status are dropped
        // here.
        Vector<FamilyModel.Invite> resultInvites = parseInvites(invites, familyId);
        FamilyModel.FamilyModelMetadata aFamilyModelMetadata = new FamilyModel.FamilyModelMetadata(familyId, familyName);
        return new FamilyModel(aFamilyModelMetadata,resultMembers, resultInvites);
    }


    private FamilyModel generateEmptyFamilyModel() {
        return new FamilyModel(new FamilyModel.FamilyModelMetadata(-1L,""), new Vector<FamilyModel.FamilyMember>(), new Vector<FamilyModel.Invite>());
    }


    /**
     * Retrieves a family object from the server
     * @return current family in the server, returns an empty familyModel if it doesn't exists
     * @throws SapiException for any error
     */
    public FamilyModel getFamilyFromServer() throws SapiException {
        FamilyModel result;
        try {
            JSONObject response = getSapiHandler().query("family",
                                                         "get",
                                                         null,null,
                                                         null,
                                                         "POST");
            JSONObject data = response.getJSONObject("data");
            JSONArray  familyArray  = data.optJSONArray("families");
            if( familyArray == null || familyArray.length() <= 0) {
                result = generateEmptyFamilyModel();
            }
            else {
                // Only the first entry of "families" is used. A missing or empty array yields the
                // empty model with id -1.
                JSONObject familyObject = (JSONObject)familyArray.get(0); // Only the first family is used
                result  = parseJSONFamilyObject(familyObject);
            }
            return result;
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (RuntimeException e) {
            throw new SapiException.Unknown();
        }
    }


    private static Vector<FamilyModel.FamilyMember> parseMembers(JSONArray members, long familyId) throws JSONException {
        Vector<FamilyModel.FamilyMember> result = new Vector<FamilyModel.FamilyMember>();
        if(members != null && members.length() >= 1) {
            for (int i=0;i < members.length();i++) {
                JSONObject aMemberObject = (JSONObject)members.get(i);
                // Missing member fields become null, and a missing "owner" flag becomes false.
                FamilyModel.FamilyMember newMember = new FamilyModel.FamilyMember(familyId, aMemberObject.optString("userid",null));
                newMember.setFirstName(aMemberObject.optString("firstname",null));
                newMember.setLastName(aMemberObject.optString("lastname",null));
                newMember.setPhoneNumber(aMemberObject.optString("phonenumber",null));
                newMember.setEmailAddress(aMemberObject.optString("emailaddress",null));
                newMember.setOwner(aMemberObject.optBoolean("owner", false));
                result.add(newMember);
            }
        }
        return result;
    }


    // exit a family
    public void exitFamily() throws SapiException {
        try {
            byte[] byteResponse = getSapiHandler().query("family","exit",null, "POST");
            // The local plugin is reset only when the server reports no error. A server error
            // becomes the matching SapiException, and local data is left untouched.
            if(SapiResultError.hasError(byteResponse)) {
                SapiResultError resultError = SapiResultError.extractFromSapiResponse(byteResponse);
                SapiException aSapiException = resultError.toSapiException();
                throw aSapiException;
            } else {
                getFamilyPlugin().reset();
            }
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }


    // delete a family
    public void deleteFamily() throws SapiException {
        try {
            byte[] response  = getSapiHandler().query("family",
                                                      "delete",null, "POST");
            // As in exitFamily, local data is cleared only after the server confirms the delete.
            if(SapiResultError.hasError(response)) {
                SapiResultError resultError = SapiResultError.extractFromSapiResponse(response);
                SapiException aSapiException = resultError.toSapiException();
                throw aSapiException;
            } else {
                getFamilyPlugin().reset();
            }
        }catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }


    /**
     * deleteFamily already resets the plugin on success; this method resets it again after that
     * call returns.
     */
    public void deleteFamilyAndUpdate() throws SapiException {
        deleteFamily();
        getFamilyPlugin().reset();
    }


    /**
     * The plugin is reset here only when exitFamily returns normally; if exitFamily throws, this
     * reset is skipped.
     */
    public void exitFamilyAndUpdate() throws SapiException {
        exitFamily();
        getFamilyPlugin().reset();
    }


    private static Vector<FamilyModel.Invite> getPendingInvites(Vector<FamilyModel.Invite> allInvitesFromServer) {
        Vector<FamilyModel.Invite> result = new Vector<FamilyModel.Invite>();
        for (FamilyModel.Invite invite : allInvitesFromServer) {
            // "P" is the pending invite status
            if(invite.getStatus().equals("P")) {
               result.add(invite);
            }
        }
        return result;
    }


    private static Vector<FamilyModel.Invite> parseInvites(JSONArray invites, Long familyId) throws JSONException {
        Vector<FamilyModel.Invite> allInvitesFromServer = parseAllInvites(invites, familyId);
        return getPendingInvites(allInvitesFromServer);
    }


    private static Vector<FamilyModel.Invite> parseAllInvites(JSONArray invites, Long familyId) throws JSONException {
        Vector<FamilyModel.Invite> result = new Vector<FamilyModel.Invite>();
        if(invites != null && invites.length() >= 1) {
            for (int i=0;i < invites.length();i++) {
                JSONObject anInviteObject = (JSONObject)invites.get(i);
                String status = anInviteObject.optString("status",null);
                String email  = anInviteObject.optString("email", null);
                // A missing expiry date is stored as 0.
                long   expireDate = anInviteObject.optLong("expiredate", 0L);
                FamilyModel.Invite newInvite =  new FamilyModel.Invite(email,status,expireDate,familyId.longValue());
                result.add(newInvite); 
           }
        }
        return result;
    }


    public FamilyModel saveFamily() throws SapiException {
        FamilyModel result;
        try {
            JSONObject requestBody = assembleSaveFamilyRequestBody();
            JSONObject response  = getSapiHandler().query("family",
                                                          "save",
                                                          null,
                                                          null,
                                                          requestBody,
                                                          "POST");
            JSONObject data = response.getJSONObject("data");
            JSONObject familyObject = data.getJSONObject("family");
            result  = parseJSONFamilyObject(familyObject);
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
        return result;
    }


    /**
     * Sends a request to the server to invite the given email addresses
     * to become family members
     *
     * @param invitesEmails Vector with the email addresses to invite
     * @return vector with invites information
     * @throws SapiException for any error returned from the network call
     */
    public Vector<FamilyModel.Invite> inviteMembers(Vector<String> invitesEmails) throws SapiException {
        Vector<FamilyModel.Invite> result = null;
        try {
            JSONObject requestBody = assembleInviteRequestBody(invitesEmails);
            JSONObject jsonResponse = getSapiHandler().query("family/invite",
                                                             "send",
                                                             null,
                                                             null,
                                                             requestBody,
                                                             "POST");
            if(Log.isLoggable(Log.DEBUG)) {
               Log.debug(TAG_LOG, "response inviting members to family = " + jsonResponse);
            }
            JSONObject data = jsonResponse.getJSONObject("data");
            JSONArray  invites = data.getJSONArray("invites");
            // Returned invites are tagged with the locally stored family id, which is -1 when no
            // family is stored yet.
            Long       familyId = getCurrentFamilyId();
            result = parseInvites(invites, familyId);
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
        return result;
    }


    /**
     * Sends a request to the server to remove a list of invites
     *
     * @param inviteTickets Vector with the invites to remove
     * @return vector with invites information
     * @throws SapiException for any error returned from the network call
     */
    public Vector<FamilyModel.Invite> removeInvites(Vector<String> inviteTickets) throws SapiException {
        Vector<FamilyModel.Invite> result = null;
        try {
            JSONObject requestBody = assembleInviteRequestBody(inviteTickets);
            JSONObject jsonResponse = getSapiHandler().query("family/invite",
                                                             "remove",
                                                             null,
                                                             null,
                                                             requestBody,
                                                             "POST");
            if(Log.isLoggable(Log.DEBUG)) {
               Log.debug(TAG_LOG, "response inviting members to family = " + jsonResponse);
            }
            JSONObject data = jsonResponse.getJSONObject("data");
            JSONArray  invites = data.getJSONArray("invites");
            // The response is parsed the same way as in inviteMembers, so the result holds only
            // the invites still pending after the removal.
            result = parseInvites(invites, getCurrentFamilyId());
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
        return result;
    }


    public void removeUser(String userid) throws SapiException {
        try {
            JSONObject requestBody  = assembleRemoveUserRequestBody(userid);
            JSONObject jsonResponse = getSapiHandler().query("family/user",
                                                             "remove",
                                                             null,
                                                             null,
                                                             requestBody,
                                                             "POST");
            // A server error is turned into a FamilyException that carries the server's code and
            // message.
            if(SapiResultError.hasError(jsonResponse)) {
                JSONObject error = jsonResponse.getJSONObject("error");
                String familyErrorCode = error.getString("code");
                String familyErrorMessage = error.getString("message");
                throw new FamilyException(familyErrorCode,familyErrorMessage);
            }
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }


    /**
     * Remove user's userid from the family and then updates the family information
     * @param userid string with user id to remove
     * @throws SapiException for any error calling to the server
     */
    public void removeUserAndUpdate(String userid) throws SapiException {
        // After the removal succeeds, the local family is refreshed from the server. Errors during
        // that refresh are logged, not thrown.
        removeUser(userid);
        updateFamilyMembersAndEnabledStatus();
    }


    /**
     * The body has the form {"data":{"userid":"u1","familyid":42}}. The family id comes from local
     * storage and is -1 when none is stored.
     */
    private JSONObject assembleRemoveUserRequestBody(String userid) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject familyData = new JSONObject();
        familyData.put("userid", userid);
        familyData.put("familyid",getCurrentFamilyId());
        result.put("data", familyData);
        return result;
    }


    /**
     * This returns -1 when no family metadata is stored locally.
     */
    private long getCurrentFamilyId() {
        return getFamilyModelMetadata().getId() ;
    }


    /**
     * The body has the form {"data":{"invites":[{"email":"a@b"}, ...]}}.
     */
    private JSONObject assembleInviteRequestBody(Vector<String> invitesEmails) throws JSONException {
        JSONObject jsonResponse = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray jsonInvites = assembleInvitesArray(invitesEmails);
        data.put("invites", jsonInvites);
        jsonResponse.put("data", data);

        return jsonResponse;
    }


    private JSONArray assembleInvitesArray(Vector<String> invitesEmails) throws JSONException {
        JSONArray resultArray = new JSONArray();
        for (String emails : invitesEmails) {
            JSONObject invitedObject = new JSONObject();
            // A null entry still adds an empty object, so the array always has one element per
            // input entry.
            if (emails != null) {
                invitedObject.put("email", emails);
            }
            resultArray.put(invitedObject);
        }
        return resultArray;
    }


    public byte[] getFamilyMemberProfilePictureFromServer(final String familyMemberId) {
        byte[] results = null;
        try {
            results = profilePictureSapiManager.getFamilyMemberProfilePicture(familyMemberId);
            // Null, empty and exception results all return null, and in those cases nothing is
            // written and no message is sent.
            if (results == null || results.length == 0) {
                Log.error(TAG_LOG, () -> "Error getting family member picture profile");
                results = null;
            }else {
                // A picture counts as fetched only when it was also written to disk. A failed
                // write returns null, just like a failed download.
                if(saveFamilyMemberProfilePicture(familyMemberId, results)) {
                    // Old and new are both the current model, because no stored rows changed, only
                    // the picture file on disk. The message still tells listeners to redraw.
                    Bus.getInstance().sendMessage(new FamilyModelChangeBusMessage(getFamilyModel(), getFamilyModel()));
                }else {
                    results = null;
                }
            }

        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Unable to get family member profile picture from server", e);
            results = null;
        }
        return results;
    }


    /**
     * This method takes ownership of the stream and closes it after the write.
     */
    protected void writeImageFile(OutputStream os, byte[] imgResponse) throws IOException {
        try {
            os.write(imgResponse);
            os.flush();
        } finally {
            os.close();
        }
    }


    private boolean saveFamilyMemberProfilePicture(String memberUserId, byte[] imgResponse) throws IOException {
        boolean result = false;
        String destFileName = null;
        try {
            destFileName = getFamilyMemberProfilePicturePath(memberUserId);
            FileAdapter file = new FileAdapter(destFileName);
            result =true;
            writeImageFile(file.openOutputStream(), imgResponse);
        } catch (IOException e) {
            Log.error(TAG_LOG,"unable to save family member profile picture");
            result = false;
        }
        return result;
    }


    // accept the family invite
    protected void acceptFamilyInvite(String token) throws FamilyException,SapiException  {
        Vector<String> params = new Vector<String>();
        // The token is sent as a query parameter, for example "token=abc", and not in the request
        // body.
        params.addElement("token=" + token);
        JSONObject jsonResponse = null;
        try {
            jsonResponse = getSapiHandler().query("family/invite",
                                                  "accept",
                                                  params,
                                                  null,
                                                  null,
                                                  "POST");
            // A null response is treated as success; only a response that carries an error object
            // throws.
            if(jsonResponse != null) {
               if(SapiResultError.hasError(jsonResponse)) {
                JSONObject error = jsonResponse.getJSONObject("error");
                String familyErrorCode = error.getString("code");
                String familyErrorMessage = error.getString("message");
                throw new FamilyException(familyErrorCode,familyErrorMessage);
               }
            }
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }


    public String getFamilyUserMessageGenericError(String familyOp) {
        // These helpers turn an operation name, one of the OP_NAME constants, into a localized
        // message.
        return controller.getLocalization().getLanguageGenericErrorWithContext(familyOp);
    }


    public String getFamilyUserMessageErrorFromException(SapiException ex, String op) {
       String errorCode = ex.getCode();
       // The server error code and the operation name together select the localized text.
       String result = controller.getLocalization().getLanguageWithErrorCode(errorCode,op);
       return result;
    }


    public String getJoinigFamilyUserMessageFromException(SapiException ex) {
       return getFamilyUserMessageErrorFromException(ex,OP_NAME_JOINIGFAMILY);
    }


    /**
     * Update the family members from the server and enable the family plugin,
     * or disable it if the server doesn't support the family wall.
     */
    public void updateFamilyMembersAndEnabledStatus() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating family members");
        }
        // Every exception is caught and logged, so callers such as removeUserAndUpdate and
        // joinFamilyAndTriggerRefresh never learn that the refresh failed.
        try {
            FamilyPlugin familyPlugin = getFamilyPlugin();
            if (familyPlugin != null) {
                RefreshablePluginConfig config = familyPlugin.getConfig();
                // When the server lacks the family wall, the plugin is disabled and saved, and
                // nothing is fetched or stored.
                if (!isFamilyWallSapiSupported()) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Family wall feature not supported by the server");
                    }
                    config.setEnabled(false);
                    config.save();
                } else {
                    FamilyModel model = getFamilyFromServer();
                    // The local model is read here, before storeFamilyModel replaces it. When the
                    // stored family id differs from the server's, the plugin is reset first so
                    // that rows from the previous family are not kept next to the new one.
                    if (requiresFamilyReset(getFamilyModel(), model)) {
                        getFamilyPlugin().reset();
                    }
                    storeFamilyModel(model);

                    // only set the last sync status if the config was not previously enabled
                    if (!config.getEnabled()) {
                        config.setLastSyncStatus(155);
                    }
                    config.setEnabled(true);
                    config.save();
                    // Picture downloads are scheduled only after the new members are stored,
                    // because the task list is built from the local member table.
                    updateAllFamilyMembersPicturesFromServer();
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error updating family members pictures from server", e);
        }
    }

    // If the IDs mismatch user needs to reset the plugin before registering the new family.
    private boolean requiresFamilyReset(FamilyModel oldFamilyModel, FamilyModel newFamilyModel) {
        // The empty model and missing metadata both use id -1, so two empty models never force a
        // reset. A local -1 against any real server id always does.
        boolean requiresReset = oldFamilyModel.getFamilyModelMetadata().getId() != newFamilyModel.getFamilyModelMetadata().getId();
        return requiresReset;
    }


    /**
     * Checks if the server supports family wall SAPI calls
     * @return false if server doesn't support family wall SAPI calls
     */
    protected boolean isFamilyWallSapiSupported() {
        boolean result = true;
        try {
            // An unknown server API version counts as supported, so result stays true when the
            // exception is thrown.
            ServerCaps caps = ServerCaps.from(controller.getConfiguration());
            result = caps.isSupported(ServerCaps.Feature.FAMILY_WALL);
        } catch (UnknownSapiVersionException e) {
        }
        return result;
    }


    /**
     * Join the family and trigger a family refresh
     */
    public void joinFamilyAndTriggerRefresh(String inviteToken) throws SapiException{
        // If accepting the invite throws, nothing below runs. If the update fails, the failure is
        // swallowed, and the refresh is still started.
        acceptFamilyInvite(inviteToken);
        updateFamilyMembersAndEnabledStatus();
        Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();

        FamilyPlugin familyPlugin = controller.getRefreshablePluginManager().getFamilyPlugin();
        refreshablePlugins.add(familyPlugin);
        controller.getRefreshTrigger().start("manual", refreshablePlugins, 1L);
    }

    /**
     * Tells if the given family member represents the current logged user
     * @param familyMember
     * @return true if <code>memberUserId</code> is equal to the current logged user id
     */
    public static boolean isMe(FamilyModel.FamilyMember familyMember) {
        String memberUserId = familyMember.getUserId();
        // A member without a user id is never the current user.
        if (memberUserId == null) {
            return false;
        }
        String myUserId = Controller.getInstance().getConfiguration().getUserId();
        return memberUserId.equals(myUserId);
    }

    private class FamilyMemberDownloadProfilePictureTask extends BasicTask {
        private String userId;
        private FamilyHelper familyHelper;
        public FamilyMemberDownloadProfilePictureTask(final String userId, FamilyHelper familyHelper) {
            this.userId = userId;
            this.familyHelper = familyHelper;
        }

        @Override
        public void run() {
            familyHelper.getFamilyMemberProfilePictureFromServer(userId);
        }

        @Override
        public String getId() {
            // The task id includes the user id, so tasks for different members get different ids.
            return this.getClass().getSimpleName() + "for " + userId;
        }
    }

    // returns the singleton instance of the helper class
    public static FamilyHelper getInstance() {
        // The helper is created on first call, from Controller.getInstance(), and the same
        // instance is returned afterwards.
        if(instance == null) {
            instance = new FamilyHelper(Controller.getInstance());
        }
        return instance;
    }

    // get the pending family invitation token, return null if not found
    public String getPendingFamilyInviteToken() {
        // This reads a global property and returns null when no token is pending.
        String familyToken = (String) Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
        return familyToken;
    }

    /**
     * Return number of all items
     */
    public int getTotalElementCount() {
       try {
            FamilyPlugin plugin = getFamilyPlugin();
            return plugin.getMetadataTable().getSize();
        } catch (IOException ex) {
            // A failure reading the metadata table size is reported as a count of 0.
            Log.error(TAG_LOG, () -> "Error getting the Family Cloud items count", ex);
            return 0;
        }
    }
}
