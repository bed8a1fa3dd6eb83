/* Stand-in for the Facebook Graph API behind the Facebook SDK stand-in (no service can be reached
 * here): an in-memory graph. "me" answers the node of the token's user (the account the stand-in
 * login signed in), "me/friends" the friends a run or test added, other GET paths the nodes added
 * with putNode; POST stores the parameters it is sent as a new node and answers its id; DELETE
 * removes a node; an unknown path, a missing or an expired token answer a FacebookRequestError.
 * Each request is logged under "Facebook" and kept in a request log. */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Graph {
    /** What one POST sent: the path, the id it was given and its parameters. */
    public static final class Post {
        private final String path;
        private final String id;
        private final Bundle params;

        Post(String path, String id, Bundle params) {
            this.path = path;
            this.id = id;
            this.params = params;
        }

        public String getPath() {
            return path;
        }

        public String getId() {
            return id;
        }

        public Bundle getParams() {
            return new Bundle(params);
        }
    }

    private static final Map<String, JSONObject> nodes = new HashMap<>();
    private static final List<JSONObject> friends = new ArrayList<>();
    private static final List<Post> posts = new ArrayList<>();
    private static final List<String> requests = new ArrayList<>();
    private static long nextId = 1000000001L;

    private Graph() {
    }

    /** Adds or replaces the node that GET path answers (e.g. a user id, a group id, "me/albums"). */
    public static synchronized void putNode(String path, JSONObject node) {
        nodes.put(strip(path), copy(node));
    }

    /** The node at path (a copy), or null. */
    public static synchronized JSONObject getNode(String path) {
        JSONObject node = nodes.get(strip(path));
        return node != null ? copy(node) : null;
    }

    /** Adds a friend (id, name, locale, picture, ...) to what "me/friends" answers. */
    public static synchronized void addFriend(JSONObject friend) {
        friends.add(copy(friend));
    }

    /** Every POST the graph took, in order. */
    public static synchronized List<Post> getPosts() {
        return new ArrayList<>(posts);
    }

    /** Every request the graph was sent, as "METHOD path", in order. */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Waits until every executeAsync request has been answered and its callback posted to the main looper. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        return GraphRequest.awaitIdle(timeoutMillis);
    }

    /** Forgets the nodes, friends, posts and request log, and signs out (no token, no profile). */
    public static void reset() {
        synchronized (Graph.class) {
            nodes.clear();
            friends.clear();
            posts.clear();
            requests.clear();
        }
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    static synchronized GraphResponse answer(AccessToken token, String graphPath, Bundle params, HttpMethod method) {
        String path = strip(graphPath);
        requests.add(method + " " + path);
        android.util.Log.i("Facebook", "graph " + method + " " + path + " " + describe(params));

        if (token == null) {
            return path.equals("me") || path.startsWith("me/")
                    ? error(2500, "An active access token must be used to query information about the current user.")
                    : error(104, "An access token is required to request this resource.");
        }
        if (token.isExpired()) {
            return error(190, "Error validating access token: Session has expired.");
        }
        String resolved = path;
        if (path.equals("me") || path.startsWith("me/")) {
            resolved = token.getUserId() + path.substring(2);
        }

        switch (method) {
            // Any POST, whatever its path, becomes a new node answered by its id; in the Graph
            // API, what a POST does depends on the edge it is sent to.
            case POST: {
                String id = String.valueOf(nextId++);
                JSONObject node = new JSONObject();
                try {
                    for (String key : params.keySet()) {
                        node.put(key, JSONObject.wrap(params.get(key)));
                    }
                    node.put("id", id);
                } catch (JSONException e) {
                    return error(100, "Invalid parameter: " + e.getMessage());
                }
                nodes.put(id, node);
                posts.add(new Post(path, id, new Bundle(params)));
                return ok("{\"id\":" + JSONObject.quote(id) + "}");
            }
            case DELETE: {
                JSONObject removed = nodes.remove(path);
                if (removed == null) {
                    removed = nodes.remove(resolved);
                }
                if (removed == null) {
                    return unknownPath(path);
                }
                return ok("{\"success\":true}");
            }
            default: {
                String fields = params.getString("fields");
                JSONObject node = nodes.get(path);
                if (node == null) {
                    node = nodes.get(resolved);
                }
                if (node != null) {
                    return ok(select(node, fields).toString());
                }
                // Answers every added friend at once, with no paging or summary, unlike the Graph
                // API, which pages its lists.
                if (resolved.equals(token.getUserId() + "/friends")) {
                    JSONArray data = new JSONArray();
                    for (JSONObject friend : friends) {
                        data.put(select(friend, fields));
                    }
                    return ok("{\"data\":" + data + "}");
                }
                return unknownPath(path);
            }
        }
    }

    private static GraphResponse ok(String body) {
        android.util.Log.i("Facebook", "graph answer " + body);
        return new GraphResponse(body, null);
    }

    private static GraphResponse error(int code, String message) {
        FacebookRequestError error = new FacebookRequestError(code, "OAuthException", message);
        android.util.Log.i("Facebook", "graph error " + error);
        return new GraphResponse(error.toJson(), error);
    }

    private static GraphResponse unknownPath(String path) {
        int slash = path.indexOf('/');
        if (slash >= 0) {
            return error(2500, "Unknown path components: " + path.substring(slash));
        }
        return error(803, "(#803) Some of the aliases you requested do not exist: " + path);
    }

    /** The node cut down to the requested fields ("id" always kept); all of it when none are named. */
    private static JSONObject select(JSONObject node, String fields) {
        if (fields == null || fields.trim().isEmpty()) {
            return copy(node);
        }
        JSONObject out = new JSONObject();
        try {
            if (node.has("id")) {
                out.put("id", node.get("id"));
            }
            // Only top-level names count: modifiers and nested fields such as picture.width(256)
            // or friends{name} are dropped, so the stored value is answered whole, where the Graph
            // API would shape it.
            for (String name : fieldNames(fields)) {
                if (node.has(name)) {
                    out.put(name, node.get(name));
                }
            }
            return new JSONObject(out.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "id,name,picture.width(256).height(256),friends{name}" -> id, name, picture, friends. */
    private static List<String> fieldNames(String fields) {
        List<String> names = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(' || c == '{') {
                depth++;
            } else if (c == ')' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String field = current.toString().trim();
                int end = field.length();
                for (int j = 0; j < field.length(); j++) {
                    char f = field.charAt(j);
                    if (f == '.' || f == '(' || f == '{') {
                        end = j;
                        break;
                    }
                }
                if (end > 0) {
                    names.add(field.substring(0, end));
                }
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        return names;
    }

    private static String strip(String path) {
        String p = path != null ? path.trim() : "";
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static JSONObject copy(JSONObject node) {
        try {
            return new JSONObject(node.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Bundle params) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder("{");
        for (String key : keys) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.append('}').toString();
    }
}
