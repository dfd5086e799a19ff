/*
 * A registration screen that takes a phone number, a password with its confirmation, and an SMS
 * code. The get-code text asks Bmob to send a code to the typed number and reports the result with
 * a toast. The register button passes the four raw strings to UserModel.register. UserModel
 * validates them and reports through RegisterListener with an error type. On success, the screen
 * sets RESULT_OK and moves to MainActivity. All views are found in onCreate before the click
 * listeners that read them are attached.
 */
package com.example.yin.unique.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.RequestSMSCodeListener;

import com.example.yin.unique.R;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.util.RegisterListener;

public class RegisterActivity extends BaseActivity{

    private EditText etUserPhone;
    private EditText etPassword;
    private EditText etPasswordConfirm;
    private Button btnRegister;
    private EditText etCode;
    private TextView tvGetCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        etUserPhone = findViewById(R.id.et_register_phone);
        etPassword = findViewById(R.id.et_register_password);
        etPasswordConfirm = findViewById(R.id.et_password_confirm);
        btnRegister = findViewById(R.id.btn_register);
        etCode = findViewById(R.id.et_register_code);
        tvGetCode = findViewById(R.id.tv_get_code);

        // The code request does not depend on the register button. A user can request again, and
        // each click sends a new request.
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etUserPhone.getText().toString();
                // The phone number is passed to Bmob unchecked, along with the template name
                // "SMSCode". A toast tells whether the code was sent.
                BmobSMS.requestSMSCode(RegisterActivity.this, name, "SMSCode", new RequestSMSCodeListener() {
                    @Override
                    public void done(Integer integer, BmobException e) {
                        if(e == null){
                            Log.d("yzh", "验证码已发送");
                            Toast.makeText(RegisterActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(RegisterActivity.this, "验证码发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time, untrimmed.
                String userPhone = etUserPhone.getText().toString();
                String password = etPassword.getText().toString();
                String passwordConfirm = etPasswordConfirm.getText().toString();
                String code = etCode.getText().toString();

                // UserModel receives a context and the strings in this order: phone, code,
                // password, confirmation. The checks behind the error types below happen there.
                UserModel.getInstance(RegisterActivity.this).register(userPhone, code, password, passwordConfirm, new RegisterListener() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                        // The result is set before the switch to MainActivity, so an activity that
                        // started this one for a result gets RESULT_OK.
                        setResult(Activity.RESULT_OK);
                        startActivity(MainActivity.class,null,true);
                    }

                    @Override
                    public void onFail(int errorType,String s) {
                        // The input checks' types show the message unchanged, and REGISTER_FAIL adds
                        // a failure prefix. Any other type shows nothing.
                        switch (errorType){
                            case UserModel.USERNAME_EMPTY:
                                Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_SHORT).show();
                                break;
                            case UserModel.USER_PASSWORD_EMPTY:
                                Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_SHORT).show();
                                break;
                            case UserModel.USER_PASSWORD_CONFIRM_EMPTY:
                                Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_SHORT).show();
                                break;
                            case UserModel.USER_PASSWORD_CONFIRM_ERROR:
                                Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_SHORT).show();
                                break;
                            case UserModel.CODE_EMPTY:
                                Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_SHORT).show();
                                break;
                            case UserModel.REGISTER_FAIL:
                                Toast.makeText(RegisterActivity.this, "注册失败 " + s, Toast.LENGTH_SHORT).show();
                                break;
                                default: break;
                        }
                    }
                });
            }
        });
    }
}
