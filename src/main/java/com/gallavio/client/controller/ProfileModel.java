/*
 * Holds a user profile. The user id, names and email live in a map keyed by
 * ProfileProperty.Property, the creation date has its own field, and the phones are kept in an
 * array. The static fromJSON and toJSON convert between this model and the nested
 * {data:{user:{generic:{...}, phones:[...]}}} layout, and they skip absent or null fields in both
 * directions. The phone number is not in the map. Reads and writes of PHONENUMBER go through
 * getActivePhone, which installs a default phone when the array is null or empty, so such a call
 * changes what a later toJSON emits.
 */
package com.gallavio.client.controller;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.util.HashMap;

public class ProfileModel {

    /**
     * One phone entry. Every field is a string and any of them may be null, in which case its key
     * is left out of the JSON.
     */
    public static class Phone {

        public String deviceId;   // Device ID
        public String modelId;
        public String carrierId;
        public String countryA2;
        public String active;     //true or false
        public String converttmz;
        public String phoneNumber;

        public Phone() {
        }

        public Phone(String phoneNumber, String deviceId) {
            this.phoneNumber = phoneNumber;
            this.deviceId = deviceId;
        }

        /**
         * Writes only non-null fields, under the lowercase keys that fromJSON reads back. A phone
         * whose fields are all null gives an empty object.
         */
        public static JSONObject toJSON(ProfileModel.Phone phone) throws JSONException {
            JSONObject json = new JSONObject();
            if (phone.deviceId != null) {
                json.put("deviceid", phone.deviceId);
            }
            if (phone.modelId != null) {
                json.put("modelid", phone.modelId);
            }
            if (phone.carrierId != null) {
                json.put("carrierid", phone.carrierId);
            }
            if (phone.countryA2 != null) {
                json.put("countrya2", phone.countryA2);
            }
            if (phone.active != null) {
                json.put("active", phone.active);
            }
            if (phone.converttmz != null) {
                json.put("converttmz", phone.converttmz);
            }
            if (phone.phoneNumber != null) {
                json.put("phonenumber", phone.phoneNumber);
            }
            return json;
        }

        /**
         * Reads each key only when it is present, so a missing key leaves its field null.
         * getString is used for every key, including active.
         */
        public static ProfileModel.Phone fromJSON(JSONObject json) throws JSONException {

            ProfileModel.Phone userPhone = new ProfileModel.Phone();
            if (json.has("deviceid")) {
                userPhone.deviceId = json.getString("deviceid");
            }
            if (json.has("modelid")) {
                userPhone.modelId = json.getString("modelid");
            }
            if (json.has("carrierid")) {
                userPhone.carrierId = json.getString("carrierid");
            }
            if (json.has("countrya2")) {
                userPhone.countryA2 = json.getString("countrya2");
            }
            if (json.has("active")) {
                userPhone.active = json.getString("active");
            }
            if (json.has("converttmz")) {
                userPhone.converttmz = json.getString("converttmz");
            }
            if (json.has("phonenumber")) {
                userPhone.phoneNumber = json.getString("phonenumber");
            }
            return userPhone;

        }

    }

    /**
     * Values for every property except PHONENUMBER, which setProperty and getPropertyValue route
     * to the active phone instead.
     */
    HashMap<ProfileProperty.Property, String> propertyValueMap = new HashMap<ProfileProperty.Property, String>();

    /**
     * Stays null until fromJSON finds a phones array or getActivePhone installs the default one.
     * getPhones hands out this same array.
     */
    private Phone[] phones;
    private String creationDate;


    /**
     * The data, user and generic objects are required, and getJSONObject throws JSONException if
     * any of them is missing. Fields absent from generic stay unset, and phones are set only when
     * user has a phones array.
     */
    public static ProfileModel fromJSON(JSONObject jsonObject) throws JSONException {

        JSONObject data = jsonObject.getJSONObject(DATA);

        JSONObject user = data.getJSONObject(USER);
        JSONObject generic = user.getJSONObject(GENERIC);

        ProfileModel result = new ProfileModel();

        if (generic.has(USERID)) {
            result.setProperty(ProfileProperty.Property.USERID, generic.getString(USERID));
        }
        if (generic.has(FIRSTNAME)) {
            result.setProperty(ProfileProperty.Property.FIRSTNAME, generic.getString(FIRSTNAME));
        }
        if (generic.has(LASTNAME)) {
            result.setProperty(ProfileProperty.Property.LASTNAME, generic.getString(LASTNAME));
        }
        if (generic.has(EMAIL)) {
            result.setProperty(ProfileProperty.Property.EMAIL, generic.getString(EMAIL));
        }
        if (generic.has(CREATIONDATE)) {
            result.creationDate = generic.getString(CREATIONDATE);
        }

        if (user.has(PHONES)) {
            result.setPhones(getUserPhones(user.getJSONArray(PHONES)));
        }
        return result;
    }

    /**
     * The result has the same length as the JSON array. Each element is cast to JSONObject, so a
     * non-object element throws ClassCastException.
     */
    private static ProfileModel.Phone[] getUserPhones(JSONArray phones) throws JSONException {

        ProfileModel.Phone[] userPhones = new ProfileModel.Phone[phones.length()];

        for (int i = 0; i < phones.length(); i++) {
            JSONObject phone = (JSONObject) phones.get(i);
            userPhones[i] = ProfileModel.Phone.fromJSON(phone);
        }

        return userPhones;
    }

