/*
 * Base for app-level tests. One StandInServer serves the whole JVM; the first class that runs
 * starts it and publishes its ports as bmob.port and bmob.im.port. Helpers drive the real
 * UserModel and Bmob calls and block in await, which idles the main looper until a callback sets a
 * flag. Because the app keeps state in statics, resetStatics runs after each test, and helpers
 * that change a user on the server also clear UserModel's cached user. Peer speaks the IM relay's
 * framed protocol directly.
 */
package com.example.yin.unique;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.standin.StandInServer;
import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.RequestSMSCodeListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.ui.MainActivity;
import com.example.yin.unique.ui.MainFragment;
import com.example.yin.unique.util.RegisterListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against one stand-in server on free ports; the server's console is kept so a test
 * can read the SMS codes it prints, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so every subclass in the JVM shares it; the null check below makes sure it starts
     * only once.
     */
    protected static StandInServer server;
    /**
     * A copy of everything printed to System.out, where the server's SMS codes appear; it is
     * guarded by its own lock.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() throws IOException {
        if (server != null) {
            return;
        }
        final PrintStream out = System.out;
        // A tee: each byte goes to the real stdout and to console, with autoflush on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true));
        // Port 0 for both lets the server choose free ports, which are read back after start.
        server = new StandInServer(0, 0);
        server.start();
        System.setProperty("bmob.port", String.valueOf(server.getHttpPort()));
        System.setProperty("bmob.im.port", String.valueOf(server.getImPort()));
    }

    /** The app keeps singletons in statics; each test starts from a fresh app. */
    @After
    public void resetStatics() throws Exception {
        UserModel.getInstance().setCurrentUser(null);
        UserModel.getInstance().setConversation(null);
        UserModel.getInstance().setImageAvatar(null);
        MainActivity.mainActivity = null;
        MainActivity.isMainActivityInTop = false;
        MainActivity.isDestroyed = false;
        // The field is private, so it is cleared by reflection.
        Field field = MainFragment.class.getDeclaredField("mainFragment");
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fails after 10 s. The looper is idled once more after success, so callbacks queued by the
     * same event run before the caller's asserts.
     */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String newPhone() {
        // The random part runs from 10000000 to 99999998 and always has eight digits, giving an
        // 11-digit number that starts with 139.
        return "139" + (10000000 + new Random().nextInt(89999999));
    }

    /** Asks the stand-in's SMS gateway for a code and reads it from the server's console. */
    protected static String smsCode(String phone) {
        AtomicBoolean sent = new AtomicBoolean();
        BmobSMS.requestSMSCode(app(), phone, "SMSCode", new RequestSMSCodeListener() {
            @Override
            public void done(Integer smsId, BmobException e) {
                sent.set(e == null);
            }
        });
        // Only a successful request sets the flag; an error leaves it false, and await times out.
        await("sms code", sent::get);
        String text;
        synchronized (console) {
            text = console.toString();
        }
        // Matches the phone, any non-digits, then six digits. The loop keeps the last match, so
        // the newest code wins when a number has asked twice; the result is null when none was
        // printed.
        Matcher m = Pattern.compile(phone + "\\D*(\\d{6})").matcher(text);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Registers a user (password "pw" + phone) through UserModel; it stays logged in. */
    protected static User signUp(String phone) {
        AtomicBoolean done = new AtomicBoolean();
        String password = "pw" + phone;
        // The code is fetched first, then register runs with the same password as password and
        // confirmation.
        UserModel.getInstance(app()).register(phone, smsCode(phone), password, password, new RegisterListener() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                // A failed register throws from inside the callback.
                throw new AssertionError(errorMessage);
            }
        });
        await("sign up", done::get);
        UserModel.getInstance().setCurrentUser(null);
        return UserModel.getInstance().getCurrentUser();
    }

    /** Registers a user who then logs out, as the partner on another phone. */
    protected static User otherUser() {
        User user = signUp(newPhone());
        // Logs the new user out, so the next signUp starts without a session.
        BmobUser.logOut(app());
        UserModel.getInstance().setCurrentUser(null);
        return user;
    }

    protected static void update(User changes, String objectId) {
        AtomicBoolean done = new AtomicBoolean();
        // Only the fields set on changes are sent for objectId.
        changes.update(app(), objectId, new UpdateListener() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFailure(int i, String s) {
                throw new AssertionError(s);
            }
        });
        await("update", done::get);
    }

    /** Pairs me with partner on the server, as both answering a request would. */
    protected static void pair(User me, User partner) {
        // Each side gets a fresh User with only uniquerId set, pointing at the other; the cached
        // current user is dropped afterwards because the server copy has changed.
        User mine = new User();
        mine.setUniquerId(partner.getObjectId());
        update(mine, me.getObjectId());
        User theirs = new User();
        theirs.setUniquerId(me.getObjectId());
        update(theirs, partner.getObjectId());
        UserModel.getInstance().setCurrentUser(null);
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("next activity " + type.getSimpleName() + " but " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        // Built with the captured intent, so extras such as "bundle" reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens MainActivity for the logged-in user and connects the IM as LoginActivity's hand-over
     * does; MainActivity is up before the relay answers, as on a phone.
     */
    protected static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> main = startMain();
        AtomicBoolean connected = new AtomicBoolean();
        BmobIM.connect(UserModel.getInstance().getCurrentUser().getObjectId(), new ConnectListener() {
            @Override
            public void done(String uid, BmobException e) {
                connected.set(e == null);
            }
        });
        // Waits for a connect without error; an error leaves the flag false until the timeout.
        await("IM connected", connected::get);
        return main;
    }

    protected static ActivityController<MainActivity> startMain() {
        // No IM connection is made here.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static Fragment shown(AppCompatActivity activity) {
        // R.id.frame is the container whose current fragment tells which page MainActivity shows.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that work the click posts has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A plain client of the stand-in's IM relay, standing for the partner's phone. */
    protected static class Peer implements AutoCloseable {
        private final Socket socket;
        private final DataInputStream in;
        /**
         * The request id of the next frame, starting at 1 and rising by one per write.
         */
        private int nextId = 1;

        public Peer(String uid) throws IOException {
            socket = new Socket("localhost", server.getImPort());
            // A 10 s read timeout makes read fail with an exception instead of hanging when no
            // packet comes.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            JsonObject login = new JsonObject();
            login.addProperty("uid", uid);
            write(1, login);
            // Blocks until the relay answers the login with a type-1 packet.
            read(1);
        }

        public void send(String toId, String msgType, String content, String extra, long createTime, boolean isTransient)
                throws IOException {
            JsonObject msg = new JsonObject();
            msg.addProperty("toId", toId);
            msg.addProperty("msgType", msgType);
            msg.addProperty("content", content);
            msg.addProperty("extra", extra);
            msg.addProperty("createTime", createTime);
            msg.addProperty("isTransient", isTransient);
            write(2, msg);
            // Waits for the type-2 answer, so the relay has taken the message by the time send
            // returns.
            read(2);
        }

        /** The next packet of that type (1 login, 2 send answer, 3 push, 4 offline batch). */
        public JsonObject read(int type) throws IOException {
            while (true) {
                // The 4-byte length counts the rest of the frame; the type sits at offset 2, after
                // the short, and the payload starts at offset 10.
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                // Packets of other types are read and discarded.
                if (ByteBuffer.wrap(packet, 2, 4).getInt() == type) {
                    return JsonParser.parseString(new String(packet, 10, packet.length - 10, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                }
            }
        }

        private void write(int type, JsonObject body) throws IOException {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The same layout that read expects: length 10 plus the payload, a short 1, the type,
            // the id, then the JSON.
            socket.getOutputStream().write(ByteBuffer.allocate(14 + payload.length).putInt(10 + payload.length)
                    .putShort((short) 1).putInt(type).putInt(nextId++).put(payload).array());
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
