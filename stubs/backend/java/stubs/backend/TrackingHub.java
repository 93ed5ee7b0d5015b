package stubs.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the location tracking hub (a socket.io server at an outside address that can't be
 * had), which service/LocationService talks to. A small socket.io server on this machine
 * (netty-socketio), at the address of the setting "kiospasjambi.tracking_hub_url" (when not
 * given: a free port on 127.0.0.1, written to the setting for LocationService), speaking the
 * app's events:
 * "subscribe" {roomName, userName} joins the order's room; "newData" {roomName, userName,
 * message: "driver;lat;lng"} is a driver's position, kept as the last one of that driver (the
 * user whose bearer token is userName: the driver_lat/driver_lng of its "drivers" row in the stub
 * backend's store, which the driver views and the customer's map read) and passed to the room as
 * "updateData" {message, interval}; "unsubscribe" leaves the room.
 */
public final class TrackingHub {
    /** Seconds between updates that the hub asks of the drivers (the interval LocationService starts with). */
    public static final int INTERVAL = 5;

    private static TrackingHub running;

    private final SocketIOServer io;
    private final StubServer backend;
    private final Map<String, double[]> lastPositions = new LinkedHashMap<>();

    private TrackingHub(StubServer backend, String host, int port) {
        this.backend = backend;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        io = new SocketIOServer(config);
        io.addEventListener("subscribe", Map.class, (client, data, ack) -> {
            String room = text(data, "roomName");
            if (!room.isEmpty()) {
                client.joinRoom(room);
            }
        });
        io.addEventListener("unsubscribe", Map.class, (client, data, ack) -> {
            String room = text(data, "roomName");
            if (!room.isEmpty()) {
                client.leaveRoom(room);
            }
        });
        io.addEventListener("newData", Map.class, (client, data, ack) -> receive(client, data));
    }

    /** Starts the hub once per JVM at the setting's address; forgets the positions it had. */
    public static synchronized TrackingHub start(StubServer backend) {
        if (running == null) {
            String url = System.getProperty("kiospasjambi.tracking_hub_url");
            if (url == null) {
                // no address given: a free port on this machine, which LocationService then reads
                url = "http://127.0.0.1:" + freePort() + "/";
                System.setProperty("kiospasjambi.tracking_hub_url", url);
            }
            URI uri = URI.create(url);
            running = new TrackingHub(backend, uri.getHost(), uri.getPort());
            running.io.start();
        }
        synchronized (running.lastPositions) {
            running.lastPositions.clear();
        }
        return running;
    }

    private static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("no free port", e);
        }
    }

    /** The last position {lat, lng} that the driver signed in with this bearer token sent, or null. */
    public double[] lastPosition(String userName) {
        synchronized (lastPositions) {
            return lastPositions.get(userName);
        }
    }

    private void receive(SocketIOClient client, Map<?, ?> data) {
        String room = text(data, "roomName");
        String userName = text(data, "userName");
        String message = text(data, "message");
        String[] parts = message.split(";");
        if (parts.length < 3 || !parts[0].equals("driver")) {
            return;
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[1]);
            lng = Double.parseDouble(parts[2]);
        } catch (NumberFormatException e) {
            return;
        }
        synchronized (backend.store) {
            JSONObject user = backend.store.find("users", "bearer", userName);
            JSONObject driver = user == null ? null : backend.store.find("drivers", "user_id", user.optInt("id"));
            if (driver != null) {
                Store.put(driver, "driver_lat", String.valueOf(lat));
                Store.put(driver, "driver_lng", String.valueOf(lng));
            }
        }
        synchronized (lastPositions) {
            lastPositions.put(userName, new double[]{lat, lng});
        }
        if (!room.isEmpty()) {
            Map<String, Object> update = new HashMap<>();
            update.put("message", message);
            update.put("interval", INTERVAL);
            io.getRoomOperations(room).sendEvent("updateData", update);
        }
    }

    private static String text(Map<?, ?> data, String key) {
        Object value = data == null ? null : data.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
