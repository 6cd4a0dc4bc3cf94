/*
 * Helpers for the Robolectric tests that drive the app's screens and its match sockets. Screens
 * start from a launcher intent and are taken through setup, and game hall tiles are chosen by
 * gameId. Socket callbacks reach the test only through the paused main looper, so the waiting
 * helper alternates real sleeps with idling that looper. The helpers also give a second socket.io
 * player with the app's connection options and a URL where no server answers.
 */
package com.github.talsavel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.GridView;

import com.github.talsavel.model.GameInfo;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: starting screens as the launcher does, waiting on sockets, a second player. */
final class TestSupport {

    private TestSupport() {
    }

    static <T extends android.app.Activity> ActivityController<T> launch(Class<T> activity) {
        // The launcher action and category mimic a start from the home screen, so code that reads
        // the starting intent sees what it would on a device.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activity);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist when the caller gets the controller.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Taps the game hall's tile of that gameId ("" for settings). */
    static void tap(GameMainActivity activity, String gameId) {
        // The loop index is passed as both click position and id, and the first matching entry
        // wins. If no entry matches, the test fails with the gameId as the message.
        for (int i = 0; i < GameMainActivity.s_mh5game.length; i++) {
            if (GameMainActivity.s_mh5game[i].gameId.equals(gameId)) {
                ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(gameId);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper, where the socket callbacks post, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds. The condition is checked first, so one that already holds
        // returns without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives socket threads time to post, and idleFor then moves the paused
            // looper forward by the same 20 ms so those posts run.
            Thread.sleep(20);
            idleFor(20);
        }
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static GameInfo gameInfo(Intent intent) {
        // Gives null when the extra is absent, and a ClassCastException when it holds another
        // type.
        return (GameInfo) intent.getSerializableExtra("game_info");
    }

    /** A port on 127.0.0.1 where nothing listens. */
    static String closedHost() throws IOException {
        // Port 0 lets the OS pick a free port. Try-with-resources closes it before the URL is
        // used, so nothing listens there, though another process could bind the port in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** A second player, joining the match server as the app does. */
    static Socket player(String host, String gameId, String userId) throws URISyntaxException {
        IO.Options opts = new IO.Options();
        // forceNew keeps this client off any shared manager for the same host. With reconnection
        // off, a dropped connection stays closed.
        opts.forceNew = true;
        opts.reconnection = false;
        opts.path = "/match";
        // The values are not URL-encoded, and iconUrl is sent empty.
        opts.query = "gameId=" + gameId + "&userId=" + userId + "&nickname=p&iconUrl=";
        return IO.socket(host, opts).connect();
    }
}
