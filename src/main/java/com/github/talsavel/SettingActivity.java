/*
 * Lets the user pick a match server, language, game and player identity, then either open a typed
 * game URL directly or fetch one from a Socket.IO match server. initView restores the spinners and
 * fields from the activity's private preferences, and they are written back when a match starts
 * and in onDestroy. Pressing match opens a socket on the host's path plus "/match" with the player
 * fields as the query. Socket listeners post codes to mHandler, which fills the URL field from a
 * "gameInfo" payload and then closes the socket. A broadcast with action s_get_result copies its
 * "get_result" extra into the result field while the activity exists.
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
import android.widget.Spinner;
import android.widget.Toast;

import com.github.talsavel.model.GameInfo;
import com.tongzhuo.tzopengame.utils.TZLog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.transports.Polling;
import io.socket.engineio.client.transports.WebSocket;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {

    IntentFilter m_IntentFilter;
    /**
     * Broadcast action that delivers a result string, which the receiver reads from the
     * "get_result" extra.
     */
    public static final String s_get_result = "nofity_get_result";
    /**
     * Current match socket, or null when there is none; while it is non-null, Back disconnects it
     * instead of leaving.
     */
    private Socket mWS ;
    /**
     * Fallback for the "lang" preference, found in s_lang_name by substring search.
     */
    public static final String s_default_lang = "cn";
    /**
     * The code after '@' of the selected language entry, which openGame passes into GameInfo.
     */
    private String mLang;
    /**
     * Position in GameMainActivity.s_mh5game, not the game's own id; it is stored as "gameId".
     */
    private int mGameId;
    private Spinner mSpMatch, mSpLang,mSpGameId;
    private EditText mEtHost,mEtUrl,mEtGetResult,mEtUserId,mEtNickname,mEtIconUrl;
    private static final int MATCH_OUT = 0;
    private static final int MATCH_IN = 1;

    /**
     * Each entry is "label@host": after splitting on '@', index 1 becomes mEtHost's text and the
     * "host_url" preference, so the label must not contain '@'.
     */
    private static final String[] s_match_name = {
            "公网部署@http://203.0.113.10:18385",
    };
    /**
     * Pairs of two host fragments: checkAndDebug applies a pair when host_url contains its first
     * item.
     */
    private static final String[][] s_debug_match_name = {
            {"dev1.example","prod1.example"},
            {"dev2.example","prod2.example"},
    };

    /**
     * Same "label@code" form; the code after '@' becomes mLang and the "lang" preference.
     */
    private static final String[] s_lang_name = {
            "简体中文@cn",
            "阿拉伯语@ar",
            "英语@en",
            "印度语@hi",
            "印尼语@id",
            "泰语@th",
            "越南语@vi",
    };

    /**
     * Pool for a random default nickname, used only when no "nickname" is stored.
     */
    private static final String[] s_nickname = {
            "红太狼","灰太狼","喜羊羊","张三","李四","王五","小明","小新","六六",
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so results only arrive while this
     * activity exists; onReceive runs on the main thread and may set the view directly.
     */
    private BroadcastReceiver m_IntentRecevicer = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String get_result = intent.getStringExtra("get_result");
            mEtGetResult.setText(get_result);
            TZLog.d("intent recevicer get_result:"+get_result);
        }
    };

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, SettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must follow setContentView because its findViewById calls need the inflated
        // layout.
        setContentView(R.layout.activity_set_view);
        initView();
        m_IntentFilter = new IntentFilter();
        m_IntentFilter.addAction(s_get_result);
        // Registered after initView because onReceive writes to mEtGetResult.
        registerReceiver(m_IntentRecevicer, m_IntentFilter);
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
        // Drops any open match socket, then persists the field values while the views still exist,
        // then stops receiving broadcasts.
        closeWs();
        saveSetting();
        unregisterReceiver(m_IntentRecevicer);
    }

    /**
     * Once mWS is null, further calls do nothing, so code 10 can arrive more than once without
     * effect.
     */
    private void closeWs(){
        if (mWS != null) {
            mWS.disconnect();
            mWS = null;
        }
    }

    /**
     * While a match socket is open, Back only disconnects it and re-enables the match button. A
     * second Back leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mWS != null) {
            mWS.disconnect();
            mWS = null;
            findViewById(R.id.mBtMatch).setEnabled(true);
        } else {
            super.onBackPressed();
        }
    }

    private void initView(){
        mSpMatch = findViewById(R.id.mSpMatch);
        mEtHost = findViewById(R.id.mEtHost);
        mEtUrl = findViewById(R.id.mEtUrl);
        mEtGetResult = findViewById(R.id.mEtGetResult);
        mSpGameId = findViewById(R.id.mSpGameId);
        mSpLang = findViewById(R.id.mSpLand);
        mEtUserId = findViewById(R.id.mEtUserId);
        mEtNickname = findViewById(R.id.mEtNickname);
        mEtIconUrl = findViewById(R.id.mEtIconUrl);

        initSpMatch();

        findViewById(R.id.mBtStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGame();
            }
        });
        // An empty stored URL leaves the layout's default text in place.
        String open_url = getPreferences(MODE_PRIVATE).getString("open_url","");
        if (!TextUtils.isEmpty(open_url)){
            mEtUrl.setText(open_url);
        }

        initSpLang();
        initSpGameId();

        // Math.random()*9 lies in [0,9), and the int cast truncates it to an index from 0 to 8. A
        // stored value wins, and a stored empty string leaves the field unchanged.
        String nickname = getPreferences(MODE_PRIVATE).getString("nickname",s_nickname[(int)(Math.random()*s_nickname.length)]);
        if (!TextUtils.isEmpty(nickname)){
            mEtNickname.setText(nickname);
        }

        // (r*9+1)*100000 lies in [100000,1000000), giving a six-digit id; for example, r=0.5 gives
        // 550000. It is only used when no "userId" is stored.
        int user_id = (int)((Math.random()*9+1)*100000);
        String userId = getPreferences(MODE_PRIVATE).getString("userId",String.valueOf(user_id));
        if (!TextUtils.isEmpty(userId)){
            mEtUserId.setText(userId);
        }

        String iconUrl = getPreferences(MODE_PRIVATE).getString("iconUrl","");
        if (!TextUtils.isEmpty(iconUrl)){
            mEtIconUrl.setText(iconUrl);
        }

        findViewById(R.id.mBtMatch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TZLog.d("begin match");
                matchGetGameUrl();
            }
        });

    }

    private void initSpMatch(){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, s_match_name);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpMatch.setAdapter(adapter);
        mSpMatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes s_match_name because the adapter was built from that same array.
                String arg = s_match_name[i];
                String[] args = arg.split("@");
                String host = args[1];
                if (!TextUtils.isEmpty(host)){
                    mEtHost.setText(host);
                }
                getPreferences(MODE_PRIVATE).edit().putString("host_url",host).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Picks the first entry whose text contains the stored host, and falls back to entry 0
        // when nothing is stored or nothing matches.
        String host = getPreferences(MODE_PRIVATE).getString("host_url","");
        int setIdx = 0;
        if (!TextUtils.isEmpty(host)){
            for (int i=0;i<s_match_name.length;i++){
                if (s_match_name[i].indexOf(host)!=-1){
                    setIdx = i;
                    break;
                }
            }
        }
        mSpMatch.setSelection(setIdx,true);
    }

    private void initSpLang(){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, s_lang_name);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpLang.setAdapter(adapter);
        mSpLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String arg = s_lang_name[i];
                String[] args = arg.split("@");
                String lang = args[1];
                mLang = lang;
                getPreferences(MODE_PRIVATE).edit().putString("lang",lang).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The first entry containing the stored code anywhere in its text is chosen, so the match
        // is by substring, not by the part after '@'.
        String lang = getPreferences(MODE_PRIVATE).getString("lang",s_default_lang);
        int setIdx = 0;
        if (!TextUtils.isEmpty(lang)){
            for (int i=0;i<s_lang_name.length;i++){
                if (s_lang_name[i].indexOf(lang)!=-1){
                    setIdx = i;
                    break;
                }
            }
        }
        mSpLang.setSelection(setIdx,true);
    }

    private void initSpGameId(){
        // Labels follow s_mh5game's order, so a spinner position equals an array index.
        String[] s_game_id_name = new String[GameMainActivity.s_mh5game.length];
        for (int i=0;i<=GameMainActivity.s_mh5game.length-1;i++){
            s_game_id_name[i] = GameMainActivity.s_mh5game[i].name;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, s_game_id_name);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpGameId.setAdapter(adapter);
        mSpGameId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Kept in memory only; saveSetting or matchGetGameUrl persists it.
                mGameId = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The stored index is used unchecked and must stay below s_mh5game's length, since
        // setSelection, saveSetting and matchGetGameUrl all index with it.
        mGameId = getPreferences(MODE_PRIVATE).getInt("gameId",0);
        mSpGameId.setSelection(mGameId,true);
    }

    /**
     * An empty URL does nothing; otherwise the trimmed URL is saved as "open_url" so initView
     * restores it, and it is launched with the current mLang.
     */
    private void openGame(){
        String url = mEtUrl.getText().toString().trim();
        if (!TextUtils.isEmpty(url)){
            getPreferences(MODE_PRIVATE).edit().putString("open_url",url).commit();
            startActivity(PlayGameActivity.newIntent(this, new GameInfo(url,mLang,true,null,null)));
        }
    }


    public static String checkAndDebug(String url,String host_url){
        if (TextUtils.isEmpty(url)){
            return url;
        }

        for (int i=0;i<=s_debug_match_name.length-1;i++){
            if (host_url.indexOf(s_debug_match_name[i][0])!=-1){
                if (url.indexOf("/client/")!=-1){
                    // String.replace rewrites every occurrence, not just the first.
                    url = url.replace("/client/","/debug/");
                }
                if (url.indexOf(s_debug_match_name[i][1])!=-1){
                    url = url.replace(s_debug_match_name[i][1],s_debug_match_name[i][0]);
                }
            }
        }

        return url;
    }

    /**
     * Writes the same keys as matchGetGameUrl, so the next initView restores them; "host_url"
     * takes the edit field's text, which may differ from the selected spinner entry.
     */
    private void saveSetting(){
        String host = mEtHost.getText().toString().trim();
        String gameId = GameMainActivity.s_mh5game[mGameId].gameId;
        String userId  = mEtUserId.getText().toString().trim();
        String nickname = mEtNickname.getText().toString().trim();
        String iconUrl = mEtIconUrl.getText().toString().trim();
        getPreferences(MODE_PRIVATE).edit()
                .putString("host_url",host)
                .putInt("gameId",mGameId)
                .putString("userId",userId)
                .putString("nickname",nickname)
                .putString("iconUrl",iconUrl)
                .commit();
    }


    /**
     * Created without a Looper on the UI thread, so it runs there. Socket callbacks post here
     * instead of touching views. Codes: 1 connected, 2 disconnected, 3 gameInfo, 10 re-enables the
     * match button and closes mWS, 11 connection failure.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            System.out.println("-what--->>"+what);
            if (what == 1){
                findViewById(R.id.mBtMatch).setBackgroundResource(R.color.colorPrimaryDark);
            }else if (what == 2){
                findViewById(R.id.mBtMatch).setBackgroundResource(R.color.colorAccent);
                // A disconnect also goes through code 10, so the button is re-enabled and mWS
                // cleared in one place.
                mHandler.sendEmptyMessage(10);
            }else if (what == 3){
                // The first "gameInfo" argument must be a JSONObject; any other type throws here
                // on the UI thread.
                JSONObject obj = (JSONObject)msg.obj;
                String gameUrl = null;
                try {
                    // getString throws when "url" is missing; gameUrl then stays null and the
                    // whole JSON text is shown instead.
                    gameUrl = obj.getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // host_url comes from preferences, which matchGetGameUrl stored just before
                // connecting.
                mEtUrl.setText(checkAndDebug(gameUrl==null?obj.toString():gameUrl,getPreferences(MODE_PRIVATE).getString("host_url","")));
                mHandler.sendEmptyMessageDelayed(4,1000);
            }else if (what == 4){

            }else if (10 == what){
                findViewById(R.id.mBtMatch).setEnabled(true);
                closeWs();
            }else if (11 == what){
                Toast.makeText(SettingActivity.this,"网络连接失败.",Toast.LENGTH_LONG).show();
                mWS = null;
            }

        }
    };

    /**
     * Each field is URL-encoded as UTF-8 before connectForRoomId joins them into a query, so '&'
     * or '=' in a nickname cannot split the query. UTF-8 is a charset every Java platform must
     * support.
     */
    private void matchGetGameUrl(){
        String host = mEtHost.getText().toString().trim();
        String gameId = GameMainActivity.s_mh5game[mGameId].gameId;
        String userId  = mEtUserId.getText().toString().trim();
        String nickname = mEtNickname.getText().toString().trim();
        String iconUrl = mEtIconUrl.getText().toString().trim();
        // Preferences are written only when the selected game has a non-empty gameId; the button
        // is disabled and a connection attempted either way.
        if (!TextUtils.isEmpty(gameId)){
            getPreferences(MODE_PRIVATE).edit()
                    .putString("host_url",host)
                    .putInt("gameId",mGameId)
                    .putString("userId",userId)
                    .putString("nickname",nickname)
                    .putString("iconUrl",iconUrl)
                    .commit();
        }
        // It stays disabled until message 10 arrives, which is sent on disconnect, error, connect
        // error or timeout, or until the host is rejected or Back drops the socket.
        findViewById(R.id.mBtMatch).setEnabled(false);
        try {
            connectForRoomId(host, URLEncoder.encode(gameId,"utf-8"),URLEncoder.encode(userId,"utf-8"),URLEncoder.encode(nickname,"utf-8"),URLEncoder.encode(iconUrl,"utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }



    /**
     * forceNew gives each match its own connection, and with reconnection off, a dropped link ends
     * in a disconnect rather than a retry. A host whose path is "/api/" yields the socket path
     * "/api/match", and a host with no path yields "/match"; the socket URL itself keeps only the
     * scheme and authority.
     */
    private void connectForRoomId(String host, String gameId,String userId,String nickname,String icon_url) {
        Socket socket;
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        opts.reconnection = false;
        opts.query = "gameId="+gameId+"&userId="+userId+"&nickname="+nickname+"&iconUrl="+icon_url;
        // WebSocket is tried before HTTP long-polling.
        opts.transports = new String[]{ WebSocket.NAME, Polling.NAME };
        TZLog.d(opts.query);
        try {
            URI uri = new URI(host);
            String path = uri.getPath() != null ? uri.getPath().replaceAll("/+$", "") : "";
            path = path + "/match";
            opts.path = path;
            socket = IO.socket(uri.getScheme()+"://"+uri.getRawAuthority(), opts);
            // Set before the listeners and connect, so Back can disconnect even a pending
            // connection.
            mWS = socket;
        } catch (URISyntaxException e) {
            // A malformed host re-enables the button here because no socket exists to send code
            // 10.
            Toast.makeText(this,"rooms host url error",Toast.LENGTH_LONG).show();
            findViewById(R.id.mBtMatch).setEnabled(true);
            return;
        }

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                sendMessage(1,null);
                TZLog.d("socket io connect");
            }

        }).on("gameInfo", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // args[0] is the server's payload, passed as the message object for code 3.
                sendMessage(3,args[0]);
                TZLog.d("socket io gameInfo");
            }

        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                sendMessage(2,null);
                TZLog.d("socket io disconnect");
            }

        }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                TZLog.d("socket io error ");
                mHandler.sendEmptyMessage(10);
            }

        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // The first argument must be an EngineIOException; any other type throws before
                // code 10 is sent.
                EngineIOException e = (EngineIOException)args[0];
                TZLog.d("socket io EVENT_CONNECT_ERROR"+args.length);
                e.printStackTrace();
                mHandler.sendEmptyMessage(10);
            }

        }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                TZLog.d("socket io EVENT_CONNECT_TIMEOUT ");
                mHandler.sendEmptyMessage(10);
            }

        });

        // Connecting only after every listener is attached ensures the first connect or error
        // events are heard.
        socket.connect();
    }

    /**
     * Wraps a code and an optional payload for mHandler, which is how the socket listeners reach
     * the UI thread.
     */
    private void sendMessage(int what,Object obj){
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        mHandler.sendMessage(message);
    }

}
