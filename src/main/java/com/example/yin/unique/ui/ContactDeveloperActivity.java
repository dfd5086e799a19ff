/*
 * Displays the activity_contact_developer layout and adds no handlers or state beyond what
 * BaseActivity provides.
 */
package com.example.yin.unique.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.example.yin.unique.R;

public class ContactDeveloperActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_developer);
    }
}
