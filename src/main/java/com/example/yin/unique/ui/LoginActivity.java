/*
 * Decides at start whether a session exists. With one, it connects the IM and opens MainActivity
 * at once; without one, it shows the login form. A successful login takes the same hand-over
 * through toMain. The register link starts RegisterActivity for a result, and a RESULT_OK answer
 * only connects the IM and closes this screen. In every path the IM connect uses the objectId of
 * the user that UserModel currently holds.
 */
package com.example.yin.unique.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.v3.exception.BmobException;

import com.example.yin.unique.R;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.util.LoginListener;

/**
 * The launcher: logs in by phone number and password, or hands over at once when a user is logged in.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Matched in onActivityResult, so results from other requests are ignored.
     */
    private static final int REQUEST_REGISTER = 1;

    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserModel.getInstance(this).getCurrentUser() != null) {
            toMain();
            // Returning before setContentView leaves the view fields null; no layout exists for
            // them to be used in.
            return;
        }
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.et_login_username);
        etPassword = findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_to_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The values are passed on unchecked; empty fields are left for login to report
                // through onFail.
                String username = etUsername.getText().toString();
                String password = etPassword.getText().toString();
                UserModel.getInstance(this).login(username, password, new LoginListener() {
                    @Override
                    public void onSuccess() {
                        toMain();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                        // The error text from UserModel is shown as is, and the form stays open so
                        // the user can try again.
                        Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.tv_to_register:
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RegisterActivity has already opened MainActivity; only the IM connection is left.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            connectIM();
            // Closes the login screen that still sits under the MainActivity RegisterActivity
            // opened.
            finish();
        }
    }

    private void toMain() {
        // The connect is asynchronous and its result is only logged, so a failed connect does not
        // stop MainActivity from opening.
        connectIM();
        startActivity(MainActivity.class, null, true);
    }

    private void connectIM() {
        BmobIM.connect(UserModel.getInstance().getCurrentUser().getObjectId(), new ConnectListener() {
            @Override
            public void done(String uid, BmobException e) {
                logD("connect " + uid + " : " + e);
            }
        });
    }
}
