/*
 * Carries a trailer name in a public field; no constructor or accessor sets it, so it is read and
 * written directly.
 */
package eu.ralvara.app.event;

public class LoginTrailerNameEvent {

    public String mTrailername;

}
