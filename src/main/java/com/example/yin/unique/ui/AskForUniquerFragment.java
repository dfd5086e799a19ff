/*
 * Shows an incoming pairing request held in a NewFriend and lets the user accept or decline it.
 * newInstant stores the request in the static askUser and in the fragment arguments, both as a
 * name/avatar list and as a serialized object, and onCreateView restores it from those arguments.
 * Declining just relaunches MainActivity. Accepting goes through a confirm dialog to
 * sendAgreeAddFriendMessage, which sends an AgreeAddFriendMessage, then writes the requester's uid
 * into the current user's uniquerId on the server and locally. Only after both steps succeed does
 * MainActivity relaunch.
 */
package com.example.yin.unique.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.AgreeAddFriendMessage;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.db.NewFriend;
import com.example.yin.unique.model.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AskForUniquerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The field is static, so all instances share it: the latest newInstant call sets it, and
     * onCreateView then overwrites it from that instance's own arguments.
     */
    private static NewFriend askUser;

    private MainActivity mainActivity = MainActivity.getInstance();

    private Button agree;
    private Button disagree;
    private TextView tvAskUserName;
    private ImageView askImage;

    /**
     * Default label kept when the arguments carry no "about" list.
     */
    private String askUserName = "userName";

    public static AskForUniquerFragment newInstant(NewFriend info) {
        AskForUniquerFragment fragment = new AskForUniquerFragment();

        askUser = info;

        Bundle bundle = new Bundle();

        // The order matters: index 0 is the avatar and index 1 is the name, which onCreateView
        // reads back by position.
        ArrayList<String> strings = new ArrayList<>();

        strings.add(info.getAvatar());
        strings.add(info.getName());

        bundle.putStringArrayList("about", strings);
        bundle.putSerializable("askUser", info);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_for_uniquer, container, false);

        agree = view.findViewById(R.id.btn_ask_agree);
        disagree = view.findViewById(R.id.btn_ask_disagree);
        tvAskUserName = view.findViewById(R.id.tv_ask_username);
        askImage = view.findViewById(R.id.image_ask);

        Bundle bundle = getArguments();

        if (bundle != null) {
            Log.d("yzh", "getArguments().getStringArrayList(\"about\") = " + getArguments().getStringArrayList("about"));
            ArrayList<String> about = bundle.getStringArrayList("about");

            if (about != null) {
                askUserName = about.get(1);
            }
            // The arguments outlive the process, the static field does not.
            askUser = (NewFriend) bundle.getSerializable("askUser");

        }

        tvAskUserName.setText(askUserName);

        agree.setOnClickListener(this);
        disagree.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ask_agree:
                showDialog();
                break;
            case R.id.btn_ask_disagree:
                // Declining sends no message to the requester; it only restarts MainActivity and
                // closes the host activity.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
            default:
                break;
        }

    }

    private void showDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("注意：");
        dialog.setMessage("一旦同意，他/她将是你“唯一”的联系人");

        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses askUser as it was restored from this fragment's arguments in onCreateView.
                sendAgreeAddFriendMessage(askUser, new SaveListener() {
                    @Override
                    public void onSuccess() {
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Log.d("yzh", "绑定失败" + s);
                        Toast.makeText(getActivity(), "绑定失败" + s, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

        dialog.setNegativeButton("取消", null);
        dialog.show();
    }


    /**
     * The listener succeeds only when both the message send and the uniquerId update succeed. A
     * send error is forwarded with the BmobException's code and message, and an update error with
     * the server's values.
     */
    private void sendAgreeAddFriendMessage(final NewFriend info, final SaveListener listener) {
        BmobIMUserInfo userInfo = new BmobIMUserInfo(info.getUid(), info.getName(), info.getAvatar());
        BmobIMConversation rawConversation = BmobIM.getInstance().startPrivateConversation(userInfo,
                true, null);

        BmobIMConversation conversation = BmobIMConversation.obtain(BmobIMClient.getInstance(), rawConversation);
        AgreeAddFriendMessage msg = new AgreeAddFriendMessage();

        final User currentUser = UserModel.getInstance().getCurrentUser();
        msg.setContent("我通过了你的验证请求");
        Map<String, Object> map = new HashMap<>();

        map.put("msg", currentUser.getUsername() + "通过了你的申请");
        map.put("uid", currentUser.getObjectId());
        // The request's time is echoed back in the reply.
        map.put("time", info.getTime());
        msg.setExtraMap(map);

        conversation.sendMessage(msg, new MessageSendListener() {
            @Override
            public void done(BmobIMMessage bmobIMMessage, BmobException e) {

                if (e == null) {

                    final User user = UserModel.getInstance().getCurrentUser();
                    User newUser = new User();

                    final String uniquerId = info.getUid();
                    logD("uniquerId = " + uniquerId);
                    newUser.setUniquerId(uniquerId);

                    // A fresh User carrying just uniquerId updates the record of the current user,
                    // keyed by its object id.
                    newUser.update(getActivity(), user.getObjectId(), new UpdateListener() {
                        @Override
                        public void onSuccess() {
                            Log.d("yzh", "发送同意 绑定成功");
                            // The local user object is changed only after the server confirms the
                            // update.
                            currentUser.setUniquerId(uniquerId);
                            listener.onSuccess();
                        }

                        @Override
                        public void onFailure(int i, String s) {
                            Log.d("yzh", "绑定失败" + s);
                            listener.onFailure(i, s);
                        }
                    });
                } else {
                    listener.onFailure(e.getErrorCode(), e.getMessage());
                }

            }
        });

    }

}
