/*
 * Callback for a login attempt: success, or failure with an error code and message.
 */
package com.example.yin.unique.util;

public interface LoginListener {
    void onSuccess();
    void onFail(int errorCode, String errorMessage);
}
