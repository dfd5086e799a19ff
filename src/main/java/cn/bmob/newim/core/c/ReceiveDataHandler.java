package cn.bmob.newim.core.c;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.b.d;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.f;
import cn.bmob.newim.core.d.b.g;
import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * SDK接收数据回调的具体实现,用于把服务器返回的具体数据封装成命令，方便BmobIMClient类执行回调
 *
 */
public final class ReceiveDataHandler implements DataCallback {

    /**
     * The socket whose remote address keys every dispatcher call, and which is passed on to each
     * command.
     */
    private AsyncNetworkSocket socket;

    //请求头缓冲
    private final byte[] header = new byte[4];

    private final c cache = new c();

    private final d dispatcher = cn.bmob.newim.core.b.a.a();

    //Android上下文
    private Context context;

    private cn.bmob.newim.core.d.b.d store;

    public ReceiveDataHandler(Context mContext, AsyncNetworkSocket mSocket) {
        super();
        this.socket = mSocket;
        this.context = mContext;
        store = cn.bmob.newim.core.d.b.d.a(mContext);
    }

    /**
     * Splits the incoming stream into packets. Each packet is a 4-byte length prefix followed by
     * that many bytes. One chunk can hold several packets, or only part of one, so the loop runs
     * until no bytes remain. An exception is logged, and the rest of the chunk is dropped along with
     * the carry, so the next chunk is read from its start.
     */
    @Override
    public final void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
        try {
            int remaining = 0;//本次请求的可读的字节数
            int read = 0;//本次请求已经解析的字节数

            InetSocketAddress socketAddress = socket.getRemoteAddress();
            dispatcher.a(socketAddress, socket);

            // After each step, read + remaining == buffer.length, because handleData returns the
            // number of bytes still unparsed in this chunk.
            byte[] buffer = bb.getAllByteArray();
            remaining = buffer.length;

            while (remaining > 0) {
                int cacheLen = cache.b();
                if (cacheLen > 0) {//表示已经不是第一次送数据了
                    if (cacheLen <= 3) {//这种情况表示上一次剩余的字节数小于等于3，表示客户端传过来的整数没有完整
                        IMLogger.d("接收不足3个字节:" + cache.c().length);
                        if (cacheLen + remaining < 4) {//新数据仍拼不成包长度：拼接后继续缓存
                            keepCarry(cacheLen, buffer, read, remaining);
                            break;
                        }
                        // The header is the cacheLen carried bytes and the first 4 - cacheLen new
                        // ones; handleData then skips those 4 - cacheLen bytes of the chunk.
                        for (int i = 0; i < 4; i++) {
                            header[i] = i < cacheLen ? cache.c()[i] : buffer[read + i - cacheLen];
                        }

                        //重新获取数据包的长度
                        int mPacketLen = cn.bmob.newim.core.b.b.a(header);
                        //又初始化了包长度-把拼成的包长度重新传给cache
                        cache.a(mPacketLen);
                        remaining = handleData(socketAddress, remaining, cacheLen, mPacketLen, read, buffer);
                        read = buffer.length - remaining;
                    } else {//上一次已缓存了包长度，但数据包不完整
                        int mPacketLen = cache.a();//缓存中记录的包长度，无效时从缓存的头4个字节中重新读取
                        IMLogger.d("已经接收了4个以上的字节:" + mPacketLen);
                        // A non-positive stored length means the header is parsed again from the
                        // first four carried bytes.
                        if (mPacketLen <= 0) {
                            header[0] = cache.c()[0];
                            header[1] = cache.c()[1];
                            header[2] = cache.c()[2];
                            header[3] = cache.c()[3];
                            mPacketLen = cn.bmob.newim.core.b.b.a(header);
                            IMLogger.d("包长度不足1：" + mPacketLen);
                            cache.a(mPacketLen);
                        }
                        remaining = handleData(socketAddress, remaining, cacheLen, mPacketLen, read, buffer);
                        read = buffer.length - remaining;
                    }
                } else {//如果是第一次获取数据
                    //如果可读数据小于4则先缓存起来
                    if (remaining < 4) {
                        // Fewer than 4 bytes cannot hold the length prefix. The unparsed ones,
                        // buffer[read..], are kept and parsing stops until the next chunk arrives.
                        keepCarry(0, buffer, read, remaining);
                        break;
                    }
                    // 提取数据包的长度
                    header[0] = buffer[read];
                    header[1] = buffer[read + 1];
                    header[2] = buffer[read + 2];
                    header[3] = buffer[read + 3];
                    // With nothing carried over, the body starts at read + 4.
                    remaining = handleData(socketAddress, remaining, 0, cn.bmob.newim.core.b.b.a(header), read, buffer);
                    // 已经解析了的字节
                    read = buffer.length - remaining;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            IMLogger.c("BTPReceiveDataHandler 异常：" + e.getMessage());
            cache.d();
        }
    }

    /**
     * 处理包装
     * @param socketAddress
     * @param remaining
     * @param cacheLen
     * @param packetLen
     * @param read
     * @param buffer
     * @return 剩余未解析的字节数，数据包不完整时为0
     */
    private int handleData(SocketAddress socketAddress, int remaining, int cacheLen, int packetLen, int read, byte[] buffer) {
        //数据包至少包含版本号、类型和包Id共10个字节
        if (packetLen < 10) {
            // Returning 0 also ends the caller's loop, so any bytes after a bad length in this
            // chunk are discarded along with the carry.
            IMLogger.c("数据包长度无效：" + packetLen);
            cache.d();
            return 0;
        }
        //这里remaining + cacheLen需要再加上4个字节
        if ((long) remaining + cacheLen >= (long) packetLen + 4) {
            // Reached when the carried and new bytes cover the 4-byte prefix plus the body. The
            // long casts keep a huge packetLen from overflowing the sum. The return value is the
            // leftover count: remaining 30, cacheLen 0, packetLen 20 leaves 30 - 0 - 20 - 4 = 6.
            byte[] packet = new byte[packetLen];
            // A carry longer than 4 already holds cacheLen - 4 body bytes. They go first, then the
            // rest comes from buffer at read. With packetLen 20 and cacheLen 10, that is 6 carried
            // bytes and 14 new ones.
            if (cacheLen > 4) {
                for (int i = 0; i < cacheLen - 4; i++) {
                    packet[i] = cache.c()[i + 4];
                }
                //已经排除了上一次的长度4个字节
                for (int j = 0; j < packetLen - cacheLen + 4; j++) {
                    packet[j + cacheLen - 4] = buffer[j + read];
                }
            } else {
                // A carry of 4 or fewer holds only prefix bytes, so the body starts 4 - cacheLen
                // bytes into the new data.
                for (int i = 0; i < packetLen; i++) {
                    packet[i] = buffer[i + read + 4 - cacheLen];
                }
            }

            //拿到服务器返回的指令响应-前10个字节中，前两个字节表示版本号，接着后面四个字节表示类型，在接着4个字节表示包Id，
            byte[] versionBuffer=new byte[]{packet[0],packet[1]};
            byte[] typeBuffer = new byte[]{packet[2], packet[3], packet[4], packet[5]};
            int typeValue= cn.bmob.newim.core.b.b.a(typeBuffer);
            byte[] autoIdBuffer=new byte[]{packet[6],packet[7],packet[8],packet[9]};
            int autoidValue=cn.bmob.newim.core.b.b.a(autoIdBuffer);

            //去除掉前10个字节的数据-其实是把服务端传过来的版本号、命令以及id都去除掉了
            byte[] body = new byte[packet.length - 2 - 4 - 4];//减去2个版本号，减去4个类型，减去4个autoid，剩下的是真正的实体数据
            // The payload is packetLen - 10 bytes, never negative because packetLen >= 10 was
            // checked above.
            for (int m = 0; m < body.length; m++) {
                body[m] = packet[m + 10];//只获取没有去掉的部分
            }
            //把服务端传过来的消息处理成固定的格式
            cn.bmob.newim.core.d.c autoMessage=new cn.bmob.newim.core.d.c((short)autoidValue,CommandType.a(typeValue),body);
            f command = dispatcher.a(socketAddress,autoidValue);
            if (command == null) {
                command = dispatcher.a(socketAddress, autoidValue, CommandType.a(typeValue));
            }
            g requestMsg = store.b(autoidValue);
            if(requestMsg==null){
                requestMsg=new g((short)autoidValue,CommandType.a(typeValue),null);
            }
            requestMsg.a(autoMessage);
            command.a(context, socket, requestMsg);
            dispatcher.b(socketAddress, command.a());
            //通知请求管理器处理该请求id
            BmobIMClient.getInstance().requestManager.a(autoidValue);

            //删除缓存
            cache.d();
            //设置可读长度
            return remaining + cacheLen - packetLen - 4;//剩余未解析的字节数
        } else {
            //不一个完整的的数据包
            IMLogger.d("不足一个完整数据包..." + remaining + "," + cacheLen);
            // Partial packet: the 0 returned below stops the caller's loop until more data
            // arrives.
            keepCarry(cacheLen, buffer, read, remaining);
        }
        return 0;
    }

    /**
     * The cacheLen carried bytes and the remaining unparsed ones, buffer[read..], are joined into a
     * new array that replaces the carry.
     */
    private void keepCarry(int cacheLen, byte[] buffer, int read, int remaining) {
        //获取数据,保存在现有的数据中
        byte[] packet = new byte[remaining + cacheLen];
        if (cacheLen > 0) {
            for (int i = 0; i < cacheLen; i++) {
                packet[i] = cache.c()[i];
            }
        }
        for (int i = 0; i < remaining; i++) {
            packet[i + cacheLen] = buffer[i + read];
        }
        cache.a(packet);
        cache.b(packet.length);
    }

}
