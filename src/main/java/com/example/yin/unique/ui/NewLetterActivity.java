/*
 * A screen for writing one letter to the current user's uniquer. onCreate starts a private
 * conversation asynchronously, registers MainFragment's shared instance as the listener, and binds
 * the views. Sending needs confirmation in a dialog, and the conversation set by the callback must
 * exist first. A successful send stores "last_time" in the "data" preferences, which MainFragment
 * checks for its one-letter-per-day gate. It then clears the text, hands the sent message to the
 * listener, and closes the screen.
 */
package com.example.yin.unique.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.Letter;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.NewMessageListener;
import com.example.yin.unique.model.NewMessageSubject;
import com.example.yin.unique.model.UserModel;

public class NewLetterActivity extends BaseActivity implements View.OnClickListener,NewMessageSubject {

    private EditText etLetter;
    /**
     * Read once in onCreate from the current user, and used to build the conversation.
     */
    private User uniquer;
    private BmobIMConversation rawConversation;
    private BmobIMConversation conversation;
    /**
     * Holds a single listener, so a later registerListener call replaces an earlier one.
     */
    private NewMessageListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_letter);

        User current = UserModel.getInstance().getCurrentUser();
        uniquer = current.getMyUniquer();

        Log.d("yzh", "NewLetter onCreate: uniquer = " + uniquer + "\n current = " + current +"\ncurrentId = " + current.getObjectId());

        // The conversation is requested first, and the listener is registered before any send can
        // happen.
        initConversation();
        registerListener(MainFragment.getInstance());
        initView();
    }



    private void initConversation(){
        // Without a uniquer, or when starting the conversation fails, no conversation is set up,
        // and sendLetter then only shows an error toast.
        if(uniquer!=null){
            logE("uniquer = " + uniquer + "\nuniquerId = " + uniquer.getObjectId() + "\nname = " + uniquer.getUsername() + "\navatar = " + uniquer.getAvatar() + "\nemail = " + uniquer.getEmail());

            BmobIMUserInfo info = new BmobIMUserInfo(uniquer.getObjectId(),uniquer.getUsername(),uniquer.getAvatar());

            BmobIM.getInstance().startPrivateConversation(info, new ConversationListener() {
                @Override
                public void done(BmobIMConversation bmobIMConversation, BmobException e) {
                    // rawConversation is stored even when e is set, but conversation is built only
                    // on success.
                    rawConversation = bmobIMConversation;
                   logE("error :" + e);
                    if (e == null) {
                        conversation = BmobIMConversation.obtain(BmobIMClient.getInstance(),rawConversation);
                        UserModel.getInstance().setConversation(conversation);
                    }
                }
            });
            logE("rawConversation = " + rawConversation);
        }

    }

    private void initView(){
        etLetter = findViewById(R.id.et_letter);

        ImageView imageSendLetter = findViewById(R.id.image_send_letter);
        imageSendLetter.setOnClickListener(this);

        ImageView imgBarFinish = findViewById(R.id.id_bar_finish);
        imgBarFinish.setOnClickListener(this);
    }

    private void sendLetter(Letter letter){

        // conversation is null when there is no uniquer, when the start failed, or when the
        // callback has not run yet.
        if(conversation == null){
            Toast.makeText(this, "conversation error", Toast.LENGTH_SHORT).show();
        }else {
            conversation.sendMessage(letter, new MessageSendListener(){
                @Override
                public void done(BmobIMMessage bmobIMMessage, BmobException e) {
                    if(e == null){
                       Toast.makeText(NewLetterActivity.this, "发送成功，信将在24后寄达", Toast.LENGTH_SHORT).show();

                        SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
                        long currentTime = System.currentTimeMillis();
                        // The earlier value is only read for logging. The new send time overwrites
                        // it.
                        long lastTime = sharedPreferences.getLong("last_time",0);
                        Log.d("yzh", "onClick: currentTime = " + currentTime + " ,lastTime = " + lastTime);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("last_time",currentTime);
                        editor.apply();

                        Log.d("yzh", "sendLetter: letter = " + bmobIMMessage);
                        etLetter.setText("");

                        // The listener is notified before finish, so MainFragment receives the
                        // message that was sent.
                        notifyListener(bmobIMMessage);
                        finish();
                    }else {
                        Toast.makeText(NewLetterActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.id_bar_finish:
                finish();
                break;
            case R.id.image_send_letter:
                // A negative button with a null listener just dismisses the dialog and sends
                // nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("注意");
                builder.setMessage("每24小时只能发一封信");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Letter letter = new Letter();
                        // The content is taken as typed. An empty text is not rejected here.
                        letter.setContent(etLetter.getText().toString());

                        sendLetter(letter);
                    }
                });
                builder.setNegativeButton("取消",null);
                builder.show();
                break;
            default:
                break;

        }
    }

    @Override
    public void registerListener(NewMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyListener(Object o) {
        // Forwards the object unchanged to the registered listener's upDate.
        listener.upDate(o);
    }
}
