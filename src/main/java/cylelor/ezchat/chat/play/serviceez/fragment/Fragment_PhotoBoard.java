/*
 * Shows a photo board as a grid that reveals items fifteen at a time, above a notice text fetched
 * from the server. Each server page of items is passed through JsonArraySort.sort on key "no" and
 * kept in al. addItem1 copies the next slice of al into subal, which backs the adapter, and
 * requests the next server page when a full batch used up every local item. Network calls run on
 * daemon threads, and each view change made from those threads is posted back through handler.
 * Pull-to-refresh, and result code 1001 for request code 1000, both reload from server page 1 and
 * rebuild the adapter.
 */
package cylelor.ezchat.chat.play.serviceez.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PhotoBoardDetail;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_PhotoBoardWrite;
import cylelor.ezchat.chat.play.serviceez.helper.Helper_PhotoBoardList;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.JsonArraySort;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_PhotoBoard extends Fragment {
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    SharedPreferences prefs;
    /**
     * Created together with the fragment, so runnables posted from the network threads run on the
     * looper of the thread that built it, where the views can be touched.
     */
    Handler handler = new Handler();
    /**
     * Counts the items of al already copied into subal, which is also the index in al where the
     * next batch starts. It is not a page number.
     */
    int currentPage = 0;
    /**
     * Server page most recently requested. Refreshes reset it to 1, and addItem1 raises it before
     * each further request.
     */
    int page1        = 1;
    int page2        = 1;
    /**
     * Every item fetched so far, in display order. Grid positions index into it directly because
     * subal holds its first currentPage items.
     */
    JSONArray al;
    /**
     * The prefix of al that is actually shown. The adapter is built over this array, so items
     * appended here appear after notifyDataSetChanged.
     */
    JSONArray subal;
    JSONArray photoReturn;
    Global_Data cg;
    FrameLayout talk_loading, board_none;
    LinearLayout box_notice;
    TextView tv_notice_chat, title_notice_chat;
    GridView list_board;
    Helper_PhotoBoardList bAdapter;
    SwipeRefreshLayout swipeRefreshLayout1;
    /**
     * While true, scrolling to the bottom does not start another batch. The end of each batch in
     * addItem1 clears it.
     */
    boolean mLockListView;

    public Fragment_PhotoBoard() {
    }

    /**
     * Receives a first page that was already fetched, so onCreateView can show it without a list
     * request. The no-argument constructor leaves it null, and the empty-board view shows until a
     * refresh.
     */
    public Fragment_PhotoBoard(JSONArray photoReturn) {
        this.photoReturn = photoReturn;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.s_fragment_photoboard, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        cg = (Global_Data) getActivity().getApplication();
        talk_loading = (FrameLayout) v.findViewById(R.id.talk_loading);
        list_board = (GridView) v.findViewById(R.id.list_board);
        board_none = (FrameLayout) v.findViewById(R.id.board_none);
        box_notice = (LinearLayout) v.findViewById(R.id.box_notice);
        tv_notice_chat = (TextView) v.findViewById(R.id.tv_notice_chat);
        tv_notice_chat.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        title_notice_chat = (TextView) v.findViewById(R.id.title_notice_chat);
        title_notice_chat.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        // A null or empty preloaded page shows the empty-board view, and the grid stays without an
        // adapter until a refresh builds one.
        if (photoReturn != null && photoReturn.length() > 0) {
            // The preloaded page goes through JsonArraySort.sort on "no", just as server pages do,
            // before paging starts from index 0.
            al = JsonArraySort.sort(photoReturn, "no");
            subal = new JSONArray();
            currentPage = 0;
            bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
            list_board.setAdapter(bAdapter);
            if(al.length() > 0) {
                board_none.setVisibility(View.GONE);
                addItem1();
            } else {
                board_none.setVisibility(View.VISIBLE);
            }
        } else {
            board_none.setVisibility(View.VISIBLE);
        }
        // Set after the possible addItem1 call above. That call's delayed runnable runs later and
        // clears the lock once its batch is in.
        mLockListView = true;
        swipeRefreshLayout1 = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_layout1);
        swipeRefreshLayout1.setColorSchemeResources(android.R.color.white, android.R.color.white, android.R.color.white, android.R.color.white);
        swipeRefreshLayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                Thread networkThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // A refresh always starts again from the first server page, so later
                            // scroll fetches continue from page 2.
                            page1 = 1;
                            SharedPreferences.Editor editor = prefs.edit();
                            // The current value from Global_Data is stored under "boardindata" and
                            // read back for this request. addItem1 reads the same preference, so
                            // every later page of this listing is requested with the same value.
                            editor.putString("boardindata", cg.getNowIndata());
                            editor.commit();
                            String crmResult = httpRequest.getBoardListPage(prefs.getString("idx", ""), page1 + "", prefs.getString("boardindata", ""));
                            if(crmResult != null) {
                                JSONObject jsonResult = new JSONObject(crmResult);
                                String result = jsonResult.getString("success");
                                // The success flag is compared case-insensitively, so "OK" and
                                // "ok" both count as success.
                                if (result.toLowerCase().equals("ok")) {
                                    JSONArray bArray = jsonResult.getJSONArray("itemlist");
                                    // al is replaced on the worker thread. The posted runnable
                                    // below then rebuilds subal and the adapter from it.
                                    al = JsonArraySort.sort(bArray, "no");
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Both branches discard the old subal and adapter, so
                                            // no items from the previous listing remain after a
                                            // refresh. Only a non-empty list starts a new batch.
                                            if (al.length() > 0) {
                                                subal = new JSONArray();
                                                currentPage = 0;
                                                bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
                                                list_board.setAdapter(bAdapter);
                                                addItem1();
                                                board_none.setVisibility(View.GONE);
                                                bAdapter.notifyDataSetChanged();
                                            } else {
                                                subal = new JSONArray();
                                                currentPage = 0;
                                                bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
                                                list_board.setAdapter(bAdapter);
                                                bAdapter.notifyDataSetChanged();
                                                board_none.setVisibility(View.VISIBLE);
                                            }
                                            // Stops the spinner in every outcome, which the
                                            // branches below repeat, so the pull gesture never
                                            // stays stuck.
                                            swipeRefreshLayout1.setRefreshing(false);
                                        }
                                    });
                                } else {
                                    // A reply whose success flag is not "ok" leaves the old grid
                                    // in place but shows the empty-board view over it.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            board_none.setVisibility(View.VISIBLE);
                                            swipeRefreshLayout1.setRefreshing(false);
                                        }
                                    });
                                }
                            } else {
                                handler.post(new Runnable() {
                                    public void run() {
                                        board_none.setVisibility(View.VISIBLE);
                                        swipeRefreshLayout1.setRefreshing(false);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed request or reply ends the refresh as a null response does.
                            handler.post(new Runnable() {
                                public void run() {
                                    board_none.setVisibility(View.VISIBLE);
                                    swipeRefreshLayout1.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
                networkThread.setDaemon(true);
                networkThread.start();
            }
        });
        // Fetches the notice text once for each view creation, independently of the list requests.
        Thread networkThread = new Thread(new Runnable() {
            public void run() {
                final String crmResult = httpRequest.getBoardMent(prefs.getString("idx", ""));
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // A null reply or the literal reply "0" hides the notice box, as a
                            // reply that is not "ok" does.
                            if(crmResult != null && !crmResult.equals("0")) {
                                JSONObject jsonResult = new JSONObject(crmResult);
                                String result = jsonResult.getString("success");
                                if (result.toLowerCase().equals("ok")) {
                                    String ment = jsonResult.getString("boardment");
                                    // The server marks line breaks as "<br>", which are turned
                                    // into newlines for the TextView.
                                    ment = ment.replaceAll("<br>", "\n");
                                    box_notice.setVisibility(View.VISIBLE);
                                    tv_notice_chat.setText(ment);
                                } else {
                                    box_notice.setVisibility(View.GONE);
                                }
                            } else {
                                box_notice.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        networkThread.setDaemon(true);
        networkThread.start();
        list_board.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // An empty "mainid" preference means nobody is logged in, so the login dialog
                    // opens instead of the detail screen.
                    if (prefs.getString("mainid", "").equals("")) {
                        Intent intent = new Intent(getActivity(), Dialog_Login.class);
                        startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent(getActivity(), Activi_PhotoBoardDetail.class);
                        // The grid position is used as an index into al. This works because subal
                        // copies al from index 0 in the same order.
                        JSONObject item = al.getJSONObject(position);
                        // JSONObject.get throws when a key is missing. The catch below then drops
                        // the click, and nothing opens.
                        intent.putExtra("buseridx", item.get("buseridx").toString());
                        intent.putExtra("boardidx", item.get("boardidx").toString());
                        intent.putExtra("btitle", item.get("btitle").toString());
                        intent.putExtra("bcontent", item.get("bcontent").toString());
                        intent.putExtra("bfile1", item.get("bfile1").toString());
                        intent.putExtra("bfile2", item.get("bfile2").toString());
                        intent.putExtra("time", item.get("time").toString());
                        intent.putExtra("dt", item.get("dt").toString());
                        // Request code 1000 lets onActivityResult reload the list when the detail
                        // screen returns 1001.
                        startActivityForResult(intent, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        list_board.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is on screen. For example, 15 items with 6 visible
                // trigger when the first visible item is 9, because 9 >= 15 - 6.
                if(firstVisibleItem >= totalItemCount - visibleItemCount) {
                    // The zero-count check ignores the call made before any data is shown. The
                    // lock stops repeated calls during one batch, and the last check stops further
                    // loading once every item in al is shown.
                    if(totalItemCount != 0 && !mLockListView && currentPage != al.length()) {
                        addItem1();
                    }
                }
            }
        });
        ImageView board_write = (ImageView) v.findViewById(R.id.board_write);
        board_write.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writing needs a login, checked the same way as for opening an item.
                if(prefs.getString("mainid", "").equals("")) {
                    Intent intent = new Intent(getActivity(), Dialog_Login.class);
                    startActivityForResult(intent, 0);
                } else {
                    if(prefs.getString("sex", "").equals("F")) {
                        Intent intent = new Intent(getActivity(), Activi_PhotoBoardWrite.class);
                        startActivityForResult(intent, 1000);
                    } else {
                        Intent intent = new Intent(getActivity(), Activi_PhotoBoardWrite.class);
                        startActivityForResult(intent, 1000);
                    }
                }
            }
        });
        return v;
    }
    /**
     * Only request code 1000 with result 1001 triggers a reload. Results of the login dialog,
     * which uses request code 0, are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 1000:
                if (resultCode == 1001) {
                    Thread networkThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                page1 = 1;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("boardindata", cg.getNowIndata());
                                editor.commit();
                                // The same first-page request as pull-to-refresh, with the
                                // "boardindata" preference stored anew just before it.
                                String crmResult = httpRequest.getBoardListPage(prefs.getString("idx", ""), page1 + "", prefs.getString("boardindata", ""));
                                if(crmResult != null) {
                                    JSONObject jsonResult = new JSONObject(crmResult);
                                    String result = jsonResult.getString("success");
                                    if (result.toLowerCase().equals("ok")) {
                                        JSONArray bArray = jsonResult.getJSONArray("itemlist");
                                        al = JsonArraySort.sort(bArray, "no");
                                        handler.post(new Runnable() {
                                            public void run() {
                                                // The adapter is rebuilt whether or not the new list
                                                // is empty, so stale items never survive a reload.
                                                subal = new JSONArray();
                                                currentPage = 0;
                                                bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
                                                list_board.setAdapter(bAdapter);
                                                if (al.length() > 0) {
                                                    board_none.setVisibility(View.GONE);
                                                    addItem1();
                                                } else {
                                                    bAdapter.notifyDataSetChanged();
                                                    board_none.setVisibility(View.VISIBLE);
                                                }
                                                // Clears the refresh spinner in case a
                                                // pull-to-refresh was still showing it.
                                                swipeRefreshLayout1.setRefreshing(false);
                                            }
                                        });
                                    }
                                } else {
                                    // A null reply empties the grid here, while a reply that is
                                    // not "ok" leaves the old grid untouched.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            subal = new JSONArray();
                                            currentPage = 0;
                                            bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
                                            list_board.setAdapter(bAdapter);
                                            bAdapter.notifyDataSetChanged();
                                            board_none.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failed request or an unparsable reply clears the grid in the
                                // same way as a null reply.
                                handler.post(new Runnable() {
                                    public void run() {
                                        subal = new JSONArray();
                                        currentPage = 0;
                                        bAdapter = new Helper_PhotoBoardList(getActivity(), subal);
                                        list_board.setAdapter(bAdapter);
                                        bAdapter.notifyDataSetChanged();
                                        board_none.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    });
                    networkThread.setDaemon(true);
                    networkThread.start();
                }
                break;
        }
    }
    /**
     * Shows the loading view and locks scrolling, then after one second appends the next batch of
     * up to fifteen items from al to subal. Callers reset subal and currentPage first when they
     * start a new listing.
     */
    public void addItem1(){
        talk_loading.setVisibility(View.VISIBLE);
        mLockListView = true;
        Runnable run = new Runnable() {
            public void run() {
                try {
                    // Batch size, also used below to tell a full batch from a partial one.
                    int addItemCount = 15;
                    int tempCount = 0;
                    // Indexes past the end of al are skipped, so the last batch may be short. For
                    // example, with 40 items the batches hold 15, 15 and 10.
                    for(int i=currentPage;i<currentPage+addItemCount;i++) {
                        if (i < al.length()) {
                            subal.put(al.getJSONObject(i));
                            tempCount ++;
                        }
                    }
                    // Advanced by the number of items actually copied, not by fifteen, so
                    // currentPage never exceeds al.length().
                    currentPage += tempCount;
                    // A full page was shown and nothing is left locally: fetch the next server page
                    if(currentPage % addItemCount == 0 && currentPage == al.length()) {
                        // Raised before the thread starts, so the request below reads the new page
                        // number.
                        page1++;
                        Thread networkThread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    String crmResult = httpRequest.getBoardListPage(prefs.getString("idx", ""), page1 + "", prefs.getString("boardindata", ""));
                                    JSONObject jsonResult = new JSONObject(crmResult);
                                    String result = jsonResult.getString("success");
                                    if (result.toLowerCase().equals("ok")) {
                                        // The new page is sorted on its own and appended after the
                                        // existing items, so earlier positions in al keep their
                                        // indexes.
                                        JSONArray pageItems = JsonArraySort.sort(jsonResult.getJSONArray("itemlist"), "no");
                                        if (pageItems.length() > 0) {
                                            for(int i=0;i<pageItems.length();i++) {
                                                // Only al grows here. The new items reach subal on
                                                // the next addItem1 call, which the scroll listener
                                                // makes once the lock is cleared.
                                                al.put(pageItems.getJSONObject(i));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // A failed request or reply still ends the batch, as a fetched one does.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            bAdapter.notifyDataSetChanged();
                                            mLockListView = false;
                                            talk_loading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        });
                        networkThread.setDaemon(true);
                        networkThread.start();
                    } else {
                        // No server fetch is needed, so the batch ends at once and the unlock and
                        // loading-view reset happen on this thread.
                        bAdapter.notifyDataSetChanged();
                        mLockListView = false;
                        talk_loading.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The one-second delay keeps the loading view up before the batch appears. The runnable
        // runs on handler's looper, as the views need.
        handler.postDelayed(run,1000);
    }
}
