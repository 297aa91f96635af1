/*
 * Generic callback that delivers either a result of type T or a failure of type U.
 */
package com.teltario.camera2.callback;

public interface Callback<T, U> {
    void onResult(T result);
    void onFailure(U failure);
}
