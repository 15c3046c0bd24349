/*
 * Binds HomePageResult entries to homepage_item rows showing a name, a distance coloured by online
 * status, a signature, an address (or a progress bar while it is blank), a time and a thumbnail.
 * Tapping the thumbnail or the row opens ContactDetailActivity for a result. A separate path
 * starts in getPosition, which shows a WaitDialog and a 30-second timeout, then runs a background
 * thread. On that thread ifSuccess either parses a server reply (type 0) or uses the entry's
 * stored coordinates (type 1). ifSuccess turns the outcome into a Message for the handler. The
 * handler runs on the thread that built the adapter, closes the dialog, and either starts
 * TraceActivity with the message bundle or shows a toast.
 */
package com.eldatro.adapter;

import android.annotation.SuppressLint;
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

/**
 * 机构首页列表项
 */
@SuppressLint("HandlerLeak")
public class ContactGroupPageListAdapter extends BaseAdapter {

	/**
	 * Read when a click happens, so a later setCircle_type call affects rows already bound.
	 */
	private int circle_type;

	private Context mContext;

	private List<HomePageResult> list = new ArrayList<HomePageResult>();
	private ListView listView;

	private int lines = 4;
	private AsyncContractsLoader asyncImageLoader;

	public ContactGroupPageListAdapter(Context mContext,
			List<HomePageResult> m_list, ListView listview, int type) {
		this.mContext = mContext;
		// 0 asks the server for the target's position and 1 uses coordinates already in the entry.
		// Any other value makes ifSuccess send no message, so only the timeout runnable closes the
		// dialog.
		this.type = type;
		// A null list leaves the empty ArrayList in place, so getCount returns 0.
		if (m_list != null) {
			this.list = m_list;
		}
		this.listView = listview;
		asyncImageLoader = new AsyncContractsLoader();
		// Read once here, so later changes to orgUID or userKey are not seen; missing keys give
		// empty strings.
		sp = mContext.getSharedPreferences("www.weizhitong.com",
				Context.MODE_PRIVATE);
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
	}

	/**
	 * These match the "code" values in the server JSON and are reused as Message.what.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;

	private WaitDialog dialog;
	private int type = 0;
	private String localOrgUID;
	private String userKey;
	/**
	 * Sent when a type 1 entry has no usable longitude.
	 */
	private final int NO_POSITION = 5;

