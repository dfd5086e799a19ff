/*
 * Checks app start and login, the main screen's choice between the add-partner and letters
 * screens, the navigation drawer entries, the developer password gate and that the layouts
 * inflate. Tests build activities with Robolectric and follow each started activity with next(),
 * which asserts its class. Where the server or relay answers later, await polls for the result
 * instead of asserting at once.
 */
package com.example.yin.unique;

import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ListView;

import cn.bmob.newim.bean.BmobIMMessage;

import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.ui.AboutMeActivity;
import com.example.yin.unique.ui.AddUniquerFragment;
import com.example.yin.unique.ui.ContactDeveloperActivity;
import com.example.yin.unique.ui.DevRightActivity;
import com.example.yin.unique.ui.LoginActivity;
import com.example.yin.unique.ui.MainActivity;
import com.example.yin.unique.ui.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1, J4, J5, J17, J19, J20: start, log in, the main screen, the drawer and the developer gate. */
public class StartTest extends AppTestBase {

    @Test
    public void loggedOutStartShowsLogin() {
        // No user is signed up here, so LoginActivity stays open and shows its login button.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void loginChecksFieldsAndPasswordThenOpensMain() {
        // An existing server user whose password is pw plus the username, as the successful login
        // below shows.
        User user = otherUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // A missing username is reported straight away, before any server call, so no wait is
        // needed.
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_login_username)).setText(user.getUsername());
        login.findViewById(R.id.btn_login).performClick();
        // The wrong password fails on the server; the toast starts with the failure text followed
        // by detail, hence the prefix match.
        await("login failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录失败 "));

        ((EditText) login.findViewById(R.id.et_login_password)).setText("pw" + user.getUsername());
        login.findViewById(R.id.btn_login).performClick();
        // A good login finishes LoginActivity and opens MainActivity, whose drawer header shows
        // the username.
        await("login", login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        assertEquals(user.getUsername(), text(main, R.id.tv_navigation_username));
    }

    @Test
    public void loggedInStartConnectsAndOpensMainWithItsDrawer() throws Exception {
        User partner = otherUser();
        User me = signUp(newPhone());
        pair(me, partner);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A signed-in user skips the login screen: LoginActivity finishes during setup.
        assertTrue(login.isFinishing());
        MainActivity main = next(login, MainActivity.class);
        // The partner is only a pointer after a restart: it is loaded, then the letters show.
        await("letters screen", () -> shown(main) instanceof MainFragment);
        assertSame(MainFragment.getInstance(), shown(main));
        assertEquals(me.getUsername(), text(main, R.id.tv_navigation_username));

        // The IM handler is registered, connected and hands letters to MainFragment.
        try (Peer peer = new Peer(partner.getObjectId())) {
            // Dated two delays ago, this letter is old enough to be listed at once.
            peer.send(me.getObjectId(), "txt", "两天前的信", null, System.currentTimeMillis() - 2 * MainFragment.TIMING, false);
        }
        ListView list = main.findViewById(R.id.list_view);
        await("letter listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("两天前的信", ((BmobIMMessage) list.getAdapter().getItem(0)).getContent());

        NavigationView navigation = main.findViewById(R.id.id_navigation);
        // Fires drawer menu items by id as if tapped; each must open its own activity.
        navigation.getMenu().performIdentifierAction(R.id.id_menu_contact_developer, 0);
        next(main, ContactDeveloperActivity.class);
        navigation.getMenu().performIdentifierAction(R.id.id_menu_about_me, 0);
        next(main, AboutMeActivity.class);
        // Exit asks for confirmation, then signs the user out and returns to login.
        navigation.getMenu().performIdentifierAction(R.id.id_menu_exit, 0);
        confirm();
        assertNull(UserModel.getInstance().getCurrentUser());
        next(main, LoginActivity.class);
    }

    @Test
    public void mainShowsAddUniquerWithoutPartnerAndLoadedPartnerAtOnce() {
        User me = signUp(newPhone());
        MainActivity main = startMain().get();
        // Without a partner the main screen offers to add one.
        assertTrue(shown(main) instanceof AddUniquerFragment);
        main.finish();

        // A partner object set on the current user in memory, with no server record, is enough for
        // the letters screen to show at once, with no wait.
        User partner = new User();
        partner.setObjectId("partnerId");
        partner.setUsername("partner");
        me.setUniquerId("partnerId");
        me.setMyUniquer(partner);
        MainActivity again = startMain().get();
        assertSame(MainFragment.getInstance(), shown(again));
    }

    @Test
    public void developerPageNeedsTheRightPass() {
        signUp(newPhone());
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        // Opens the password dialog; a wrong pass shows a toast and starts no activity.
        about.findViewById(R.id.linear_developer_rights).performClick();
        ((EditText) latestDialog().findViewById(R.id.et_dev_password)).setText("wrong");
        confirm();
        assertEquals("通行证无效", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        about.findViewById(R.id.linear_developer_rights).performClick();
        ((EditText) latestDialog().findViewById(R.id.et_dev_password)).setText(about.getString(R.string.dev_right_password));
        confirm();
        // Without a partner there is no conversation to clear.
        next(about, DevRightActivity.class).findViewById(R.id.btn_clear_message).performClick();
        assertEquals("出错: 没有会话", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        // Inflated from an activity so the views get its theme.
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // Each generated layout id whose name matches these patterns must inflate; a failure names
        // the layout.
        for (Field layout : R.layout.class.getFields()) {
            if (layout.getName().startsWith("activity_") || layout.getName().startsWith("fragment_")
                    || layout.getName().contains("dialog") || layout.getName().equals("letter_item")) {
                assertTrue(layout.getName(), inflater.inflate(layout.getInt(null), null) != null);
            }
        }
    }
}
