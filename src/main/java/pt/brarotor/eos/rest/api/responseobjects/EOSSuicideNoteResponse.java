/*
 * Serializable holder for a date_reached flag and two platform links, one for iOS and one for
 * Android, all fixed in the constructor.
 */
package pt.brarotor.eos.rest.api.responseobjects;

import java.io.Serializable;

public class EOSSuicideNoteResponse implements Serializable {

    public final boolean date_reached;
    public final String ios_link;
    public final String android_link;

    public EOSSuicideNoteResponse(boolean date_reached, String ios_link,
                                  String android_link) {
        this.date_reached = date_reached;
        this.ios_link = ios_link;
        this.android_link = android_link;
    }

}
