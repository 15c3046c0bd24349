/*
 * Shows the home-page friend or circle results as ListView rows, and lets the user tap a row to
 * open that person's location trace. getView fills each recycled row, loads avatars asynchronously
 * by tagging the ImageView with its URL, sends avatar taps to the contact detail screen and sends
 * row taps to getPosition. getPosition shows a wait dialog, arms a 30-second cancel timer and
 * starts a worker thread: with type 0 it asks the server for the friend's shared position, and
 * with type 1 it reuses the coordinates already in the row. ifSuccess turns either outcome into a
 * Message for the handler, which closes the dialog and either starts TraceActivity or shows a
 * toast. The dialog field, the timeout runnable and the handler are shared by all rows, so only
 * the most recent lookup's dialog is tracked.
 */
package com.eldatro.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.HomePageResult;
import com.garrivik.bean.PhoneResult;
import com.garrivik.bean.ViewCacheH;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.activity.contacts.ContactDetailActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.AsyncContractsLoader;
import com.eldatro.util.SystemUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageListAdapter extends BaseAdapter {

    /*
     * 首页好友列表类型:0,首页圈子1
     */
    private int type;

    /**
     * Forwarded unchanged to ContactDetailActivity under "circle_type" when an avatar is tapped;
     * it stays 0 until setCircle_type is called.
     */
    private int circle_type;

    /*
     * 好友列表
     */
    private List<HomePageResult> list = new ArrayList<HomePageResult>();

    private int lines = 4;

    /*
     * 异步头像加载器
     */
    private AsyncContractsLoader asyncImageLoader;

    /*
     * 等待窗口
     */
    private WaitDialog dialog;

    /*
     * 上下文
     */
    private Context mContext;

    /*
     * 请求返回约定值
     */
    private final int CODE_SUCCESS = 2;
    /**
     * These values are compared with the JSON "code" field and reused as Message.what, so the
     * handler's cases match them directly; the failure code carries the server's "desc" text to a
     * toast.
     */
    private final int CODE_FAILURE = 4;

    /**
     * Message.what sent when a circle row (type 1) has no longitude; the handler shows the
     * no_relative_position_info toast for it.
     */
    private final int NO_POSITION = 5;

    /*
     * listview
     */
    private ListView listView;

    /*
     * 本地存储
     */
    private SharedPreferences sp;

    /*
     * 本地用户id
     */
    private String localOrgUID;

    /*
     * 登录密钥
     */
    private String userKey;

    /**
     * A null list leaves the empty list in place, so getCount returns 0. Otherwise the list is
     * kept by reference, so changes the caller makes show up after notifyDataSetChanged. The user
     * id and key are read from private preferences only once, here, with "" when absent.
     */
    public HomePageListAdapter(Context mContext, List<HomePageResult> m_list,
            ListView listview, int type) {
        super();

        this.mContext = mContext;
        this.type = type;
        if (m_list != null) {
            list = m_list;
        }
        this.listView = listview;
        asyncImageLoader = new AsyncContractsLoader();

        sp = mContext.getSharedPreferences("www.weizhitong.com",
                Activity.MODE_PRIVATE);

        localOrgUID = sp.getString("orgUID", "");
        userKey = sp.getString("userKey", "");

    }

    public void setCircle_type(int circle_type) {
        this.circle_type = circle_type;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        ViewCacheH viewCache;
        // Inflates only when the ListView offers no recycled view; a recycled view already carries
        // its ViewCacheH in its tag, so the child views are not looked up again.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.homepage_item, null);
            viewCache = new ViewCacheH(view);
            view.setTag(viewCache);
        } else {
            viewCache = (ViewCacheH) view.getTag();
        }

        /* 备注名称 */
        TextView tvRemark_name = viewCache.getRemark_name();
        /* 距离 */
        TextView tvDistance = viewCache.getDistance();
        /* 更新时间 */
        TextView tvTime = viewCache.getTime();
        /* 头像 */
        final ImageView thumbnail = viewCache.getThumbnail();
        /* 个性签名 */
        TextView tvSignal = viewCache.getSignal();
        /* 位置 */
        final TextView tvAddress = viewCache.getAddress();

        final ProgressBar tvProgressBar = viewCache.getProgressBar();

        /* 获取位置布局 */
        LinearLayout layout = viewCache.getLayout();

        /* 获取结果 */
        final HomePageResult result = list.get(position);
        String remark_name = result.getRemark_name();
        if (remark_name == null || remark_name.equals("")) {
            remark_name = result.getName();
        }
        tvRemark_name.setText(remark_name);

        String distance = result.getDistance();

        String signal = result.getAutograph();
        String address = result.getAddress();
        String time = result.getTime();

        /* 显示距离的处理 */
        if (distance != null && !"".equals(distance)) {
            // Distance is a decimal kilometre string. Below 1 it is shown as whole metres, so
            // "0.25" becomes 250 plus dis_meter. Otherwise it is shown with one decimal place, so
            // "12.34" becomes "12.3" plus dis_kilometre. A null or empty distance is shown as it
            // is, and a non-numeric one makes parseDouble throw.
            Double intDisD = Double.parseDouble(distance);// 距离
            if (intDisD < 1) {
                int intDis = intDisD.valueOf(intDisD * 1000).intValue();// 距离
                distance = intDis + mContext.getString(R.string.dis_meter);
            } else {
                Double distanceDouble = 0.0;
                distanceDouble = new Double(distanceDouble);
                String disDisG = new DecimalFormat("0.0").format(intDisD);
                distance = disDisG
                        + mContext.getString(R.string.dis_kilometre);
            }
        }
        // The distance colour follows the online flag: "1" draws it in vblue, and any other value
        // draws it in online_status.
        tvDistance.setText(distance);
        /* 判断是否在线 */
        if (list.get(position).getIsOnline().equals("1")) {
            /* 在线 */
            tvDistance.setTextColor(mContext.getResources().getColor(
                    R.color.vblue));
        } else {
            /* 不在线 */
            tvDistance.setTextColor(mContext.getResources().getColor(
                    R.color.online_status));
        }
        tvSignal.setText(signal);
        // A missing, blank or literal "null" address hides the text and shows the progress bar in
        // its place; the text is still set in both cases.
        if (address == null || "".equals(address.trim())
                || "null".equals(address.trim())) {
            tvAddress.setVisibility(View.GONE);
            tvProgressBar.setVisibility(View.VISIBLE);
        } else {
            tvAddress.setVisibility(View.VISIBLE);
            tvProgressBar.setVisibility(View.GONE);
        }
        tvAddress.setText(address);
        tvTime.setText(time);

        String image_url = result.getPic_url();
        Bitmap cachedImage = null;
        // 以图片地址作为标记，供异步回调查找对应的头像控件
        thumbnail.setTag(image_url);
        // The tag is reset on every bind, so a recycled row drops its old URL. The callback looks
        // the view up by URL in listView instead of holding thumbnail, because by the time it runs
        // the row may show another person. If no view has that tag, or the bitmap is null, nothing
        // changes.
        if (image_url != null && !image_url.equals("")
                && !image_url.equals("null")) {

            System.out.println("jdoe the positin=" + position);

            /* 异步获取头像,当前头像未加载，加载结束 */
            cachedImage = asyncImageLoader.loadDrawable(mContext, image_url,
                    new AsyncContractsLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Bitmap imageDrawable,
                                String imageUrl) {

                            ImageView imageViewByTag = (ImageView) listView
                                    .findViewWithTag(imageUrl);

                            if (imageViewByTag != null && imageDrawable != null) {
                                imageViewByTag.setImageBitmap(imageDrawable);
                            }
                        }
                    });
        }

        // A non-null return from loadDrawable is drawn at once. Otherwise the contacts_pic
        // placeholder stays until the callback supplies a bitmap, and rows with no usable URL
        // always get the placeholder.
        if (image_url != null && !image_url.equals("")
                && !image_url.equals("null")) {

            if (cachedImage != null) {
                thumbnail.setImageBitmap(cachedImage);
            } else {
                thumbnail.setImageResource(R.drawable.contacts_pic);
            }

        } else {

            thumbnail.setImageResource(R.drawable.contacts_pic);
        }

        thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the row into a PhoneResult plus position extras and starts the detail
                // screen with request code 113; the cast means mContext must be an Activity.
                Intent intent = new Intent(mContext,
                        ContactDetailActivity.class);
                PhoneResult tmp = new PhoneResult();
                tmp.setPic_url(result.getPic_url());
                tmp.setTarget_orguid(result.getOrg_id());
                tmp.setRemake_name(result.getRemark_name());
                tmp.setName(result.getName());
                tmp.setTel(result.getMobile());
                Bundle bundle = new Bundle();
                bundle.putSerializable("phoneResult", tmp);
                bundle.putString("type", result.getCoordinate_type());
                bundle.putInt("circle_type", circle_type);
                bundle.putString("latitude", result.getLatitude());
                bundle.putString("longitude", result.getLongitude());
                bundle.putString("update_time", result.getUpdate_time());
                bundle.putString("address", result.getAddress());
                intent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(intent, 113);
            }
        });

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so other handlers can still
                // react to it.
                return false;
            }
        });

        // 点击获取好友位置
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rows with an org id can be located; the others get the not_a_wzq_user toast
                // and no dialog.
                if (result.getOrg_id() != null
                        && !"".equals(result.getOrg_id())) {
                    getPosition(result);
                } else {
                    Toast.makeText(
                            mContext,
                            mContext.getString(R.string.not_a_wzq_user),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    private void getPosition(final HomePageResult result) {
        // Without a network connection nothing happens, with no dialog and no toast.
        if (SystemUtils.isNetworkConnected(mContext)) {
            // The dialog must exist before the worker can post a message, because the handler
            // cancels it. The previous timeout is removed before a new 30-second one is posted, so
            // only the latest timer is pending.
            getProgressDialog();
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 30 * 1000);
            // The worker thread keeps the blocking HTTP request off the UI thread; its outcome
            // reaches the UI only through handler messages sent by ifSuccess.
            new Thread() {
                public void run() {
                    if (type == 0) {
                        // 获取轨迹数据
                        String res = HttpRequestSettingClient
                                .requestShareAndPosition(localOrgUID,
                                        result.getOrg_id(), userKey);
                        ifSuccess(result, res);
                    } else {
                        // 定位到该好友
                        ifSuccess(result, "");
                    }
                };
            }.start();
        }
    }

    /**
     * Posted through handler, so it runs on the handler's thread. It cancels whichever dialog is
     * in the field after 30 seconds, which ends the wait even when ifSuccess sends no message.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            dialog.cancel();
        }
    };

    /**
     * Each call builds a fresh WaitDialog and overwrites the field, so the timeout and the handler
     * only ever cancel the latest one. Back can cancel it, and the cancel listener then dismisses
     * it; that listener's parameter shadows the field.
     */
    private void getProgressDialog() {
        // 弹出窗口
        dialog = new WaitDialog(mContext);

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(mContext.getString(R.string.status));
        dialog.setMessage(mContext.getString(R.string.processing));
        dialog.setIndeterminate(false);
        dialog.setCancelable(true); // 是否可以按返回键取消
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { // 设置取消监听器

            public void onCancel(DialogInterface dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs on the worker thread and touches no views: it only builds a Message and sends it to
     * handler. A null response string sends 444, the connection_error toast.
     */
    private void ifSuccess(HomePageResult result, String resultStr) {
        if (resultStr != null) {
            Message msg = null;
            int code;
            int getRights;
            Bundle bundle = new Bundle();
            if (type == 0) {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(resultStr);
                    code = obj.getInt("code");
                    // On success "getRights" becomes arg1. Only 1 fills the bundle for
                    // TraceActivity; any other value, such as 0, leads to the no_relative_info
                    // toast.
                    if (code == CODE_SUCCESS) {
                        msg = new Message();
                        org.json.JSONObject resObject = obj
                                .getJSONObject("result");
                        getRights = Integer.parseInt(resObject
                                .getString("getRights"));
                        msg.what = CODE_SUCCESS;
                        msg.arg1 = getRights;
                        if (getRights == 1) {
                            bundle.putString("target_orgid",
                                    result.getOrg_id());
                            bundle.putString("orgid", localOrgUID);
                            bundle.putString("longitude",
                                    resObject.getString("longitude"));
                            bundle.putString("latitude",
                                    resObject.getString("latitude"));
                            String remark_name = result.getRemark_name();
                            if (remark_name == null || remark_name.equals("")
                                    || remark_name.equals("null")) {
                                remark_name = result.getName();
                            }
                            bundle.putString("targetUserName", remark_name);
                            bundle.putString("rights_track",
                                    resObject.getString("rights_track"));
                            bundle.putString("record_time",
                                    resObject.getString("update_datetime"));
                            bundle.putString("address",
                                    resObject.getString("address"));
                            msg.setData(bundle);
                        }
                    } else if (code == CODE_FAILURE) {
                        msg = new Message();
                        String desc = obj.getString("desc");
                        msg.what = CODE_FAILURE;
                        bundle.putString("desc", desc);
                        msg.setData(bundle);
                    }

                    if (msg != null) {
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(444);
                }
            } else if (type == 1) {
                String longitudeStr = result.getLongitude();
                if (longitudeStr == null || longitudeStr.equals("")
                        || ("null").equals(longitudeStr)) {
                    handler.sendEmptyMessage(NO_POSITION);
                } else {
                    msg = new Message();
                    msg.what = CODE_SUCCESS;
                    msg.arg1 = 1;
                    bundle.putString("target_orgid", result.getOrg_id());
                    bundle.putString("orgid", localOrgUID);
                    bundle.putString("longitude", longitudeStr);
                    bundle.putString("latitude", result.getLatitude());
                    String remark_name = result.getRemark_name();
                    if (remark_name == null || remark_name.equals("")
                            || remark_name.equals("null")) {
                        remark_name = result.getName();
                    }
                    bundle.putString("targetUserName", remark_name);
                    // The track right is fixed to "1", and arg1 is 1, so TraceActivity opens
                    // whenever a longitude is present.
                    bundle.putString("rights_track", "1");
                    bundle.putString("record_time", result.getUpdate_time());
                    bundle.putString("address", result.getAddress());
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        } else {
            handler.sendEmptyMessage(444);
        }

    }

    /**
     * Built with no explicit Looper, so it binds to the thread that constructs the adapter, and
     * its toasts and activity launches run there.
     */
    private Handler handler = new Handler() {
        public void dispatchMessage(Message msg) {
            // Every message, including the one carrying the posted timeout runnable, first runs
            // its normal dispatch and then cancels the current dialog. The runnable's message has
            // no what value listed below, so it falls through to default.
            super.dispatchMessage(msg);
            if (dialog != null) {
                dialog.cancel();
            }
            switch (msg.what) {
            case CODE_SUCCESS:
                // arg1 is the access right: 1 starts TraceActivity with the bundle built in
                // ifSuccess, and any other value shows no_relative_info.
                switch (msg.arg1) {
                case 1:
                    Intent intent = new Intent(mContext, TraceActivity.class);
                    intent.putExtras(msg.getData());
                    mContext.startActivity(intent);
                    break;
                default:
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getString(
                                    R.string.no_relative_info), Toast.LENGTH_LONG)
                            .show();
                    break;
                }
                break;
            case CODE_FAILURE:
                Toast.makeText(mContext, msg.getData().getString("desc"),
                        Toast.LENGTH_LONG).show();
                break;
            // Shows no_connection_prompt for what value 500.
            case 500:
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.no_connection_prompt),
                        Toast.LENGTH_LONG).show();
                break;
            case 444:
                Toast.makeText(
                        mContext,
                        mContext.getResources()
                                .getString(R.string.connection_error),
                        Toast.LENGTH_LONG).show();
                break;
            case NO_POSITION:
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(
                                R.string.no_relative_position_info),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        };
    };

}
