/*
 * Immutable sign-up payload carrying email, password, country and language, each assigned once in
 * the constructor in parameter order.
 */
package pt.brarotor.eos.rest.api.requestobjects;

public class EOSSignUpRequestObject {

    public final String email;
    public final String password;

    public final String country;
    public final String language;

    public EOSSignUpRequestObject(String email, String password,
                                  String country, String language) {

        this.email = email;
        this.password = password;

        this.country = country;
        this.language = language;
    }

}
