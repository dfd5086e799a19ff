/*
 * Drives the pairing and letter screens under Robolectric while a Peer opened under another user's
 * id acts as that user on the IM relay, sending requests, agreements and letters and reading what
 * the app sends back. Each test signs up a fresh user, reaches a screen through launch() and the
 * shown fragment's view, and answers dialogs with confirm(). Replies from the server and relay
 * come later, so steps wait with await or awaitToast instead of asserting at once. Notifications,
 * started services and alarms are read through Robolectric shadows.
 */
package com.example.yin.unique;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.v3.exception.BmobException;

import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.ui.AddUniquerFragment;
import com.example.yin.unique.ui.AskForUniquerFragment;
import com.example.yin.unique.ui.DevRightActivity;
import com.example.yin.unique.ui.MainActivity;
import com.example.yin.unique.ui.MainFragment;
import com.example.yin.unique.ui.NewLetterActivity;
import com.example.yin.unique.util.AlarmReceiver;
import com.example.yin.unique.util.CountdownService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 to J13 and J18's clearing: pairing and letters through the IM, the partner on a plain relay client. */
public class ImTest extends AppTestBase {

    /**
     * The app's letter delay, used as one unit of age: letters older than it are listed, younger
     * ones wait, and their alarm is expected at send time plus DAY.
     */
    private static final long DAY = MainFragment.TIMING;

    /**
     * Builds by hand the JSON extra of an "add" request, with the asker's name and uid, in the
     * same shape the app sends and askAUserToPair checks.
     */
    private static String askExtra(User asker) {
        return "{\"name\":\"" + asker.getUsername() + "\",\"uid\":\"" + asker.getObjectId() + "\"}";
    }

    /**
     * Every notification posted so far, in posting order, so the newest is the last element.
     */
    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * The view of whichever fragment MainActivity currently shows; the pairing buttons and fields
     * live there, not in the activity layout.
     */
    private static View fragmentView(MainActivity main) {
        return shown(main).getView();
    }

