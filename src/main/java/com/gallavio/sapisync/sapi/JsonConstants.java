/*
 * Gathers the string constants used as JSON keys and error-code values when building and reading
 * SAPI request and reply bodies. It holds no state and no behaviour: the top-level constants name
 * the error object and its fields, the nested ErrorCode class groups code strings by their prefix,
 * and the later blocks name JSON objects and fields. The final String constants are compile-time
 * constants, so Java inlines their values into calling classes; changing a value needs those
 * callers recompiled too.
 */
package com.gallavio.sapisync.sapi;

/**
 *
 * Collector for Json constants ( field names, object names and so on )
 *
 */
public class JsonConstants {


    /**
     * Key of the error object; the cause, code, message, parameters and param constants below are
     * field names inside that object rather than top-level keys.
     */
    public static final String JSON_OBJECT_ERROR = "error";
    /**
     * The cause of the error
     */
    public static final String JSON_OBJECT_ERROR_FIELD_CAUSE = "cause";
    /**
     * The error code
     */
    public static final String JSON_OBJECT_ERROR_FIELD_CODE = "code";
    /**
     * The error message
     */
    public static final String JSON_OBJECT_ERROR_FIELD_MESSAGE = "message";
    /**
     * The error parameters
     */
    public static final String JSON_OBJECT_ERROR_FIELD_PARAMETERS = "parameters";
    /**
     * The parameter
     */
    public static final String JSON_OBJECT_ERROR_FIELD_PARAM = "param";

    //Json constants for error management
    public static class ErrorCode {

        /**
         * Each code is a plain string, so a match against a reply's code value must equal it
         * character for character, including case and hyphens.
         */
        public static final String CRD_1002 = "CRD-1002";

        //FAM
        public static final String FAM_1002 = "FAM-1002";

        //MED
        public static final String MED_1000 = "MED-1000";
        /**
         * The MED values skip numbers, so only the codes listed here have constants, and any other
         * MED code has none.
         */
        public static final String MED_1001 = "MED-1001";
        public static final String MED_1002 = "MED-1002";
        public static final String MED_1005 = "MED-1005";
        public static final String MED_1007 = "MED-1007";
        public static final String MED_1016 = "MED-1016";
        public static final String MED_1017 = "MED-1017";
        public static final String MED_1021 = "MED-1021";

        //PRO
        public static final String PRO_1000 = "PRO-1000";
        public static final String PRO_1001 = "PRO-1001";

        /**
         * PRO constants are laid out in blocks separated by blank lines, and the numbers are not
         * in order across blocks: 1115 and 1118 sit here, while 1110 to 1114 come after.
         */
        public static final String PRO_1101 = "PRO-1101";
        public static final String PRO_1102 = "PRO-1102";
        public static final String PRO_1104 = "PRO-1104";
        public static final String PRO_1105 = "PRO-1105";
        public static final String PRO_1106 = "PRO-1106";
        public static final String PRO_1107 = "PRO-1107";
        public static final String PRO_1108 = "PRO-1108";
        public static final String PRO_1115 = "PRO-1115";
        public static final String PRO_1118 = "PRO-1118";

        /**
         * A further PRO block; adding a code means checking every block first so that the same
         * value is not declared twice under different names.
         */
        public static final String PRO_1110 = "PRO-1110";
        public static final String PRO_1111 = "PRO-1111";
        public static final String PRO_1112 = "PRO-1112";
        public static final String PRO_1113 = "PRO-1113";
        public static final String PRO_1114 = "PRO-1114";

        public static final String PRO_1116 = "PRO-1116";
        public static final String PRO_1120 = "PRO-1120";
        public static final String PRO_1122 = "PRO-1122";
        public static final String PRO_1131 = "PRO-1131";

        public static final String PRO_1126 = "PRO-1126";
        public static final String PRO_1128 = "PRO-1128";
        public static final String PRO_1129 = "PRO-1129";
        public static final String PRO_1132 = "PRO-1132";
        public static final String PRO_1133 = "PRO-1133";
        public static final String PRO_1134 = "PRO-1134";
        public static final String PRO_1135 = "PRO-1135";
        public static final String PRO_1136 = "PRO-1136";
        public static final String PRO_1137 = "PRO-1137";
        public static final String PRO_1138 = "PRO-1138";

