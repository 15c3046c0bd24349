/*
 * Lets the user pick a phone number from the device contacts and returns it to the caller.
 * onCreate waits half a second on a background thread, then starts an asynchronous query of all
 * phone rows sorted by sort key; onQueryComplete turns the rows into PhoneResult items, strips a
 * leading +86, sorts them and installs the adapter. Typing in the header search box feeds one
 * long-lived SearchThread, which posts each filtered list to myHandler on the main thread, where
 * the shown list is replaced. Tapping a row returns its number under "mobile" with result code 117
 * and closes.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garrivik.bean.PhoneResult;
import com.eldatro.R;
import com.eldatro.adapter.DisplayPhoneAdapter;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.TypeComparator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 打开主界面的电话存储功能
 */
public class DisContactsActivity extends Activity implements View.OnClickListener {
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String SORT_KEY = "sort_key";

    private DisplayPhoneAdapter adapter;
    private Button backBtn;
    /**
     * Created in onCreate on the main thread, so onQueryComplete runs there and may touch views
     * directly.
     */
    private AsyncQueryHandler asyncQuery;
    private WaitDialog dialog;
    private ListView contactsphone_list;

    /**
     * Full sorted contact list; it stays null until a non-empty query result arrives, and
     * SearchThread treats null as no data.
     */
    private ArrayList<PhoneResult> listBasicData;
    private View head;
    private EditText editinput;
    /**
     * Index into list of the last tapped row, already corrected for the header.
     */
    private int position;

