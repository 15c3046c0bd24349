/*
 * Renders the results held by a ZbxxResultObject as list rows with name, update time, phone,
 * address and distance. getView binds the row at each position, colours all its texts by the
 * result's online field, turns the distance value into metres or kilometres, and swaps the address
 * for a progress bar while the address is blank. The view fields are shared by every call and hold
 * only the row being bound at that moment.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.bean.ZbxxResultObject;
import com.garrivik.bean.ZbxxSearchResult;
import com.eldatro.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AmbitusListAdapter extends BaseAdapter {
    /**
     * Starts empty, so a null result object gives a list with no rows.
     */
    private ArrayList<ZbxxSearchResult> resultList = new ArrayList<ZbxxSearchResult>();

    private Context context = null;

    /** 姓名、实时更新状态、手机号码、地址、距离 */
    private TextView m_name, m_update_time, m_zbxx_tel, m_address, m_distance, car_title_txt,
            texttel;

    /**
     * Shown in place of the address while the address is blank.
     */
    private ProgressBar m_progressBar;

    public AmbitusListAdapter(Context context, ZbxxResultObject resultObj) {
        this.context = context;
        if (resultObj != null) {
            resultList = resultObj.getResultList();
        }
    }

    public int getCount() {
        return resultList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * No holder is kept on the row, so its views are looked up again on each call and stored in
     * the fields only while this call binds them.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.zbxx_list_detail, null);
        }

        m_name = (TextView)convertView.findViewById(R.id.name);
        m_update_time = (TextView)convertView.findViewById(R.id.zbxx_update_time);
        m_zbxx_tel = (TextView)convertView.findViewById(R.id.zbxx_tel);
        m_address = (TextView)convertView.findViewById(R.id.zbxx_address);
        m_progressBar = (ProgressBar)convertView.findViewById(R.id.address_progressBar);
        m_distance = (TextView)convertView.findViewById(R.id.zbxx_distance);
        car_title_txt = (TextView)convertView.findViewById(R.id.car_title_txt);

        texttel = (TextView)convertView.findViewById(R.id.texttel);
        // Any unexpected exception is logged. The row is then returned only partly bound and may
        // still show a recycled row's values.
        try {
            // A position past the end of the list returns the row without binding anything.
            if (resultList.size() > position) {
                // 在线离线状态
                String online = resultList.get(position).getOnline();
                // 目标用户昵称
                String nickname = resultList.get(position).getTarget_username();
                // 实时更新状态
                String update_time = resultList.get(position).getUpdate_datetime();
                // 手机号
                String tel = resultList.get(position).getMobile();
                // 地址
                String address = resultList.get(position).getAddress();
                // 距离
                String distance = resultList.get(position).getDistance();
                // An online value of "0" uses the online_status colour for all seven texts; any
                // other value, including null, uses the fixed ARGB colours below.
                if ("0".equals(online)) {
                    m_name.setTextColor(context.getResources().getColor(R.color.online_status));
                    m_update_time
                            .setTextColor(context.getResources().getColor(R.color.online_status));
                    m_zbxx_tel.setTextColor(context.getResources().getColor(R.color.online_status));
                    m_address.setTextColor(context.getResources().getColor(R.color.online_status));
                    m_distance.setTextColor(context.getResources().getColor(R.color.online_status));
                    car_title_txt.setTextColor(context.getResources().getColor(
                            R.color.online_status));
                    texttel.setTextColor(context.getResources().getColor(R.color.online_status));
                } else {
                    m_name.setTextColor(0xff4d4d4d);
                    m_update_time.setTextColor(0xffff7f00);
                    m_zbxx_tel.setTextColor(0xff808080);
                    m_address.setTextColor(0xff808080);
                    m_distance.setTextColor(0xff00a0c6);
                    car_title_txt.setTextColor(0xff4d4d4d);
                    texttel.setTextColor(0xff808080);
                }
                // Stays null when distance is null or not a number, and in that case distance is
                // cleared to "".
                Double intDisD = null;
                try {
                    intDisD = Double.parseDouble(distance);
                } catch (Exception ex) {
                    distance = "";
                }
                if (intDisD == null) {
                    // A missing or non-numeric distance is shown empty.
                } else if (intDisD < 1) {
                    // Values below 1 are shown in metres and truncated: 0.3456 becomes 345
                    // followed by the metre string.
                    Double disDisD = intDisD * 1000;
                    int intDis = disDisD.intValue();
                    distance = intDis + context.getString(R.string.dis_meter);
                } else {
                    Double dubdis = 0.0;
                    dubdis = new Double(0.0);
                    // Values of 1 or more keep one decimal: 2.46 becomes "2.5" followed by the
                    // kilometre string.
                    DecimalFormat df1 = new DecimalFormat("0.0"); // 格式化到小数点后一位
                    String disDisG = df1.format(intDisD);
                    distance = disDisG + context.getString(R.string.dis_kilometre);
                }

                m_name.setText(nickname);
                m_update_time.setText(update_time);
                m_zbxx_tel.setText(tel);
                m_distance.setText(distance);

                // A null, blank or literal "null" address hides the address text and shows the
                // progress bar instead.
                if (address == null || "".equals(address.trim())
                        || "null".equals(address.trim())) {
                    m_address.setVisibility(View.GONE);
                    m_progressBar.setVisibility(View.VISIBLE);
                } else {
                    m_address.setVisibility(View.VISIBLE);
                    m_progressBar.setVisibility(View.GONE);
                }

                // The prefix is added even when the address is hidden, so a null address becomes
                // the prefix followed by "null".
                address = context.getString(R.string.zbxx_address_head) + address;
                m_address.setText(address);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
