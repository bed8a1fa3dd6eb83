/*
 * Connects a native engine to the Facebook Android SDK for login, Graph API queries, game
 * requests, invites and posts. Each operation takes an integer op_id and reports its outcome by
 * passing that id to one of three native methods: OnSuccess with a JSON string, OnFailed with a
 * code and message, or OnCancel. Login and dialog results go to FacebookCallbacks registered on
 * one CallbackManager, which is created in onCreate and fed by onActivityResult. Graph calls build
 * a GraphRequest whose callback turns the raw response into JSON, and they are executed
 * asynchronously on the UI thread through EngineGlobals. Apart from login, logout and checkToken,
 * each operation first needs a current, unexpired access token and otherwise fails with
 * FBNoAccessTokenCode.
 */
package com.norrivik.facebook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.norrivik.engine.EngineGlobals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBridge
{
    /**
     * Read permissions that login() requests. The constructor seeds this list with the
     * public-profile permission, and no code shown here changes it afterwards.
     */
    private List<String> mReadPermission = new ArrayList<>();
    /**
     * Shared by the login flows and by every dialog for their FacebookCallbacks. It stays null
     * until onCreate runs, so onActivityResult drops any results that arrive before then.
     */
    private CallbackManager mCallbackManager = null;

    /**
     * Tag that checkToken uses for its debug log line.
     */
    private String CLASS_TAG = "[FacebookBridge]";

    public FacebookBridge()
    {
        // The public profile is the one permission login() always asks for. getUserInfo("me") also
        // refuses to query when this permission has not been granted.
        mReadPermission.add(FacebookPermission.FBPublicProfile);
    }

    /**
     * Does no setup and always reports success. All real initialisation happens in onCreate.
     */
    public boolean init()
    {
        return true;
    }

    public void onCreate(Context context)
    {
        // Must run before login or any dialog method, because those register their callbacks on
        // this manager, and onActivityResult only forwards results when it exists.
        mCallbackManager = CallbackManager.Factory.create();
    }

    public void onStart(Context context)
    {

    }

    public void onStop(Context context)
    {

    }

    public void onPause(Context context)
    {

    }

    public void onResume(Context context)
    {

    }

    public void onDestroy(Context context)
    {

    }

    /**
     * The hosting activity has to forward its activity results here. The SDK's login and share
     * dialogs return their results this way, so without the forwarding no registered
     * FacebookCallback would ever fire and the op_id would never be reported.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mCallbackManager != null)
        {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Always reports through OnSuccess, even when no usable token exists. The caller reads
     * validity from the JSON flag rather than from a failure callback.
     */
    private void checkToken(final int op_id)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A token counts as valid only when it exists and has not expired. The same test guards
        // the other Graph and dialog operations.
        Boolean isValid = (token != null && !token.isExpired());
        if (isValid)
        {
            // Refreshes the SDK's cached Profile for the current token. Nothing is awaited, and
            // the reported result does not depend on it.
            Profile.fetchProfileForCurrentAccessToken();
        }

        // Produces exactly {"is_token_valid":true} or {"is_token_valid":false}, because
        // Boolean.toString yields bare JSON literals.
        String result = String.format("{\"%s\":%s}", "is_token_valid", isValid.toString());

        Log.d(CLASS_TAG, String.format("checkToken result: %s", result));
        OnSuccess(op_id, result);
    }

    /**
     * Starts an interactive login that asks for mReadPermission. The outcome arrives later through
     * the callback registered here, once onActivityResult delivers the activity result to
     * mCallbackManager.
     */
    private void login(final int op_id)
    {
        LoginManager mgr = LoginManager.getInstance();
        // Prefers the native Facebook app and falls back to the web login when the app is
        // unavailable.
        mgr.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        mgr.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // On success the reported payload is an empty object. The profile fetch only
                // refreshes the SDK cache for later use.
                Profile.fetchProfileForCurrentAccessToken();
                OnSuccess(op_id, "{}");
            }

            @Override
            public void onCancel() {
                OnCancel(op_id);
            }

            @Override
            public void onError(FacebookException error) {
                // Login errors always report error code 0, with the SDK's localized message as the
                // text.
                String msg = error.getLocalizedMessage();
                OnFailed(op_id, 0, msg);
            }
        });
        // Requires onCreate to have run first, so that the callback registered above is attached
        // to a real CallbackManager.
        mgr.logInWithReadPermissions(EngineGlobals.getMainActivity(), mReadPermission);
    }
    /**
     * Clears the SDK login state and reports success right away with an empty object. No network
     * round trip is awaited.
     */
    private void logout(final int op_id)
    {
        LoginManager mgr = LoginManager.getInstance();
        mgr.logOut();
        OnSuccess(op_id, "{}");
    }
    /**
     * Fetches a Graph node at path and reshapes the response into capitalised keys plus the
     * current token string. path must be non-null because of the equals check. Only "me" checks
     * permissions and requests the extra fields; any other path gets the base field list.
     */
    private void getUserInfo(final int op_id, String path)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.isExpired())
        {
            // The capacity of 1 is only a sizing hint, since only "fields" is stored.
            Bundle params = new Bundle(1);

            String extraFields = "";
            if (path.equals("me"))
            {
                // Each extra field carries its leading comma, so the fragments append directly to
                // the base list in the format below.
                extraFields = extraFields.concat(",token_for_business");
                Set<String> permissions = token.getPermissions();
                // Fails before any network call when the public profile permission is missing. In
                // that case the extra location and email fields are never considered.
                if (!permissions.contains(FacebookPermission.FBPublicProfile)) {
                    OnFailed(op_id, FacebookResponseErrorCodes.FBNoGrantedPermissionErrorCode, "No required permissions granted.");
                    return;
                }

                if (permissions.contains(FacebookPermission.FBUserLocation))
                    extraFields = extraFields.concat(",location");
                if (permissions.contains(FacebookPermission.FBUserEmail))
                    extraFields = extraFields.concat(",email");
            }
            // Example: for "me" with only the email permission granted, fields becomes
            // "id,name,locale,devices,gender,picture.width(256).height(256),token_for_business,email".
            params.putString("fields", String.format("id,name,locale,devices,gender,picture.width(256).height(256)%s", extraFields));

            final GraphRequest request = new GraphRequest(token, path, params, HttpMethod.GET, new GraphRequest.Callback()
            {
                @Override
                public void onCompleted(GraphResponse graphResponse)
                {
                    // A Graph error is passed through using Facebook's own error code and message
                    // rather than a local code.
                    FacebookRequestError error = graphResponse.getError();
                    if (error != null)
                    {
                        int code = error.getErrorCode();
                        String msg = error.getErrorMessage();
                        OnFailed(op_id, code, msg);
                    }
                    else
                    {
                        String strResponse = graphResponse.getRawResponse();
                        JSONObject result;
                        try
                        {
                            result = new JSONObject(strResponse);

                            // Drops the SDK's debug section before the needed keys are copied out.
                            result.remove("__debug__");
                            // Builds a new object so that only the known keys reach the engine,
                            // renamed for example name→Name, locale→Locale and
                            // token_for_business→BusinessId, while id stays lowercase.
                            JSONObject resultCopy = new JSONObject();
                            if (result.has("id"))
                                resultCopy.put("id", result.get("id"));
                            // Unlike the other keys, name is read without a has check. A response
                            // without a name throws JSONException, which the catch below reports
                            // as FBResultSerializationErrorCode.
                            resultCopy.put("Name", result.get("name"));

                            if (result.has("locale"))
                                resultCopy.put("Locale", result.get("locale"));
                            if (result.has("gender"))
                                resultCopy.put("Gender", result.get("gender"));
                            if (result.has("location"))
                                resultCopy.put("Location", result.get("location"));
                            if (result.has("devices"))
                                resultCopy.put("Devices", result.get("devices"));
                            if (result.has("picture"))
                            {
                                // Only the nested data object of picture is kept. For example,
                                // {"picture":{"data":{"url":...}}} becomes "Picture":{"url":...}.
                                JSONObject picture = (JSONObject) result.get("picture");
                                if (picture != null && picture.has("data"))
                                    resultCopy.put("Picture", picture.get("data"));
                            }

                            if (result.has("token_for_business"))
                                resultCopy.put("BusinessId", result.get("token_for_business"));

                            // requires email permission
                            if (result.has("email"))
                                resultCopy.put("Email", result.get("email"));

                            // Appends the raw token string of whatever token is current when the
                            // response arrives, under the key "token".
                            resultCopy.put("token", AccessToken.getCurrentAccessToken().getToken());

                            result = resultCopy;
                        }
                        catch (Exception e)
                        {
                            OnFailed(op_id, FacebookResponseErrorCodes.FBResultSerializationErrorCode, "Result serialization error.");
                            return;
                        }
                        // Only reached when every copy step succeeded. Any exception in the block
                        // above returns early with a serialization error instead.
                        OnSuccess(op_id, result.toString());
                    }
                }
            });

            // The request runs asynchronously on the UI thread, so this try only covers failures
            // while scheduling it. Network and parse failures come back through the callback.
            try
            {
                EngineGlobals.runInUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.executeAsync();
                    }
                });
            }
            catch (Exception e)
            {
                OnFailed(op_id, 0, "Request exception");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
        }
    }
    /**
     * Runs a plain GET on path with no query parameters and no permission check. It returns the
     * parsed response re-serialised as-is, without the key renaming that getUserInfo does.
     */
    private void getGroupInfo(final int op_id, String path)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.isExpired())
        {
            // With a null params bundle, Graph returns the node's default fields.
            final GraphRequest request = new GraphRequest(token, path, null, HttpMethod.GET, new GraphRequest.Callback()
            {
                @Override
                public void onCompleted(GraphResponse graphResponse)
                {
                    FacebookRequestError error = graphResponse.getError();
                    if (error != null)
                    {
                        int code = error.getErrorCode();
                        String msg = error.getErrorMessage();
                        OnFailed(op_id, code, msg);
                    }
                    else
                    {
                        String strResponse = graphResponse.getRawResponse();
                        JSONObject result;
                        try
                        {
                            result = new JSONObject(strResponse);
                        }
                        catch (Exception e)
                        {
                            OnFailed(op_id, FacebookResponseErrorCodes.FBResultSerializationErrorCode, "Result serialization error.");
                            return;
                        }
                        // Parsing and re-serialising ensures that the engine only ever receives a
                        // JSON object string.
                        OnSuccess(op_id, result.toString());
                    }
                }
            });

            try
            {
                EngineGlobals.runInUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.executeAsync();
                    }
                });
            }
            catch (Exception e)
            {
                OnFailed(op_id, 0, "Request exception");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
        }
    }

    /**
     * Lists the user's friends via me/friends and reshapes each entry with the same key renaming
     * that getUserInfo uses. The output is {"data":[...]}, without the token or business id that
     * getUserInfo adds.
     */
    private void getUserFriends(final int op_id)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.isExpired())
        {
            Bundle params = new Bundle();
            // Location is always requested here, and there is no permission check for it as there
            // is in getUserInfo.
            params.putString("fields", "id,name,locale,devices,gender,picture.width(256).height(256),location");

            final GraphRequest request = new GraphRequest(token, "me/friends", params, HttpMethod.GET, new GraphRequest.Callback()
            {
                @Override
                public void onCompleted(GraphResponse graphResponse)
                {
                    FacebookRequestError error = graphResponse.getError();
                    if (error != null)
                    {
                        OnFailed(op_id, error.getErrorCode(), error.getErrorMessage());
                    }
                    else
                    {
                        String strResponse = graphResponse.getRawResponse();
                        JSONObject result;
                        try
                        {
                            JSONObject originalResult = new JSONObject(strResponse);
                            result = new JSONObject();

                            originalResult.remove("__debug__");

                            // The response must contain a "data" array. When it is missing or has
                            // another type, the outer catch reports a serialization error.
                            JSONArray jsonFriends = (JSONArray) originalResult.get("data");

                            JSONArray friendsCache = new JSONArray();
                            for (int i = 0; i < jsonFriends.length(); ++i)
                            {
                                // A JSONException for a single friend, for example a missing name,
                                // skips the put below, so that friend is left out while the rest
                                // are still processed.
                                try
                                {
                                    JSONObject item = (JSONObject) jsonFriends.get(i);
                                    JSONObject itemCopy = new JSONObject();
                                    if (item != null)
                                    {
                                        if (item.has("id"))
                                            itemCopy.put("id", item.get("id"));
                                        itemCopy.put("Name", item.get("name"));

                                        if (item.has("locale"))
                                            itemCopy.put("Locale", item.get("locale"));
                                        if (item.has("gender"))
                                            itemCopy.put("Gender", item.get("gender"));
                                        if (item.has("location"))
                                            itemCopy.put("Location", item.get("location"));
                                        if (item.has("devices"))
                                            itemCopy.put("Devices", item.get("devices"));
                                        if (item.has("picture"))
                                        {
                                            JSONObject picture = (JSONObject) item.get("picture");
                                            if (picture != null && picture.has("data"))
                                                itemCopy.put("Picture", picture.get("data"));
                                        }
                                    }
                                    // An item that is null still adds an empty object, so the
                                    // output keeps one entry for it.
                                    friendsCache.put(itemCopy);
                                }
                                catch (JSONException e1)
                                {

                                }
                            }
                            // Only the reshaped array is returned; any other top-level keys in the
                            // original response, such as paging data, are not copied.
                            result.put("data", friendsCache);
                        }
                        catch (Exception e)
                        {
                            OnFailed(op_id, FacebookResponseErrorCodes.FBResultSerializationErrorCode, "Result serialization error.");
                            return;
                        }
                        // The result is serialised only after the whole array was built without an
                        // outer exception.
                        OnSuccess(op_id, result.toString());
                    }
                }
            });

            try
            {
                EngineGlobals.runInUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.executeAsync();
                    }
                });
            }
            catch (Exception e)
            {
                OnFailed(op_id, 0, "Request exception");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
        }
    }

    /**
     * Shows the SDK game-request dialog. actionTypeStr must be non-null. It maps the SEND and ASK
     * constants to their SDK action types, and any other value leaves the action type unset.
     * suggestions is optional. Success reports the request id in the same {"data":[{"id":...}]}
     * shape that postFeed uses.
     */
    private void sendGameRequest(final int op_id, String actionTypeStr, String title, String message, ArrayList<String> suggestions)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.isExpired())
        {
            GameRequestContent.Builder builder = new GameRequestContent.Builder();

            GameRequestContent.ActionType actionType = null;
            // The comparison is exact string equality against the FacebookGameRequestType
            // constants.
            if (actionTypeStr.equals(FacebookGameRequestType.SEND_REQUEST_TYPE))
                actionType = GameRequestContent.ActionType.SEND;
            else if (actionTypeStr.equals(FacebookGameRequestType.ASK_REQUEST_TYPE))
                actionType = GameRequestContent.ActionType.ASKFOR;

            builder.setTitle(title);
            builder.setMessage(message);
            if (actionType != null)
                builder.setActionType(actionType);

            if (suggestions != null)
                builder.setSuggestions(suggestions);

            final GameRequestContent requestContent = builder.build();

            // The dialog is bound to the engine's main activity, and its result returns through
            // onActivityResult to mCallbackManager.
            GameRequestDialog requestDialog = new GameRequestDialog(EngineGlobals.getMainActivity());
            requestDialog.registerCallback(mCallbackManager,
                    new FacebookCallback<GameRequestDialog.Result>()
                    {
                        public void onSuccess(GameRequestDialog.Result result)
                        {
                            // Example: a request id of 123 produces {"data":[{"id":"123"}]}. The
                            // id is inserted unescaped.
                            String response = String.format("{\"data\":[{\"id\":\"%s\"}]}", result.getRequestId());
                            OnSuccess(op_id, response);
                        }

                        public void onCancel()
                        {
                            OnCancel(op_id);
                        }

                        public void onError(FacebookException error)
                        {
                            String msg = error.getLocalizedMessage();
                            OnFailed(op_id, 0, msg);
                        }
                    }
            );
            // When canShow rejects the content, the operation fails at once with
            // FBGameRequestErrorCode and no dialog appears.
            if (requestDialog.canShow(requestContent))
            {
                requestDialog.show(requestContent);
            }
            else
            {
                OnFailed(op_id, FacebookResponseErrorCodes.FBGameRequestErrorCode, "Game request cannot be showing.");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
        }
    }

    /**
     * Shows an app-invite dialog for the given app link and preview image URL. Success carries no
     * data, and failures from the dialog report code 0.
     */
    private void sendInviteRequest(final int op_id, String applink, String previewImage)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.isExpired())
        {
            // Both URLs are passed to the builder exactly as the caller supplied them.
            final AppInviteContent requestContent = (new AppInviteContent.Builder())
                    .setApplinkUrl(applink)
                    .setPreviewImageUrl(previewImage)
                    .build();

            AppInviteDialog inviteDialog = new AppInviteDialog(EngineGlobals.getMainActivity());
            inviteDialog.registerCallback(mCallbackManager,
                    new FacebookCallback<AppInviteDialog.Result>()
                    {
                        public void onSuccess(AppInviteDialog.Result result)
                        {
                            OnSuccess(op_id, "{}");
                        }

                        public void onCancel()
                        {
                            OnCancel(op_id);
                        }

                        public void onError(FacebookException error)
                        {
                            String msg = error.getLocalizedMessage();
                            OnFailed(op_id, 0, msg);
                        }
                    }
            );
            // When canShow is false, the operation fails with FBInviteRequestErrorCode and no
            // dialog is shown.
            if (inviteDialog.canShow(requestContent))
            {
                inviteDialog.show(requestContent);
            }
            else
            {
                OnFailed(op_id, FacebookResponseErrorCodes.FBInviteRequestErrorCode, "Unable to send shared content.");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
        }
    }

    /**
     * Sends an arbitrary Graph request with string fields as parameters. When some listed
     * permission is missing, it runs one login asking for those permissions and then calls itself
     * again with loginRetried set to true. That flag limits the login to a single attempt; a
     * second shortfall fails with FBNoGrantedPermissionErrorCode.
     */
    private void sendCustomRequest(final int op_id, final String path, final Map<String, String> fields, final String method, final ArrayList<String> permissions, final boolean loginRetried)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token == null || token.isExpired())
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
            return;
        }
        // Starts as true, so a null or empty permission list counts as fully granted.
        boolean userPermissionsGranted = true;
        if (permissions != null)
        {
            Set<String> userPerm = token.getPermissions();

            for (String perm : permissions)
            {
                // Example: with permissions [a,b] and a granted token holding only a, the loop
                // ends with false, which triggers the login branch or the final failure.
                userPermissionsGranted = userPermissionsGranted && userPerm.contains(perm);
            }
        }

        HttpMethod httpMethod;
        // The match is case-sensitive: null, empty and "GET" map to GET, and a value such as "get"
        // falls through to the invalid-method failure.
        if (method == null || method.isEmpty() || method.equals("GET"))
            httpMethod = HttpMethod.GET;
        else if (method.equals("POST"))
            httpMethod = HttpMethod.POST;
        else if (method.equals("DELETE"))
            httpMethod = HttpMethod.DELETE;
        else
        {
            // An unknown method fails before any permission login is attempted.
            OnFailed(op_id, 0, "Invalid http method." );
            return;
        }

        if( userPermissionsGranted )
        {
            // An empty map leaves params null, which sends the request without any parameters.
            Bundle params = null;
            if (fields != null && fields.size() > 0)
            {
                params = new Bundle(fields.size());
                Set<Map.Entry<String, String>> entries = fields.entrySet();
                for (Map.Entry<String, String> entry : entries)
                {
                    params.putString(entry.getKey(), entry.getValue());
                }
            }
            // The callback passes Graph errors through and otherwise returns the parsed response
            // unchanged.
            final GraphRequest request = new GraphRequest(token, path, params, httpMethod, new GraphRequest.Callback()
            {
                @Override
                public void onCompleted(GraphResponse graphResponse)
                {
                    FacebookRequestError error = graphResponse.getError();
                    if (error != null)
                    {
                        OnFailed(op_id, error.getErrorCode(), error.getErrorMessage());
                    }
                    else
                    {
                        String strResponse = graphResponse.getRawResponse();
                        JSONObject result;
                        try
                        {
                            result = new JSONObject(strResponse);
                        }
                        catch (Exception e)
                        {
                            OnFailed(op_id, FacebookResponseErrorCodes.FBResultSerializationErrorCode, "Result serialization error.");
                            return;
                        }
                        OnSuccess(op_id, result.toString());
                    }
                }
            });

            try
            {
                // Only failures while scheduling the request are caught here. Request failures are
                // reported by the callback above.
                EngineGlobals.runInUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.executeAsync();
                    }
                });
            }
            catch (Exception e)
            {
                OnFailed(op_id, 0, "Request exception");
            }
        }
        else if( !loginRetried )
        {
            // Starts a login limited to the missing request's permission list. The callback is
            // registered on the shared LoginManager and mCallbackManager, just as login() does.
            LoginManager mgr = LoginManager.getInstance();
            FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    // Retries the identical request with loginRetried set to true. If the user
                    // still declines a permission, the retry ends in the final else branch instead
                    // of prompting again.
                    sendCustomRequest(op_id, path, fields, method, permissions, true);
                }

                @Override
                public void onCancel()
                {
                    OnCancel(op_id);
                }

                @Override
                public void onError(FacebookException error)
                {
                    // Any login error is reported as a permission failure rather than with the
                    // SDK's own message.
                    OnFailed(op_id, FacebookResponseErrorCodes.FBNoGrantedPermissionErrorCode, "No required permissions granted.");
                }
            };
            mgr.registerCallback(mCallbackManager, loginCallback);

            try
            {
                // GET requests ask for read permissions, while POST and DELETE ask for publish
                // permissions.
                if (httpMethod.equals(HttpMethod.GET))
                {
                    mgr.logInWithReadPermissions(EngineGlobals.getMainActivity(), permissions);
                }
                else
                {
                    mgr.logInWithPublishPermissions(EngineGlobals.getMainActivity(), permissions);
                }
            }
            catch (Exception e)
            {
                // Covers exceptions thrown synchronously when the login starts, which the message
                // attributes to a requested permission.
                OnFailed(op_id, 0, "Exception during login process. Probably invalid permission requested.");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoGrantedPermissionErrorCode, "No required permissions granted.");
        }
    }

    /**
     * Opens the share dialog for a link post with an optional quote and an optional hashtag. link
     * must be non-null, but it may be empty. Success reports the post id in the
     * {"data":[{"id":...}]} shape.
     */
    private void postFeed(final int op_id, String link, String quote, String hashtag)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.isExpired())
        {
            ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder();

            if (quote != null)
                contentBuilder.setQuote(quote);

            if (hashtag != null)
            {
                ShareHashtag shareHashtag = (new ShareHashtag.Builder()).setHashtag(hashtag).build();
                contentBuilder.setShareHashtag(shareHashtag);
            }

            // An empty link adds no content URL, so only the quote and the hashtag are shared.
            if (!link.isEmpty())
            {
                Uri content = Uri.parse(link);
                contentBuilder.setContentUrl(content);
            }

            ShareLinkContent requestContent = contentBuilder.build();

            // Unlike the other dialogs, this one is bound to the engine's current top activity
            // rather than the main activity.
            ShareDialog shareDialog = new ShareDialog(EngineGlobals.getCurrentTopActivity());

            shareDialog.registerCallback(mCallbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        public void onSuccess(Sharer.Result result) {
                            // The post id is inserted without escaping. If the SDK returns a null
                            // id, the formatted text contains "null" inside the quotes.
                            String response = String.format("{\"data\":[{\"id\":\"%s\"}]}", result.getPostId());

                            OnSuccess(op_id, response);
                        }

                        public void onCancel() {
                            OnCancel(op_id);
                        }

                        public void onError(FacebookException error) {
                            String msg = error.getLocalizedMessage();
                            OnFailed(op_id, 0, msg);
                        }
                    }
            );
            // When canShow is false, the operation fails with FBShareErrorCode.
            if (shareDialog.canShow(requestContent))
            {
                // The web share mode is forced, so the native Facebook app's share flow is not
                // used.
                shareDialog.show(requestContent, ShareDialog.Mode.WEB);
            } else
            {
                OnFailed(op_id, FacebookResponseErrorCodes.FBShareErrorCode, "Invite request cannot be showing.");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
        }
    }
    /**
     * Posts an achievement to me/achievements. It first requires the publish-actions permission on
     * the current token and fails with FBNoGrantedPermissionErrorCode without it. Unlike
     * sendCustomRequest, it never starts a login to obtain the permission.
     */
    private void postAchievement(final int op_id, String achievement)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.isExpired())
        {
            boolean hasPermission = token.getPermissions().contains(FacebookPermission.FBPublishActions);
            if (hasPermission)
            {
                Bundle params = new Bundle(1);
                // The achievement string is sent unchanged as the single "achievement" POST
                // parameter.
                params.putString("achievement", achievement);

                final GraphRequest request = new GraphRequest(token, "me/achievements", params, HttpMethod.POST, new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse graphResponse)
                    {
                        FacebookRequestError error = graphResponse.getError();
                        if (error != null)
                        {
                            OnFailed(op_id, error.getErrorCode(), error.getErrorMessage());
                        }
                        else
                        {
                            String strResponse = graphResponse.getRawResponse();
                            JSONObject result;
                            try
                            {
                                result = new JSONObject(strResponse);
                            }
                            catch (Exception e)
                            {
                                OnFailed(op_id, FacebookResponseErrorCodes.FBResultSerializationErrorCode, "Result serialization error.");
                                return;
                            }
                            OnSuccess(op_id, result.toString());
                        }
                    }
                });

                try
                {
                    EngineGlobals.runInUIThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request.executeAsync();
                        }
                    });
                }
                catch (Exception e)
                {
                    OnFailed(op_id, 0, "Request exception");
                }
            }
            else
            {
                OnFailed(op_id, FacebookResponseErrorCodes.FBNoGrantedPermissionErrorCode, "No required permissions granted.");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
        }
    }

    /**
     * Posts a story by POSTing params to a path built from actionName and objectName. Like
     * postAchievement, it requires the publish-actions permission and does not prompt for it.
     */
    private void postStory(final int op_id, String actionName, String objectName, Map<String, String> params)
    {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null && !token.isExpired())
        {
            boolean hasPermission = token.getPermissions().contains(FacebookPermission.FBPublishActions);

            if (hasPermission)
            {
                // The two names are concatenated with no separator, so the caller supplies any
                // separator. For example, "abc" and "def" give "me/abcdef".
                String path = String.format("me/%s%s", actionName, objectName);

                Bundle postParams = null;
                // A null or empty params map sends the POST without a body of parameters.
                if (params != null && params.size() > 0)
                {
                    postParams = new Bundle(params.size());
                    Set<Map.Entry<String, String>> entries = params.entrySet();
                    for (Map.Entry<String, String> entry : entries)
                    {
                        postParams.putString(entry.getKey(), entry.getValue());
                    }
                }

                final GraphRequest request = new GraphRequest(token, path, postParams, HttpMethod.POST, new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse graphResponse)
                    {
                        FacebookRequestError error = graphResponse.getError();
                        if (error != null)
                        {
                            OnFailed(op_id, error.getErrorCode(), error.getErrorMessage());
                        }
                        else
                        {
                            String strResponse = graphResponse.getRawResponse();
                            JSONObject result;
                            try
                            {
                                result = new JSONObject(strResponse);
                            }
                            catch (Exception e)
                            {
                                OnFailed(op_id, FacebookResponseErrorCodes.FBResultSerializationErrorCode, "Result serialization error.");
                                return;
                            }
                            OnSuccess(op_id, result.toString());
                        }
                    }
                });

                try
                {
                    EngineGlobals.runInUIThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request.executeAsync();
                        }
                    });
                }
                catch (Exception e)
                {
                    OnFailed(op_id, 0, "Request exception");
                }
            }
            else
            {
                OnFailed(op_id, FacebookResponseErrorCodes.FBNoGrantedPermissionErrorCode, "No required permissions granted.");
            }
        }
        else
        {
            OnFailed(op_id, FacebookResponseErrorCodes.FBNoAccessTokenCode, "No active access token found.");
        }
    }


    /**
     * Implemented in native code; data is a JSON object string.
     */
    private native void OnSuccess(int op_id, String data);

    /**
     * Implemented in native code. error_num is either a Graph error code, a
     * FacebookResponseErrorCodes value, or 0 for SDK dialog, login or scheduling errors.
     */
    private native void OnFailed(int op_id, int error_num, String message);

    /**
     * Implemented in native code; reports that the user dismissed a login or dialog flow for
     * op_id.
     */
    private native void OnCancel(int op_id);
}
