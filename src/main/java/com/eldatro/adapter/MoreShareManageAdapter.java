/*
 * Lists the users who receive shared rights and lets the owner revoke a diary, position or track
 * right per user. Tapping a name row shows or hides that row's right buttons. Tapping a button
 * asks for confirmation, shows a wait dialog, starts a 30 second timeout on handler and sends the
 * full right set to the server on a worker thread. If the server confirms, the local ShareInfo is
 * updated and revoked repaints the rows and may ask mainHandler to drop the row. A failure or
 * timeout instead reaches handler, which closes the wait dialog and shows a toast.
 */
package com.eldatro.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ShareInfo;
import com.garrivik.http.data.HttpRequestShareClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreShareManageAdapter extends BaseAdapter {
	
	/**
	 * Values the rights getters are compared against. Any other value leaves the button visibility
	 * as the recycled row had it.
	 */
	private final int OPEN = 1;
	private final int CLOSE = 0;
	private final int TIME_LIMIT = 30000;	//请求超时时限
	/**
	 * TIME_OUT and DISMISS_DIALOG are handled by this adapter's own handler, while REMOVE_LIST is
	 * sent only to mainHandler.
	 */
	private final int TIME_OUT = 11;		
	private final int DISMISS_DIALOG = 15;
	private final int REMOVE_LIST = 100;
	private Context context;
	private List<ShareInfo> list;
	private LayoutInflater inflater;
	private String userKey;
	private Handler mainHandler;
	private WaitDialog dialog;
	private Handler handler;
	
	/**
	 * Posted with a TIME_LIMIT delay when a request starts. It only fires if the wait dialog was
	 * not cancelled first, because cancelling removes it.
	 */
	private Runnable myRunnable = new Runnable(){
		public void run() {
			handler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	/**
	 * After the server confirmed a revoke: repaints the rows and, once no right of si is left
	 * open, sends the main handler REMOVE_LIST with the row's current position in arg1.
	 */
	private void revoked(ShareInfo si) {
		handler.post(new Runnable() {
			public void run() {
				MoreShareManageAdapter.this.notifyDataSetChanged();
			}
		});
		// The position is looked up when the reply arrives rather than captured at click time, so
		// it follows any change to the list meanwhile. For example, revoking the last open right
		// of the entry now at index 1 of a three-entry list sends REMOVE_LIST with arg1 = 1.
		int index = list.indexOf(si);
		if (si.getRights_diary() == CLOSE && si.getRights_position() == CLOSE
				&& si.getRights_track() == CLOSE && index >= 0) {
			Message mainMessage = new Message();
			mainMessage.what = REMOVE_LIST;
			mainMessage.arg1 = index;
			mainHandler.sendMessage(mainMessage);
		}
	}

	public MoreShareManageAdapter(Context context, List<ShareInfo> list,
			String userKey, Handler mainhandler) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.userKey = userKey;
		this.mainHandler = mainhandler;
		
		// Bound to the looper of the thread that builds the adapter, so worker threads post toasts
		// and repaints through it.
		handler = new Handler(){
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				// Any message cancels the wait dialog first. That fires the cancel listener from
				// getDialog, which removes the pending timeout so it cannot toast a second time.
				if (dialog != null) {
					dialog.cancel();
				}
				switch (msg.what) {
				case TIME_OUT:
					toastInfo(context.getResources().getString(R.string.overtime));
					break;
				case DISMISS_DIALOG:
					toastInfo(context.getResources().getString(R.string.operate_failure));
					break;
				// A what value of 500 gives the no-connection toast. Other codes only close the
				// dialog.
				case 500:
					toastInfo(context.getResources().getString(R.string.no_connection_prompt));
					break;

				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Each call replaces the dialog field, and ifFinish and handler cancel whichever dialog is
	 * current.
	 */
	private void getDialog(){
		dialog = new WaitDialog(context);
		dialog.show(null, context.getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				// This is what stops the timeout, both after success (ifFinish cancels) and after
				// failure or timeout (handler cancels).
				handler.removeCallbacks(myRunnable);
			}
		});
	}
	
	private void toastInfo(String str){
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
	
	
	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return this.list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns true only when the reply parses as JSON and its "code" is 2. A reply that does not
	 * parse or has no code returns false, so the caller reports a failure.
	 */
	private boolean ifFinish(String json){
		boolean finish = false;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			if (code == 2) {
				finish = true;
				// Cancelling here also removes the timeout through the cancel listener. The field
				// is cleared so handler does not cancel it again.
				if (dialog != null) {
					dialog.cancel();
					dialog = null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return finish;
	}

	/**
	 * Rows are recycled, so every view state is set from si or from the reused view. Listeners are
	 * re-attached each time so they capture this row's pos and si.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.more_share_manage_listview_adapter, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.share_manage_listview_name);
		final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.share_manage_layout);
		final TextView log = (TextView) convertView.findViewById(R.id.share_manage_log);
		final TextView location = (TextView) convertView.findViewById(R.id.share_manage_location);
		final TextView track = (TextView) convertView.findViewById(R.id.share_manage_track);
		final LinearLayout nameLayout = (LinearLayout) convertView.findViewById(R.id.share_manager_listview_namelayout);
		
		final int pos = position;
		final ShareInfo si = list.get(position);
		// The expanded or collapsed state lives only in the detail layout's visibility. The
		// background picks the pressed look when it is shown, and the first row uses its own pair
		// of drawables.
		if (layout.getVisibility() == View.GONE) {
			if (pos == 0) {
				nameLayout.setBackgroundResource(R.drawable.ic_preference_first_normal);
			}else {
				nameLayout.setBackgroundResource(R.drawable.ic_preference_normal);
			}
		}else {
			if (pos == 0) {
				nameLayout.setBackgroundResource(R.drawable.ic_preference_first_pressed);
			}else {
				nameLayout.setBackgroundResource(R.drawable.ic_preference_pressed);
			}
		}
		name.setText(si.getUsername());
		if (si.getRights_diary() == OPEN) {
			log.setVisibility(View.VISIBLE);
		}else if (si.getRights_diary() == CLOSE) {
			log.setVisibility(View.GONE);
		}
		if (si.getRights_position() == OPEN) {
			location.setVisibility(View.VISIBLE);
		}else if (si.getRights_position() == CLOSE) {
			location.setVisibility(View.GONE);
		}
		if (si.getRights_track() == OPEN) {
			track.setVisibility(View.VISIBLE);
		}else if (si.getRights_track() == CLOSE) {
			track.setVisibility(View.GONE);
		}
		
		// Toggles the detail layout and keeps the background in step with it, using the same four
		// drawables as above.
		nameLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				int logVisibility = layout.getVisibility();
				Log.i("debug", logVisibility + "");
				if (logVisibility == View.GONE) {
					layout.setVisibility(View.VISIBLE);
					if (pos == 0) {
						nameLayout.setBackgroundResource(R.drawable.ic_preference_first_pressed);
					} else {
						nameLayout.setBackgroundResource(R.drawable.ic_preference_pressed);
					}
				} else if (logVisibility == View.VISIBLE) {
					layout.setVisibility(View.GONE);
					if (pos == 0) {
						nameLayout.setBackgroundResource(R.drawable.ic_preference_first_normal);
					} else {
						nameLayout.setBackgroundResource(R.drawable.ic_preference_normal);
					}
				}
			}
		});
		
		log.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final Dialog dlg = builder.create();
				dlg.show();
				
				Window win = dlg.getWindow();
				win.setContentView(R.layout.delete_dialog);
				
				TextView text = (TextView) win.findViewById(R.id.delete_dialog_headsup);
				Button yes = (Button) win.findViewById(R.id.delete_dialog_yes);
				Button no = (Button) win.findViewById(R.id.delete_dialog_no);
				
				text.setText(context.getResources().getString(R.string.cancel_log_from));

				yes.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dlg.dismiss();
						getDialog();
						// The timeout is armed right after the wait dialog is shown, so cancelling
						// that dialog can remove it.
						handler.postDelayed(myRunnable, TIME_LIMIT);
			    		new Thread() {
							
							public void run() {
								// The server receives the full right set, with the revoked right
								// forced to CLOSE and the others sent as they currently are. The
								// other two buttons follow the same pattern.
								String json = HttpRequestShareClient.addShareData(
										si.getOrgUID(), 
										si.getTarget_orgUID(), 
										CLOSE, 
										si.getRights_position(), 
										si.getRights_track(), 
										userKey, 
										si.getUsername(), 
										si.getTarget_username());
								if (ifFinish(json)) {
									// The local field is changed only after the server confirms,
									// so revoked sees the new state when it checks whether all
									// rights are closed.
									si.setRights_diary(CLOSE);
									revoked(si);
								}else {
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							}
						}.start();
					}
				});
				
				no.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
			}
		});
		
		location.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final Dialog dlg = builder.create();
				dlg.show();
				
				Window win = dlg.getWindow();
				win.setContentView(R.layout.delete_dialog);
				
				TextView text = (TextView) win.findViewById(R.id.delete_dialog_headsup);
				Button yes = (Button) win.findViewById(R.id.delete_dialog_yes);
				Button no = (Button) win.findViewById(R.id.delete_dialog_no);
				
				text.setText(context.getResources().getString(R.string.cancel_location_from));

				yes.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dlg.dismiss();
						getDialog();
						handler.postDelayed(myRunnable, TIME_LIMIT);
			    		new Thread() {
							
							public void run() {
								// Revoking position sends CLOSE for both position and track.
								String json = HttpRequestShareClient.addShareData(
										si.getOrgUID(), 
										si.getTarget_orgUID(), 
										si.getRights_diary(), 
										CLOSE, 
										CLOSE, 
										userKey, 
										si.getUsername(), 
										si.getTarget_username()
										);
								if (ifFinish(json)) {
										// Both fields are cleared to match what was sent. A user
										// left with only the diary right stays in the list.
										si.setRights_position(CLOSE);
										si.setRights_track(CLOSE);
									revoked(si);
								}else {
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							}
						}.start();
					}
				});
				
				no.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dlg.dismiss();
					}
				});

			}
		});
		
		track.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final Dialog dlg = builder.create();
				dlg.show();
				
				Window win = dlg.getWindow();
				win.setContentView(R.layout.delete_dialog);
				
				TextView text = (TextView) win.findViewById(R.id.delete_dialog_headsup);
				Button yes = (Button) win.findViewById(R.id.delete_dialog_yes);
				Button no = (Button) win.findViewById(R.id.delete_dialog_no);
				
				text.setText(context.getResources().getString(R.string.cancel_track_from));
				
				yes.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dlg.dismiss();
						getDialog();
						handler.postDelayed(myRunnable, TIME_LIMIT);
			    		new Thread() {
							
							public void run() {
								String json = HttpRequestShareClient.addShareData(
										si.getOrgUID(), 
										si.getTarget_orgUID(), 
										si.getRights_diary(), 
										si.getRights_position(), 
										CLOSE, 
										userKey, 
										si.getUsername(), 
										si.getTarget_username()
										);
								if (ifFinish(json)) {
									si.setRights_track(CLOSE);
									revoked(si);
								}else {
									// A failed reply reaches handler, which closes the dialog and
									// shows the operate_failure toast.
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							}
						}.start();
					}
				});
				
				no.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
				
			}

		});

	return convertView;
	}

}