    /**
     * Placeholder shown from initViews until setAdapter hides it once contacts have loaded; if the
     * query yields no rows it stays visible.
     */
    private View contact_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wzt_contacts_phone);

        asyncQuery = new MyAsyncQueryHandler(getContentResolver());

        initViews();
        setListeners();

        new Thread() {
            public void run() {
                // The query is started from this worker thread after a 500 ms pause; startQuery
                // only hands the work to the handler's own worker thread.
                SystemClock.sleep(500);
                Uri uri = Uri
                        .parse("content://com.android.contacts/data/phones");
                // Column order fixes the indexes read in onQueryComplete: 1 is the display name, 2
                // the number (data1), 3 the sort key.
                String[] projection = {"_id", "display_name", "data1",
                        "sort_key"};
                asyncQuery.startQuery(0, null, uri, projection, null, null,
                        "sort_key COLLATE LOCALIZED asc");
            }
        }.start();

        System.out.println("--> Dis Contacts Activity create");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the search thread, which returns when interrupted during its wait.
        if (searchThread != null) {
            searchThread.interrupt();
        }
    }

    private void setListeners() {
        editinput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The first change creates and starts the thread; later ones only hand it the new
                // text, so at most one search thread exists.
                String condition = s.toString();
                if (searchThread == null) {
                    searchThread = new SearchThread(condition);
                    searchThread.start();
                } else {
                    searchThread.Search(condition);
                }
            }
        });
    }

    private void initViews() {
        contactsphone_list = (ListView) findViewById(R.id.wzt_contactsphone_list);
        contactsphone_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // the list has a header view, so item positions are shifted by one
                DisContactsActivity.this.position = position - 1;
                PhoneResult p_result = list.get(position - 1);
                Bundle bundle = new Bundle();
                bundle.putString("mobile", p_result.getTel());
                // Result code 117, with the starting intent now carrying "mobile", is what the
                // caller receives in onActivityResult.
                setResult(117, getIntent().putExtras(bundle));
                finish();
            }
        });
        // The header holds the search box (not a row: a tap on it picks no contact). It is added
        // before any adapter is set, which older ListView versions require.
        head = getLayoutInflater().inflate(R.layout.contact_head, null);
        // The false argument makes the header unselectable, so the click handler never sees
        // position 0.
        contactsphone_list.addHeaderView(head, null, false);
        editinput = (EditText) head.findViewById(R.id.editText1);
        backBtn = (Button) findViewById(R.id.add_contacts_back);
        backBtn.setOnClickListener(this);
        contact_phone = findViewById(R.id.contacts_phone);
        contact_phone.setVisibility(View.VISIBLE);
    }

    private class MyAsyncQueryHandler extends AsyncQueryHandler {
        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null or empty cursor leaves listBasicData unchanged and installs no adapter, so
            // the list stays empty.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                listBasicData = new ArrayList<PhoneResult>();
                cursor.moveToFirst(); // 游标移动到第一项
                for (int i = 0; i < cursor.getCount(); i++) {
                    PhoneResult cv = new PhoneResult();
                    cursor.moveToPosition(i);
                    String name = cursor.getString(1);
                    String number = cursor.getString(2);
                    String sortKey = cursor.getString(3);
                    // Example: "+86" followed by eleven digits becomes just the eleven digits; any
                    // other number is stored as read, including other country prefixes. Both
                    // branches set the same three fields.
                    if (number.startsWith("+86")) {
                        number = number.substring(3);
                        cv.setName(name);
                        cv.setTel(number);
                        cv.setSort_key(sortKey);
                    } else {
                        cv.setName(name);
                        cv.setTel(number);
                        cv.setSort_key(sortKey);
                    }

                    System.out.println("the number =" + number);
                    System.out.println("the name =" + name);
                    listBasicData.add(cv);
                }
                TypeComparator comparator = new TypeComparator();
                // Sorted with TypeComparator before display; the search keeps this order because
                // it scans listBasicData in sequence.
                Collections.sort(listBasicData, comparator);
                // Always true here, since the cursor had rows, so the adapter is installed on the
                // first result.
                if (listBasicData.size() > 0) {
                    setAdapter();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This is the list the adapter shows. setAdapter and the SEARCH_FINISH handler rebuild it, and the
     * view re-reads it only on SEARCH_FINISH.
     */
    private ArrayList<PhoneResult> list = new ArrayList<PhoneResult>();

    private final int SEARCH_FINISH = 13;

    /**
     * A single long-lived thread is created on the first keystroke and reused by later ones
     * through Search. Each pass builds a new result list. If a new condition arrives mid-scan, the pass
     * restarts. Otherwise it posts SEARCH_FINISH and waits.
     */
    private class SearchThread extends Thread {
        /**
         * Latest search text; written by Search on the main thread and read by run.
         */
        String condition = null;

        /**
         * Set by Search to make run abandon the current scan and to wake it from its wait.
         */
        boolean research = false;

        /**
         * Decides whether the text counts as pinyin and matches it against sort keys.
         */
        PinyinSearch search = new PinyinSearch();

        SearchThread(String condition) {
            this.condition = condition;
        }

        @Override
        public void run() {
            while (true) {
                research = false;
                ArrayList<PhoneResult> result = new ArrayList<PhoneResult>();
                // An empty condition copies the whole list, so clearing the box restores every
                // contact; a null listBasicData yields an empty result, which clears the shown
                // list.
                if (!TextUtils.isEmpty(condition)) {
                    if (listBasicData != null) {
                        for (PhoneResult m_data : listBasicData) {
                            boolean show = false;
                            // Checked once per contact, so a new keystroke cuts a long scan short.
                            if (research) {
                                break;
                            }
                            String sort_key = m_data.getSort_key();
                            String name = m_data.getName();
                            // Pinyin text is matched against the sort key, with spaces removed
                            // from the text, when the sort key contains Chinese, and otherwise as
                            // a prefix of the name. Example: if the text counts as pinyin and a
                            // sort key has no Chinese, "an" matches the name "anna" but not
                            // "hanna".
                            if (search.isPinYin(condition)) {
                                if (search.containCn(sort_key)) {
                                    show = search.pyMatches(sort_key,
                                            condition.replaceAll(" ", ""));
                                } else {
                                    show = false;
                                    if (name != null
                                            && name.startsWith(condition)) {
                                        show = true;
                                    }
                                }
                            } else {
                                // Text that isPinYin rejects is a plain substring test on the
                                // name, so "nn" matches "anna".
                                if (name.contains(condition)) {
                                    show = true;
                                }
                            }
                            if (show) {
                                result.add(m_data);
                            }
                        }
                    }
                } else if (listBasicData != null) {
                    for (int i = 0; i < listBasicData.size(); i++) {
                        result.add(listBasicData.get(i));
                    }
                }
                if (research) {
                    // A new condition arrived mid-scan, so the partial result is dropped and the
                    // scan restarts without posting.
                    continue;
                } else {
                    // The result list is handed over, not copied; the main thread copies its items
                    // into list.
                    myHandler.obtainMessage(SEARCH_FINISH, result).sendToTarget();
                    System.out.println("--> Search finish");
                    // wait until a new search condition arrives
                    try {
                        // Testing research in a loop under the lock means a Search call landing
                        // after the scan but before wait is not lost: research is already true, so
                        // the loop exits at once and rescans.
                        synchronized (this) {
                            while (!research) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /**
         * Synchronized on the thread object so it can notify the waiting run; called mid-scan it
         * only flips research, which the scan polls.
         */
        public synchronized void Search(String condition) {
            this.condition = condition;
            this.research = true;
            this.notify();
        }
    }

    private SearchThread searchThread = null;

    /**
     * Created while the activity is constructed on the main thread, so SEARCH_FINISH is handled
     * there and may update the adapter.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case SEARCH_FINISH:
                    // Replacing the contents in place keeps the adapter's reference valid; with no
                    // adapter yet the list is filled but not shown until setAdapter overwrites it.
                    list.clear();
                    list.addAll((ArrayList<PhoneResult>) msg.obj);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    private void setAdapter() {
        // Resets the shown list to all contacts, so any filter typed before loading is replaced.
        list.clear();
        if (listBasicData != null) {
            for (int i = 0; i < listBasicData.size(); i++) {
                list.add(listBasicData.get(i));
            }
        }
        adapter = new DisplayPhoneAdapter(this, list);
        // Each call builds a new adapter over the same list object, which the search handler later
        // refreshes.
        contactsphone_list.setAdapter(adapter);
        contact_phone.setVisibility(View.GONE);
    }

    private void getAddContactsDialog(String info) {
        // Passes null and the given text to show; each call replaces the dialog field with a new
        // dialog.
        dialog = new WaitDialog(this);
        dialog.show(null, info);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_contacts_back:
                finish();
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Not consumed, so the default Back handling runs after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds nothing beyond the default handling.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

}
