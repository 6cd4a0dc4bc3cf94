/*
 * Drives GameMainActivity, the game hall, under Robolectric against a local MatchServer. The
 * server is started once for the class and stopped after all tests. Each test writes the
 * SettingActivity preferences, launches the hall and taps grid entries by label. It then checks
 * the started Intent's GameInfo, the match dialog and the toasts. Matching tests wait until the
 * server's waiting() count shows the hall queued before a second socket player joins, which lets
 * the match complete.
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.github.talsavel.model.GameInfo;
import com.github.talsavel.rooms.MatchServer;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {

    /**
     * Shared by every test in the class; tests poll its waiting() count to know when players are
     * queued.
     */
    private static MatchServer sServer;

    /**
     * The hall reads the preferences named SettingActivity, so the values written here are the
     * ones the hall uses.
     */
    private final SharedPreferences settings = prefs("SettingActivity");

    @BeforeClass
    public static void startServer() {
        sServer = new MatchServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void opensFromLauncherWithSameGuestIdentityAndGameGrid() {
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.github.talsavel"), 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(GameMainActivity.class.getName()));
        assertTrue(launchers.contains(MainActivity.class.getName()));

        GameMainActivity activity = launch(GameMainActivity.class).get();
        String userId = settings.getString("guest_user_id", "");
        assertEquals(userId, UUID.fromString(userId).toString());
        assertEquals(userId, settings.getString("userId", ""));
        assertEquals("游客" + userId.substring(0, 6), settings.getString("nickname", ""));
        GridView grid = activity.findViewById(R.id.gridview);
        // Counts every adapter entry, so adding or removing a game changes this number.
        assertEquals(15, grid.getAdapter().getCount());

        launch(GameMainActivity.class);
        assertEquals(userId, settings.getString("guest_user_id", ""));
    }

    @Test
    public void matchedTankOpensInLandscapeAtServerUrl() throws Exception {
        settings.edit().putString("host_url", sServer.url()).putString("lang", "en").commit();
        GameMainActivity activity = launch(GameMainActivity.class).get();
        tap(activity, "Tank");
        idleFor(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> sServer.waiting() == 1);

        Socket second = player(sServer.url(), "Tank", "p2");
        try {
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            second.disconnect();
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayGameActivity.class.getName(), started.getComponent().getClassName());
        GameInfo info = gameInfo(started);
        String userId = settings.getString("guest_user_id", "");
        // \Q...\E quotes the server URL and path literally, so only the room id is matched as
        // digits. For example, roomId=12 followed by the guest id passes.
        assertTrue(info.getGameUrl(), info.getGameUrl().matches(
                "\\Q" + sServer.url() + "/Tank/client/index.html?roomId=\\E\\d+&userId=" + userId));
        assertFalse(info.isPortrait());
        assertEquals("en", info.getLanguage());
        assertEquals(info.getGameUrl(), settings.getString("open_url", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("匹配成功，开始游戏...", ((TextView) dialog.findViewById(R.id.mTvHit)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singlePlayerGameOpensAtLocalPathWithoutMatching() {
        settings.edit().putString("host_url", "http://127.0.0.1:8000/").commit();
        GameMainActivity activity = launch(GameMainActivity.class).get();
        tap(activity, "ColorBrick_S");
        idleFor(200);

        GameInfo info = gameInfo(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://127.0.0.1:8000/blockbreak/client/trunk/aliBlock/blockbreak/build/web-mobile/index.html?userId="
                + settings.getString("guest_user_id", ""), info.getGameUrl());
        assertTrue(info.isPortrait());
        assertEquals("cn", info.getLanguage());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedMatchToastsClosesDialogAndAllowsAnotherTap() throws Exception {
        settings.edit().putString("host_url", closedHost()).commit();
        GameMainActivity activity = launch(GameMainActivity.class).get();
        tap(activity, "FlyChess");
        idleFor(100);
        Dialog first = ShadowDialog.getLatestDialog();
        waitFor(() -> "连接失败，请检查网络或稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(10);
        assertFalse(first.isShowing());

        // The second tap starts another match, with a dialog of its own.
        tap(activity, "FlyChess");
        idleFor(100);
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void secondTapWhileMatchingDoesNothing() throws Exception {
        settings.edit().putString("host_url", sServer.url()).commit();
        ActivityController<GameMainActivity> controller = launch(GameMainActivity.class);
        tap(controller.get(), "FlyChess");
        tap(controller.get(), "Sos");
        tap(controller.get(), "");
        idleFor(100);
        waitFor(() -> sServer.waiting() == 1);

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause();
        waitFor(() -> sServer.waiting() == 0);
    }

    @Test
    public void settingsTileOpensSettings() {
        GameMainActivity activity = launch(GameMainActivity.class).get();
        tap(activity, "");
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
