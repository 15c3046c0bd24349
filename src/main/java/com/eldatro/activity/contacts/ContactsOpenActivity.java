/*
 * Presents a fixed menu of common-phone categories and opens ContactsGroupActivity for the one
 * tapped. Views are looked up in initViews and then bound to this activity as their single click
 * listener in setListeners, so that order in onCreate matters. onClick maps each tile's view id to
 * a string "circle_id" and a localized "circle_title" and passes both as extras; the back button
 * and the Back key just close the screen. Analytics sessions are paired in onResume and onPause.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 常用电话
 */

public class ContactsOpenActivity extends Activity implements View.OnClickListener {
    /**
     * Back button in the header; it shares the onClick dispatcher with the category tiles.
     */
    private Button backBtn;

    /**
     * First group of category tiles: logistics, tour, rental car and other.
     */
    private LinearLayout contacts_logistics;
    private LinearLayout contacts_tour;
    private LinearLayout contacts_rentalcar;
    private LinearLayout contacts_other;

    /**
     * Second group of tiles: big lorry, small lorry, business trip, guide and breakdown.
     */
    private LinearLayout contact_biglorry;
    private LinearLayout contact_smalllorry;
    private LinearLayout contact_businesstrip;
    private LinearLayout contact_guide;
    private LinearLayout contact_breakdownan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wzt_contacts_open);
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call so the analytics library can measure time spent on this
        // screen; dropping either side breaks that session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void setListeners() {
        // All ten views route to the same onClick, which tells them apart by view id; a view
        // missing from the layout would make this throw, since findViewById would have returned
        // null.
        backBtn.setOnClickListener(this);
        contacts_logistics.setOnClickListener(this);
        contacts_tour.setOnClickListener(this);
        contacts_rentalcar.setOnClickListener(this);
        contacts_other.setOnClickListener(this);
        contact_biglorry.setOnClickListener(this);
        contact_smalllorry.setOnClickListener(this);
        contact_businesstrip.setOnClickListener(this);
        contact_guide.setOnClickListener(this);
        contact_breakdownan.setOnClickListener(this);

    }

    private void initViews() {
        // Must run before setListeners; each lookup returns null if its id is absent from
        // wzt_contacts_open.
        backBtn = (Button) findViewById(R.id.add_contacts_back);

        contacts_logistics = (LinearLayout) findViewById(R.id.wzt_contact_logistics);
        contacts_tour = (LinearLayout) findViewById(R.id.wzt_contact_tour);
        contacts_rentalcar = (LinearLayout) findViewById(R.id.wzt_contact_rentalcar);
        contacts_other = (LinearLayout) findViewById(R.id.wzt_contact_other);

        contact_biglorry = (LinearLayout) findViewById(R.id.wzt_contact_biglorry);
        contact_smalllorry = (LinearLayout) findViewById(R.id.wzt_contact_smalllorry);
        contact_businesstrip = (LinearLayout) findViewById(R.id.wzt_contact_businesstrip);
        contact_guide = (LinearLayout) findViewById(R.id.wzt_contact_guide);
        contact_breakdownan = (LinearLayout) findViewById(R.id.wzt_contact_breakdownan);
    }

    /**
     * Each category gets its own numeric id as a string, in the order logistics 1, tour 2, rental
     * car 3, big lorry 4, small lorry 5, business trip 6, guide 7, breakdown 8 and other 999, so
     * the receiver reads circle_id as text. A view id not listed here falls through and nothing
     * happens.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_contacts_back:
                finish();
                break;

            case R.id.wzt_contact_logistics:
                // Example: tapping logistics sends circle_id "1" and the contacts_logistics string
                // as circle_title.
                Intent intent1 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle1 = new Bundle();
                bundle1.putString("circle_id", "1");
                bundle1.putString("circle_title", getString(R.string.contacts_logistics));
                intent1.putExtras(bundle1);
                startActivity(intent1);
                break;
            case R.id.wzt_contact_tour:
                Intent intent2 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("circle_id", "2");
                bundle2.putString("circle_title", getString(R.string.contacts_tour));
                intent2.putExtras(bundle2);
                startActivity(intent2);
                break;
            case R.id.wzt_contact_rentalcar:
                Intent intent3 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle3 = new Bundle();
                bundle3.putString("circle_id", "3");
                bundle3.putString("circle_title", getString(R.string.contacts_rentalcar));
                intent3.putExtras(bundle3);
                startActivity(intent3);
                break;
            case R.id.wzt_contact_biglorry:
                Intent intent4 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle4 = new Bundle();
                bundle4.putString("circle_id", "4");
                bundle4.putString("circle_title", getString(R.string.contacts_biglorry));
                intent4.putExtras(bundle4);
                startActivity(intent4);
                break;

            case R.id.wzt_contact_smalllorry:
                Intent intent5 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle5 = new Bundle();
                bundle5.putString("circle_id", "5");
                bundle5.putString("circle_title", getString(R.string.contacts_smalllorry));
                intent5.putExtras(bundle5);
                startActivity(intent5);
                break;
            case R.id.wzt_contact_businesstrip:
                Intent intent6 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle6 = new Bundle();
                bundle6.putString("circle_id", "6");
                bundle6.putString("circle_title", getString(R.string.contacts_businesstrip));
                intent6.putExtras(bundle6);
                startActivity(intent6);
                break;
            case R.id.wzt_contact_guide:
                Intent intent7 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle7 = new Bundle();
                bundle7.putString("circle_id", "7");
                bundle7.putString("circle_title", getString(R.string.contacts_guide));
                intent7.putExtras(bundle7);
                startActivity(intent7);
                break;
            case R.id.wzt_contact_breakdownan:
                Intent intent8 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle8 = new Bundle();
                bundle8.putString("circle_id", "8");
                bundle8.putString("circle_title", getString(R.string.contacts_breakdownan));
                intent8.putExtras(bundle8);
                startActivity(intent8);
                break;
            case R.id.wzt_contact_other:
                // The "other" tile uses 999 rather than 9, leaving a gap after 8 in the id
                // sequence.
                Intent intent999 = new Intent(this, ContactsGroupActivity.class);
                Bundle bundle999 = new Bundle();
                bundle999.putString("circle_id", "999");
                bundle999.putString("circle_title", getString(R.string.contacts_other));
                intent999.putExtras(bundle999);
                startActivity(intent999);
                break;

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is not consumed, so after finish the default Back handling still runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
