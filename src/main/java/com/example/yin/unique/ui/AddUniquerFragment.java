/*
 * Finds another user by phone number and sends them a request to pair as each other's only
 * contact. The btn_sure path hides the keyboard and runs findUser, which queries users by
 * mobilePhoneNumber, rejects the user's own number, keeps the first match in uniquer and reveals
 * btnAskFor. The btn_ask_for path refuses a user who already has a uniquerId; otherwise, after a
 * confirm dialog, sendAskForUniquer opens a private IM conversation and sends an AddFriendMessage
 * describing the sender. On a successful send, MainActivity swaps in a fresh copy of this
 * fragment.
 */
package com.example.yin.unique.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.AddFriendMessage;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.UserModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddUniquerFragment extends BaseFragment implements View.OnClickListener {

    private TextView btnSure;
    private EditText etUniquerPhone;
    private LinearLayout linearFindUser;
    private Button btnAskFor;

    private TextView tvUsername;

    private User currentUser;
    /**
     * Set only by findUser when a match is found; read by the btn_ask_for handler and by
     * sendAskForUniquer.
     */
    private User uniquer;

    private BmobIMUserInfo info;

    /**
     * Captured in onCreateView so the async callbacks can build toasts and dialogs.
     */
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_uniquer, container, false);

        btnSure = view.findViewById(R.id.btn_sure);
        etUniquerPhone = view.findViewById(R.id.et_uniquer_phone);
        linearFindUser = view.findViewById(R.id.linear_find_user);
        tvUsername = view.findViewById(R.id.tv_username);
        btnAskFor = view.findViewById(R.id.btn_ask_for);

        btnSure.setOnClickListener(this);
        btnAskFor.setOnClickListener(this);

        currentUser = UserModel.getInstance().getCurrentUser();

        context = getActivity();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                InputMethodManager systemService = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input method reports that it is active.
                if (systemService.isActive()) {
                    systemService.hideSoftInputFromWindow(etUniquerPhone.getWindowToken(), 0);
                }
                findUser();
                break;
            case R.id.btn_ask_for:

                // A non-null uniquerId means the found user is already paired, so an explanatory
                // dialog is shown and the method returns without offering the confirm step.
                if (uniquer.getUniquerId() != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("伤感...");
                    dialog.setMessage("人家已经有唯一的人了");
                    dialog.setPositiveButton("确定", null);
                    dialog.show();
                    
                    return;
                }

                createAddAlert();
                break;
            default:
                break;
        }
    }

    private void createAddAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("注意：");
        dialog.setMessage("就决定是他/她了对吧");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendAskForUniquer();
            }
        });

        dialog.setNegativeButton("取消", null);
        dialog.show();

    }

    private void sendAskForUniquer() {
        // The target's id, name and avatar open the private conversation the request travels on.
        info = new BmobIMUserInfo(uniquer.getObjectId(),
                uniquer.getUsername(), uniquer.getAvatar());

        BmobIMConversation rawConversation = BmobIM.getInstance().
                startPrivateConversation(info, true, null);

        // Wraps the raw conversation with the IM client instance so that sendMessage can be called
        // on it.
        BmobIMConversation conversation = BmobIMConversation.obtain(BmobIMClient.getInstance(), rawConversation);

        AddFriendMessage msg = new AddFriendMessage();

        msg.setContent("成为我的唯一er吧");
        // The extra map identifies the sender by name, avatar and object id alongside the fixed
        // content text.
        Map<String, Object> map = new HashMap<>();

        map.put("name", currentUser.getUsername());
        map.put("avatar", currentUser.getAvatar());
        map.put("uid", currentUser.getObjectId());
        msg.setExtraMap(map);

        conversation.sendMessage(msg, new MessageSendListener() {
            @Override
            public void done(BmobIMMessage msg, BmobException e) {

                if (e == null) {
                    MainActivity mainActivity = MainActivity.getInstance();
                    // Replacing the fragment with a new instance clears the typed number and the
                    // found-user display.
                    mainActivity.replaceFragment(R.id.frame, new AddUniquerFragment());


                    Toast.makeText(context, "好友请求发送成功，等待验证", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    private void findUser() {
        // The spinner shown here is hidden on every exit path of both callbacks below.
        showProgressBar(getActivity());

        String uniquerPhone = etUniquerPhone.getText().toString();

        BmobQuery<User> query = new BmobQuery<>();
        // Matches the typed text exactly; empty input is sent as a query for an empty number.
        query.addWhereEqualTo("mobilePhoneNumber", uniquerPhone);
        query.findObjects(context, new FindListener<User>() {
            @Override
            public void onSuccess(List<User> list) {
                // Only the first result is used, even when several users match.
                if (list.size() > 0) {

                    // Entering the user's own number shows a joke toast and returns early, leaving
                    // uniquer and btnAskFor as they were.
                    if (list.get(0).getMobilePhoneNumber().equals(currentUser.getMobilePhoneNumber())) {
                        Toast.makeText(context, "我的精神分裂症已经治好了,现在我和我都很好...", Toast.LENGTH_LONG).show();
                        cancelProgressBar();
                        return;
                    }
                    btnAskFor.setVisibility(View.VISIBLE);

                    uniquer = list.get(0);

                    String userName = uniquer.getUsername();

                    Log.d("yzh", "list = " + list + " ,userName = " + userName);

                    tvUsername.setText(userName);

                } else {
                    Toast.makeText(context, "他/她还未注册唯一账号", Toast.LENGTH_SHORT).show();
                }
                cancelProgressBar();
            }

            @Override
            public void onError(int i, String s) {
                Toast.makeText(context, "error: " + s, Toast.LENGTH_SHORT).show();
                Log.d("yzh", "onError: " + s);

                cancelProgressBar();
            }
        });
    }
}
