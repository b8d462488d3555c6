/*
 * Shows a scrollable list of member profiles that grows twenty rows at a time from a sorted
 * backing array, and fetches further server pages when that array runs out. The first page comes
 * in through the constructor. Each later load calls getMemberListPage with the stored user index,
 * the password, the stored sex and the current filter fields, then sorts the returned itemlist by
 * "no". A swipe refresh, a 1001 result from the detail screen, the package's member.refresh
 * broadcast and a changed filter in searchReturn each reset the page counter to 1 and rebuild the
 * adapter over a fresh empty slice. Network calls run on daemon threads, and view and adapter
 * updates made after them are posted back through the shared handler, where addItem moves rows
 * into view and decides whether to fetch the next page or open the login dialog.
 */
package cylelor.ezchat.chat.play.serviceez.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_MemberDetail;
import cylelor.ezchat.chat.play.serviceez.helper.Helper_MemberCircle;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.outsidetool.JsonArraySort;
import cylelor.ezchat.chat.play.serviceez.outsidetool.LocalStorageHandler;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_Login;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_MemberCircle extends Fragment {
    ProgressDialog proDial;
    /**
     * One request helper is shared by every loading thread this fragment starts.
     */
    HttpRequestResponse httpRequest = new HttpRequestResponse();
    Global_Data cg;
    String result;
    String profiles;
    ListView member_list;
    FrameLayout member_loading;
    /**
     * The full list received so far, sorted by "no". Later server pages are appended to it, and
     * every refresh replaces it.
     */
    JSONArray al;
    /**
     * The rows handed to the adapter. addItem copies them from al in blocks of up to 20, and every
     * refresh swaps in a new empty array with a new adapter, because each adapter is built over
     * one specific array instance.
     */
    JSONArray subal;
    Helper_MemberCircle mladapter;
    SharedPreferences sharedPrefs;
    SwipeRefreshLayout swipeRefreshLayout;
    View footer;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. Every runnable posted here touches views, so the fragment must be
     * created on the main thread.
     */
    Handler handler = new Handler();
    String type, location, sex = "";
    /**
     * Counts how many rows of al have already been copied into subal, despite the name. It is the
     * start index for the next copy in addItem and is reset to 0 whenever the adapter is rebuilt.
     */
    int currentPage = 0;
    /**
     * While true, the scroll listener will not call addItem. addItem sets it on entry and clears
     * it once rows are shown or a page fetch ends.
     */
    boolean mLockListView;
    String search = "";
    static final int SEARCH_DIALOG = 2001;
    boolean footExist = false;
    boolean isSearchOpen = false;
    /**
     * Filter values sent with every list request; searchReturn overwrites them. mSex is adjusted
     * in onCreateView but is not one of the request arguments, which use the stored "sex"
     * preference instead.
     */
    String mAge = "0";
    String mLocation = "지역";
    String mSex = "성별";
    String mOrder = "최신";
    String mInterest = "0";
    String mPhoto = "사진";
    String cSex="";

    /**
     * The last applied filter values. searchReturn compares incoming values against these so that
     * it only reloads when something differs.
     */
    String mage_cur="0";
    String mlocation_cur="지역";
    String msex_cur="성별";
    String morder_cur="최신";
    String minterest_cur="0";
    String mphoto_cur="사진";

    boolean firstFlag=true;
    /**
     * Photo filter in the form sent to the server. searchReturn derives it: empty for the default
     * label, "1" or "0" for the other two labels.
     */
    String mphotoIndex="";
    /**
     * Server page number of the latest request. Refreshes set it back to 1, and addItem increments
     * it before asking for the next page. The constructor's list is treated as page 1.
     */
    int page = 1;

    /**
     * First page supplied by whoever creates the fragment. onCreateView shows it without a network
     * call; if it is null, al stays null and a refresh toast is shown.
     */
    JSONArray memberReturn;
    LocalStorageHandler localStorageHandler;

    public Fragment_MemberCircle(){}

    /**
     * Only this constructor fills sex, search and memberReturn. A fragment re-created through the
     * empty constructor keeps the field defaults.
     */
    public Fragment_MemberCircle(String sex, String search,JSONArray memberReturn){
        this.sex = sex;
        this.search = search;
        this.memberReturn=memberReturn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.s_fragment_memberimagethree, container, false);

        cg = ((Global_Data) getActivity().getApplication());

        localStorageHandler=new LocalStorageHandler(getActivity());
        proDial = new ProgressDialog(getActivity());
        proDial.setMessage("로딩중...");
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Keeps the scroll listener from loading before the first delayed addItem run has placed
        // any rows.
        mLockListView = true;
        Intent intent = getActivity().getIntent();
        type = intent.getStringExtra("type");
        location = intent.getStringExtra("location");

        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        member_loading = (FrameLayout) v.findViewById(R.id.member_loading);
        // sex comes from the constructor and is expected to be "F" or "M". The default filter
        // label then names the other sex. Any other value, such as the empty default left when the
        // system recreates this fragment through the no-argument constructor, keeps the "성별" label.
        if(sex.equals("F")) {
            mSex = "남자";
            msex_cur = "남자";
        }else if(sex.equals("M")) {
            mSex = "여자";
            msex_cur = "여자";
        }
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.white,
                android.R.color.white,
                android.R.color.white,
                android.R.color.white);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The request runs off the main thread, and only the adapter swap is posted back
                // through the handler.
                final Thread thread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshing always restarts from the first server page, so later addItem
                        // fetches count up from 2 again.
                        page = 1;
                        // The value is committed synchronously before the request reads it back
                        // from preferences, so the request carries the freshly stored value.
                        SharedPreferences.Editor edit = sharedPrefs.edit();
                        edit.putString("memberindata", Global_Data.getNowIndata());
                        edit.commit();
                        result = httpRequest.getMemberListPage(sharedPrefs.getString("idx", ""), cg.getUserPassword(), sharedPrefs.getString("sex",""),mOrder, mAge, mInterest, mLocation, mphotoIndex, page + "", sharedPrefs.getString("memberindata", ""));
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getString("success").toLowerCase().equals("ok")) {

                                final JSONArray jarr = json.getJSONArray("itemlist");

                                // Sorting by "no" before display keeps the order consistent with
                                // the pages appended later in addItem, which are sorted the same
                                // way.
                                al = JsonArraySort.sort(jarr,"no");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty result leaves the current list on screen. Only
                                        // a non-empty one replaces the adapter and shows its first
                                        // 20 rows after addItem's one-second delay.
                                        if (al.length() != 0) {
                                            subal = new JSONArray();
                                            currentPage = 0;

                                            mladapter = new Helper_MemberCircle(getActivity(), subal, sharedPrefs.getString("sex",""));
                                            member_list.setAdapter(mladapter);

                                            addItem();
                                        }
                                        // The spinner stops only on this posted path. A reply
                                        // whose success is not "ok", or one that fails to parse,
                                        // never reaches this line.
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Daemon threads do not keep the process alive while a request is still pending.
                thread2.setDaemon(true);
                thread2.start();

            }
        });

        member_list = (ListView) v.findViewById(R.id.member_list);
        footer = inflater2.inflate(R.layout.list_foot, null);
        member_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more rows only when the last row is in view, the list is not empty, no
                // load is pending and al still has rows that have not been shown. For example,
                // with 45 rows in al and 40 copied, reaching the bottom calls addItem; at 45 of 45
                // it does not.
                if (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0 && !mLockListView && currentPage != al.length()) {
                    addItem();
                }
            }
        });

        member_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // position indexes subal, the rows actually handed to the adapter. A missing
                    // key other than "introduce" makes JSONObject.get throw, which ends in the
                    // error toast instead of opening the detail screen.
                    JSONObject item = subal.getJSONObject(position);
                    Intent i = new Intent(getActivity(), Activi_MemberDetail.class);
                    i.putExtra("idx", item.get("useridx").toString());
                    i.putExtra("profile", item.get("profile").toString());
                    i.putExtra("username", item.get("username").toString());
                    i.putExtra("sex", item.get("sex").toString());
                    i.putExtra("introduce", item.optString("introduce"));
                    i.putExtra("location", item.get("location").toString());
                    i.putExtra("interestment", item.get("interestment").toString());
                    i.putExtra("status", item.get("status").toString());
                    i.putExtra("age", item.get("age").toString());
                    i.putExtra("pointcheck", item.get("pointcheck").toString());
                    i.putExtra("badge", item.get("badge").toString());
                    i.putExtra("injung", item.get("injung").toString());


                    // Request code 1000 is matched in onActivityResult, where a 1001 result
                    // reloads the list.
                    startActivityForResult(i, 1000);
                    getActivity().overridePendingTransition(R.anim.s_push_bottom_in, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "에러가 발생했습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The passed-in first page is shown through the same sort and addItem path as later loads.
        al = JsonArraySort.sort(memberReturn,"no");

        subal = new JSONArray();

        mladapter = new Helper_MemberCircle(getActivity(), subal, sharedPrefs.getString("sex",""));
        member_list.setAdapter(mladapter);

        if (al == null) {
            Toast.makeText(getActivity(), "새로고침 해주세요.", Toast.LENGTH_SHORT).show();
        }else {
            // An empty first page removes the footer and tells the user the list is empty. addItem
            // is not called, so the scroll lock set above stays on.
            if(al.length()==0){
                member_list.removeFooterView(footer);
                Toast.makeText(getActivity(), "목록이 없습니다.", Toast.LENGTH_SHORT).show();
            }else
                addItem();
        }
        proDial.dismiss();

        firstFlag=false;

        // The receiver lets other screens force a reload by broadcasting the package name plus
        // ".member.refresh". It is paired with the unregister call in onDestroy.
        getActivity().registerReceiver(mlbc, new IntentFilter(getActivity().getPackageName() + ".member.refresh"));
        return v;
    }
    @Override
    public void onResume() {
        super.onResume();

    }
    /**
     * Applies new search filters. The working filter fields are always overwritten, but a reload
     * from page 1 runs only when at least one value differs from its last applied copy.
     */
    public void searchReturn(String age, String location, String order, String interest, String photo){
        boolean searchFlag=false;
        mAge=age;
        mLocation=location;
        mOrder=order;
        mInterest=interest;
        mPhoto=photo;

        // Each changed value updates its applied copy at once, so calling again with the same
        // arguments triggers no request.
        if(!mage_cur.equals(mAge)) {
            mage_cur = mAge;
            searchFlag=true;
        }
        if(!mlocation_cur.equals(mLocation)) {
            mlocation_cur = mLocation;
            searchFlag=true;
        }
        if(!morder_cur.equals(mOrder)) {
            morder_cur = mOrder;
            searchFlag=true;
        }
        if(!minterest_cur.equals(mInterest)) {
            minterest_cur = mInterest;
            searchFlag=true;
        }
        if(!mphoto_cur.equals(mPhoto)) {
            mphoto_cur = mPhoto;

            // Maps the photo label to the server's index. Any label other than the three handled
            // here leaves mphotoIndex at its previous value.
            if(mphoto_cur.equals("사진"))
                mphotoIndex="";
            else if(mPhoto.equals("있음"))
                mphotoIndex="1";
            else if(mPhoto.equals("없음"))
                mphotoIndex="0";

            searchFlag=true;
        }

        // With nothing changed, no progress dialog is shown and no request is sent.
        if(searchFlag) {
            final Thread thread2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    page = 1;

                    SharedPreferences.Editor edit = sharedPrefs.edit();
                    edit.putString("memberindata", Global_Data.getNowIndata());
                    edit.commit();
                    result = httpRequest.getMemberListPage(sharedPrefs.getString("idx", ""), cg.getUserPassword(), sharedPrefs.getString("sex",""), mOrder, mAge, mInterest, mLocation, mphotoIndex, page + "", sharedPrefs.getString("memberindata", ""));

                    // Parsing happens on the main thread here. Unlike a swipe refresh, an empty
                    // result does clear the list and remove the footer.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.getString("success").toLowerCase().equals("ok")) {
                                    final JSONArray jarr = json.getJSONArray("itemlist");
                                    al = JsonArraySort.sort(jarr,"no");

                                    subal = new JSONArray();
                                    currentPage = 0;
                                    mladapter = new Helper_MemberCircle(getActivity(), subal, sharedPrefs.getString("sex",""));
                                    member_list.setAdapter(mladapter);
                                    if(al.length()==0){
                                        member_list.removeFooterView(footer);
                                    }else
                                        addItem();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after both success and a parse failure, so the dialog shown
                            // before the thread started is always closed.
                            proDial.dismiss();
                        }
                    });
                }
            });
            proDial.show();
            thread2.setDaemon(true);
            thread2.start();
        }
    }

    /**
     * Shows the next block of up to 20 rows from al after a one-second delay. When every row of al
     * has been shown and their count is a multiple of 20, it requests the next server page.
     * Without a stored "mainid", it opens the login dialog instead of going past the first 20
     * rows.
     */
    public void addItem() {
        member_loading.setVisibility(View.VISIBLE);
        // The lock is set before the delay, so repeated scroll callbacks within that second do not
        // queue more runs.
        mLockListView = true;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty "mainid" preference takes the limited path. Otherwise the branch
                    // below pages without a row limit.
                    if(sharedPrefs.getString("mainid","").equals("")) {
                        // After exactly 20 rows have been shown, the user is sent to the login
                        // dialog. The lock stays on, so scrolling adds nothing more unless the
                        // list is rebuilt.
                        if (currentPage == 20) {
                            Intent i = new Intent(getActivity(), Dialog_Login.class);
                            startActivityForResult(i, 0);
                            mLockListView = true;
                            member_loading.setVisibility(View.GONE);
                        } else {
                            int flag = 0;
                            // Copies from the current position up to 20 rows, stopping at the end
                            // of al. For example, with currentPage 40 and 45 rows in al, indices
                            // 40 to 44 are copied and flag becomes 5.
                            for (int i = currentPage; i < (currentPage) + 20; i++) {
                                if (i < al.length()) {
                                    subal.put(al.getJSONObject(i));
                                    ++flag;
                                }
                            }
                            mladapter.notifyDataSetChanged();
                            mLockListView = false;
                            // Moves the position past the copied rows, which is where the next
                            // call starts.
                            currentPage += flag;

                            // A full last block that exhausts al suggests the server may have
                            // more. For example, 40 of 40 rows shown gives 40 % 20 == 0, so page
                            // becomes 2 and is fetched. 45 of 45 gives a remainder, so no fetch is
                            // made.
                            if (currentPage % 20 == 0 && currentPage == al.length()) {
                                ++page;

                                final Thread thread2 = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String subresult = httpRequest.getMemberListPage(sharedPrefs.getString("idx", ""), cg.getUserPassword(), sharedPrefs.getString("sex",""), mOrder, mAge, mInterest, mLocation, mphotoIndex, page + "", sharedPrefs.getString("memberindata", ""));
                                            JSONObject json = new JSONObject(subresult);
                                            if (json.getString("success").toLowerCase().equals("ok")) {

                                                JSONArray jarr_second = json.getJSONArray("itemlist");
                                                jarr_second = JsonArraySort.sort(jarr_second,"no");
                                                // New rows are only appended to al. The next scroll
                                                // sees that currentPage no longer equals al.length()
                                                // and calls addItem to copy them into view.
                                                if (jarr_second.length() > 0)
                                                    for (int i = 0; i < jarr_second.length(); i++)
                                                        al.put(jarr_second.getJSONObject(i));
                                                else
                                                    footExist = false;
                                            } else
                                                footExist = false;

                                            // Clears the lock and spinner on the main thread, both
                                            // when rows arrive and when the server returns none.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mladapter.notifyDataSetChanged();
                                                    mLockListView = false;

                                                    member_loading.setVisibility(View.GONE);
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // On a failed request, the lock and spinner are still
                                            // cleared, so the list is not left showing its loading
                                            // view.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mLockListView = false;
                                                    member_loading.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                });
                                thread2.setDaemon(true);
                                thread2.start();
                            } else {
                                // With nothing left to copy, the lock is set again so the scroll
                                // listener stops calling in.
                                if (flag == 0) {
                                    mLockListView = true;
                                    member_loading.setVisibility(View.GONE);
                                } else {
                                    mladapter.notifyDataSetChanged();
                                    mLockListView = false;
                                    member_loading.setVisibility(View.GONE);
                                }
                            }
                        }
                    }else{
                        // Logged-in path: the same block copy and page fetch, without the 20-row
                        // login limit.
                        int flag = 0;
                        for (int i = currentPage; i < (currentPage) + 20; i++) {
                            if (i < al.length()) {
                                subal.put(al.getJSONObject(i));
                                ++flag;
                            }
                        }
                        mladapter.notifyDataSetChanged();
                        mLockListView = false;
                        currentPage += flag;

                        // Same rule as the limited path, for example, 60 of 60 rows shown moves
                        // page from 3 to 4 and fetches it.
                        if (currentPage % 20 == 0 && currentPage == al.length()) {
                            ++page;

                            final Thread thread2 = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String subresult = httpRequest.getMemberListPage(sharedPrefs.getString("idx", ""), cg.getUserPassword(), sharedPrefs.getString("sex",""), mOrder, mAge, mInterest, mLocation, mphotoIndex, page + "", sharedPrefs.getString("memberindata", ""));
                                        Log.e("memberReturn",subresult);
                                        JSONObject json = new JSONObject(subresult);
                                        if (json.getString("success").toLowerCase().equals("ok")) {

                                            JSONArray jarr_second = json.getJSONArray("itemlist");
                                            jarr_second = JsonArraySort.sort(jarr_second,"no");
                                            if (jarr_second.length() > 0)
                                                for (int i = 0; i < jarr_second.length(); i++)
                                                    al.put(jarr_second.getJSONObject(i));
                                            else
                                                footExist = false;
                                        } else
                                            footExist = false;

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mladapter.notifyDataSetChanged();
                                                mLockListView = false;

                                                member_loading.setVisibility(View.GONE);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mLockListView = false;
                                                member_loading.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            });
                            thread2.setDaemon(true);
                            thread2.start();
                        } else {
                            if (flag == 0) {
                                mLockListView = true;
                                member_loading.setVisibility(View.GONE);
                            } else {
                                mladapter.notifyDataSetChanged();
                                mLockListView = false;
                                member_loading.setVisibility(View.GONE);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The whole block runs later on the handler's thread, so every read of al and currentPage
        // inside it happens after the delay, not at call time.
        handler.postDelayed(run, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e("onPause", "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreateView.
        getActivity().unregisterReceiver(mlbc);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the detail screen's request code is handled; the login dialog's request code 0 is
        // ignored here.
        if (requestCode == 1000) {
            // A 1001 result from the detail screen reloads from page 1 by the same steps as a
            // swipe refresh.
            if (resultCode == 1001) {
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        SharedPreferences.Editor edit = sharedPrefs.edit();
                        edit.putString("memberindata", Global_Data.getNowIndata());
                        edit.commit();
                        result = httpRequest.getMemberListPage(sharedPrefs.getString("idx", ""), cg.getUserPassword(), sharedPrefs.getString("sex",""), mOrder, mAge, mInterest, mLocation, mphotoIndex, page + "", sharedPrefs.getString("memberindata", ""));
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getString("success").toLowerCase().equals("ok")) {

                                final JSONArray jarr = json.getJSONArray("itemlist");

                                al = JsonArraySort.sort(jarr,"no");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (al.length() != 0) {
                                            subal = new JSONArray();
                                            currentPage = 0;

                                            mladapter = new Helper_MemberCircle(getActivity(), subal, sharedPrefs.getString("sex",""));
                                            member_list.setAdapter(mladapter);

                                            addItem();
                                        }
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * A single receiver instance is used for both registering and unregistering, so the same
     * object must stay in this field.
     */
    MemberListBroadCastReceiver mlbc = new MemberListBroadCastReceiver();

    public class MemberListBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the exact action string used when the receiver was registered in
            // onCreateView.
            if (intent.getAction().equals(getActivity().getPackageName() + ".member.refresh")) {
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            page = 1;
                            SharedPreferences.Editor edit = sharedPrefs.edit();
                            edit.putString("memberindata", Global_Data.getNowIndata());
                            edit.commit();
                            result = httpRequest.getMemberListPage(sharedPrefs.getString("idx", ""), cg.getUserPassword(), sharedPrefs.getString("sex",""), mOrder, mAge, mInterest, mLocation, mphotoIndex, page + "", sharedPrefs.getString("memberindata", ""));
                            JSONObject json = new JSONObject(result);
                            if (json.getString("success").toLowerCase().equals("ok")) {

                                final JSONArray jarr = json.getJSONArray("itemlist");

                                al = JsonArraySort.sort(jarr,"no");

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // As with a swipe refresh, an empty result keeps the list
                                        // that is already shown.
                                        if (al.length() != 0) {
                                            subal = new JSONArray();
                                            currentPage = 0;

                                            mladapter = new Helper_MemberCircle(getActivity(), subal, sharedPrefs.getString("sex",""));
                                            member_list.setAdapter(mladapter);

                                            if(al.length()==0){

                                                member_list.removeFooterView(footer);
                                            }
                                            else
                                                addItem();
                                        }

                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        }

    }
}
