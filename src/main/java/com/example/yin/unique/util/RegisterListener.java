/*
 * Callback for a registration attempt: success, or failure with an error code and message.
 */
package com.example.yin.unique.util;

public interface RegisterListener {
    void onSuccess();

    void onFail(int errorCode, String errorMessage);
}
