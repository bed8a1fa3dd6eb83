/* Stand-in for the Facebook SDK (not served by any registry): the exception its login, dialog and
 * Graph stand-ins report errors with. */
package com.facebook;

public class FacebookException extends RuntimeException {
    /**
     * Only a message constructor here; the SDK's exception also has constructors that take a
     * cause.
     */
    public FacebookException(String message) {
        super(message);
    }
}
