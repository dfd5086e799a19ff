/*
 * Callback for an update: success carries a username, and failure carries an error message.
 */
package com.example.yin.unique.util;

public interface MyUpDateListener {
    void onSuccess(String username);

    void onFail(String errorMessage);
}
