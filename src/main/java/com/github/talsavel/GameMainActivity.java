/*
 * Shows a grid of H5 games and, when one is tapped, gets a game URL and launches PlayGameActivity
 * with it. Games that have a singlePath get a URL built locally from the stored host URL and guest
 * id. All other games open a matchmaking Socket.IO connection, and its gameInfo event supplies the
 * URL. Taps and socket callbacks all become numbered messages on mHandler, so dialog updates,
 * teardown and launching run on the main thread in one place. Guest identity, credential, host URL
 * and the last opened URL live in the SettingActivity shared preferences, and mDoubleClick blocks
 * new taps until teardown, dialog dismissal or onResume.
 */
package com.github.talsavel;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.github.talsavel.model.GameInfo;
import com.tongzhuo.tzopengame.utils.TZLog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMainActivity extends AppCompatActivity {

    /**
     * Default rooms host, used whenever the "host_url" preference is unset, both as the base for
     * single-player paths and as the matchmaking socket endpoint.
     */
    public static final String s_rooms_host = "http://203.0.113.10:18385";

    private static final String SETTING_ACTIVITY = "SettingActivity";

    /**
     * The grid position indexes this array directly. The entry with the setting drawable opens
     * settings, entries given a fifth argument launch without matchmaking, and "Tank" is the only
     * gameId launched in landscape.
     */
    public final static H5Game[] s_mh5game = {
            new H5Game(R.drawable.sos, "SOS", "Sos", false),
            new H5Game(R.drawable.sheepfight, "斗牛", "SheepFight", false),
            new H5Game(R.drawable.flappybird, "彩虹猫", "FlappyBird", false),
            new H5Game(R.drawable.brick, "疯狂打砖块", "BrickBlock", false),
            new H5Game(R.drawable.jumpfloor, "蹦一蹦", "JumpBird", false),
            new H5Game(R.drawable.step, "一步两步", "OneTwoStep", false),
            new H5Game(R.drawable.flychess, "飞行棋", "FlyChess", false),
            new H5Game(R.drawable.linkup, "连连看", "LinkUp", false),
            new H5Game(R.drawable.gobang, "五子棋", "GoBang", false),
            new H5Game(R.drawable.plane, "空中大战", "Plane", false),
            new H5Game(R.drawable.tank, "坦克大战", "Tank", false),
            new H5Game(R.drawable.animalchess, "斗兽棋", "AnimalChess", false),
            new H5Game(R.drawable.colorbrick, "七彩打砖块(单机)", "ColorBrick_S", false, "/blockbreak/client/trunk/aliBlock/blockbreak/build/web-mobile/index.html"),
            new H5Game(R.drawable.throwknife, "飞刀", "ThrowKnife", false),
            new H5Game(R.drawable.setting, "设置", "", false)
    };

    private final static String[] s_nickname = {"红太狼", "灰太狼", "喜羊羊", "张三", "李四", "王五", "小明", "小新", "六六"};

    private boolean mPortrait = true;
    /**
     * Set once gameInfo yields a non-empty URL, so the socket closing afterwards (message 2) is
     * ignored instead of reported as a disconnect.
     */
    private boolean mMatched;
    /**
     * At most one socket is kept; every path that starts a connection or tears down calls closeWs
     * first.
     */
    private Socket mWS;
    private String mGameUrl;
    /**
     * True from the moment a game is picked until teardown, dialog dismissal, a failed URL build
     * or onResume; while set, grid taps are ignored.
     */
    boolean mDoubleClick;
    /**
     * Matching dialog; null whenever none is showing.
     */
    MyDialog mDlgMatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_main);

        // 确保有默认玩家身份
        ensureGuestIdentity();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a game or settings re-enables taps.
        mDoubleClick = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops pending messages so a delayed 4 or 100 cannot open a game or dialog after the
        // activity has left the foreground.
        mHandler.removeCallbacksAndMessages(null);

        if (mDlgMatch != null) {
            mDlgMatch.dismiss();
            mDlgMatch = null;
        }

        closeWs();

        mDoubleClick = false;
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        closeWs();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void closeWs() {
        if (mWS != null) {
            // Listeners are removed before disconnecting, so the disconnect event cannot post
            // message 2 after teardown.
            mWS.off();
            mWS.disconnect();
            mWS = null;
        }
    }

    /**
     * Message codes: 1 connected, 2 disconnected, 3 URL received (obj is a JSONObject), 4 open
     * game, 10 teardown, 11 failure, 100 start matching (obj is the grid position). The handler
     * binds to the looper of the thread constructing the activity, the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;

            System.out.println("-what--->>"+what);

            if (what == 1) {
                if (mDlgMatch != null) {
                    mDlgMatch.setHitText("连接成功，等待匹配...");
                }

            } else if (what == 2) {
                // 断开连接
                if (mMatched) return;

                if (mDlgMatch != null) {
                    mDlgMatch.setHitText("断开连接...");
                }

                mHandler.sendEmptyMessage(10);

            } else if (what == 3) {
                JSONObject obj =  (JSONObject) msg.obj;
                String url;
                try {
                    // getString throws when "url" is missing, which is handled as a connection
                    // failure.
                    url = obj.getString("url");
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(11);
                    return;
                }

                if (TextUtils.isEmpty(url)) {
                    mHandler.sendEmptyMessage(11);
                    return;
                }

                mMatched = true;

                mGameUrl = SettingActivity.checkAndDebug(url == null ? obj.toString() : url,
                        getSharedPreferences(SETTING_ACTIVITY, MODE_PRIVATE).getString("host_url", s_rooms_host));

                if (mDlgMatch != null) {
                    mDlgMatch.setHitText("匹配成功，开始游戏...");
                }

                // Teardown (10) is queued first and the launch (4) one millisecond later, so the
                // dialog and socket are closed before the game opens.
                mHandler.sendEmptyMessage(10);

                // 打开游戏
                mHandler.sendEmptyMessageDelayed(4, 1);

            } else if (what == 4) {
                openGame();

            } else if (10 == what) {
                if (mDlgMatch != null) {
                    mDlgMatch.dismiss();
                    mDlgMatch = null;
                }

                closeWs();

                mDoubleClick = false;

            } else if (11 == what) {
                Toast.makeText(GameMainActivity.this, "连接失败，请检查网络或稍后重试", Toast.LENGTH_LONG).show();

                if (mDlgMatch != null) {
                    mDlgMatch.setHitText("连接失败...");
                }

                mHandler.sendEmptyMessage(10);

            } else if (100 == what) {
                // Unboxes the Integer grid position posted by the click handler.
                int index = (int) msg.obj;

                closeWs();
                // 对话框
                mDlgMatch = MyDialog.showDialog(GameMainActivity.this);
                // A user cancelling the dialog also closes the socket and re-enables taps; when
                // teardown dismisses it, the repeated closeWs does nothing because mWS is already
                // null.
                mDlgMatch.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        closeWs();

                        mDoubleClick = false;
                    }
                });
                mDlgMatch.show();

                matchGetGameUrl(index);
            }
        }
    };

    private void initView() {
        GridView gridview = findViewById(R.id.gridview);
        // Each map's keys match the from-array given to SimpleAdapter below, binding the drawable
        // and title to the item views.
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<>();
        for(int i=0;i<s_mh5game.length;i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("itemImage", s_mh5game[i].imgId);
            map.put("itemText", s_mh5game[i].name);
            lstImageItem.add(map);
        }

        SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem, R.layout.item,
                new String[]{"itemImage", "itemText"}, new int[]{R.id.img_shoukuan, R.id.txt_shoukuan});
        gridview.setAdapter(saImageItems);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps while a launch or match is in progress.
                if (mDoubleClick)
                    return;

                if (s_mh5game[position].imgId == R.drawable.setting) {
                    // Cancels a match start still waiting in the queue before leaving for
                    // settings.
                    mHandler.removeMessages(100);

                    closeWs();
                    openSet();

                } else if (s_mh5game[position].test) {
                    Toast.makeText(GameMainActivity.this, s_mh5game[position].name + " 正在开发中...", Toast.LENGTH_LONG).show();

                } else {
                    mDoubleClick = true;
                    mMatched = false;

                    mPortrait = !"Tank".equals(s_mh5game[position].gameId);

                    Message msg = new Message();
                    // Single-player games skip the socket: the locally built URL is posted as
                    // message 3, so it goes through the same path as a URL from matchmaking.
                    if (s_mh5game[position].singlePath != null) {
                        msg.what = 3;
                        JSONObject obj = new JSONObject();
                        try {
                            SharedPreferences pf = getSharedPreferences(SETTING_ACTIVITY, MODE_PRIVATE);
                            String hostUrl = pf.getString("host_url", s_rooms_host).replaceAll("/+$", "");
                            String url = hostUrl + s_mh5game[position].singlePath
                                    + "?userId=" + URLEncoder.encode(ensureGuestIdentity(), "UTF-8");
                            if ("City_S".equals(s_mh5game[position].gameId)) {
                                // The credential goes in the fragment; openGame removes everything
                                // from the first '#' before saving open_url, so the saved URL
                                // never contains it.
                                url += "#guestCredential=" + getGuestCredential();
                            }
                            obj.put("url", url);
                        } catch (JSONException | UnsupportedEncodingException e) {
                            // Resets the guard so the user can tap again after a failed build.
                            mDoubleClick = false;
                            return;
                        }

                        msg.obj = obj;
                    } else {
                        msg.what = 100;
                        msg.obj = position;
                    }

                    // Both paths are posted with a 100 ms delay; onPause clears the queue, so
                    // leaving within that time cancels the launch.
                    mHandler.sendMessageDelayed(msg, 100);
                }
            }
        });
    }

    private void openGame() {
        // e.g. "a/index.html?userId=x#guestCredential=ab" is saved as "a/index.html?userId=x",
        // while GameInfo still receives the full mGameUrl.
        String gameUrl = mGameUrl.split("#", 2)[0];

        getSharedPreferences(SETTING_ACTIVITY, MODE_PRIVATE).edit().putString("open_url", gameUrl).commit();

        // Language defaults to "cn" when settings never stored one.
        String language = getSharedPreferences(SETTING_ACTIVITY, MODE_PRIVATE).getString("lang", "cn");
        startActivity(PlayGameActivity.newIntent(this, new GameInfo(mGameUrl, language, mPortrait, null, null)));
    }

    private void openSet() {
        startActivity(SettingActivity.newIntent(this));
    }

    /**
     * Creates a random UUID id on first use, with the default nickname "游客" plus its first six
     * characters. Every call rewrites both the guest_* keys and the plain userId/nickname keys, so
     * the plain ones always mirror the guest identity, and it returns the id.
     */
    private String ensureGuestIdentity() {
        SharedPreferences pf = getSharedPreferences(SETTING_ACTIVITY, MODE_PRIVATE);
        String userId = pf.getString("guest_user_id", "");
        if (TextUtils.isEmpty(userId)) {
            userId = UUID.randomUUID().toString();
        }
        String nickname = pf.getString("guest_nickname", "游客" + userId.substring(0, 6));
        pf.edit().putString("guest_user_id", userId)
                .putString("guest_nickname", nickname)
                .putString("userId", userId)
                .putString("nickname", nickname)
                .commit();
        return userId;
    }

    private String getGuestCredential() {
        SharedPreferences pf = getSharedPreferences(SETTING_ACTIVITY, MODE_PRIVATE);
        // Generated once and then reused from preferences.
        String credential = pf.getString("guest_credential", "");
        if (TextUtils.isEmpty(credential)) {
            // 32 random bytes become 64 lowercase hex characters.
            byte[] buffer = new byte[32];
            new SecureRandom().nextBytes(buffer);
            StringBuilder out = new StringBuilder(buffer.length * 2);
            for (byte b : buffer) {
                // The byte is sign-extended when shifted, so the mask keeps only the high nibble;
                // e.g. byte 0xA7 appends 'a' then '7'.
                out.append(Character.forDigit((b >>> 4) & 0x0f, 16));
                out.append(Character.forDigit(b & 0x0f, 16));
            }
            credential = out.toString();
            pf.edit().putString("guest_credential", credential).commit();
        }
        return credential;
    }

    private void matchGetGameUrl(final int index) {
        // 匹配
        SharedPreferences pf = getSharedPreferences(SETTING_ACTIVITY, MODE_PRIVATE);
        String hostUrl = pf.getString("host_url", s_rooms_host);
        String gameId = s_mh5game[index].gameId;
        String userId = ensureGuestIdentity();
        // ensureGuestIdentity has just stored a nickname, so the default here applies only if that
        // write did not take effect.
        String nickname = pf.getString("guest_nickname", "游客" + userId.substring(0, 6));
        String iconUrl = "";

        // Writes back the identity used for this match, with an empty icon URL.
        getSharedPreferences(SETTING_ACTIVITY, MODE_PRIVATE).edit()
                .putString("host_url", hostUrl)
                .putString("userId", userId)
                .putString("nickname", nickname)
                .putString("guest_user_id", userId)
                .putString("guest_nickname", nickname)
                .putString("iconUrl", iconUrl)
                .commit();

        try {
            // Values are URL-encoded because connectForRoomId joins them into the query string as
            // is.
            connectForRoomId(hostUrl, URLEncoder.encode(gameId, "utf-8"),
                    URLEncoder.encode(userId, "utf-8"), URLEncoder.encode(nickname, "utf-8"), URLEncoder.encode(iconUrl, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void connectForRoomId(String hostUrl, String gameId, String userId, String nickName, String iconUrl) {
        IO.Options opts = new IO.Options();
        // A fresh manager per match, so no connection is shared with an earlier attempt.
        opts.forceNew = true;

        // With reconnection off, a dropped link ends the attempt through the disconnect event;
        // 15000 ms bounds the connect.
        opts.reconnection = false;
        opts.timeout = 15000; // ms

        opts.query = "gameId=" + gameId + "&userId=" + userId + "&nickname=" + nickName + "&iconUrl=" + iconUrl;
        // WebSocket is tried first, with polling as fallback.
        opts.transports = new String[]{"websocket", "polling"};
        TZLog.d(opts.query);

        try {
            URI uri = new URI(hostUrl);
            String uriPath = uri.getPath() != null ? uri.getPath().replaceAll("/+$", "") : "";
            opts.path = uriPath + "/match";

            mWS = IO.socket(uri.getScheme() + "://" + uri.getRawAuthority(), opts);

        } catch (URISyntaxException e) {
            Toast.makeText(GameMainActivity.this, "rooms host url error", Toast.LENGTH_LONG).show();
            mHandler.sendEmptyMessage(11);
            return;
        }

        // Callbacks arrive on the socket's own thread, so each only posts a message and the UI
        // work happens in mHandler.
        mWS.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                sendMessage(1, null);
                TZLog.d("socket io connect");
            }
        }).on("gameInfo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Only JSONObject payloads are forwarded; anything else is logged and the dialog
                // keeps waiting.
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    sendMessage(3, args[0]);
                }
                TZLog.d("socket io gameInfo");
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                sendMessage(2, null);
                TZLog.d("socket io disconnect");
            }
        }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                TZLog.d("socket io error ");
                // A socket error tears down without a toast, while a connect error goes through 11
                // and shows one.
                mHandler.sendEmptyMessage(10);
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener(){
            @Override
            public void call(Object... args) {
                TZLog.d("socket io EVENT_CONNECT_ERROR" + args.length);
                mHandler.sendEmptyMessage(11);
            }
        }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                TZLog.d("socket io EVENT_CONNECT_TIMEOUT ");
                mHandler.sendEmptyMessage(10);
            }
        });
        // Connects only after all listeners are attached, so no early event is missed.
        mWS.connect();
    }

    /**
     * Posts a message carrying a payload, used by the socket callbacks that pass a state code or
     * the gameInfo object.
     */
    private void sendMessage(int msgWhat, Object o) {
        Message msg = new Message();
        msg.what = msgWhat;
        msg.obj = o;

        mHandler.sendMessage(msg);
    }

    /**
     * One grid tile: drawable, title, game id, test flag and optional single-player path.
     */
    public static class H5Game {
        public int imgId;
        public String name;
        public String gameId;
        /**
         * Null means the game is matched over the socket; otherwise it is appended to the host
         * URL.
         */
        public String singlePath;
        /**
         * When true, a tap only shows an "in development" toast.
         */
        public boolean test;

        public H5Game(int imgId, String name, String gameId, boolean test) {
            this(imgId, name, gameId, test, null);
        }

        public H5Game(int imgId, String name, String gameId, boolean test, String singlePath) {
            this.imgId = imgId;
            this.name = name;
            this.gameId = gameId;
            this.test = test;
            this.singlePath = singlePath;
        }
    }
}
