/*
 * Turns SapiException codes from server calls into SyncExceptions with status-like codes, so sync
 * code can react by number. Each method returns normally when the exception is null, or when its
 * code is unmatched and genericError is false.
 */
package com.gallavio.sapisync;

import com.gallavio.sync.SyncException;
import com.gallavio.util.StringUtil;

class SapiSyncUtils {

    /**
     * NO_CONNECTION and HTTP-400 map to 406, PAPI-0000 to 500, HTTP-402 and HTTP-403 to 402 and
     * 403, the four SEC codes to 401, and CUS_0003 to 6. For example, an exception with code
     * SEC-1004 and an empty errorMessage throws 401 carrying the exception's own message.
     */
    public void processCommonSapiExceptions(SapiException e, String errorMessage, boolean genericError) throws SyncException {
        if (e != null) {
            String genericErrorMessage = errorMessage;
            if (StringUtil.isNullOrEmpty(genericErrorMessage)) {
                genericErrorMessage = "Generic server error";
            }

            if ("NO_CONNECTION".equals(e.getCode()) ||
                "HTTP-400".equals(e.getCode())) {
                // Here a null or empty errorMessage falls back to the exception's message, while
                // the 500 cases below fall back to the fixed generic text.
                throw new SyncException(406, StringUtil.isNullOrEmpty(errorMessage) ? e.getMessage() : errorMessage);
            }
            else if ("PAPI-0000".equals(e.getCode())) {
                throw new SyncException(500, genericErrorMessage);
            }
            else if ("HTTP-402".equals(e.getCode()) ) {
                throw new SyncException(402, e.getMessage());
            }
            else if ("HTTP-403".equals(e.getCode())) {
                throw new SyncException(403, e.getMessage());
            }
            else if ("SEC-1002".equals(e.getCode())) {
                throw new SyncException(401, StringUtil.isNullOrEmpty(errorMessage) ? e.getMessage() : errorMessage);
            }
            else if ("SEC-1004".equals(e.getCode())) {
                throw new SyncException(401, StringUtil.isNullOrEmpty(errorMessage) ? e.getMessage() : errorMessage);
            }
            else if ("SEC-1001".equals(e.getCode())) {
                throw new SyncException(401, StringUtil.isNullOrEmpty(errorMessage) ? e.getMessage() : errorMessage);
            }
            else if ("SEC-1003".equals(e.getCode())) {
                throw new SyncException(401, StringUtil.isNullOrEmpty(errorMessage) ? e.getMessage() : errorMessage);
            }
            else if ("CUS_0003".equals(e.getCode())) {
                throw new SyncException(6, e.getMessage());
            }
            else if (genericError) {
                throw new SyncException(500, genericErrorMessage);
            }
        }
    }

    /**
     * Only CUS_0003 is matched here; any other code becomes a 500 with the given or fixed generic
     * message when genericError is set.
     */
    public void processCustomSapiExceptions(SapiException e, String errorMessage, boolean genericError) throws SyncException {
        if (StringUtil.isNullOrEmpty(errorMessage)) {
            errorMessage = "Generic server error";
        }

        if (e != null) {
            if ("CUS_0003".equals(e.getCode())) {
                throw new SyncException(6, e.getMessage());
            }
            else if (genericError) {
                throw new SyncException(500, errorMessage);
            }
        }
    }

}
