/*
 * Immutable username and password pair for a login request, set once by the constructor.
 */
package pt.brarotor.eos.rest.api.requestobjects;

public class EOSLoginRequestObject {

    public final String username;
    public final String password;

    public EOSLoginRequestObject(String username, String password) {
        this.username = username;
        this.password = password;
    }

}
