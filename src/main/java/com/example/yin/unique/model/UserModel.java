/*
 * Keeps one shared instance that holds the signed-in User, the active chat conversation and a
 * cached avatar bitmap, and wraps Bmob calls for registration, login, logout, user lookups and
 * sending letters. Calls that pass the static Context to Bmob need it set first through
 * getInstance(Context); getCurrentUser alone falls back to MyApplication. Results come back
 * asynchronously through listener objects, and input checks fail at once through onFail with the
 * codes declared at the top. queryUserInfo feeds updateUserInfo, which refreshes the IM
 * conversation title and icon when the sender's name differs from the stored title.
 */
package com.example.yin.unique.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.yin.unique.bean.Letter;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.db.NewFriend;
import com.example.yin.unique.util.LoginListener;
import com.example.yin.unique.util.MyApplication;
import com.example.yin.unique.util.MyUpDateListener;
import com.example.yin.unique.util.RegisterListener;

import java.util.List;

/**
 * 用户管理
 *
 * 此类包含了对于个人的多数操作
 */
public class UserModel {
    /**
     * Validation codes handed to onFail before any network call; each failed check reports only
     * one code, the first in the order register or login tests the fields.
     */
    public static final int USERNAME_EMPTY = 1000;
    public static final int USER_PASSWORD_EMPTY = 1001;
    public static final int USER_PASSWORD_CONFIRM_EMPTY = 1002;
    public static final int USER_PASSWORD_CONFIRM_ERROR = 1003;
    public static final int CODE_EMPTY = 1004;

    //注册失败的错误码
    public static final int REGISTER_FAIL = 2000;

    //登陆失败的错误码
    public static final int LOGIN_FAIL = 20001;

    /**
     * Created when the class loads and the constructor is private, so both getInstance overloads
     * return this same object.
     */
    private static UserModel userModel = new UserModel();
    /**
     * Static, so every caller shares the last Context given to getInstance(Context);
     * getCurrentUser fills it from MyApplication only while it is still null.
     */
    private static Context context;

    public static String avatarPath;

    private UserModel() {
    }

    public static UserModel getInstance() {
        return userModel;

    }

    /**
     * Replaces the shared Context for all later calls, not just for this caller.
     */
    public static UserModel getInstance(Context context) {
        UserModel.context = context;
        return userModel;
    }

    /**
     * Cached signed-in user, loaded lazily by getCurrentUser and replaced by setCurrentUser or
     * logout.
     */
    private User currentUser;
    /**
     * Kept in memory only; nothing in this class loads or clears it.
     */
    private Bitmap imageAvatar;

    public Bitmap getImageAvatar() {
        return imageAvatar;
    }

    public void setImageAvatar(Bitmap imageAvatar) {
        this.imageAvatar = imageAvatar;
    }

