/*
 * A test screen with three actions on the current user: clear the chat history with the bound
 * partner, unbind that partner, and delete the user's account after a confirmation dialog.
 * onCreate reads the current user once from UserModel and sends every button click to onClick,
 * which dispatches by view id. Clearing messages relies on initConversation, which reuses the
 * conversation cached in UserModel or starts a private one through the IM SDK. Unbinding removes
 * two server fields, then replaces the running main screen with a fresh one.
 */
package com.example.yin.unique.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.util.DialogListener;

/**
 * 用于测试的页面
 */
public class DevRightActivity extends BaseActivity implements View.OnClickListener {

    private Button btnClearMessage;
    /**
     * Holds the conversation that startPrivateConversation hands back, before it is wrapped for
     * use.
     */
    private BmobIMConversation rawConversation;
    /**
     * Snapshot taken in onCreate; every action below reads its object id or partner data from it.
     */
    private User currentUser;
    private Button btnDeleteUniquer;
    /**
     * The wrapped conversation that clearMessage acts on; it stays null until a cached one or a
     * successful done() supplies it.
     */
    private BmobIMConversation conversation;
    private Button btnDeleteUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_right_activity);
        btnClearMessage = findViewById(R.id.btn_clear_message);

        currentUser = UserModel.getInstance().getCurrentUser();

        btnDeleteUniquer = findViewById(R.id.btn_delete_uniquer);
        btnDeleteUser = findViewById(R.id.btn_delete_user);

        btnDeleteUser.setOnClickListener(this);
        btnClearMessage.setOnClickListener(this);
        btnDeleteUniquer.setOnClickListener(this);

    }

    /**
     * Reuses the conversation cached in UserModel. A new private conversation is started only when
     * that is null and both the uniquer id and the uniquer object are set. The conversation field
     * is assigned only inside done(), when the listener is called back without an error.
     */
    private void initConversation() {
        conversation = UserModel.getInstance().getConversation();
        logD("conversation = " + conversation);
        if (conversation == null) {
            User uniquer = currentUser.getMyUniquer();
            String uniquerId = currentUser.getUniquerId();
            // If either value is missing, no conversation is started and conversation stays null,
            // so clearMessage shows its no-conversation toast.
            if (uniquerId != null && uniquer!=null){

                logD("uniquer = " + uniquer + "\n" + " name = " + uniquer.getUsername() + "\n" + "id = " + uniquer.getUniquerId()) ;
                // The peer is identified by the partner's object id, with the username and avatar
                // as display data.
                BmobIMUserInfo info = new BmobIMUserInfo(uniquer.getObjectId(), uniquer.getUsername(), uniquer.getAvatar());
                BmobIM.getInstance().startPrivateConversation(info, new ConversationListener() {
                    @Override
                    public void done(BmobIMConversation bmobIMConversation, BmobException e) {
                        rawConversation = bmobIMConversation;
                        Log.e("UniqueLog", "done: e = " + e);
                        Log.d("UniqueLog", "initConversation : rawConversation = " + rawConversation);
                        if (e == null) {
                            // obtain binds the raw conversation to the IM client so its
                            // clearMessage call can run.
                            conversation = BmobIMConversation.obtain(BmobIMClient.getInstance(), rawConversation);
                        }

                    }
                });
            }


        }
    }

    public void clearMessage() {
        // If done() in initConversation has not run by the time this returns, the check below
        // still sees null.
        initConversation();
        // Without a partner, or before the conversation is ready, there is nothing to clear.
        if (conversation == null) {
            Toast.makeText(this, "出错: 没有会话", Toast.LENGTH_SHORT).show();
            return;
        }
        conversation.clearMessage(true, new MessageListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    Toast.makeText(DevRightActivity.this, "删除聊天记录成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DevRightActivity.this, "出错: " + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void deleteUniquer() {
        // A blank User is used so that the update carries only the two removals, and it is applied
        // to the current user's object id.
        User newUser = new User();

        newUser.remove("uniquerId");
        newUser.remove("myUniquer");
        newUser.update(this, currentUser.getObjectId(), new UpdateListener() {
            @Override
            public void onSuccess() {

                logE("onSuccess deleteUniquer");
                Toast.makeText(DevRightActivity.this, "解除绑定成功", Toast.LENGTH_SHORT).show();
                // Mirrors the server change locally, so the new main screen sees no uniquer id and
                // offers to add one.
                UserModel.getInstance().getCurrentUser().setUniquerId(null);
                // The existing main screen is finished first; the new one runs its fragment
                // selection again from the updated user.
                MainActivity.getInstance().finish();
                startActivity(MainActivity.class,null,true);

            }

            @Override
            public void onFailure(int i, String s) {
                // A failure is only logged, with the code followed by the message; the user sees
                // no toast.
                Log.d("UniqueLog", "onFailure deleteUniquer " + i + s);
            }
        });
    }

    private void deleteUser(){
        User user = new User();
        // Only the object id is set, which is all the delete needs to target the current user's
        // record.
        user.setObjectId(currentUser.getObjectId());
        user.delete(this, new DeleteListener() {
            @Override
            public void onSuccess() {
                // After success nothing local is cleared and this screen stays open.
                Toast.makeText(DevRightActivity.this, "注销成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int i, String s) {
                Toast.makeText(DevRightActivity.this, "操作失败: " + s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete_uniquer:
                deleteUniquer();
                break;
            case R.id.btn_clear_message:
                clearMessage();
                break;
            case R.id.btn_delete_user:
                // Deletion runs only from onPositive; cancelling does nothing.
                createDialog(this, "确认注销用户吗", null, "确定", "取消", new DialogListener() {
                    @Override
                    public void onPositive() {
                        deleteUser();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                break;
            default:
                break;
        }
    }
}
