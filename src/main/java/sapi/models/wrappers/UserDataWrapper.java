/*
 * Outer layer placing the generic wrapper under key user, so the profile sits at user.generic.
 */
package sapi.models.wrappers;

@SuppressWarnings("unused")
public class UserDataWrapper {

    private GenericUserDataWrapper user;

    public GenericUserDataWrapper getUser() {
        return user;
    }
}
