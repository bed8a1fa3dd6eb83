/* Stand-in for the Facebook SDK (not served by any registry): how LoginManager would sign in; the
 * stand-in login screen notes it and signs in the same way whatever it is. */
package com.facebook.login;

public enum LoginBehavior {
    /**
     * Only this value here, while the SDK's enum has more.
     */
    NATIVE_WITH_FALLBACK
}
