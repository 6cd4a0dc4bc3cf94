/*
 * Lets a user pick a game, nickname and mode, then either opens a typed game URL in a player
 * screen or asks a rooms server over Socket.IO for one. Pressing match saves the form to the
 * activity's preferences, URL-encodes the fields into the connection query and opens a one-shot
 * socket. Socket callbacks only post numbered messages to mHandler, which does all view work. A
 * gameInfo event puts the returned URL into the URL field and, unless the style is develop, opens
 * it a second later. Indexes restored in initView must stay valid for the parallel static arrays.
 */
package com.github.talsavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.talsavel.model.GameInfo;
import com.tongzhuo.tzopengame.utils.TZLog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Socket for the current match attempt; null when none is open. forceNew gives each attempt a
     * fresh one.
     */
    private Socket mWS;

    private Spinner mSpStyle;
    private EditText mEtHost;
    private EditText mEtUrl;
    private Spinner mSpGameId;
    private EditText mEtUserId;
    private Spinner mSpNickname;
    private EditText mEtIconUrl;
    private LinearLayout mLlLoad;
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so those
     * two calls must stay paired.
     */
    private InnerRecevier mInnerRecevier = new InnerRecevier();

    /**
     * Default for the host field when no host_url is saved; any path in it is kept, and /match is
     * added to it.
     */
    private static final String s_rooms_host = "http://203.0.113.10:18385";
    private static final String[] s_style_name = {
            "演示",
            "开发"
    };
    /**
     * Parallel to s_game_id: the spinner shows these names and the selected index picks the id at
     * the same position, so both arrays need the same length and order.
     */
    private static final String[] s_game_name = {
            "飞行棋",
            "疯狂打砖块",
            "笨鸟飞飞",
            "一步两步"
    };
    /**
     * Ids sent to the rooms server. Every entry is non-empty, so the save in matchGetGameUrl runs
     * on each attempt.
     */
    private static final String[] s_game_id = {
            "FlyChess",
            "BrickBlock",
            "JumpBird",
            "OneTwoStep"
    };
    /**
     * The index is stored as mNickname; the index plus one also picks the avatar number, so these
     * 9 entries map to avatars 1 to 9.
     */
    private static final String[] s_nickname = {
            "红太狼",
            "灰太狼",
            "喜羊羊",
            "张三",
            "李四",
            "王五",
            "小明",
            "小新",
            "六六",
    };
    private static final int STYLE_DEMO = 0;    //演示
    private static final int STYLE_DEVELOP = 1; //开发

    private int mStyle; //样式 0演示 1开发
    private int mGameId;    //游戏下标，对应 s_game_id
    private int mNickname;

    public static Intent newIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        // Listens for system-dialog-close broadcasts for the activity's whole life.
        registerReceiver(mInnerRecevier, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any open match socket so it does not outlive the screen.
        unregisterReceiver(mInnerRecevier);
        closeWs();
    }

    /**
     * Disconnects and clears mWS. Once mWS is null, later calls do nothing, so both onDestroy and
     * code 10 can call this.
     */
    private void closeWs() {
        if (mWS != null) {
            mWS.disconnect();
            mWS = null;
        }
    }

    private void initView() {
        mSpStyle = findViewById(R.id.mSpStyle);
        mEtHost = findViewById(R.id.mEtHost);
        mEtUrl = findViewById(R.id.mEtUrl);
        mSpGameId = findViewById(R.id.mSpGameId);
        mEtUserId = findViewById(R.id.mEtUserId);
        mSpNickname = findViewById(R.id.mSpNickname);
        mEtIconUrl = findViewById(R.id.mEtIconUrl);
        mLlLoad = findViewById(R.id.mLlLoad);

        // selectStyle uses mEtHost and the other fields found above, so this must follow the
        // findViewById calls.
        initSpStyle();
        findViewById(R.id.mBtStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGame();
            }
        });

        findViewById(R.id.mBtStartCustom).setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View view) {
                openGameCustom();
            }
        });

        findViewById(R.id.mBtMatch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TZLog.d("begin match");
                matchGetGameUrl();
            }
        });

        // Each field falls back to a default when nothing is saved; the isEmpty checks only skip
        // setText for an empty value.
        String hostUrl = getPreferences(MODE_PRIVATE).getString("host_url", s_rooms_host);
        if (!TextUtils.isEmpty(hostUrl)) {
            mEtHost.setText(hostUrl);
        }
        String openUrl = getPreferences(MODE_PRIVATE).getString("open_url", "");
        if (!TextUtils.isEmpty(openUrl)) {
            mEtUrl.setText(openUrl);
        }
        // Saved game index; it must lie in 0 to 3 because matchGetGameUrl uses it to index
        // s_game_id.
        mGameId = getPreferences(MODE_PRIVATE).getInt("gameId", 0);
        initSpGameId();

        // Without a saved value, a random index from 0 to 8 is used: Math.random() is below 1, so
        // times 9 it truncates to at most 8.
        mNickname = getPreferences(MODE_PRIVATE).getInt("nickname", (int) (Math.random() * s_nickname.length));
        initSpNickname();

        // Random six-digit default id: r in [0,1) gives 1+9r in [1,10), and times 100000 that
        // truncates to 100000 through 999999; e.g. r=0.5 gives 550000.
        int randomId = (int) ((1 + Math.random() * 9) * 100000);
        String userId = getPreferences(MODE_PRIVATE).getString("userId", String.valueOf(randomId));
        if (!TextUtils.isEmpty(userId)) {
            mEtUserId.setText(userId);
        }
        String iconUrl = getPreferences(MODE_PRIVATE).getString("iconUrl", "");
        if (!TextUtils.isEmpty(iconUrl)) {
            mEtIconUrl.setText(iconUrl);
        }
    }

    /**
     * Fills the style spinner and tracks the choice in mStyle, which message 4 reads to decide
     * whether to open the game automatically.
     */
    private void initSpStyle() {
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, s_style_name);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpStyle.setAdapter(adapter);
        mSpStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mStyle = position;
                selectStyle(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The listener is attached first so this selection reaches mStyle and selectStyle. The
        // style is never saved, so each new activity starts in demo.
        mSpStyle.setSelection(STYLE_DEMO, true);
    }

    /**
     * The chosen position becomes mGameId, the index into s_game_id.
     */
    private void initSpGameId() {
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, s_game_name);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpGameId.setAdapter(adapter);
        mSpGameId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mGameId = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mSpGameId.setSelection(mGameId, true);
    }

    /**
     * Choosing a nickname also rewrites the icon URL field with avatar number position + 1,
     * replacing any hand-typed URL.
     */
    private void initSpNickname() {
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, s_nickname);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpNickname.setAdapter(adapter);
        mSpNickname.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mNickname = position;
                mEtIconUrl.setText("http://cdn.avatars.example/headimg/" + (position + 1) + ".jpg");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mSpNickname.setSelection(mNickname, true);
    }

    /**
     * An empty or blank field does nothing. The URL is saved before starting so initView restores
     * it next time.
     */
    private void openGame() {
        String url = mEtUrl.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        getPreferences(MODE_PRIVATE).edit().putString("open_url", url).commit();
        // Language comes from another screen's preference file and defaults to cn.
        String language = getSharedPreferences("SettingActivity", MODE_PRIVATE).getString("lang", "cn");
        startActivity(PlayGameActivity.newIntent(this, new GameInfo(url, language, true, null, null)));
    }

    /**
     * Same as openGame, but starts CustomGameViewActivity.
     */
    private void openGameCustom() {
        String url = mEtUrl.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        getPreferences(MODE_PRIVATE).edit().putString("open_url", url).commit();
        String language = getSharedPreferences("SettingActivity", MODE_PRIVATE).getString("lang", "cn");
        startActivity(CustomGameViewActivity.newIntent(this, new GameInfo(url, language, true, null, null)));
    }

    /**
     * Names come from the arrays by index, while the host, user id and icon come from the text
     * fields.
     */
    private void matchGetGameUrl() {
        String host = mEtHost.getText().toString().trim();
        String gameId = s_game_id[mGameId];
        String userId = mEtUserId.getText().toString().trim();
        String nickname = s_nickname[mNickname];
        String iconUrl = mEtIconUrl.getText().toString().trim();

        if (!TextUtils.isEmpty(gameId)) {
            // commit writes synchronously, so the values are stored even if the connection then
            // fails.
            getPreferences(MODE_PRIVATE)
                    .edit()
                    .putString("host_url", host)
                    .putInt("gameId", mGameId)
                    .putString("userId", userId)
                    .putInt("nickname", mNickname)
                    .putString("iconUrl", iconUrl)
                    .commit();
        }

        // Stays disabled until the handler gets code 10, which disconnect, error, connect error
        // and timeout all lead to, or the host is rejected, so only one match attempt runs at a time.
        findViewById(R.id.mBtMatch).setEnabled(false);

        try {
            // Each query value is URL-encoded as UTF-8, a charset every Java platform supports;
            // e.g. a space becomes + and Chinese nicknames become percent escapes.
            connectForRoomId(host,
                    URLEncoder.encode(gameId,"utf-8"),
                    URLEncoder.encode(userId,"utf-8"),
                    URLEncoder.encode(nickname,"utf-8"),
                    URLEncoder.encode(iconUrl,"utf-8")
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //获取一个 WebSocket
    private void connectForRoomId(String host, String gameId, String userId, String nickname, String iconUrl) {
        // With reconnection off, a failure or drop ends in code 10 through the listeners below
        // instead of retrying.
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        // Values arrive already encoded from matchGetGameUrl, so they are joined as is.
        options.query = "gameId=" + gameId + "&userId=" + userId + "&nickname=" + nickname + "&iconUrl=" + iconUrl;
        // WebSocket is tried first, polling second.
        options.transports = new String[] {"websocket", "polling"};
        TZLog.d(options.query);

        URI uri;
        try {
            uri = new URI(host);
            // Trailing slashes are trimmed so the path has one separator: a host path /rooms//
            // becomes /rooms and the socket path /rooms/match, while a bare host gives /match.
            String path = uri.getPath() != null ? uri.getPath().replaceAll( "/+$", "" ) : "";
            options.path = path + "/match";
            // The socket URL keeps only scheme and authority; the path goes in options.path, since
            // Socket.IO treats a URL path as a namespace.
            mWS = IO.socket(uri.getScheme() + "://" + uri.getRawAuthority(), options);
        } catch (URISyntaxException e) {
            // A malformed host re-enables match here because no socket, and so no code 10, will
            // follow.
            Toast.makeText(this, "rooms host url error", Toast.LENGTH_LONG).show();
            findViewById(R.id.mBtMatch).setEnabled(true);
            return;
        }

        // These listeners run on the socket's threads, so each only posts a code and leaves view
        // changes to mHandler.
        mWS.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                sendMessage(1, null);
                TZLog.d("socket io connect");
            }
        }).on("gameInfo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first argument is the gameInfo payload; message 3 casts it to JSONObject.
                sendMessage(3, args[0]);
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
                mHandler.sendEmptyMessage(10);
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The connect-error argument is cast to EngineIOException and only logged.
                EngineIOException eioEx = (EngineIOException) args[0];
                TZLog.d("socket io EVENT_CONNECT_ERROR" + args.length);
                eioEx.printStackTrace();
                mHandler.sendEmptyMessage(10);
            }
        }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                TZLog.d("socket io EVENT_CONNECT_TIMEOUT ");
                mHandler.sendEmptyMessage(10);

            }
        });

        // All listeners are attached before connect so no early event is missed.
        mWS.connect();
    }

    /**
     * Built during activity construction on the UI thread, so it handles messages on the main
     * looper and may touch views. Codes: 1 connected, 2 disconnected, 3 game info, 4 delayed open,
     * 10 reset button and socket.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            System.out.println("-what--->>" + what);
            if (what == 1) {    //成功
                findViewById(R.id.mBtMatch).setBackgroundResource(R.color.colorPrimaryDark);
            } else  if (what == 2) {    //断开
                findViewById(R.id.mBtMatch).setBackgroundResource(R.color.colorAccent);
                // A disconnect also runs the code 10 reset.
                mHandler.sendEmptyMessage(10);
            } else if (what == 3) {
                String url = null;
                JSONObject json = (JSONObject)msg.obj;
                try {
                    // getString throws when url is missing, leaving url null, so the whole JSON is
                    // shown instead.
                    url = json.getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mEtUrl.setText(url == null ? json.toString() : url);
                // Opening waits one second via code 4, after the field shows the new URL.
                mHandler.sendEmptyMessageDelayed(4, 1000);
            } else if (what == 4) {
                // Develop style only fills the field and leaves opening to the user; demo calls
                // openGame, which reads the field just set.
                if (mStyle != STYLE_DEVELOP) {
                    openGame();
                }
            } else if (10 == what) {
                // Pairs with the disable in matchGetGameUrl and drops the socket so the next
                // attempt builds a new one.
                findViewById(R.id.mBtMatch).setEnabled(true);
                closeWs();
            } else if (11 == what) {
                Toast.makeText(MainActivity.this, "网络连接失败.", Toast.LENGTH_LONG).show();
                mWS = null;
            }
        }
    };

    /**
     * Wraps a code and payload in a Message for mHandler; socket listener threads call it.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * Demo hides the host, URL, start buttons, user id and icon rows, and develop shows them. The
     * load row stays hidden in both, the spinners and match button are never touched, and other
     * values change nothing.
     */
    private void selectStyle(int style) {
        if (style == STYLE_DEMO) {
            findViewById(R.id.mTvHost).setVisibility(View.GONE);
            mEtHost.setVisibility(View.GONE);
            mEtUrl.setVisibility(View.GONE);
            findViewById(R.id.mTvStart).setVisibility(View.GONE);
            findViewById(R.id.mBtStart).setVisibility(View.GONE);
            findViewById(R.id.mTvStartCustom).setVisibility(View.GONE);
            findViewById(R.id.mBtStartCustom).setVisibility(View.GONE);
            findViewById(R.id.mTvUserId).setVisibility(View.GONE);
            mEtUserId.setVisibility(View.GONE);
            findViewById(R.id.mTvIconUrl).setVisibility(View.GONE);
            mEtIconUrl.setVisibility(View.GONE);
            mLlLoad.setVisibility(View.GONE);
        } else if (style == STYLE_DEVELOP) {
            findViewById(R.id.mTvHost).setVisibility(View.VISIBLE);
            mEtHost.setVisibility(View.VISIBLE);
            mEtUrl.setVisibility(View.VISIBLE);
            findViewById(R.id.mTvStart).setVisibility(View.VISIBLE);
            findViewById(R.id.mBtStart).setVisibility(View.VISIBLE);
            findViewById(R.id.mTvStartCustom).setVisibility(View.VISIBLE);
            findViewById(R.id.mBtStartCustom).setVisibility(View.VISIBLE);
            findViewById(R.id.mTvUserId).setVisibility(View.VISIBLE);
            mEtUserId.setVisibility(View.VISIBLE);
            findViewById(R.id.mTvIconUrl).setVisibility(View.VISIBLE);
            mEtIconUrl.setVisibility(View.VISIBLE);
            mLlLoad.setVisibility(View.GONE);
        }
    }

    /**
     * Back does nothing on this screen because super is not called.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Shows a toast when a system-dialog close arrives with a reason of home key or recent apps;
     * other reasons or a missing reason are ignored.
     */
    class InnerRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"; // 多任务键
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";// 短暂按Home 键

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if(reason != null) {
                    if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        Toast.makeText(MainActivity.this, "Home键被监听", Toast.LENGTH_SHORT).show();
                    } else if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        Toast.makeText(MainActivity.this, "多任务键被监听", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