    /**
     * On first use it fills a missing Context and reads the session user from Bmob; later calls
     * return the cached object without asking Bmob again.
     */
    public User getCurrentUser() {
        if (context == null) {
            context = MyApplication.getContext();
        }
        if (currentUser == null) {
            currentUser = BmobUser.getCurrentUser(context, User.class);
        }

        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Target of sendLetter; stays null until setConversation is called.
     */
    private BmobIMConversation conversation;

    public BmobIMConversation getConversation() {
        return conversation;
    }

    public void setConversation(BmobIMConversation conversation) {
        this.conversation = conversation;
    }


    /**
     * Checks phone, code, password, confirmation and match in that order and reports only the
     * first failure. Example: phone set, code empty and passwords differing gives CODE_EMPTY. When
     * all pass, signOrLogin signs up or logs in by phone with the verification code, with the
     * phone number also used as the username.
     */
    public void register(String phone, String code, String password, String confirmPassword, RegisterListener registerListener) {
        if (TextUtils.isEmpty(phone)) {
            registerListener.onFail(USERNAME_EMPTY, "账号不能为空");
        } else if (TextUtils.isEmpty(code)) {
            registerListener.onFail(CODE_EMPTY, "请输入验证码");
        } else if (TextUtils.isEmpty(password)) {
            registerListener.onFail(USER_PASSWORD_EMPTY, "密码不能为空");
        } else if (TextUtils.isEmpty(confirmPassword)) {
            registerListener.onFail(USER_PASSWORD_CONFIRM_EMPTY, "请再次确认密码");
        } else if (!password.equals(confirmPassword)) {
            registerListener.onFail(USER_PASSWORD_CONFIRM_ERROR, "两次输入密码不一致");
        } else {
            User user = new User();
            user.setMobilePhoneNumber(phone);
            user.setUsername(phone);
            user.setPassword(password);
            user.signOrLogin(context, code, new SaveListener() {
                @Override
                public void onSuccess() {
                    registerListener.onSuccess();
                    Log.d("unique", "signOrLogin onSuccess: currentUser = " + currentUser);
                }

                @Override
                public void onFailure(int i, String s) {
                    // Bmob's own error code i is dropped; the listener always gets REGISTER_FAIL
                    // with the server message.
                    registerListener.onFail(REGISTER_FAIL, s);
                }
            });
        }
    }

    /**
     * Rejects an empty name or password with its code before contacting Bmob; otherwise logs in
     * with a new User holding only those credentials.
     */
    public void login(String userName, String password, LoginListener loginListener) {
        if (TextUtils.isEmpty(userName)) {
            loginListener.onFail(USERNAME_EMPTY, "用户名不能为空");
        } else if (TextUtils.isEmpty(password)) {
            loginListener.onFail(USER_PASSWORD_EMPTY, "密码不能为空");
        } else {
            User user = new User();
            user.setUsername(userName);
            user.setPassword(password);
            user.login(context, new SaveListener() {
                @Override
                public void onSuccess() {
                    loginListener.onSuccess();
                }

                @Override
                public void onFailure(int i, String s) {
                    // As in register, the Bmob code is replaced by LOGIN_FAIL and the message gets
                    // a prefix.
                    loginListener.onFail(LOGIN_FAIL, "登录失败 " + s);
                }
            });
        }
    }

    /**
     * Both log helpers use the tag "unique" and prefix the runtime class's simple name.
     */
    public void logD(Object msg) {
        String TAG = "unique";
        Log.d(TAG, getClass().getSimpleName() + " : " + msg);
    }

    public void logE(Object msg) {
        String TAG = "unique";
        Log.e(TAG, getClass().getSimpleName() + " : " + msg);
    }


    public void setUniquerId(NewFriend friend) {

    }

    /**
     * 加载自己的Unique源
     */
    public void upDateUniquer(final Context context, final MyUpDateListener myUpDateListener) {

        // Fetches the User whose objectId is stored in the current user's uniquerId, keeps it on
        // the cached currentUser, reports success, then saves it as the myUniquer field of the
        // current user's server record. The listener is told of success before that save finishes,
        // and a failed save is only logged. currentUser is read directly, so getCurrentUser or
        // setCurrentUser has to have filled it first.
        BmobQuery<User> uniquerQuery = new BmobQuery<>();
        Log.d("unique", "upDateUniquer : current =  " + currentUser + " ,getUniquerId() = " + currentUser.getUniquerId());//如果为空则未添加
        uniquerQuery.getObject(context, currentUser.getUniquerId(), new GetListener<User>() {
            @Override
            public void onSuccess(User user) {
                currentUser.setMyUniquer(user);

                logE("upDateUniquer :" + "uniquer = " + user + "\n"
                        + "id = " + user.getUniquerId() + "\n"
                        + "name = " + user.getUsername() + "\n"
                        + "avatar = " + user.getAvatar() + "\n"
                        + "email = " + user.getEmail());

                myUpDateListener.onSuccess(null);

                // A new User holding only myUniquer is updated under the current user's objectId,
                // instead of the cached object.
                User newUser = new User();
                newUser.setMyUniquer(user);
                newUser.update(context, currentUser.getObjectId(), new UpdateListener() {
                    @Override
                    public void onSuccess() {
                        logD("upDateUniquer success");

                    }

                    @Override
                    public void onFailure(int i, String s) {
                        logE("upDateUniquer " + s);

                    }
                });
            }

            @Override
            public void onFailure(int i, String s) {
                Log.d("unique", "upDateUniquer onFailure :" + s);
                myUpDateListener.onFail(s);

            }
        });

    }

    /**
     * Removes the uniquerId column from the current user's server record by updating an empty User
     * under currentUser's objectId; either outcome is only logged.
     */
    private void deleteUniquer(final Context context) {
        User user = new User();
        user.remove("uniquerId");
        user.update(context, currentUser.getObjectId(), new UpdateListener() {
            @Override
            public void onSuccess() {
                logE("onSuccess deleteUniquer");

            }

            @Override
            public void onFailure(int i, String s) {

                Log.d("unique", "onFailure deleteUniquer " + i + s);
            }
        });

    }

    /**
     * With no conversation it logs and returns without sending; otherwise the outcome is only
     * logged and the caller gets no callback.
     */
    public void sendLetter(final Letter letter) {
        if (conversation == null) {
            Log.e("unique", "sendLetter: conversation == null");
            return;
        }
        conversation.sendMessage(letter, new MessageSendListener() {
            @Override
            public void done(BmobIMMessage bmobIMMessage, BmobException e) {
                if (e == null) {
                    Log.e("unique", "sendLetter: success; letter = " + letter);
                } else {
                    Log.e("unique", "sendLetter: fail" + e);
                }
            }
        });

    }

    public void logout() {
        BmobUser.logOut(context);
        // After Bmob clears its session, the cache is reloaded from Bmob rather than left holding
        // the old user.
        currentUser = BmobUser.getCurrentUser(context, User.class);
    }

    /**
     * 查询用户信息
     */
    public void queryUserInfo(String objectId, final QueryUserListener listener) {
        // Finds by objectId and reports through internalDone: the first match when the list is
        // non-empty, a BmobException with code 0 when nothing matches, or the query's own code and
        // message on error.
        BmobQuery<User> query = new BmobQuery<User>();
        query.addWhereEqualTo("objectId", objectId);
        query.findObjects(context, new FindListener<User>() {

            @Override
            public void onSuccess(List<User> list) {
                if (list != null && list.size() > 0) {
                    listener.internalDone(list.get(0), null);
                } else {
                    listener.internalDone(new BmobException(0, "查无此人"));
                }
            }

            @Override
            public void onError(int i, String s) {
                listener.internalDone(new BmobException(i, s));
            }
        });
    }

    /**
     * 更新用户资料回到缓存
     */
    public void updateUserInfo(MessageEvent event, final UpdateCacheListener listener) {
        // Compares the sender's name with the conversation title. When they differ it fetches the
        // sender's User, copies username and avatar onto the conversation and the IM user info,
        // and saves the user info, but the conversation only for non-transient messages. Example:
        // name differs, fetch succeeds, message transient gives the user info saved and the
        // conversation left unsaved.
        final BmobIMConversation conversation = event.getConversation();
        final BmobIMUserInfo info = event.getFromUserInfo();
        final BmobIMMessage msg = event.getMessage();
        String username = info.getName();
        String title = conversation.getConversationTitle();
        if (!username.equals(title)) {//用户名和会话标题不一致时，查询用户信息进行更新
            UserModel.getInstance().queryUserInfo(info.getUserId(), new QueryUserListener() {

                @Override
                public void done(User user, BmobException e) {
                    if (e == null) {
                        String name = user.getUsername();
                        String avatar = user.getAvatar();
                        conversation.setConversationIcon(avatar);
                        conversation.setConversationTitle(name);
                        info.setName(name);
                        info.setAvatar(avatar);
                        BmobIM.getInstance().updateUserInfo(info);
                        if (!msg.isTransient()) {//暂态消息不需要更新会话
                            BmobIM.getInstance().updateConversation(conversation);
                        }
                    }
                    // Reached whether the fetch worked or not, so the listener always hears done
                    // with a null error; a failed fetch leaves the conversation and user info
                    // unchanged.
                    listener.done(null);
                }
            });
        } else {
            // Name already matches the title, so no lookup is made and the listener completes at
            // once with no error.
            listener.internalDone(null);
        }
    }
}