	/**
	 * Posted 30000 ms (30 seconds) after the dialog opens, so the dialog closes even if no reply
	 * message ever arrives.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			dialog.cancel();
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Every message, error or success, closes the wait dialog before it is acted on.
			if (dialog != null) {
				dialog.cancel();
			}
			switch (msg.what) {
			case CODE_SUCCESS:
				switch (msg.arg1) {
				// arg1 holds getRights from the server, or 1 for stored coordinates. Only 1 opens
				// TraceActivity, with the bundle ifSuccess built.
				case 1: // 被跟踪者存在时
					Intent intent = new Intent(mContext, TraceActivity.class);
					intent.putExtras(msg.getData());
					mContext.startActivity(intent);
					break;
				default:
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.no_relative_info), Toast.LENGTH_LONG).show();
					break;
				}
				break;
			case NO_POSITION:
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.no_relative_position_info),
						Toast.LENGTH_LONG).show();
				break;
			case CODE_FAILURE:
				// desc comes from the server JSON when its code equals CODE_FAILURE.
				Toast.makeText(mContext, msg.getData().getString("desc"),
						Toast.LENGTH_LONG).show();
				break;
			// Sent by ifSuccess when the request returned a null string.
			case 444:
				Toast.makeText(
						mContext,
						mContext.getResources().getString(R.string.connection_error),
						Toast.LENGTH_LONG).show();
				break;
			case 500:
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.no_connection_prompt),
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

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

	private SharedPreferences sp;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCacheH viewCache;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.homepage_item, null);
			viewCache = new ViewCacheH(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCacheH) convertView.getTag();
		}

		TextView tvRemark_name = viewCache.getRemark_name();
		TextView tvDistance = viewCache.getDistance();
		TextView tvTime = viewCache.getTime();
		ImageView thumbnail = viewCache.getThumbnail();
		TextView tvSignal = viewCache.getSignal();
		TextView tvAddress = viewCache.getAddress();
		ProgressBar tvProgressBar = viewCache.getProgressBar();
		LinearLayout layout = viewCache.getLayout();
		// Final so the click listeners below capture this position's entry, not whatever the row
		// shows later.
		final HomePageResult result = list.get(position);
		String remark_name = result.getRemark_name();
		// Here only null or empty triggers the fallback; the literal "null" is shown as is.
		if (remark_name == null || remark_name.equals("")) {
			remark_name = result.getName();
		}
		tvRemark_name.setText(remark_name);
		String distance = result.getDistance();
		String signal = result.getAutograph();
		String address = result.getAddress();
		String time = result.getTime();
		// The value is treated as kilometres and must parse as a number. Below 1 it is truncated
		// to whole metres, for example "0.4567" becomes 456 with the metre suffix. Otherwise it is
		// formatted to one decimal, for example "12.34" becomes "12.3" with the kilometre suffix.
		if (distance != null && !"".equals(distance)) {
			Double intDisD = Double.parseDouble(distance);
			if (intDisD < 1) {
				int intDis = Double.valueOf(intDisD * 1000).intValue();
				distance = intDis + mContext.getString(R.string.dis_meter);
			} else {
				Double distanceD = 0d;
				distanceD = intDisD;
				DecimalFormat df = new DecimalFormat("0.0");
				String disDisG = df.format(intDisD);
				distance = disDisG + mContext.getString(R.string.dis_kilometre);
			}
		}
		tvDistance.setText(distance);

		// getIsOnline must not be null. Only "1" gets the vblue colour; every other value gets
		// online_status.
		if (list.get(position).getIsOnline().equals("1")) {
			tvDistance.setTextColor(mContext.getResources().getColor(
					R.color.vblue));
		} else {
			tvDistance.setTextColor(mContext.getResources().getColor(
					R.color.online_status));
		}
		tvSignal.setText(signal);
		// A blank or "null" address hides the text and shows the progress bar instead. Both
		// visibilities are set every time because rows are recycled.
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

		Bitmap cacheImage = null;

		// Tagging before the load lets a late callback for a recycled row miss it, since the tag
		// now holds the new URL.
		thumbnail.setTag(image_url);

		if (image_url != null && !image_url.equals("")
				&& !image_url.equals("null")) {
			System.out.println("devuser the positin=" + position);
			cacheImage = asyncImageLoader.loadDrawable(mContext, image_url,
					new AsyncContractsLoader.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								if (imageDrawable != null) {
									imageViewByTag
											.setImageBitmap(imageDrawable);
								}
							}
						}

					});
		}

		// The default picture also covers a null return from the loader and clears a recycled
		// row's old bitmap.
		if (image_url != null && !image_url.equals("")
				&& !image_url.equals("null")) {
			if (cacheImage != null) {
				thumbnail.setImageBitmap(cacheImage);
			} else {
				thumbnail.setImageResource(R.drawable.contacts_pic);
			}
		} else {
			thumbnail.setImageResource(R.drawable.contacts_pic);
		}

		// Copies the entry's identity and contact fields into a PhoneResult and its coordinates
		// into the bundle. The cast needs mContext to be an Activity, since the detail screen
		// starts for result with code 113.
		thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ContactDetailActivity.class);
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

		// Returning false leaves the long press unconsumed.
		layout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		// Same detail screen and extras as the thumbnail tap, so changes to one listener should be
		// mirrored in the other.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ContactDetailActivity.class);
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
		return convertView;
	}

	/**
	 * Does nothing when there is no network. The dialog and the timeout are set up before the
	 * thread starts, so the dialog field is already assigned when any reply reaches the handler.
	 */
	private void getPosition(final HomePageResult result) {
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();

			handler.postDelayed(runnable, 30000);
			new Thread() {
				@Override
				public void run() {
					// The HTTP call blocks, so it runs off the UI thread. Other types pass "" so
					// ifSuccess skips the network result and uses stored coordinates.
					if (type == 0) {
						String resultStr = HttpRequestSettingClient
								.requestShareAndPosition(localOrgUID,
										result.getOrg_id(), userKey);
						ifSuccess(result, resultStr);
					} else {
						ifSuccess(result, "");
					}
				}

			}.start();
		}

	}

	/**
	 * 获取进度框
	 */
	private void getProgressDialog() {
		// Each call replaces the field, so the handler and the runnable close only the latest
		// dialog.
		dialog = new WaitDialog(mContext);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(mContext.getString(R.string.status));

		dialog.setMessage(mContext.getString(R.string.processing));
		dialog.setIndeterminate(false);

		dialog.setCancelable(true);
		// 用来处理窗口消失事件
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// This dialog is the listener's parameter, which shadows the field; the dialog
				// being cancelled dismisses itself.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * 处理分享及获取群组位置信息接口返回结果
	 * 
	 * @param result
	 * @param resultStr
	 */
	private void ifSuccess(HomePageResult result, String resultStr) {
		// A null reply skips both type branches and sends 444 for the connection-error toast.
		if (resultStr != null) {
			Message msg = null;
			Bundle bundle = new Bundle();
			// 类型为跟踪
			if (type == 0) {
				try {
					JSONObject obj = new JSONObject(resultStr);
					// A missing key or a malformed reply throws JSONException. It is only printed
					// and no message is sent, so the dialog waits for the timeout.
					int code = obj.getInt("code");
					if (code == CODE_SUCCESS) {
						msg = new Message();
						JSONObject resObject = obj.getJSONObject("result");
						int getRights = Integer.parseInt(resObject
								.getString("getRights"));
						msg.what = CODE_SUCCESS;
						msg.arg1 = getRights;

						// The bundle is filled only for rights 1; other values send a message with
						// empty data and the handler shows the no-info toast.
						if (getRights == 1) {
							bundle.putString("target_orgid",
									result.getOrg_id());
							bundle.putString("orgid", localOrgUID);
							bundle.putString("longitude",
									resObject.getString("longitude"));
							bundle.putString("latitude",
									resObject.getString("latitude"));
							bundle.putInt("coordinate_type",
									resObject.getInt("coordinate_type"));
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
					// A code other than CODE_SUCCESS or CODE_FAILURE leaves msg null, so nothing
					// is sent.
					if (msg != null) {
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 类型为定位
			else if (type == 1) {
				// The stored longitude must be non-empty and not the text "null". Tracking rights
				// are fixed at "1" and arg1 is 1, so the handler goes straight to TraceActivity.
				String longitudeStr = result.getLongitude();
				if (longitudeStr != null && !longitudeStr.equals("")
						&& !"null".equals(longitudeStr)) {
					Message msg1 = new Message();
					msg1.what = CODE_SUCCESS;
					msg1.arg1 = 1;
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
					bundle.putString("rights_track", "1");
					bundle.putString("record_time", result.getUpdate_time());
					bundle.putString("address", result.getAddress());
					msg1.setData(bundle);
					handler.sendMessage(msg1);
				} else {
					handler.sendEmptyMessage(NO_POSITION);
				}
			}

		} else {
			handler.sendEmptyMessage(444);
		}
	}

}
