/*
 * Shows the signed-in user's chat rooms and keeps the list current from the server. Each load
 * calls getChatRoom on a background thread with the "idx" and "mainpwd" preferences, then posts
 * the parsed reply to the UI thread through a Handler. The UI step replaces both chatItems and
 * chatListAdapter and re-attaches the row listeners. Four triggers run this load: activity
 * creation, a swipe on the refresh layout, a return from the chat screen, and a "chatlist.refresh"
 * broadcast. A tap opens Activi_SocketChatScreen for that room, and a long press offers to leave
 * it through deleteChat.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.helper.Helper_ChatList;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.JsonArraySort;
import cylelor.ezchat.chat.play.serviceez.outsidetool.LocalStorageHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity must be the Application's Global_Data subclass for the cast in onCreate to succeed.
 * All list state lives in fields that the background threads and the UI callbacks share.
 */
public class Activi_ChatList extends Activity{
    ListView chat_list;
    /**
     * This is the array the current adapter was built with. Every successful reload replaces it,
     * and the listeners read it at click time, so a row position always indexes what is on screen.
     */
    JSONArray chatItems;
    /**
     * Every fetch thread writes its raw reply here, overwriting any earlier one. Parsing reads the
     * thread's own gcJson, so only the string itself is shared.
     */
    String result;
    LocalStorageHandler localstoragehandler;
    Helper_ChatList chatListAdapter;
    SharedPreferences prefs;
    ProgressDialog proDial;
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    FrameLayout chatlist_none;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The Handler is created along with the activity on the main thread, so it binds to the main
     * looper. Runnables posted from the fetch threads therefore run where views may be changed.
     */
    Handler handler = new Handler();
    /**
     * createDialog's cancel button reads this field. It works because the long-press handler
     * assigns the dialog here before calling show().
     */
    private AlertDialog mDialog = null;
    /**
     * One receiver instance serves both broadcast actions. onReceive tells them apart by the
     * intent's action.
     */
    ChatListBroadCastReceiver chatListReceiver = new ChatListBroadCastReceiver();
    Global_Data globalData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come before setContentView. The window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_activi_chatlist);


        // The preference keys read throughout are "idx" (own user id), "mainpwd" (sent with each
        // fetch) and "username". A missing key becomes "", which is then sent to the server as is.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        globalData = (Global_Data)(getApplication());
        RelativeLayout close_btn = (RelativeLayout)findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        chat_list = (ListView)findViewById(R.id.chat_list);
        localstoragehandler = new LocalStorageHandler(this);
        chatlist_none = (FrameLayout)findViewById(R.id.chatlist_none);
        // The refresh layout wraps the list. Its spinner is started by the user's swipe and
        // stopped only by the posted UI steps below.
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white);
        // A swipe runs the same fetch as onCreate. It also rebuilds an empty adapter on failure
        // and always clears the spinner, including when the fetch thread throws.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Network I/O cannot run on the main thread, so the request runs here. All view
                // work is handed back through handler.post.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            result = httpRequest.getChatRoom(prefs.getString("idx", ""), prefs.getString("mainpwd", ""));
                            final JSONObject gcJson = new JSONObject(result);
                            // The lower-casing makes the check case-insensitive, so "OK" and "Ok"
                            // both count as success. A reply that is not JSON or lacks "success"
                            // throws here; the list stays as it was and only the spinner stops.
                            final String gcSuccess = gcJson.getString("success").toLowerCase();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Any value other than "ok" empties the list and shows the
                                        // chatlist_none placeholder. For example, a reply of
                                        // {"success":"fail"} produces zero rows.
                                        if(!gcSuccess.equals("ok")) {
                                            chatItems = new JSONArray();
                                            chatListAdapter = new Helper_ChatList(Activi_ChatList.this, prefs.getString("idx", ""), prefs.getString("username", ""), chatItems);
                                            chat_list.setAdapter(chatListAdapter);
                                            chatlist_none.setVisibility(View.VISIBLE);
                                        }else{
                                            JSONArray oldItems = gcJson.getJSONArray("itemlist");
                                            // The server's "itemlist" is reordered by
                                            // JsonArraySort on the "no" field before display. Row
                                            // positions refer to this sorted array, not to the
                                            // reply's order.
                                            chatItems = JsonArraySort.sort(oldItems, "no");
                                            chatListAdapter = new Helper_ChatList(Activi_ChatList.this, prefs.getString("idx", ""), prefs.getString("username", ""), chatItems);
                                            chat_list.setAdapter(chatListAdapter);
                                            chatlist_none.setVisibility(View.GONE);
                                            // The listeners are re-attached after every successful
                                            // load. The failure branch leaves earlier ones in
                                            // place, but then chatItems is empty, so there are no
                                            // rows to tap.
                                            chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                                    try {
                                                        final JSONObject chatItem = chatItems.getJSONObject(position);
                                                        // A row missing either participant id is refused
                                                        // with a toast. A row missing any key read below
                                                        // throws a JSONException, which the catch only logs,
                                                        // so nothing opens.
                                                        if(chatItem.get("useridx").toString().equals(""))
                                                            Toast.makeText(Activi_ChatList.this, "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                                        else if(chatItem.get("otheridx").toString().equals(""))
                                                            Toast.makeText(Activi_ChatList.this, "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                                        else {
                                                            Intent chatScreen = new Intent(Activi_ChatList.this, Activi_SocketChatScreen.class);
                                                            // The partner is whichever id is not our own. For
                                                            // example, with idx "7", useridx "7" and otheridx
                                                            // "12", userid becomes "12"; if useridx were "12",
                                                            // it would be "12" as well.
                                                            if(chatItem.get("useridx").toString().equals(prefs.getString("idx", "")))
                                                                chatScreen.putExtra("userid", chatItem.get("otheridx").toString());
                                                            else
                                                                chatScreen.putExtra("userid", chatItem.get("useridx").toString());
                                                            chatScreen.putExtra("roomnum", chatItem.get("roomnum").toString());
                                                            // Both groups keep the order useridx,otheridx and
                                                            // username,othername from the row. Idx "7" and
                                                            // otheridx "12" give idgroup "7,12", whatever our
                                                            // own id is.
                                                            chatScreen.putExtra("idgroup", chatItem.get("useridx").toString() + "," + chatItem.get("otheridx").toString());
                                                            chatScreen.putExtra("namegroup", chatItem.get("username").toString() + "," + chatItem.get("othername").toString());
                                                            // onActivityResult reloads the list for any request
                                                            // code and result, so the list refreshes whenever
                                                            // the chat screen closes.
                                                            startActivityForResult(chatScreen, 1101);
                                                        }
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                @Override
                                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                                    try{
                                                        // The row object is handed to the dialog when it is
                                                        // built. Leaving the room therefore acts on the room
                                                        // long-pressed, even if the list reloads while the
                                                        // dialog is open.
                                                        mDialog = createDialog(chatItems.getJSONObject(position),position);
                                                        mDialog.show();
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                    // Returning true consumes the long press, so the
                                                    // click listener does not also fire for the same
                                                    // touch.
                                                    return true;
                                                }
                                            });
                                        }
                                        // The spinner is stopped on success, on failure and in the
                                        // catch below. Without this, a swipe would leave it
                                        // spinning.
                                        swipeRefreshLayout.setRefreshing(false);
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            });
                        }catch (Exception e) {
                            e.printStackTrace();
                            // The fetch or parse threw: network error, non-JSON reply, or no
                            // "success" field. Only the spinner is reset; the list keeps its
                            // previous contents.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
                // Marking the thread as a daemon keeps a pending request from holding the VM open
                // at exit.
                thread.setDaemon(true);
                thread.start();
            }
        });
        // The array and adapter are created before any fetch or receiver registration. This gives
        // the "chatlist.update" broadcast and delete path a non-null adapter even before the first
        // reply arrives.
        chatItems = new JSONArray();
        chatListAdapter = new Helper_ChatList(this, prefs.getString("idx", ""), prefs.getString("username", ""), chatItems);
        // The first load at creation. Unlike the swipe path, it does not touch the spinner. On a
        // non-"ok" reply, only the array is reset and the placeholder is shown; no adapter is
        // attached.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    result = httpRequest.getChatRoom(prefs.getString("idx", ""), prefs.getString("mainpwd", ""));
                    final JSONObject gcJson = new JSONObject(result);
                    // The same case-insensitive success check as in the swipe path.
                    final String gcSuccess = gcJson.getString("success").toLowerCase();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(!gcSuccess.equals("ok")) {
                                    chatItems = new JSONArray();
                                    chatlist_none.setVisibility(View.VISIBLE);
                                }else{
                                    JSONArray oldItems = gcJson.getJSONArray("itemlist");
                                    chatItems = JsonArraySort.sort(oldItems, "no");
                                    chatListAdapter = new Helper_ChatList(Activi_ChatList.this, prefs.getString("idx", ""), prefs.getString("username", ""), chatItems);
                                    chat_list.setAdapter(chatListAdapter);
                                    chatlist_none.setVisibility(View.GONE);
                                    chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                            try {
                                                final JSONObject chatItem = chatItems.getJSONObject(position);
                                                if(chatItem.get("useridx").toString().equals(""))
                                                    Toast.makeText(Activi_ChatList.this, "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                                else if(chatItem.get("otheridx").toString().equals(""))
                                                    Toast.makeText(Activi_ChatList.this, "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                                else {
                                                    Intent chatScreen = new Intent(Activi_ChatList.this, Activi_SocketChatScreen.class);
                                                    if(chatItem.get("useridx").toString().equals(prefs.getString("idx", "")))
                                                        chatScreen.putExtra("userid", chatItem.get("otheridx").toString());
                                                    else
                                                        chatScreen.putExtra("userid", chatItem.get("useridx").toString());
                                                    chatScreen.putExtra("roomnum", chatItem.get("roomnum").toString());
                                                    chatScreen.putExtra("idgroup", chatItem.get("useridx").toString() + "," + chatItem.get("otheridx").toString());
                                                    chatScreen.putExtra("namegroup", chatItem.get("username").toString() + "," + chatItem.get("othername").toString());
                                                    startActivityForResult(chatScreen, 1101);
                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                        @Override
                                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                            try{
                                                mDialog = createDialog(chatItems.getJSONObject(position),position);
                                                mDialog.show();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            return true;
                                        }
                                    });
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e) {
                    // On a thrown fetch at startup, only the stack trace is printed. The list
                    // stays empty and the placeholder keeps its layout state.
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        // One receiver registered under two filters receives both actions. The single
        // unregisterReceiver in onDestroy removes both registrations.
        registerReceiver(chatListReceiver, new IntentFilter(getPackageName()+".chatlist.refresh"));
        // Both action names are prefixed with the package name. A sender must build the same
        // string, for example getPackageName()+".chatlist.update".
        registerReceiver(chatListReceiver, new IntentFilter(getPackageName()+".chatlist.update"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the two registerReceiver calls in onCreate, so broadcasts
        // stop reaching a destroyed activity.
        unregisterReceiver(chatListReceiver);
    }

    /**
     * Builds a non-cancelable confirm dialog for leaving one room; the caller shows it. Confirming
     * sends deleteChat with our idx, the room's "roomnum", and "useridx,otheridx" joined by a
     * comma. On an "ok" reply, the room is removed from local storage and from the list.
     */
    private AlertDialog createDialog(final JSONObject chatItem, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("알림");
        builder.setMessage("대화방을 나가시겠습니까.");
        // Because the dialog is not cancelable, back or an outside touch does not close it. Only
        // the two buttons end it.
        builder.setCancelable(false);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The delete request runs off the main thread, like the list fetches, and its
                // outcome is posted back through the handler.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // A room without "roomnum", "useridx" or "otheridx" throws here before
                            // any request is sent, and the failure toast in the outer catch is
                            // shown.
                            String result = httpRequest.deleteChat(prefs.getString("idx", ""), chatItem.get("roomnum").toString(), chatItem.get("useridx").toString()+","+chatItem.get("otheridx").toString());
                            JSONObject gcJson = new JSONObject(result);
                            // Success is matched case-insensitively, so "OK" and "ok" both count.
                            // Any other value shows the failure toast and leaves the list and
                            // local storage unchanged.
                            final String dcSuccess = gcJson.getString("success").toLowerCase();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (dcSuccess.equals("ok")) {
                                            // The local copy of the room is deleted only after the
                                            // server confirms. A failed request leaves the room
                                            // both on the server and stored on the device.
                                            localstoragehandler.deleteChatroom(chatItem.get("roomnum").toString());
                                            Toast.makeText(Activi_ChatList.this,"나가기가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                                            // Removes the room's row from the list shown now, which
                                            // a reload may have replaced since the long press.
                                            for (int k = chatItems.length() - 1; k >= 0; k--) {
                                                // Walking from the end means a removal at k shifts
                                                // only later rows, which were already checked. With
                                                // matches at 1 and 3, row 3 goes first and row 1
                                                // still points at the right entry.
                                                if (chatItems.getJSONObject(k).get("roomnum").toString().equals(chatItem.get("roomnum").toString()))
                                                    chatItems.remove(k);
                                            }
                                            // The array was changed in place, so the existing
                                            // adapter is told to redraw instead of being rebuilt.
                                            chatListAdapter.notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(Activi_ChatList.this,"나가기가 실패하였습니다.", Toast.LENGTH_SHORT).show();
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Network errors, non-JSON replies and a missing "success" field all
                            // end here. The user sees the same failure toast as for a non-"ok"
                            // reply.
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Activi_ChatList.this,"나가기가 실패하였습니다.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            // This dismisses through the field rather than the dialog argument. It relies on the
            // long-press handler having stored this dialog in mDialog.
            public void onClick(DialogInterface dialog, int which) {mDialog.dismiss();}
        });
        return builder.create();
    }

    /**
     * Reloads the list from the server in the same way as the swipe path, but without touching the
     * spinner. onActivityResult calls it after the chat screen closes.
     */
    public void refreshList(){
        Log.e("refreshlist", "refreshlist");
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    result = httpRequest.getChatRoom(prefs.getString("idx", ""), prefs.getString("mainpwd", ""));
                    final JSONObject gcJson = new JSONObject(result);
                    final String gcSuccess = gcJson.getString("success").toLowerCase();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On a non-"ok" reply, an empty adapter replaces the old one, so
                                // any previous rows disappear. The placeholder is then shown.
                                if(!gcSuccess.equals("ok")) {
                                    chatItems = new JSONArray();
                                    chatListAdapter = new Helper_ChatList(Activi_ChatList.this, prefs.getString("idx", ""), prefs.getString("username", ""), chatItems);
                                    chat_list.setAdapter(chatListAdapter);
                                    chatListAdapter.notifyDataSetInvalidated();
                                    chatListAdapter.notifyDataSetChanged();
                                    chatlist_none.setVisibility(View.VISIBLE);
                                }else{
                                    JSONArray oldItems = gcJson.getJSONArray("itemlist");
                                    chatItems = JsonArraySort.sort(oldItems, "no");
                                    chatListAdapter = new Helper_ChatList(Activi_ChatList.this, prefs.getString("idx", ""), prefs.getString("username", ""), chatItems);
                                    chat_list.setAdapter(chatListAdapter);
                                    chatlist_none.setVisibility(View.GONE);
                                    chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                            try {
                                                final JSONObject chatItem = chatItems.getJSONObject(position);
                                                if(chatItem.get("useridx").toString().equals(""))
                                                    Toast.makeText(Activi_ChatList.this, "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                                else if(chatItem.get("otheridx").toString().equals(""))
                                                    Toast.makeText(Activi_ChatList.this, "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                                else {
                                                    Intent chatScreen = new Intent(Activi_ChatList.this, Activi_SocketChatScreen.class);
                                                    if(chatItem.get("useridx").toString().equals(prefs.getString("idx", "")))
                                                        chatScreen.putExtra("userid", chatItem.get("otheridx").toString());
                                                    else
                                                        chatScreen.putExtra("userid", chatItem.get("useridx").toString());
                                                    chatScreen.putExtra("roomnum", chatItem.get("roomnum").toString());
                                                    chatScreen.putExtra("idgroup", chatItem.get("useridx").toString() + "," + chatItem.get("otheridx").toString());
                                                    chatScreen.putExtra("namegroup", chatItem.get("username").toString() + "," + chatItem.get("othername").toString());
                                                    startActivityForResult(chatScreen, 1101);
                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                        @Override
                                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                            try{
                                                mDialog = createDialog(chatItems.getJSONObject(position),position);
                                                mDialog.show();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            return true;
                                        }
                                    });
                                    // The adapter was just built and set, and this asks the list
                                    // to draw its rows from the new sorted array.
                                    chatListAdapter.notifyDataSetChanged();
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e) {
                    // A failed fetch only logs. The list keeps whatever it showed before the chat
                    // screen was opened.
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * This receiver is an inner class, so it reads and replaces the activity's fields directly.
     * onReceive runs on the main thread, which is why the "update" branch can notify the adapter
     * without posting.
     */
    public class ChatListBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The refresh action runs the swipe path's fetch. The UI step also calls
            // setRefreshing(false), which stops the spinner if a swipe had started one.
            if (action.equals(getPackageName()+".chatlist.refresh")) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            result = httpRequest.getChatRoom(prefs.getString("idx", ""), prefs.getString("mainpwd", ""));
                            final JSONObject gcJson = new JSONObject(result);
                            final String gcSuccess = gcJson.getString("success").toLowerCase();
                            // As in the other paths, the reply is handled on the UI thread,
                            // replacing chatItems and the adapter together.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(!gcSuccess.equals("ok")) {
                                            chatItems = new JSONArray();
                                            chatListAdapter = new Helper_ChatList(Activi_ChatList.this, prefs.getString("idx", ""), prefs.getString("username", ""), chatItems);
                                            chat_list.setAdapter(chatListAdapter);
                                            chatListAdapter.notifyDataSetChanged();
                                            chatlist_none.setVisibility(View.VISIBLE);
                                        }else{
                                            JSONArray oldItems = gcJson.getJSONArray("itemlist");
                                            chatItems = JsonArraySort.sort(oldItems, "no");
                                            chatListAdapter = new Helper_ChatList(Activi_ChatList.this, prefs.getString("idx", ""), prefs.getString("username", ""), chatItems);
                                            chat_list.setAdapter(chatListAdapter);
                                            chatlist_none.setVisibility(View.GONE);
                                            chatListAdapter.notifyDataSetChanged();
                                            chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                                    try {
                                                        final JSONObject chatItem = chatItems.getJSONObject(position);
                                                        if(chatItem.get("useridx").toString().equals(""))
                                                            Toast.makeText(Activi_ChatList.this, "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                                        else if(chatItem.get("otheridx").toString().equals(""))
                                                            Toast.makeText(Activi_ChatList.this, "채팅을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                                                        else {
                                                            Intent chatScreen = new Intent(Activi_ChatList.this, Activi_SocketChatScreen.class);
                                                            if(chatItem.get("useridx").toString().equals(prefs.getString("idx", "")))
                                                                chatScreen.putExtra("userid", chatItem.get("otheridx").toString());
                                                            else
                                                                chatScreen.putExtra("userid", chatItem.get("useridx").toString());
                                                            chatScreen.putExtra("roomnum", chatItem.get("roomnum").toString());
                                                            chatScreen.putExtra("idgroup", chatItem.get("useridx").toString() + "," + chatItem.get("otheridx").toString());
                                                            chatScreen.putExtra("namegroup", chatItem.get("username").toString() + "," + chatItem.get("othername").toString());
                                                            startActivityForResult(chatScreen, 1101);
                                                        }
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                @Override
                                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                                    try{
                                                        mDialog = createDialog(chatItems.getJSONObject(position),position);
                                                        mDialog.show();
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                    return true;
                                                }
                                            });
                                        }
                                        swipeRefreshLayout.setRefreshing(false);
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }catch (Exception e) {
                            // On a thrown fetch this path posts nothing, so a spinner started by a
                            // swipe keeps running until another load completes.
                            e.printStackTrace();
                        }
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }else if (action.equals(getPackageName()+".chatlist.update")) {
                Log.e("update", "update");
                chatListAdapter.notifyDataSetChanged();
            }
        }
    }
}
