/*
 * Tests MainActivity, a form-based launcher, under Robolectric against one local MatchServer for
 * the class. A style spinner switches between two modes. Demo mode hides the developer fields and
 * opens matched games by itself. Develop mode shows those fields and waits for a start button.
 * Helpers select spinner positions, read EditText values and run a full two-player match that ends
 * with the URL field filled.
 */
package com.github.talsavel;

import static com.github.talsavel.TestSupport.gameInfo;
import static com.github.talsavel.TestSupport.idleFor;
import static com.github.talsavel.TestSupport.launch;
import static com.github.talsavel.TestSupport.player;
import static com.github.talsavel.TestSupport.prefs;
import static com.github.talsavel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.talsavel.rooms.MatchServer;

import io.socket.client.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These views appear only in develop style: each must be GONE in demo style and VISIBLE after
     * switching.
     */
    private static final int[] DEVELOP_VIEWS = {R.id.mTvHost, R.id.mEtHost, R.id.mEtUrl, R.id.mTvStart, R.id.mBtStart,
            R.id.mTvStartCustom, R.id.mBtStartCustom, R.id.mTvUserId, R.id.mEtUserId, R.id.mTvIconUrl, R.id.mEtIconUrl};
    private static MatchServer sServer;

    @BeforeClass
    public static void startServer() {
        sServer = new MatchServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /**
     * The short idle after setSelection gives the selection listener time to run before the form
     * is checked.
     */
    private static void select(MainActivity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        idleFor(10);
    }

    private static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Matches the game and nickname at these spinner positions, a second player joining. */
    private static void match(MainActivity activity, String gameId) throws Exception {
        activity.findViewById(R.id.mBtMatch).performClick();
        assertFalse(activity.findViewById(R.id.mBtMatch).isEnabled());
        waitFor(() -> sServer.waiting() == 1);
        Socket second = player(sServer.url(), gameId, "p2");
        try {
            waitFor(() -> !text(activity, R.id.mEtUrl).isEmpty());
        } finally {
            second.disconnect();
        }
        assertTrue(text(activity, R.id.mEtUrl).startsWith(sServer.url() + "/" + gameId + "/client/index.html?roomId="));
    }

    @Test
    public void demoStyleHidesDevelopFieldsAndDevelopShowsThem() {
        MainActivity activity = launch(MainActivity.class).get();
        for (int id : DEVELOP_VIEWS) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        select(activity, R.id.mSpStyle, 1);
        for (int id : DEVELOP_VIEWS) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Even in develop style, mLlLoad stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.mLlLoad).getVisibility());
    }

    @Test
    public void demoStyleOpensMatchedGameByItselfAndKeepsTheForm() throws Exception {
        prefs("MainActivity").edit().putString("host_url", sServer.url()).putInt("gameId", 1).commit();
        MainActivity activity = launch(MainActivity.class).get();
        select(activity, R.id.mSpNickname, 4);
        match(activity, "BrickBlock");
        assertNull(shadowOf(activity).peekNextStartedActivity());
        idleFor(1000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(text(activity, R.id.mEtUrl), gameInfo(started).getGameUrl());

        MainActivity next = launch(MainActivity.class).get();
        assertEquals(1, ((Spinner) next.findViewById(R.id.mSpGameId)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) next.findViewById(R.id.mSpNickname)).getSelectedItemPosition());
        assertEquals(text(activity, R.id.mEtUserId), text(next, R.id.mEtUserId));
    }

    @Test
    public void developStyleWaitsForStartAfterMatch() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        select(activity, R.id.mSpStyle, 1);
        ((EditText) activity.findViewById(R.id.mEtHost)).setText("127.0.0.1:8000");
        activity.findViewById(R.id.mBtMatch).performClick();
        assertTrue(activity.findViewById(R.id.mBtMatch).isEnabled());
        ((EditText) activity.findViewById(R.id.mEtHost)).setText(sServer.url());
        match(activity, "FlyChess");
        idleFor(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startButtonsOpenGameScreensAtUrlField() {
        prefs("SettingActivity").edit().putString("lang", "th").commit();
        MainActivity activity = launch(MainActivity.class).get();
        activity.findViewById(R.id.mBtStart).performClick();
        activity.findViewById(R.id.mBtStartCustom).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.mEtUrl)).setText("http://127.0.0.1:8000/Sos/client/index.html");
        activity.findViewById(R.id.mBtStart).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("th", gameInfo(play).getLanguage());
        activity.findViewById(R.id.mBtStartCustom).performClick();
        Intent custom = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomGameViewActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8000/Sos/client/index.html", gameInfo(custom).getGameUrl());
    }

    @Test
    public void pickingNicknameSetsIconUrl() {
        MainActivity activity = launch(MainActivity.class).get();
        select(activity, R.id.mSpNickname, 2);
        assertTrue(text(activity, R.id.mEtIconUrl).endsWith("/headimg/3.jpg"));
    }

    @Test
    public void noticesHomeAndRecentsKeysAndSwallowsBack() {
        MainActivity activity = launch(MainActivity.class).get();
        Intent keys = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        RuntimeEnvironment.getApplication().sendBroadcast(keys.putExtra("reason", "homekey"));
        idleFor(10);
        assertEquals("Home键被监听", ShadowToast.getTextOfLatestToast());
        RuntimeEnvironment.getApplication().sendBroadcast(keys.putExtra("reason", "recentapps"));
        idleFor(10);
        assertEquals("多任务键被监听", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
