/*
 * Stand-in for the game's rooms server, which can't be had here: a socket.io server on 127.0.0.1,
 * at a free port and path /match, that pairs two players waiting for the same gameId into a room
 * and sends each "gameInfo" {"url": "http://<host the client dialled>/<gameId>/client/index.html
 * ?roomId=<room>&userId=<its userId>"}. A player that leaves before it is paired stops waiting.
 */
package com.github.talsavel.rooms;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MatchServer {

    private final SocketIOServer mServer;
    private final Map<String, SocketIOClient> mWaiting = new HashMap<>();
    private final String mUrl;
    private int mRooms;

    /** Starts listening; url() tells where. */
    public MatchServer() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(0);
        config.setContext("/match");
        mServer = new SocketIOServer(config);
        mServer.addConnectListener(this::join);
        mServer.addDisconnectListener(this::leave);
        ChannelFuture bind = (ChannelFuture) mServer.startAsync().syncUninterruptibly();
        mUrl = "http://127.0.0.1:" + ((InetSocketAddress) bind.channel().localAddress()).getPort();
    }

    public String url() {
        return mUrl;
    }

    public synchronized int waiting() {
        return mWaiting.size();
    }

    public void stop() {
        mServer.stop();
    }

    private synchronized void join(SocketIOClient client) {
        String gameId = client.getHandshakeData().getSingleUrlParam("gameId");
        SocketIOClient other = mWaiting.remove(gameId);
        if (other == null) {
            mWaiting.put(gameId, client);
            return;
        }
        int room = ++mRooms;
        sendGameInfo(other, gameId, room);
        sendGameInfo(client, gameId, room);
    }

    private synchronized void leave(SocketIOClient client) {
        mWaiting.values().remove(client);
    }

    private void sendGameInfo(SocketIOClient client, String gameId, int room) {
        HandshakeData handshake = client.getHandshakeData();
        String url = "http://" + handshake.getHttpHeaders().get("Host") + "/" + gameId + "/client/index.html?roomId="
                + room + "&userId=" + handshake.getSingleUrlParam("userId");
        client.sendEvent("gameInfo", Collections.singletonMap("url", url));
    }
}
