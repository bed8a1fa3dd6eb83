/* Stand-in for the Parse Android SDK (a plain in-process stand-in): the error a Parse call answers with, with its code. */
package com.parse;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int OBJECT_NOT_FOUND = 101;
    public static final int INVALID_CLASS_NAME = 103;
    public static final int USERNAME_MISSING = 200;
    public static final int PASSWORD_MISSING = 201;
    public static final int USERNAME_TAKEN = 202;

    private final int code;

    public ParseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
