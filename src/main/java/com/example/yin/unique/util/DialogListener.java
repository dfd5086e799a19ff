/*
 * Callback pair reporting whether a dialog ended with the positive or the negative choice.
 */
package com.example.yin.unique.util;

public interface DialogListener {
    void onPositive();
    void onNegative();
}
