/*
 * Drives the login, register, main, about-me and developer screens against the server from
 * AppTestBase. Each test checks both the toasts and views a user would see and the stored user the
 * server returns from publicUser. Every test signs up fresh users with random phone numbers, so no
 * two tests share an account, and SMS codes are read from the server's printed output.
 */
package com.example.yin.unique;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.UploadFileListener;

import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.ui.AboutMeActivity;
import com.example.yin.unique.ui.AddUniquerFragment;
import com.example.yin.unique.ui.AskForUniquerFragment;
import com.example.yin.unique.ui.DevRightActivity;
import com.example.yin.unique.ui.LoginActivity;
import com.example.yin.unique.ui.MainActivity;
import com.example.yin.unique.ui.RegisterActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2, J3, J6, J14, J15, J16, J18: the jobs that use the cloud's users, files and SMS codes. */
public class CloudTest extends AppTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registerAsksForACodeAndChecksEachField() throws Exception {
        String phone = newPhone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_to_register).performClick();
        // Captured so the result can be handed back to LoginActivity at the end.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        type(register, R.id.et_register_phone, phone);
        register.findViewById(R.id.tv_get_code).performClick();
        awaitToast("验证码已发送");
        // The code is read back from the server's printed output.
        String code = smsCode(phone);

        register.findViewById(R.id.btn_register).performClick();
        // The empty-code toast can be read at once, without waiting.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_register_code, code);
        type(register, R.id.et_register_password, "secret");
        // The mismatched confirmation toast can also be read without waiting.
        type(register, R.id.et_password_confirm, "other");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_password_confirm, "secret");
        // Any six-digit code other than the real one, so it cannot match.
        type(register, R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.btn_register).performClick();
        // String.valueOf keeps a null latest toast from throwing inside the condition.
        await("wrong code", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("注册失败 "));

        type(register, R.id.et_register_code, code);
        register.findViewById(R.id.btn_register).performClick();
        // With the right code, RegisterActivity finishes with RESULT_OK and has already started
        // MainActivity.
        await("registered", register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        MainActivity main = next(register, MainActivity.class);
        assertEquals(phone, text(main, R.id.tv_navigation_username));
        assertEquals(phone, UserModel.getInstance().getCurrentUser().getMobilePhoneNumber());

        // The launcher connects the new user to the IM: a pairing request reaches the main screen.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        // The peer is closed right after send, which has already waited for the relay's answer.
        try (Peer peer = new Peer("asker")) {
            String me = UserModel.getInstance().getCurrentUser().getObjectId();
            // Type "add", with name and uid in the extra, the fields AddFriendMessage.convert
            // reads.
            peer.send(me, "add", "成为我的唯一er吧", "{\"name\":\"asker\",\"uid\":\"asker\"}", 0, true);
        }
        await("request shown", () -> shown(main) instanceof AskForUniquerFragment);
    }

    @Test
    public void findUserByPhone() {
        // The partner is created first and logged out, so signUp leaves me as the current user.
        User other = otherUser();
        User me = signUp(newPhone());
        MainActivity main = startMain().get();
        View view = ((AddUniquerFragment) shown(main)).getView();
        ((EditText) view.findViewById(R.id.et_uniquer_phone)).setText(me.getMobilePhoneNumber());
        // Entering one's own number is answered with a toast.
        view.findViewById(R.id.btn_sure).performClick();
        awaitToast("我的精神分裂症已经治好了,现在我和我都很好...");

        ((EditText) view.findViewById(R.id.et_uniquer_phone)).setText("10000000000");
        // A number that no user has gives a different toast.
        view.findViewById(R.id.btn_sure).performClick();
        awaitToast("他/她还未注册唯一账号");

        ((EditText) view.findViewById(R.id.et_uniquer_phone)).setText(other.getMobilePhoneNumber());
        view.findViewById(R.id.btn_sure).performClick();
        // A match shows the ask button and the partner's username.
        await("found", () -> view.findViewById(R.id.btn_ask_for).getVisibility() == View.VISIBLE);
        assertEquals(other.getUsername(), text(main, R.id.tv_username));
    }

    @Test
    public void changeUsername() {
        User me = signUp(newPhone());
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        about.findViewById(R.id.linear_change_user_name).performClick();
        ((EditText) latestDialog().findViewById(R.id.et_change_username)).setText("新名字");
        confirm();
        awaitToast("更新成功");
        assertEquals("新名字", text(about, R.id.tv_about_username));
        // The change is checked on the server as well as on the screen.
        assertEquals("新名字", server.publicUser(me.getObjectId()).get("username").getAsString());
    }

    @Test
    public void changeAvatarCropsUploadsAndRefreshesTheDrawer() throws Exception {
        User me = signUp(newPhone());
        MainActivity main = startMain().get();
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        // A file in the way of the avatar folder: the picture can't be saved, so nothing is uploaded.
        File blocker = new File(Environment.getExternalStorageDirectory(), "avatar");
        assertTrue(blocker.createNewFile());
        // Pass one fails because of the blocker and then deletes it; pass two succeeds.
        for (int attempt = 0; attempt < 2; attempt++) {
            about.findViewById(R.id.linear_change_avatar).performClick();
            Intent album = shadowOf(about).getNextStartedActivity();
            // The album answer triggers the crop request; the crop answer carries the 150x150
            // bitmap.
            shadowOf(about).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
            Intent crop = shadowOf(about).getNextStartedActivityForResult().intent;
            assertEquals(150, crop.getIntExtra("outputX", 0));
            shadowOf(about).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
            blocker.delete();
        }
        assertTrue(ShadowToast.showedToast("保存头像失败"));
        awaitToast("更新头像成功");
        // Exactly two toasts: the save failure and the success.
        assertEquals(2, ShadowToast.shownToastCount());

        assertTrue(new File(Environment.getExternalStorageDirectory(), "avatar/avatar.png").isFile());
        JsonObject image = server.publicUser(me.getObjectId()).getAsJsonObject("image");
        // The uploaded file's URL contains /files/.
        assertTrue(image.get("url").getAsString().contains("/files/"));
        ImageView drawerAvatar = main.findViewById(R.id.image_navigation_user_avatar);
        // The drawer of the MainActivity opened before the change now holds the 150-pixel bitmap.
        assertEquals(150, ((BitmapDrawable) drawerAvatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void drawerDownloadsTheAvatarOnAFreshDevice() throws Exception {
        User me = signUp(newPhone());
        // A 40x40 PNG is uploaded directly, outside the app's screens, and then set as my image on
        // the server.
        File picture = new File(app().getCacheDir(), "upload.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BmobFile file = new BmobFile(picture);
        AtomicBoolean uploaded = new AtomicBoolean();
        file.uploadblock(app(), new UploadFileListener() {
            @Override
            public void onSuccess() {
                uploaded.set(true);
            }

            @Override
            public void onFailure(int i, String s) {
                throw new AssertionError(s);
            }
        });
        await("upload", uploaded::get);
        User changes = new User();
        changes.setImage(file);
        update(changes, me.getObjectId());
        // Dropped so that MainActivity loads the user with the new image.
        UserModel.getInstance().setCurrentUser(null);

        MainActivity main = startMain().get();
        String path = new File(Environment.getExternalStorageDirectory(), "avatar/avatar.png").getPath();
        // MainActivity records where it stored the downloaded avatar in the "data" preferences.
        await("stored path", () -> path.equals(main.getSharedPreferences("data", 0).getString("avatarPath", null)));
        ImageView drawerAvatar = main.findViewById(R.id.image_navigation_user_avatar);
        // A width of 40 shows that the drawer uses the downloaded picture.
        assertEquals(40, ((BitmapDrawable) drawerAvatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void developerPageUnpairsAndDeletesTheAccount() {
        User partner = otherUser();
        User me = signUp(newPhone());
        pair(me, partner);
        MainActivity main = startMain().get();
        // myUniquer appears on the server once the start of MainActivity has loaded the partner.
        await("partner loaded", () -> server.publicUser(me.getObjectId()).has("myUniquer"));
        DevRightActivity dev = Robolectric.buildActivity(DevRightActivity.class).setup().get();
        dev.findViewById(R.id.btn_delete_uniquer).performClick();
        awaitToast("解除绑定成功");
        // Unpairing finishes the old MainActivity and starts a new one.
        assertTrue(main.isFinishing());
        JsonObject stored = server.publicUser(me.getObjectId());
        // Neither uniquerId nor myUniquer remains on the server.
        assertFalse(stored.has("uniquerId") || stored.has("myUniquer"));
        MainActivity again = next(dev, MainActivity.class);
        assertTrue(shown(again) instanceof AddUniquerFragment);
        // The session on the device was updated too: a restart also asks for a partner.
        UserModel.getInstance().setCurrentUser(null);
        assertNull(BmobUser.getCurrentUser(app(), User.class).getUniquerId());

        dev.findViewById(R.id.btn_delete_user).performClick();
        // Deleting the account asks for confirmation first.
        confirm();
        awaitToast("注销成功");
        // publicUser gives null once the account is gone.
        assertNull(server.publicUser(me.getObjectId()));
    }
}
