/* Stand-in for the Helpshift SDK (not served by any registry): the error Core.install throws for bad input. */
package com.helpshift.exceptions;

public class InstallException extends Exception {

    private static final long serialVersionUID = 1L;

    public InstallException(String message) {
        super(message);
    }
}
