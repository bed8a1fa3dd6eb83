/* Stand-in for the Facebook SDK (not served by any registry): the result of the stand-in share
 * dialog, with the id of the post the share made in the Graph stand-in. */
package com.facebook.share;

/**
 * Only Result is held here, while the SDK's interface also declares methods.
 */
public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
