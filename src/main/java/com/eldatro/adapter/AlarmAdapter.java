/*
 * Shows a list of stored fault codes, each row with code, time and description, and lets the user
 * open or delete an entry. getView binds each row, picks a background by position so the rows read
 * as one rounded group, and stores the row index as a tag that both listeners read back. A tap
 * opens the fault details screen. A long press records the index in pos and asks for confirmation
 * before deleting the entry from ObdDataAdapter and the list. The context must be an
 * OBDAlarmActivity, since both actions cast to it.
 */
package com.eldatro.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.ErrorDesp;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.activity.obd.OBDAlarmActivity;
import com.eldatro.activity.obd.OBDFaultCodeDetailsActivity;

import java.util.List;

public class AlarmAdapter extends BaseAdapter {
    /**
     * Held by reference, so removals made here change the caller's list too.
     */
    private List<ErrorDesp> list = null;

    private Context mContext;

    public AlarmAdapter(Context mContext, List<ErrorDesp> list) {
        this.mContext = mContext;
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row is reused through its ViewHolder tag; only a fresh row is inflated and has
     * its views looked up.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ErrorDesp error = list.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = ((LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.alarm_item, null);
            viewHolder.code = (TextView)convertView.findViewById(R.id.error_code);
            viewHolder.time = (TextView)convertView.findViewById(R.id.time);
            viewHolder.content = (TextView)convertView.findViewById(R.id.error_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.code.setText(error.getError_code());
        viewHolder.time.setText(error.getError_time());
        // A null or empty description is written as "" so a recycled row does not keep the earlier
        // text.
        if (TextUtils.isEmpty(error.getError_content())) {
            viewHolder.content.setText("");
        } else {
            viewHolder.content.setText(error.getError_content());
        }
        // Example: with three items, rows 0, 1 and 2 get the top, middle and bottom backgrounds,
        // and a lone item gets the single background.
        if (list.size() == 1) {
            convertView.setBackgroundResource(R.drawable.obd_single_bg);
        } else if (position == 0) {
            convertView.setBackgroundResource(R.drawable.obd_top_bg_f);
        } else if (position == list.size() - 1) {
            convertView.setBackgroundResource(R.drawable.obd_bottom_bg_f);
        } else {
            convertView.setBackgroundResource(R.drawable.obd_middle_bg);
        }
        // Stored under its own key so it does not replace the ViewHolder tag set above.
        convertView.setTag(R.id.tag_first, position);
        convertView.setOnLongClickListener(longClickListener);
        convertView.setOnClickListener(clickListener);
        return convertView;

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer)v.getTag(R.id.tag_first);
            // Acts only when the clicked row's root view has the obd_alarm_item id; any other id
            // falls through to default.
            switch (v.getId()) {
                case R.id.obd_alarm_item:
                    ErrorDesp errorDesp = list.get(pos);
                    // The details screen is started for a result through the hosting activity,
                    // which receives that result.
                    Intent intent = new Intent(mContext, OBDFaultCodeDetailsActivity.class);
                    intent.putExtra("deviceId", errorDesp.getDevice_id());
                    intent.putExtra("faultCode", errorDesp.getError_code());
                    ((OBDAlarmActivity)mContext).startActivityForResult(intent, 0);
                    break;

                default:
                    break;
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int tag = (Integer)v.getTag(R.id.tag_first);
            pos = tag;
            showMenu();
            return true;
        }
    };

    /**
     * Written on long press and read later when OK is pressed, so the confirmation acts on the row
     * that was long-pressed last.
     */
    private int pos; // 当前选中项

    private void showMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.delete_error));
        builder.setPositiveButton(mContext.getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes from storage first, using the device id and code of the row at
                        // pos, then removes it from the list before asking the activity to
                        // refresh.
                        ObdDataAdapter bdDBAdapter = new ObdDataAdapter(mContext);
                        bdDBAdapter.deleteFaultCode2(list.get(pos).getDevice_id(), list.get(pos)
                                .getError_code());
                        list.remove(pos);
                        ((OBDAlarmActivity)mContext).refresh();
                    }
                });

        builder.setNegativeButton(mContext.getString(R.string.btn_cancel), null);
        builder.show();
    }

    /**
     * Caches the three text views of a row so that recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView code;
        TextView time;
        TextView content;
    }

}
