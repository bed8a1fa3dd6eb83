/* Stand-in for the Facebook SDK (not served by any registry): the callback that login and the
 * dialogs answer through, from CallbackManager.onActivityResult. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