        public static final String PRO_1140 = "PRO-1140";
        public static final String PRO_1141 = "PRO-1141";
        public static final String PRO_1142 = "PRO-1142";
        public static final String PRO_1144 = "PRO-1144";

        /**
         * From here the PRO numbers move into the 2000 to 5000 ranges, still under the same prefix
         * and the same naming pattern.
         */
        public static final String PRO_2001 = "PRO-2001";
        public static final String PRO_2002 = "PRO-2002";
        public static final String PRO_2003 = "PRO-2003";
        public static final String PRO_2004 = "PRO-2004";
        public static final String PRO_2005 = "PRO-2005";
        public static final String PRO_2006 = "PRO-2006";
        public static final String PRO_3001 = "PRO-3001";
        public static final String PRO_4001 = "PRO-4001";
        public static final String PRO_4002 = "PRO-4002";
        public static final String PRO_5001 = "PRO-5001";

        /**
         * Last PRO block, three consecutive values in the 5100 range.
         */
        public static final String PRO_5100 = "PRO-5100";
        public static final String PRO_5101 = "PRO-5101";
        public static final String PRO_5102 = "PRO-5102";

        //SUB
        public static final String SUB_1002 = "SUB-1002";

        //LAB
        public static String LAB_1001 = "LAB-1001";
        /**
         * LAB_1001 and LAB_1013 have no final modifier, so Java does not inline them: readers get
         * the current field value at run time.
         */
        public static String LAB_1013 = "LAB-1013";

        //COM
        public static final String COM_1017 = "COM-1017";
        /**
         * COM codes follow the hyphenated prefix-number form used by most groups.
         */
        public static final String COM_1020 = "COM-1020";

        //CUS
        public static final String CUS_0001 = "CUS_0001";
        /**
         * CUS values are written with an underscore, so they match only where the reply uses that
         * exact form.
         */
        public static final String CUS_0002 = "CUS_0002";
        public static final String CUS_0003 = "CUS_0003";

        //EXT-SRV
        public static final String EXT_SRV_1015 = "EXT-SRV-1015";
    }

    // JSON objects' names
    public static final String JSON_OBJECT_LABELS = "labels";
    /**
     * Names of JSON objects and arrays that hold nested content, as opposed to the scalar fields
     * below.
     */
    public static final String JSON_OBJECT_ITEMS = "items";
    public static final String JSON_OBJECT_DATA = "data";

    //JSON fields names
    public static final String JSON_FIELD_USERID = "userid";
    /**
     * Field names for label, user and item records; each is the exact key spelling used in the
     * JSON.
     */
    public static final String JSON_FIELD_NAME = "name";
    public static final String JSON_FIELD_CREATIONDATE = "creationdate";
    public static final String JSON_FIELD_MODIFICATIONDATE = "modificationdate";
    public static final String JSON_FIELD_USERS = "users";
    public static final String JSON_FIELD_ID = "id";
    public static final String JSON_FIELD_ORIGIN = "origin";
    public static final String JSON_FIELD_MEDIATYPE = "mediatype";
    public static final String JSON_FIELD_TYPES = "types";
    public static final String JSON_FIELD_SHAREDITEMS = "shareditems";
    public static final String JSON_FIELD_TO = "to";
    /**
     * Holds the same "userid" key as JSON_FIELD_USERID, so reading by either constant reads the
     * same field.
     */
    public static final String JSON_FIELD_OWNER = "userid";

    /**
     * Keys inside a label record, apart from the shared id and name fields.
     */
    public static final String JSON_FIELD_LABEL_COVER = "cover";
    public static final String JSON_FIELD_LABEL_OWNER = "owner";

    public static final String JSON_FIELD_COLLABORATIVE = "collaborative";

    // Labels request      
    public static final String JSON_LABEL_FIELD_LABELIDS = "labelids";

    // Json file FIELDS
    public static final String JSON_ARRAY_MEDIA = "media";
    /**
     * Keys inside each entry of the "media" array.
     */
    public static final String JSON_FIELD_LABELID = "labelid";
    public static final String JSON_FIELD_THUMBNAILS = "thumbnails";
    public static final String JSON_FIELD_URL = "url";

    // Json user FIELDS
    public static final String JSON_FIELD_LASTNAME = "lastname";
    /**
     * User name keys, kept separate from the generic "name" field.
     */
    public static final String JSON_FIELD_FIRSTNAME = "firstname";

}
