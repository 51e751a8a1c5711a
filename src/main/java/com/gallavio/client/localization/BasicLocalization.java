package com.gallavio.client.localization;

import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keys are built on top of getLanguage, and a key counts as missing when getLanguage returns it
 * unchanged.
 */
public abstract class BasicLocalization implements Localization {
    
    private static final String TAG_LOG = BasicLocalization.class.getSimpleName();
    
    // Separator for items in lists
    public static final String LIST_TEMPLATE_SEPARATOR = "__";
    
    protected String getContextSuffix(String context) {
        // A null or empty context adds nothing, and "x" becomes "__x".
        return StringUtil.isNotNullNorEmpty(context) ? LIST_TEMPLATE_SEPARATOR + context : "";
    }
    
    
    /**
     * Gets a string from the error code
     *
     * @param errorCode the error code
     */
    @Override
    public String getLanguageWithErrorCode(String errorCode) {
        return getLanguageWithErrorCode(errorCode, null);
    }
     
    /**
     * Gets a string from the error code
     *
     * @param errorCode the error code
     * @param context the context suffix, or null
     */
    @Override
    public String getLanguageWithErrorCode(String errorCode, String context) {
        // errorCode must not be null. For example, "HTTP-401" with context "upload" looks up
        // "user_message_for_error__HTTP_401__upload".
        String fixedErrorCode = errorCode.replace("-",  "_");
        String key = USER_MESSAGE_FOR_ERROR_PREFIX + fixedErrorCode + getContextSuffix(context);
        String message = getLanguage(key);
        // If the specific message is missing, the generic error message for the same context is
        // used.
        if(message.equals(key)) {
            message = getLanguageGenericErrorWithContext(context);
        }
        return message;
    }
    
    @Override
    public String getLanguageGenericErrorWithContext(String context) {
        return getLanguage(USER_MESSAGE_FOR_ERROR_PREFIX + "generic" + getContextSuffix(context));
    }

    /**
     * Loads all the values of a list identified by key
     * @param key
     */
    @Override
    public List<String> getLanguageList(String key) {
        ArrayList<String> result = new ArrayList<String>();
        int i = 0;
        // Entries are read from key__0 upward and reading stops at the first missing index. A
        // missing key__0 gives an empty list, and with key__0 and key__2 only the first is
        // returned.
        while (isKeyPresent(getListTemplate(key, i))) {
            result.add(getLanguage(getListTemplate(key, i)));
            i++;
        }
        return result;
    }

    private boolean isKeyPresent(String key) { 
        return !getLanguage(key).equals(key);
    }

    protected String getListTemplate(String key, int i) {
        // For example, key "tips" and index 3 give "tips__3".
        StringBuffer builder = new StringBuffer(key).append(LIST_TEMPLATE_SEPARATOR).append(i);
        return builder.toString();
    }

    /**
     * Get the translation of the string identified by key,
     * choosing the template based on the tag name and on the
     * number of elements expressed by numItems.
     * The template must be key__{NUMBER OF ELEMENT} if no tag is
     * specified or key__{TAG_NAME}_{NUMBER OF ELEMENT} otherwise.
     *
     * @param key
     * @param tagName
     * @param numItems
     * @param numValid
     * @return the translated template
     */
    protected String getTemplate(String key, String tagName, int numItems, boolean numValid) {
        // When numValid is false, numItems is ignored and no count suffix is added.
        String num = null;
        // Compute the suffix
        if (numValid) {
            // 0 => 0, 1 => 1, 2 => 2, n => any number >2
            if (numItems == 0) {
                num = "0";
            } else if (numItems == 1) {
                num = "1";
            } else if (numItems == 2) {
                num = "2";
            } else {
                num = "n";
            }
        }

        StringBuffer newKey = new StringBuffer(key);
        String value = key;
        // With both a tag and a count the key is key__tag_num, for example "files__photo_n" for
        // tag "photo" and 3 items.
        if (StringUtil.isNotNullNorEmpty(tagName) && (num != null)) {
            // Append the tag name
            newKey.append(LIST_TEMPLATE_SEPARATOR).append(tagName).append("_").append(num);
            value = getLanguage(newKey.toString());
            if (value.equals(newKey.toString())) {
                StringBuffer newKey1 = new StringBuffer(key);
                newKey1.append(LIST_TEMPLATE_SEPARATOR).append(tagName).append("_").append(num);
                getLanguage(newKey1.toString());

                newKey = new StringBuffer(key).append(LIST_TEMPLATE_SEPARATOR).append(tagName);
                value = getLanguage(newKey.toString());

            }

        } else if (num != null) {
            // No tag name, just append the number
            newKey.append(LIST_TEMPLATE_SEPARATOR).append(num);
            value = getLanguage(newKey.toString());

        }  else if (StringUtil.isNotNullNorEmpty(tagName)) {
            // No number, just append the tag name
            newKey.append(LIST_TEMPLATE_SEPARATOR).append(tagName);
            value = getLanguage(newKey.toString());
        }

        // A missing template falls back to the translation of the plain key.
        if (value.equals(newKey.toString())){
            // The requested template doesn't exist, get the template for the
            // generic number
            value = getLanguage(key);
        }
        return value;
    }

    /**
     * Get the string identified by "key" having a suffix mediaType. The format
     * is key__mediaType
     *
     * @param key
     * @param mediaType
     */
    @Override
    public String getLanguageWithMediaType(String key, String mediaType) {
        return getLanguage(key + LIST_TEMPLATE_SEPARATOR + mediaType);
    }
    
    @Override
    public String getLanguageWithSuffixes(String key, String ... suffixes) {
        // The last suffix is dropped until a key resolves. For example, ("msg", "a", "b") tries
        // msg__a__b, then msg__a, then msg. If all of them are missing, the bare key is returned.
        String completeKey = computeCompleteKey(key, suffixes);
        String result = getLanguage(completeKey);
        
        if(result.equals(completeKey)
                && suffixes.length > 0) {
            result = getLanguageWithSuffixes(key, Arrays.copyOfRange(suffixes, 0, suffixes.length - 1));
        }
        
        return result;
    }
    
    private String computeCompleteKey(String key, String ... suffixes) {
        String result = key;
        for(String suff: suffixes){
            result += LIST_TEMPLATE_SEPARATOR + suff;
        }
        
        return result;
    }
}
