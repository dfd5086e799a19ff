/*
 * Stand-in for the IM SDK's command dispatcher: for each socket (keyed by its remote address)
 * the commands by packet id, those waiting for an answer and those running.
 */
package cn.bmob.newim.core.b;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.command.f;

import com.koushikdutta.async.AsyncNetworkSocket;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public final class d {

    private final Map<SocketAddress, AsyncNetworkSocket> sockets = new HashMap<>();
    private final Map<SocketAddress, Map<Integer, f>> commands = new HashMap<>();

    /** Registers the socket; a new socket at the same address drops the old one's commands. */
    public synchronized void a(SocketAddress address, AsyncNetworkSocket socket) {
        if (sockets.put(address, socket) != socket) {
            commands.put(address, new HashMap<>());
        }
    }

    /** The command waiting for or handling this id, or null. */
    public synchronized f a(SocketAddress address, int id) {
        return table(address).get(id);
    }

    /** A new command for a packet of this type and id, registered under the id. */
    public synchronized f a(SocketAddress address, int id, CommandType type) {
        f command = type.newCommand().a(id);
        a(address, command);
        return command;
    }

    /** Registers a command (e.g. one waiting for the answer to a request) under its id. */
    public synchronized void a(SocketAddress address, f command) {
        table(address).put(command.a(), command);
    }

    public synchronized void b(SocketAddress address, int id) {
        table(address).remove(id);
    }

    private Map<Integer, f> table(SocketAddress address) {
        return commands.computeIfAbsent(address, k -> new HashMap<>());
    }
}
