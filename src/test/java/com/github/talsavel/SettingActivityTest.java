/*
 * Tests SettingActivity, whose saved preferences the game hall reads, under Robolectric with a
 * shared local MatchServer. Some tests edit the form, take the activity through pause, stop and
 * destroy to save it, then reopen it or the hall to see the values applied. Others match against a
 * host without a scheme, a refusing host, a silent socket and the real server to check the match
 * button and back key. A pure test covers checkAndDebug's URL rewriting.
 */
package com.github.talsavel;

import static com.github.talsavel.TestSupport.closedHost;
import static com.github.talsavel.TestSupport.gameInfo;
import static com.github.talsavel.TestSupport.idleFor;
import static com.github.talsavel.TestSupport.launch;
import static com.github.talsavel.TestSupport.player;
import static com.github.talsavel.TestSupport.prefs;
import static com.github.talsavel.TestSupport.tap;
import static com.github.talsavel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.talsavel.model.GameInfo;
import com.github.talsavel.rooms.MatchServer;

import io.socket.client.Socket;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Spinner position of FlyChess. The match test checks that the saved gameId indexes s_mh5game
     * at the entry whose gameId is FlyChess.
     */
    private static final int FLY_CHESS = 6;
    private static MatchServer sServer;

    private final SharedPreferences settings = prefs("SettingActivity");

    @BeforeClass
    public static void startServer() {
        sServer = new MatchServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /**
     * setup() runs create, start and resume, and the short idle lets posted work finish before
     * views are touched.
     */
    private static ActivityController<SettingActivity> open() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        idleFor(10);
        return controller;
    }

    private static void type(SettingActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(SettingActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void select(SettingActivity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        idleFor(10);
    }

    @Test
    public void keepsSettingsThatTheGameHallThenUses() {
        ActivityController<SettingActivity> controller = open();
        SettingActivity activity = controller.get();
        type(activity, R.id.mEtHost, "http://127.0.0.1:8000");
        type(activity, R.id.mEtIconUrl, "http://127.0.0.1:8000/headimg/2.jpg");
        select(activity, R.id.mSpLand, 2);
        select(activity, R.id.mSpGameId, FLY_CHESS);
        controller.pause().stop().destroy();
        assertEquals("http://127.0.0.1:8000", settings.getString("host_url", ""));
        assertEquals("en", settings.getString("lang", ""));

        GameMainActivity hall = launch(GameMainActivity.class).get();
        tap(hall, "ColorBrick_S");
        idleFor(200);
        GameInfo info = gameInfo(shadowOf(hall).getNextStartedActivity());
        assertTrue(info.getGameUrl().startsWith("http://127.0.0.1:8000/blockbreak/"));
        assertEquals("en", info.getLanguage());

        activity = open().get();
        assertEquals("http://127.0.0.1:8000/headimg/2.jpg", text(activity, R.id.mEtIconUrl));
        assertEquals(settings.getString("guest_user_id", ""), text(activity, R.id.mEtUserId));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.mSpLand)).getSelectedItemPosition());
        assertEquals(FLY_CHESS, ((Spinner) activity.findViewById(R.id.mSpGameId)).getSelectedItemPosition());
    }

    @Test
    public void matchDisablesButtonUntilFailureThenShowsGameUrl() throws Exception {
        SettingActivity activity = open().get();
        select(activity, R.id.mSpGameId, FLY_CHESS);
        type(activity, R.id.mEtUserId, "u1");
        type(activity, R.id.mEtHost, "127.0.0.1:8000");
        activity.findViewById(R.id.mBtMatch).performClick();
        assertTrue(activity.findViewById(R.id.mBtMatch).isEnabled());
        type(activity, R.id.mEtHost, closedHost());
        activity.findViewById(R.id.mBtMatch).performClick();
        assertFalse(activity.findViewById(R.id.mBtMatch).isEnabled());
        waitFor(() -> activity.findViewById(R.id.mBtMatch).isEnabled());

        type(activity, R.id.mEtHost, sServer.url());
        activity.findViewById(R.id.mBtMatch).performClick();
        assertFalse(activity.findViewById(R.id.mBtMatch).isEnabled());
        waitFor(() -> sServer.waiting() == 1);
        Socket second = player(sServer.url(), "FlyChess", "p2");
        try {
            waitFor(() -> !text(activity, R.id.mEtUrl).isEmpty());
        } finally {
            second.disconnect();
        }
        assertTrue(text(activity, R.id.mEtUrl).matches(
                "\\Q" + sServer.url() + "/FlyChess/client/index.html?roomId=\\E\\d+&userId=u1"));
        assertEquals("FlyChess", GameMainActivity.s_mh5game[settings.getInt("gameId", -1)].gameId);
        activity.onBackPressed();
    }

    @Test
    public void backWhileMatchingOnlyDisconnects() throws Exception {
        SettingActivity activity = open().get();
        try (ServerSocket silent = new ServerSocket(0)) {
            type(activity, R.id.mEtHost, "http://127.0.0.1:" + silent.getLocalPort());
            activity.findViewById(R.id.mBtMatch).performClick();
            activity.onBackPressed();
            waitFor(() -> activity.findViewById(R.id.mBtMatch).isEnabled());
        }
        type(activity, R.id.mEtHost, sServer.url());
        activity.findViewById(R.id.mBtMatch).performClick();
        waitFor(() -> sServer.waiting() == 1);

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        waitFor(() -> sServer.waiting() == 0 && activity.findViewById(R.id.mBtMatch).isEnabled());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsGameAtUrlFieldAndShowsItsResult() {
        SettingActivity activity = open().get();
        select(activity, R.id.mSpLand, 4);
        type(activity, R.id.mEtUrl, " http://127.0.0.1:8000/FlyChess/client/index.html ");
        activity.findViewById(R.id.mBtStart).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        GameInfo info = gameInfo(started);
        assertEquals("http://127.0.0.1:8000/FlyChess/client/index.html", info.getGameUrl());
        assertEquals("id", info.getLanguage());
        assertEquals(info.getGameUrl(), settings.getString("open_url", ""));

        Robolectric.buildActivity(PlayGameActivity.class, started).setup().get().getResult("score=3");
        idleFor(10);
        assertEquals("score=3", text(activity, R.id.mEtGetResult));
    }

    @Test
    public void checkAndDebugTurnsProductionUrlsToDebugOnesForDebugHosts() {
        String url = "http://prod2.example/FlyChess/client/index.html?roomId=1";
        assertEquals("http://dev2.example/FlyChess/debug/index.html?roomId=1",
                SettingActivity.checkAndDebug(url, "http://dev2.example:18385"));
        assertEquals("http://dev1.example/FlyChess/debug/index.html",
                SettingActivity.checkAndDebug("http://prod1.example/FlyChess/client/index.html", "http://dev1.example"));
        // Another host's URL only gets the debug path.
        assertEquals("http://127.0.0.1/FlyChess/debug/index.html",
                SettingActivity.checkAndDebug("http://127.0.0.1/FlyChess/client/index.html", "http://dev1.example"));
        assertEquals(url, SettingActivity.checkAndDebug(url, "http://prod2.example"));
        assertEquals("", SettingActivity.checkAndDebug("", "http://dev1.example"));
    }
}
