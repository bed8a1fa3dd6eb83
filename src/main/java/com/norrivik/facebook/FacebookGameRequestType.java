/*
 * String constants naming the two game request kinds, send and ask.
 */
package com.norrivik.facebook;

public class FacebookGameRequestType {
    public final static String SEND_REQUEST_TYPE = "send";
    public final static String ASK_REQUEST_TYPE = "ask";
}
