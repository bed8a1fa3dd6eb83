/*
 * String constants for permission names, each holding the exact permission string as its value.
 */
package com.norrivik.facebook;

public class FacebookPermission {
    public final static String FBPublicProfile = "public_profile";
    public final static String FBUserLikes = "user_likes";
    public final static String FBUserPosts = "user_posts";
    public final static String FBUserFriends = "user_friends";
    public final static String FBUserBirthday = "user_birthday";
    public final static String FBPublishActions = "publish_actions";
    public final static String FBUserLocation = "user_location";
    /**
     * The stored value is just email, without the user_ prefix that this constant's name carries.
     */
    public final static String FBUserEmail = "email";
}
