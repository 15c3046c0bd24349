package com.eldatro.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ShareInfo;
import com.garrivik.http.data.HttpRequestShareClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds each ShareInfo to a row holding a name header, a hideable details table and three on/off
 * switch images. Tapping a switch sends the full diary/position/track triple to the server on a
 * worker thread. On success it updates the images through handler and passes the changed item to
 * myHandler as MODIFY_LIST, with arg1 set to the row position.
 */
public class MoreListViewAdapter extends BaseAdapter {
	private List<ShareInfo> list;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Created in the constructor with the no-argument Handler constructor, so it runs on the
	 * thread that built the adapter. Every message it dispatches cancels the current wait dialog
	 * first, whether the message reports success, failure or timeout.
	 */
	private Handler handler;
	/**
	 * Supplied by the caller and sent only MODIFY_LIST messages, whose obj is the already updated
	 * ShareInfo and whose arg1 is its position.
	 */
	private Handler myHandler;
	/**
	 * Shared by every row: getView overwrites these from the item it binds, and the click handlers
	 * reload them from the tapped row's item before toggling them. OPEN is 1 and CLOSE is 0, the
	 * same values the item's rights fields use.
	 */
	private int logState;
	private int locationState;
	private int trackState;
	private final int OPEN = 1;
	private final int CLOSE = 0;
	/**
	 * 0 shows the log row and 1 hides it; any other value leaves the row as the inflated or
	 * recycled view had it.
	 */
	private int type;
	/**
	 * Milliseconds (30 s) before myRunnable posts TIME_OUT, unless the dialog's cancel listener
	 * removes it first.
	 */
	private final int TIME_LIMIT = 30000;
	private final int TIME_OUT = 11;
	private final int LOG_CLICK = 12;
	private final int LOCATION_CLICK = 13;
	private final int TRACK_CLICK = 14;
	private final int DISMISS_DIALOG = 15;
	private final int MODIFY_LIST=18;
	private WaitDialog dialog;
	private String userKey;
	/**
	 * Posted with TIME_LIMIT delay by each switch click; only the cancel listener installed in
	 * getDialog removes it.
	 */
	private Runnable myRunnable = new Runnable() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(TIME_OUT);
		}
	};

	public MoreListViewAdapter(Context context, List<ShareInfo> list,
			String userKey, int type, Handler myHandler) {
		super();
		this.context = context;
		this.list = list;
		this.userKey = userKey;
		inflater = LayoutInflater.from(context);
		this.type = type;
		this.myHandler = myHandler;
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// Calls handleMessage, which this Handler does not override, before the switch
				// below does the real work.
				super.dispatchMessage(msg);
				// dialog is whichever one getDialog created last; ifFinish may already have
				// cancelled it and set it to null on success.
				if (dialog != null) {
					dialog.cancel();
				}
				switch (msg.what) {
				// The image is chosen from the shared state field, which the worker thread set
				// before sending this message.
				case LOG_CLICK:
					ImageView logImage = (ImageView) msg.obj;
					logImage
							.setImageResource(logState == CLOSE ? R.drawable.off
									: R.drawable.on);
					break;
				case LOCATION_CLICK:
					ImageView locationImage = (ImageView) msg.obj;
					locationImage
							.setImageResource(locationState == CLOSE ? R.drawable.off
									: R.drawable.on);
					break;
				case TRACK_CLICK:
					ImageView trackImage = (ImageView) msg.obj;
					trackImage
							.setImageResource(trackState == CLOSE ? R.drawable.off
									: R.drawable.on);
					break;
				// Only shows a toast; the worker thread may still be waiting and can deliver its
				// own result later.
				case TIME_OUT:
					toastInfo(MoreListViewAdapter.this.context.getResources()
							.getString(R.string.overtime));
					break;
				case DISMISS_DIALOG:
					toastInfo(MoreListViewAdapter.this.context.getResources()
							.getString(R.string.operate_failure));
					break;
				// no network connection
				case 500:
					toastInfo(MoreListViewAdapter.this.context.getResources()
							.getString(R.string.no_connection_prompt));
					break;
				}
			}
		};
	}
	
	private void toastInfo(String info){
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when available; a recycled row keeps the details-table visibility
		// it had for its previous item.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.share_setting_listview, null);
		}
		TextView name_txt = (TextView) convertView
				.findViewById(R.id.share_setting_listview_name);
		final ImageView log_img = (ImageView) convertView
				.findViewById(R.id.share_setting_list_log_img);
		final ImageView location_img = (ImageView) convertView
				.findViewById(R.id.share_setting_list_location_img);
		final ImageView track_img = (ImageView) convertView
				.findViewById(R.id.share_setting_list_track_img);
		final TableLayout layout = (TableLayout) convertView
				.findViewById(R.id.share_setting_listview_layout);
		TextView log_txt = (TextView) convertView
				.findViewById(R.id.share_setting_list_log_txt);
		TableRow row = (TableRow) convertView.findViewById(R.id.log_layout);
		final LinearLayout nameLayout=(LinearLayout) convertView.findViewById(R.id.share_setting_listview_namelayout);
		final int pos=position;
		final ShareInfo si = list.get(position);
		// The header background follows whether the details table is expanded, and the first row
		// uses the "first" drawables. For example, position 0 with a GONE table gets
		// ic_preference_first_normal.
		if (layout.getVisibility() == View.GONE) {
			if(pos==0){
				nameLayout.setBackgroundResource(R.drawable.ic_preference_first_normal);
			}else{
				nameLayout.setBackgroundResource(R.drawable.ic_preference_normal);
			}
		} else {
			if(pos==0){
				nameLayout.setBackgroundResource(R.drawable.ic_preference_first_pressed);
			}else{
				nameLayout.setBackgroundResource(R.drawable.ic_preference_pressed);
			}
		}
		// Row visibility is only set for types 0 and 1.
		if (type == 0) {
			row.setVisibility(View.VISIBLE);
		} else if (type == 1) {
			row.setVisibility(View.GONE);
		}
		name_txt.setText(si.getTarget_username());
		// A rights value other than 0 or 1 leaves both the image and the state field as the
		// previous binding left them.
		if (si.getRights_diary() == 1) {
			log_img.setImageResource(R.drawable.on);
			logState = OPEN;
		} else if (si.getRights_diary() == 0) {
			log_img.setImageResource(R.drawable.off);
			logState = CLOSE;
		}
		if (si.getRights_position() == 1) {
			location_img.setImageResource(R.drawable.on);
			locationState = OPEN;
		} else if (si.getRights_position() == 0) {
			location_img.setImageResource(R.drawable.off);
			locationState = CLOSE;
		}
		if (si.getRights_track() == 1) {
			track_img.setImageResource(R.drawable.on);
			trackState = OPEN;
		} else if (si.getRights_track() == 0) {
			track_img.setImageResource(R.drawable.off);
			trackState = CLOSE;
		}
		
		// Toggles the details table and swaps the header background to match, using the same
		// first-row rule as above.
		nameLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int visibility=layout.getVisibility();
						if(visibility==View.GONE){
							layout.setVisibility(View.VISIBLE);
							if(pos==0){
								nameLayout.setBackgroundResource(R.drawable.ic_preference_first_pressed);
							}else{
								nameLayout.setBackgroundResource(R.drawable.ic_preference_pressed);
							}
						}else if(visibility==View.VISIBLE){
							layout.setVisibility(View.GONE);
							if(pos==0){
								nameLayout.setBackgroundResource(R.drawable.ic_preference_first_normal);
							}else{
								nameLayout.setBackgroundResource(R.drawable.ic_preference_normal);
							}
						}
					}
				});

		log_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// When there is no network, posts message 500 so the user gets the
						// no-connection toast and nothing is sent.
						if (SystemUtils.isNetworkConnected(context)) {
							handler.postDelayed(myRunnable, TIME_LIMIT);
							// The state fields hold whichever row getView bound last, so they are
							// reloaded from the tapped row's item before toggling.
							loadStates(si);
							// Example: a stored diary value of 0 sends logState 1, while position
							// and track are sent as stored.
							logState = (logState == CLOSE ? OPEN : CLOSE);
							getDialog();
							new Thread() {
								@Override
								public void run() {
									String result = HttpRequestShareClient
											.addShareData(si.getOrgUID(),
													si.getTarget_orgUID(),
													logState, locationState,
													trackState, userKey,
													si.getUsername(), si
															.getTarget_username());
									System.out.println("adapter result "+result);
									// A null result, or one that ifFinish rejects, flips logState
									// back and shows the failure toast; the item itself is never
									// modified.
									if (result != null) {
										if (ifFinish(result)) {
											Message msg = new Message();
											msg.obj = log_img;
											msg.what = LOG_CLICK;
											handler.sendMessage(msg);
											
											Message listeviewMsg=new Message();
											listeviewMsg.what=MODIFY_LIST;
											// The item is changed only after the server accepts
											// the change, and before the item is handed to
											// myHandler.
											si.setRights_diary(logState);
											listeviewMsg.arg1=pos;
											listeviewMsg.obj=si;
											myHandler.sendMessage(listeviewMsg);
										} else {
											logState = (logState == CLOSE ? OPEN
													: CLOSE);
											handler.sendEmptyMessage(DISMISS_DIALOG);
										}
									} else {
										logState = (logState != CLOSE ? CLOSE
												: OPEN);
										handler.sendEmptyMessage(DISMISS_DIALOG);
									}
								}
							}.start();
						} else {
							handler.sendEmptyMessage(500);
						}
					}
				});

		location_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SystemUtils.isNetworkConnected(context)) {
					loadStates(si);
					// Turning location off also turns tracking off. Example: stored position 1 and
					// track 1 send position 0 and track 0.
					locationState = (locationState == CLOSE ? OPEN : CLOSE);
					if (locationState == CLOSE) {
						trackState = CLOSE;
					}
					getDialog();
					handler.postDelayed(myRunnable, TIME_LIMIT);
					new Thread() {
						@Override
						public void run() {
							String result = HttpRequestShareClient
									.addShareData(si.getOrgUID(),
											si.getTarget_orgUID(), logState,
											locationState, trackState, userKey,
											si.getUsername(),
											si.getTarget_username());
							if (result != null) {
								if (ifFinish(result)) {
									Message msg = new Message();
									msg.obj = location_img;
									msg.what = LOCATION_CLICK;
									Message msg2 = new Message();
									msg2.obj = track_img;
									msg2.what = TRACK_CLICK;
									handler.sendMessage(msg);
									// Both images are refreshed because the track state may have
									// been changed along with location.
									handler.sendMessage(msg2);
									Message listeviewMsg=new Message();
									listeviewMsg.what=MODIFY_LIST;
									si.setRights_position(locationState);
									si.setRights_track(trackState);
									listeviewMsg.arg1=pos;
									listeviewMsg.obj=si;
									myHandler.sendMessage(listeviewMsg);
								} else {
									// On failure, track is restored from the item before location
									// is flipped back, undoing the forced change from the click.
									if (locationState == CLOSE) {
										trackState = si.getRights_track();
									}
									locationState = (locationState == CLOSE ? OPEN
											: CLOSE);
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							} else {
								if (locationState == CLOSE) {
									trackState = si.getRights_track();
								}
								locationState = (locationState != CLOSE ? CLOSE
										: OPEN);
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						}
					}.start();
				} else {
					handler.sendEmptyMessage(500);
				}
			}
		});

		track_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SystemUtils.isNetworkConnected(context)) {
					loadStates(si);
					// Turning tracking on also turns location on. Example: stored position 0 and
					// track 0 send position 1 and track 1; turning tracking off leaves location as
					// stored.
					trackState = (trackState == CLOSE ? OPEN : CLOSE);
					if (trackState == OPEN) {
						locationState = OPEN;
					}
					getDialog();
					handler.postDelayed(myRunnable, TIME_LIMIT);
					new Thread() {
						@Override
						public void run() {
							String result = HttpRequestShareClient
									.addShareData(si.getOrgUID(),
											si.getTarget_orgUID(), logState,
											locationState, trackState, userKey,
											si.getUsername(),
											si.getTarget_username());
							if (result != null) {
								if (ifFinish(result)) {
									Message msg = new Message();
									msg.obj = track_img;
									msg.what = TRACK_CLICK;
									Message msg2 = new Message();
									msg2.obj = location_img;
									msg2.what = LOCATION_CLICK;
									handler.sendMessage(msg);
									handler.sendMessage(msg2);
									Message listeviewMsg=new Message();
									listeviewMsg.what=MODIFY_LIST;
									si.setRights_position(locationState);
									si.setRights_track(trackState);
									listeviewMsg.arg1=pos;
									listeviewMsg.obj=si;
									myHandler.sendMessage(listeviewMsg);
								} else {
									// Mirrors the location handler: the forced location change is
									// undone from the item before track is flipped back.
									if (trackState == OPEN) {
										locationState = si.getRights_position();
									}
									trackState = (trackState == CLOSE ? OPEN
											: CLOSE);
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							} else {
								if (trackState == OPEN) {
									locationState = si.getRights_position();
								}
								trackState = (trackState != CLOSE ? CLOSE
										: OPEN);
								handler.sendEmptyMessage(DISMISS_DIALOG);
							}
						}
					}.start();
				} else {
					handler.sendEmptyMessage(500);
				}
			}
		});

		return convertView;
	}

	/**
	 * Copies the item's three rights values into the shared state fields, which the click handlers
	 * then toggle and send.
	 */
	private void loadStates(ShareInfo si) {
		logState = si.getRights_diary();
		locationState = si.getRights_position();
		trackState = si.getRights_track();
	}

	/**
	 * Creates a new wait dialog on every click; its cancel listener removes the pending timeout
	 * runnable from handler.
	 */
	private void getDialog() {
		dialog = new WaitDialog(context);
		dialog.show(null, context.getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				handler.removeCallbacks(myRunnable);
			}
		});
	}

	/**
	 * Returns true only when the result parses as a JSON object whose "code" is the integer 2.
	 * Malformed JSON or a missing "code" raises a JSONException, which is caught, so the method
	 * returns false. On success it also cancels the dialog and clears the field. It runs on the
	 * worker thread.
	 */
	private boolean ifFinish(String result) {
		boolean flag = false;
		try {
			JSONObject jobject = new JSONObject(result);
			if (jobject.getInt("code") == 2) {
				flag = true;
				if (dialog != null) {
					dialog.cancel();
					dialog = null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flag;
	}

}
