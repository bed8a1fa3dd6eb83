/* Stand-in for Amazon GameCircle (not served by any registry): the callback a response handle answers,
 * on the main looper. */
package com.amazon.ags.api;

public interface AGResponseCallback<T extends RequestResponse> {
    void onComplete(T result);
}
