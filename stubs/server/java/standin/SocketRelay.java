// Stand-in for the app's server, used on this machine only: the socket.io chat relay that
// activi/Activi_SocketChatScreen talks to (netty-socketio, which speaks to the app's
// socket.io-client 1.0.2). "connected" puts a socket in its room and tells the room "join" with
// the number of members there; "send" reaches the room as "receive" {user, msg}; "leave" and a
// disconnect tell the room "leave room". Messages sent over HTTP (sendChat) while the partner was
// away are handed to the partner as "receive" when the partner is next in the room.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SocketRelay {
	private static final class Seat {
		final SocketIOClient client;
		final String room, user;

		Seat(SocketIOClient client, String room, String user) {
			this.client = client;
			this.room = room;
			this.user = user;
		}
	}

	private final Store store;
	private final SocketIOServer io;
	private final Map<UUID, Seat> seats = new ConcurrentHashMap<>();

	@SuppressWarnings({"rawtypes", "unchecked"})
	SocketRelay(Store store, String host, int port) {
		this.store = store;
		Configuration config = new Configuration();
		config.setHostname(host);
		config.setPort(port);
		config.getSocketConfig().setReuseAddress(true);
		io = new SocketIOServer(config);
		io.addEventListener("connected", Map.class, (client, data, ack) -> connected(client, (Map<String, Object>) data));
		io.addEventListener("send", Map.class, (client, data, ack) -> send((Map<String, Object>) data));
		io.addEventListener("leave", Map.class, (client, data, ack) -> leave(client));
		io.addDisconnectListener(this::leave);
	}

	void start() {
		io.start();
	}

	void stop() {
		io.stop();
	}

	/** {roomid, userid, gubun}; sent again on every reconnection, so it may repeat. */
	private void connected(SocketIOClient client, Map<String, Object> data) {
		String room = value(data, "roomid"), user = value(data, "userid");
		Seat old = seats.get(client.getSessionId());
		if (old != null && !old.room.equals(room)) leave(client);
		client.joinRoom(room);
		seats.put(client.getSessionId(), new Seat(client, room, user));
		io.getRoomOperations(room).sendEvent("join", Map.of("num", members(room)));
		flush(room);
	}

	/** {roomid, user, ouser, message, gubun} → "receive" {user, msg} to the room. */
	private void send(Map<String, Object> data) {
		String room = value(data, "roomid"), user = value(data, "user"), other = value(data, "ouser"), text = value(data, "message");
		synchronized (store) {
			Store.Room r = store.rooms.get(room);
			if (r != null && r.has(user)) {
				if (store.blocked(user, r.partner(user))) return;
				r.lastActive = System.currentTimeMillis();
				r.used = true;
				if (!text.equals(Actions.OUT_MARKER)) r.left.remove(other);
			}
		}
		io.getRoomOperations(room).sendEvent("receive", Map.of("user", user, "msg", text));
	}

	private void leave(SocketIOClient client) {
		Seat seat = seats.remove(client.getSessionId());
		if (seat == null) return;
		client.leaveRoom(seat.room);
		io.getRoomOperations(seat.room).sendEvent("leave room", Map.of("num", members(seat.room)));
	}

	/** Hands the room's waiting HTTP messages to the members now connected in it. */
	void flush(String room) {
		synchronized (store) {
			Store.Room r = store.rooms.get(room);
			if (r == null) return;
			for (Seat seat : seats.values()) {
				if (!seat.room.equals(room)) continue;
				for (Store.Message m : r.messages) {
					if (m.to.equals(seat.user) && !m.delivered) {
						m.delivered = true;
						seat.client.sendEvent("receive", Map.of("user", m.from, "msg", m.text));
					}
				}
			}
		}
	}

	/** Distinct members in the room, whatever the number of their sockets. */
	private int members(String room) {
		Set<String> users = new HashSet<>();
		for (Seat seat : seats.values()) if (seat.room.equals(room)) users.add(seat.user);
		return users.size();
	}

	private static String value(Map<String, Object> data, String key) {
		Object v = data == null ? null : data.get(key);
		return v == null ? "" : String.valueOf(v);
	}
}