    /**
     * Rebuilds the nesting that fromJSON reads. Only the four map-backed properties and the
     * creation date go into generic. The phone number therefore appears only inside the phones
     * array. The phones field is read directly, not through getActivePhone, so a model with no
     * phones produces no phones key.
     */
    public static JSONObject toJSON(ProfileModel profileModel) throws JSONException {
        JSONObject jsonObject = new JSONObject();

            JSONObject data = new JSONObject();
            JSONObject user = new JSONObject();
                JSONObject generic = new JSONObject();

                String userId = profileModel.getPropertyValue(ProfileProperty.Property.USERID);
                if (userId != null)
                    generic.put(USERID, userId);
                String firstname = profileModel.getPropertyValue(ProfileProperty.Property.FIRSTNAME);
                if (firstname != null)
                    generic.put(FIRSTNAME, firstname);
                String lastname = profileModel.getPropertyValue(ProfileProperty.Property.LASTNAME);
                if (lastname != null)
                    generic.put(LASTNAME, lastname);
                String useremail = profileModel.getPropertyValue(ProfileProperty.Property.EMAIL);
                if (useremail != null)
                    generic.put(EMAIL, useremail);
                String creationDate = profileModel.creationDate;
                if (creationDate != null)
                    generic.put(CREATIONDATE, creationDate);

                if (profileModel.getPhones() != null) {

                    JSONArray phones = new JSONArray();

                    for (ProfileModel.Phone phone : profileModel.getPhones()) {

                        phones.put(ProfileModel.Phone.toJSON(phone));
                    }

                    user.put(PHONES, phones);
                }
                user.put(GENERIC, generic);
            data.put(USER, user);
        jsonObject.put(DATA, data);
        return jsonObject;
    }


    /**
     * Key names of the JSON layout. EMAIL maps to the key useremail.
     */
    private static final String DATA = "data";
    private static final String USER = "user";
    private static final String CREATIONDATE = "creationdate";
    private static final String GENERIC = "generic";
    private static final String USERID = "userid";
    private static final String FIRSTNAME = "firstname";
    private static final String LASTNAME = "lastname";
    private static final String EMAIL = "useremail";
    private static final String PHONES = "phones";

    /**
     * PHONENUMBER is read from the active phone, and the first getActivePhone call may install a
     * default phone, so even a read can add a phones entry. Any other property comes from the map
     * and is null if it was never set.
     */
    public String getPropertyValue(ProfileProperty.Property property) {

        if (property == ProfileProperty.Property.PHONENUMBER) {
            return getActivePhone() == null ? null : getActivePhone().phoneNumber;
        }

        return propertyValueMap.get(property);
    }

    /**
     * For PHONENUMBER, the value is written to the phone returned by getActivePhone, which is the
     * new default phone if there were none. Any other property goes into the map, where a null
     * value replaces an earlier one.
     */
    public void setProperty(ProfileProperty.Property property, String value) {
        if (property == ProfileProperty.Property.PHONENUMBER) {
            getActivePhone().phoneNumber = value;
        } else
            propertyValueMap.put(property, value);
    }

    /**
     * Joins first and last name with a space and trims the result, treating null as empty. For
     * example, first Jo with last null gives "Jo " and then "Jo", and both null give an empty
     * string.
     */
    public String getAccountOwner() {

        String firstname = getFirstname() == null ? "" : getFirstname();
        String lastname = getLastname() == null ? "" : getLastname();
        String accountOwner = firstname + " " + lastname;
        return accountOwner.trim();
    }

    public String getUserid() {
        return getPropertyValue(ProfileProperty.Property.USERID);
    }

    public void setUserid(String userid) {
        setProperty(ProfileProperty.Property.USERID, userid);
    }

    public String getFirstname() {
        return getPropertyValue(ProfileProperty.Property.FIRSTNAME);
    }

    public void setFirstname(String firstname) {
        setProperty(ProfileProperty.Property.FIRSTNAME, firstname);
    }

    public String getLastname() {
        return getPropertyValue(ProfileProperty.Property.LASTNAME);
    }

    public void setLastname(String lastname) {
        setProperty(ProfileProperty.Property.LASTNAME, lastname);
    }

    public String getUseremail() {
        return getPropertyValue(ProfileProperty.Property.EMAIL);
    }

    public void setUseremail(String useremail) {
        setProperty(ProfileProperty.Property.EMAIL, useremail);
    }

    public void setPhoneNumber(String phoneNumber) {
        setProperty(ProfileProperty.Property.PHONENUMBER, phoneNumber);
    }

    protected ProfileModel.Phone[] getPhones() {
        return phones;
    }

    private void setPhones(ProfileModel.Phone[] phones) {
        this.phones = phones;
    }

    /**
     * Returns the first phone whose active field equals "true" ignoring case, or null if no phone
     * does.
     */
    public Phone getActivePhone() {

        // Without any phone, a default active one is created
        if (this.phones == null || this.phones.length == 0) {

            // The default phone has a fixed model id, active set to true and no number, so the
            // loop below always finds it. It then stays in the phones array and is serialized by
            // later toJSON calls.
            ProfileModel.Phone[] phones = new ProfileModel.Phone[]{
                new ProfileModel.Phone()
            };

            phones[0].modelId = "3482";
            phones[0].active = "true";

            this.setPhones(phones);
        }

        for (int i = 0; i < this.phones.length; i++) {
            ProfileModel.Phone phone = this.phones[i];
            if ("true".equalsIgnoreCase(phone.active))
                return phone;
        }
        return null;
    }

    /**
     * With no phones, this installs the default phone and returns its null number.
     */
    public String getPhoneNumber() {
        return getPropertyValue(ProfileProperty.Property.PHONENUMBER);
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

}
