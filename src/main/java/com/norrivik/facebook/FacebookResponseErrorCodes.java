/*
 * Integer error codes grouped by hundreds: 1000 and 1010 for token and nil results, 1100s for
 * serialization and permissions, then 1200 invites, 1300 game requests, 1400 sharing.
 */
package com.norrivik.facebook;

public class FacebookResponseErrorCodes {
    public final static int FBNoAccessTokenCode = 1000;
    public final static int FBRequestResultNilCode = 1010;
    public final static int FBResultSerializationErrorCode = 1100;
    public final static int FBNoGrantedPermissionErrorCode = 1101;
    public final static int FBInviteRequestErrorCode = 1200;
    public final static int FBGameRequestErrorCode = 1300;
    public final static int FBShareErrorCode = 1400;
}