    @Test
    public void askAUserToPair() throws Exception {
        // other stays unpaired while taken gets other written as its uniquerId on the server, so a
        // request to taken must be refused as already paired.
        User other = otherUser();
        User taken = otherUser();
        User partnerOfTaken = new User();
        partnerOfTaken.setUniquerId(other.getObjectId());
        update(partnerOfTaken, taken.getObjectId());
        User me = signUp(newPhone());
        // The Peer logs in as other, so the request the app sends to other can be read from it;
        // try-with-resources closes it at the end.
        try (Peer peer = new Peer(other.getObjectId())) {
            MainActivity main = launch().get();
            View view = fragmentView(main);
            ((EditText) view.findViewById(R.id.et_uniquer_phone)).setText(taken.getMobilePhoneNumber());
            // Searching by phone; the ask button turning visible shows the lookup came back.
            view.findViewById(R.id.btn_sure).performClick();
            await("found", () -> view.findViewById(R.id.btn_ask_for).getVisibility() == View.VISIBLE);
            view.findViewById(R.id.btn_ask_for).performClick();
            // Asking a user who already has a partner only opens this dialog; nothing is sent.
            assertEquals("人家已经有唯一的人了",
                    ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

            ((EditText) view.findViewById(R.id.et_uniquer_phone)).setText(other.getMobilePhoneNumber());
            // The ask button is still visible from the first search, so this wait watches the
            // shown username change to other's instead.
            view.findViewById(R.id.btn_sure).performClick();
            await("found", () -> other.getUsername().equals(text(main, R.id.tv_username)));
            view.findViewById(R.id.btn_ask_for).performClick();
            // The request goes out only after the confirmation dialog is accepted.
            confirm();
            awaitToast("好友请求发送成功，等待验证");
            // The frame the relay delivered to other; its msg holds the type and an extra that is
            // itself a JSON string, hence the second parse below.
            JsonObject msg = peer.read(3).getAsJsonObject("msg");
            assertEquals("add", msg.get("msgType").getAsString());
            JsonObject extra = JsonParser.parseString(msg.get("extra").getAsString()).getAsJsonObject();
            assertEquals(me.getUsername(), extra.get("name").getAsString());
            assertEquals(me.getObjectId(), extra.get("uid").getAsString());
        }
    }

    @Test
    public void requestKeptOfflineShowsAtConnectAndDisagreeReturnsToMain() throws Exception {
        User asker = otherUser();
        User me = signUp(newPhone());
        try (Peer peer = new Peer(asker.getObjectId())) {
            // The request is sent and the peer closed before the app launches, so the app can only
            // receive it when it connects.
            peer.send(me.getObjectId(), "add", "成为我的唯一er吧", askExtra(asker), System.currentTimeMillis(), true);
        }
        MainActivity main = launch().get();
        // A pending request found at connect replaces the main screen with the request screen.
        await("request shown", () -> shown(main) instanceof AskForUniquerFragment);
        View view = fragmentView(main);
        assertEquals(asker.getUsername(), ((TextView) view.findViewById(R.id.tv_ask_username)).getText().toString());

        // Agreeing after the account was deleted: saving the partner fails, and says so.
        Robolectric.buildActivity(DevRightActivity.class).setup().get().findViewById(R.id.btn_delete_user).performClick();
        // Confirms the account deletion dialog opened from the developer page.
        confirm();
        awaitToast("注销成功");
        view.findViewById(R.id.btn_ask_agree).performClick();
        confirm();
        // Matched by prefix because the failure text is followed by error detail.
        await("binding failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("绑定失败"));
        view.findViewById(R.id.btn_ask_disagree).performClick();
        // Declining starts a fresh MainActivity; next asserts the started activity's class.
        next(main, MainActivity.class);
    }

    @Test
    public void liveRequestNotifiesAndAgreeingPairsBoth() throws Exception {
        User asker = otherUser();
        User me = signUp(newPhone());
        ActivityController<MainActivity> controller = launch();
        // Pausing and stopping sends the app to the background, so the live request arrives as a
        // notification instead of a screen.
        controller.pause().stop();
        try (Peer peer = new Peer(asker.getObjectId())) {
            peer.send(me.getObjectId(), "add", "成为我的唯一er吧", askExtra(asker), System.currentTimeMillis(), true);
            await("notification", () -> notifications().size() == 1);
            Notification notification = notifications().get(0);
            assertEquals(asker.getUsername(), notification.extras.getString(Notification.EXTRA_TITLE));
            // Replays the notification's content intent, as tapping it would; the new MainActivity
            // shows the request screen on setup, with no wait.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            assertTrue(shown(main) instanceof AskForUniquerFragment);

            fragmentView(main).findViewById(R.id.btn_ask_agree).performClick();
            confirm();
            // Agreeing sends an "agree" message back to the asker.
            JsonObject msg = peer.read(3).getAsJsonObject("msg");
            assertEquals("agree", msg.get("msgType").getAsString());
            // The asker's side of the pairing is written here directly, since the Peer runs no app
            // to do it.
            User askersSide = new User();
            askersSide.setUniquerId(me.getObjectId());
            update(askersSide, asker.getObjectId());
            // After saving the partner the request activity finishes; the server record then names
            // the asker as this user's uniquerId.
            await("agreed", main::isFinishing);
            assertEquals(asker.getObjectId(), server.publicUser(me.getObjectId()).get("uniquerId").getAsString());
            MainActivity letters = next(main, MainActivity.class);
            await("letters screen", () -> shown(letters) instanceof MainFragment);
            // The letters screen is ready only once the conversation with the partner exists.
            await("conversation", () -> UserModel.getInstance().getConversation() != null);
        }
    }

    @Test
    public void agreementSavesThePartnerAndShowsTheLetters() throws Exception {
        User partner = otherUser();
        User me = signUp(newPhone());
        MainActivity main = launch().get();
        try (Peer peer = new Peer(partner.getObjectId())) {
            // An agreement carries the text to show and the agreeing user's uid in its extra.
            String extra = "{\"msg\":\"" + partner.getUsername() + "通过了你的申请\",\"uid\":\"" + partner.getObjectId() + "\"}";
            peer.send(me.getObjectId(), "agree", "我通过了你的验证请求", extra, System.currentTimeMillis(), true);
        }
        User partnersSide = new User();
        partnersSide.setUniquerId(me.getObjectId());
        update(partnersSide, partner.getObjectId());
        // Compared by identity because MainFragment is kept as a single instance.
        await("letters screen", () -> shown(main) == MainFragment.getInstance());
        await("conversation", () -> UserModel.getInstance().getConversation() != null);
        assertEquals(partner.getObjectId(), server.publicUser(me.getObjectId()).get("uniquerId").getAsString());
        // The first notification posted shows the agreement text from the extra.
        assertEquals(partner.getUsername() + "通过了你的申请",
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void lettersListNewestFiveHoldBackYoungOnesAndRefreshLoadsOlder() throws Exception {
        User partner = otherUser();
        User me = signUp(newPhone());
        pair(me, partner);
        MainActivity main = launch().get();
        await("letters screen", () -> shown(main) instanceof MainFragment);
        // With no letters yet the empty hint is visible.
        await("no letters hint", () -> main.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
        long now = System.currentTimeMillis();
        try (Peer peer = new Peer(partner.getObjectId())) {
            // Two letters younger than DAY, then seven about three days old; letter i is dated i
            // minutes after now minus 3 * DAY, so letter 1 is the oldest and letter 7 the newest
            // of them.
            peer.send(me.getObjectId(), "txt", "young too", null, now - 2000, false);
            peer.send(me.getObjectId(), "txt", "too young", null, now - 1000, false);
            for (int i = 1; i <= 7; i++) {
                peer.send(me.getObjectId(), "txt", "letter " + i, null, now - 3 * DAY + i * 60000, false);
            }
        }
        ListView list = main.findViewById(R.id.list_view);
        // Worked case: the first page takes the five newest, too young, young too, letter 7, 6 and
        // 5; the two young ones are held back, leaving 5, 6, 7 oldest first, so 3 rows with letter
        // 7 last.
        await("newest page", () -> list.getAdapter().getCount() == 3
                && "letter 7".equals(((BmobIMMessage) list.getAdapter().getItem(2)).getContent()));
        assertEquals("letter 5", ((BmobIMMessage) list.getAdapter().getItem(0)).getContent());
        assertEquals(View.GONE, main.findViewById(R.id.tv_hint).getVisibility());

        // SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
        // private mListener and calls onRefresh as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.refresh_layout))).onRefresh();
        // The older page is the letters before letter 5, that is letters 1 to 4, giving 3 + 4 = 7
        // rows with letter 1 first.
        await("older page", () -> list.getAdapter().getCount() == 7);
        assertEquals("letter 1", ((BmobIMMessage) list.getAdapter().getItem(0)).getContent());

        // Tapping a row opens the letter overlay with its text and a non-empty date.
        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_letter).getVisibility());
        assertEquals("letter 1", text(main, R.id.tv_letter));
        assertTrue(text(main, R.id.tv_date).length() > 0);
        // Running pending main-thread work first gives the close button its layout position and
        // size.
        shadowOf(Looper.getMainLooper()).idle();
        View close = main.findViewById(R.id.btn_close_letter);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        float x = at[0] + close.getWidth() / 2f;
        float y = at[1] + close.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A real down and up at the button's centre, sent through the window's root view, so the
        // touch passes the whole view tree as a finger's would.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click and any work it posts finish before checking the overlay closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.relative_letter).getVisibility());
    }

    @Test
    public void writeALetterOncePerDayThenClearThem() throws Exception {
        User partner = otherUser();
        User me = signUp(newPhone());
        pair(me, partner);
        try (Peer peer = new Peer(partner.getObjectId())) {
            MainActivity main = launch().get();
            await("letters screen", () -> shown(main) instanceof MainFragment);
            await("no letters hint", () -> main.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
            main.findViewById(R.id.btn_new_letter).performClick();
            NewLetterActivity write = next(main, NewLetterActivity.class);
            ((EditText) write.findViewById(R.id.et_letter)).setText("第一封信");
            write.findViewById(R.id.image_send_letter).performClick();
            confirm();
            // The toast confirms the send; the peer then receives the letter text.
            awaitToast("发送成功，信将在24后寄达");
            assertEquals("第一封信", peer.read(3).getAsJsonObject("msg").get("content").getAsString());
            // The send time is stored under last_time in the data preferences; it is what the
            // once-a-day check reads.
            assertTrue(write.getSharedPreferences("data", 0).getLong("last_time", 0) > 0);
            ListView list = main.findViewById(R.id.list_view);
            // The sent letter is listed at once.
            assertEquals(1, list.getAdapter().getCount());

            main.findViewById(R.id.btn_new_letter).performClick();
            // A second attempt within the day is refused with a toast before any write screen
            // opens.
            assertEquals("距离上次发送还不到24小时", ShadowToast.getTextOfLatestToast());

            DevRightActivity dev = Robolectric.buildActivity(DevRightActivity.class).setup().get();
            dev.findViewById(R.id.btn_clear_message).performClick();
            awaitToast("删除聊天记录成功");
            List<BmobIMMessage> left = new ArrayList<>();
            // Queries the stored conversation directly: a null message asks for the newest five,
            // and the idle below lets any posted callback run before checking that none are left.
            UserModel.getInstance().getConversation().queryMessages(null, 5, new MessagesQueryListener() {
                @Override
                public void done(List<BmobIMMessage> list, BmobException e) {
                    left.addAll(list);
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(left.isEmpty());
        }
    }

    @Test
    public void youngLetterWaitsForAnAlarmAtItsTwentyFourthHour() throws Exception {
        User partner = otherUser();
        User me = signUp(newPhone());
        pair(me, partner);
        MainActivity main = launch().get();
        await("letters screen", () -> shown(main) instanceof MainFragment);
        long sent = System.currentTimeMillis();
        try (Peer peer = new Peer(partner.getObjectId())) {
            // Dated now, this letter is younger than DAY, so it is held back.
            peer.send(me.getObjectId(), "txt", "刚写的信", null, sent, false);
        }
        // The held letter makes the app start CountdownService; Robolectric only records that
        // start, so the service is built and run below with the recorded intent.
        await("countdown", () -> shadowOf(app()).peekNextStartedService() != null);
        Intent countdown = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(CountdownService.class, countdown).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm must fire about DAY after sending; 5 seconds covers the time between taking
        // sent and the service scheduling.
        assertTrue(Math.abs(alarm.triggerAtTime - (sent + DAY)) < 5000);

        // Fires the alarm by giving the receiver the intent saved in its pending intent.
        new AlarmReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
        Notification notification = notifications().get(notifications().size() - 1);
        assertEquals(partner.getUsername(), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新收到一封信!", notification.extras.getString(Notification.EXTRA_TEXT));

        // An alarm that fires after logging out still shows the letter.
        UserModel.getInstance().logout();
        // The same alarm fired after logout posts a notification with a different title.
        new AlarmReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
        assertEquals("嘿!", notifications().get(notifications().size() - 1).extras.getString(Notification.EXTRA_TITLE));
    }
}
