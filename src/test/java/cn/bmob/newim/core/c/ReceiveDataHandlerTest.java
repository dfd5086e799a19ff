/*
 * Feeds ReceiveDataHandler byte slices built by hand and checks which message contents reach the
 * default BmobIM message handler. Setup ties the handler to a real loopback socket, but no bytes
 * travel over it. Each feed call hands one slice straight to onDataAvailable, so a test chooses
 * exactly where the chunk borders fall. Received contents are collected in arrival order and
 * compared as a whole list.
 */
package cn.bmob.newim.core.c;

import android.os.Looper;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.BmobIMMessageHandler;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J21: every pushed packet reaches its command however the IM stream is cut into chunks. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveDataHandlerTest {

    /**
     * The content of each message the default handler gets, in arrival order; assertReceived
     * clears it.
     */
    private final List<String> received = new ArrayList<>();
    private ReceiveDataHandler handler;

    @Before
    public void connect() throws Exception {
        BmobIM.registerDefaultMessageHandler(new BmobIMMessageHandler() {
            @Override
            public void onMessageReceive(MessageEvent event) {
                received.add(event.getMessage().getContent());
            }

            @Override
            public void onOfflineReceive(OfflineMessageEvent event) {
            }
        });
        // Port 0 picks a free port; the socket is bound to loopback with a backlog of one.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A one-element array, so the callback lambda can hand the socket out.
        AsyncNetworkSocket[] socket = new AsyncNetworkSocket[1];
        CountDownLatch connected = new CountDownLatch(1);
        AsyncServer.getDefault().connectSocket("127.0.0.1", server.getLocalPort(), (ex, s) -> {
            socket[0] = (AsyncNetworkSocket) s;
            connected.countDown();
        });
        // accept blocks until connectSocket reaches the server, and the latch then waits up to 10
        // s for the client callback.
        server.accept();
        connected.await(10, TimeUnit.SECONDS);
        handler = new ReceiveDataHandler(RuntimeEnvironment.getApplication(), socket[0]);
    }

    /**
     * The frame is a 4-byte length, then a short 1, type 3, id 0, then the JSON. The length counts
     * everything after itself, so a 40-byte payload gives length 50 in a 54-byte frame.
     */
    private static byte[] push(String content) {
        String json = "{\"msg\":{\"content\":\"" + content + "\",\"fromId\":\"p\",\"toId\":\"me\",\"msgType\":\"txt\","
                + "\"isTransient\":true},\"from\":{\"userId\":\"p\",\"name\":\"partner\"}}";
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(14 + payload.length).putInt(10 + payload.length).putShort((short) 1).putInt(3)
                .putInt(0).put(payload).array();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * The slice [from, to) becomes one chunk; the emitter argument is null.
     */
    private void feed(byte[] stream, int from, int to) {
        handler.onDataAvailable(null, new ByteBufferList(Arrays.copyOfRange(stream, from, to)));
    }

    private void assertReceived(String... contents) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper so anything queued on it runs, until enough contents arrive or 10
        // s pass.
        while (received.size() < contents.length && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exact list equality checks the order and that nothing extra arrived.
        assertEquals(Arrays.asList(contents), received);
        received.clear();
    }

    @Test
    public void packetsJoinedInOneChunkWithTheNextLengthCutAfterOneTwoOrThreeBytes() throws Exception {
        // A cut of 1 to 3 ends the first chunk inside the third frame's 4-byte length field, so a
        // partial length must carry over to the next chunk.
        for (int cut = 1; cut <= 3; cut++) {
            byte[] stream = join(push("a"), push("b"), push("c"));
            // The start offset of the third frame.
            int third = stream.length - push("c").length;
            feed(stream, 0, third + cut);
            feed(stream, third + cut, stream.length);
            assertReceived("a", "b", "c");
        }
    }

    @Test
    public void packetsSplitIntoSingleBytes() throws Exception {
        byte[] stream = join(push("first"), push("second"));
        for (int i = 0; i < stream.length; i++) {
            feed(stream, i, i + 1);
        }
        assertReceived("first", "second");
    }

    @Test
    public void lengthUnderTenIsDroppedAndTheStreamGoesOn() throws Exception {
        // Nine bytes: a length of 5, then exactly 5 more bytes, fewer than the 10 header bytes
        // that follow the length in a real frame.
        feed(new byte[]{0, 0, 0, 5, 0, 1, 0, 0, 0}, 0, 9);
        byte[] next = push("after");
        feed(next, 0, next.length);
        assertReceived("after");
    }
}
