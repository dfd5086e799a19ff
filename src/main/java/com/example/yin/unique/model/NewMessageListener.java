/*
 * Observer callback; upDate receives whatever event object the subject passes.
 */
package com.example.yin.unique.model;

public interface NewMessageListener {

    void upDate(Object event);
}
