/*
 * Nests the user profile under the JSON key generic.
 */
package sapi.models.wrappers;

import sapi.models.request.UserDataRequest;

public class GenericUserDataWrapper {

    private UserDataRequest generic;

    public UserDataRequest getGeneric() {
        return generic;
    }
}
