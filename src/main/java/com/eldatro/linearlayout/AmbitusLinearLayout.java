/*
 * Shows a paged, pull-to-refresh list of search results for the host activity's org id and the
 * saved position, fills in corrected coordinates and street addresses, and offers per-row actions.
 * All network work runs on plain threads, and the results come back through one UI-thread Handler
 * that sets the order of steps. The start-up path is: message 6 polls the saved position, a thread
 * loads page 1, message 2 rebuilds the adapter, message 5 resolves addresses on another thread,
 * and message 1 refreshes the list. Scrolling to the footer loads the next page and then sends
 * message 0, which joins the same address step. Long-pressing a row opens an action dialog whose
 * share-change confirmations post to the server and report back through message 4. m_obj, pageNum,
 * position, ifStart and ifScroll are shared between the UI thread and these worker threads.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.CorrectResult;
import com.garrivik.bean.HomePageResult;
import com.garrivik.bean.ZbxxResultObject;
import com.garrivik.bean.ZbxxSearchResult;
import com.garrivik.http.data.HttpRequestShareClient;
import com.garrivik.http.object.AmbutisResultSearch;
import com.eldatro.R;
import com.eldatro.activity.HomepageTopDialog;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.map.PositionMapActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.adapter.AmbitusListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmbitusLinearLayout extends wztLinearLayout implements
		View.OnClickListener {
	private ProgressDialog dialog;
	Map<String, Object> map = null;

	private PullToRefreshListview ambitus_list = null;

	private AmbitusListAdapter ambituslistapt;

	/**
	 * Index into m_obj's result list of the row the context menu was opened on. The dialogs and
	 * menu actions read it later, so it must stay valid until they finish.
	 */
	private int position = 0;

	/**
	 * Current result set. initGetData replaces it on a worker thread, and loadMoreData appends to
	 * it on the UI thread. The adapter holds the instance it was built with, so setAdapter must
	 * run again after each replacement.
	 */
	private ZbxxResultObject m_obj = new ZbxxResultObject();
	/**
	 * One-based page number. Together with rowCount it decides whether more rows remain: with
	 * total 25 and rowCount 10, page 2 covers 20 rows, so a third page is still loaded.
	 */
	private int pageNum = 1;
	private int rowCount = 10;
	private int online = 2;
	private SharedPreferences sp;
	private String m_longitude;
	private String m_latitude;

	private Context mContext;

	private Button zbxx_fresh;
	private Button position_map;
	private Spinner sp1;

	/**
	 * Gates pull-to-refresh. The address thread clears it while it runs, and the load-finished
	 * paths set it again.
	 */
	private boolean ifStart = false;
	/**
	 * Lets only one next-page load run at a time. loadMoreData clears it on entry, and messages 0
	 * and 2 set it back.
	 */
	private boolean ifScroll = true;

	private TextView zbxx_foot_more;
	private ProgressBar zbxx_foot_progress;
	private View loadMoreView;

	/**
	 * Counts the extra one-second checks that message 6 makes while the saved position is still
	 * "0".
	 */
	private int forCount = 0;

	/**
	 * Handler message codes. CODE_SUCCESS and CODE_FAILURE are also compared with the "code" field
	 * of the server's share reply in handleAddCellFeedback.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int FIND_SUCCESS = 1;
	private final int ADD_SUCCESS = 3;

	ArrayAdapter<CharSequence> dis_adp;

	public AmbitusLinearLayout(Context context) {
		super(context);
	}

	public AmbitusLinearLayout(Context context, AttributeSet set) {
		super(context, set);
	}

	@Override
	public void onCreate(Context ctx) {
		// The context is cast to MainActivity here and throughout, so this layout only works
		// inside that activity.
		mContext = ctx;
		position_map = (Button) findViewById(R.id.zbxx_map);
		position_map.setOnClickListener(this);
		zbxx_fresh = (Button) findViewById(R.id.zbxx_fresh);
		zbxx_fresh.setOnClickListener(this);
		ambitus_list = (PullToRefreshListview) findViewById(R.id.wzt_zbxx_list);
		
		loadMoreView = ((MainActivity) mContext).getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setLongClickable(false);
		zbxx_foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		zbxx_foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// The footer is added before setAdapter runs, which older ListView versions require for
		// footers to appear.
		ambitus_list.addFooterView(loadMoreView);		
		setListeners();
		
		setAdapter();
		InitSpinner();
		
	
		// Resets the retry counter and starts the position poll one second later; the first data
		// load happens from there.
		forCount = 0;
		handler.sendEmptyMessageDelayed(6, 1000);

	}
	private void InitSpinner() {
		dis_adp=ArrayAdapter.createFromResource(mContext, R.array.dis_arr, R.layout.simple_spinner_item);
		dis_adp.setDropDownViewResource(R.layout.zbxx_spinner_style);
		
	}
	/**
	 * Builds a no-connection alert. The positive button opens the system wireless settings through
	 * an explicit component, and both the negative button and cancelling finish the host activity.
	 */
	private Dialog getDialog() {
		return new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.no_connection_prompt))
				.setTitle(mContext.getString(R.string.prompt_title))
				.setPositiveButton(
						mContext.getString(R.string.network_setting_prompt),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent settingIntent = new Intent();
								ComponentName settingComponentName = new ComponentName(
										"com.android.settings",
										"com.android.settings.WirelessSettings");
								settingIntent.setComponent(settingComponentName);
								mContext.startActivity(settingIntent);
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						mContext.getResources().getString(
								R.string.dialog_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								((Activity) mContext).finish();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						((Activity) mContext).finish();
					}
				}).create();

	}

	/**
	 * Wraps the current m_obj in a new adapter. This has to run after initGetData swaps m_obj,
	 * because the old adapter still points at the previous object.
	 */
	private void setAdapter() {
		ambituslistapt = new AmbitusListAdapter(mContext, m_obj);
		ambituslistapt.notifyDataSetChanged();
		ambitus_list.setAdapter(ambituslistapt);
	}

	private void setListeners() {
		ambitus_list.setOnCreateContextMenuListener((MainActivity) mContext);
		ambitus_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the list's header row, so the result index is position -
						// 1. For example, tapping adapter position 3 opens result 2. A tap on the
						// footer is ignored.
						if (position == 0 || view == loadMoreView) {
							return;
						}

						// Hands the tapped row's ids, coordinates, track right, user name, time
						// and address to TraceActivity.
						Intent intent = new Intent(mContext,
								TraceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("target_orgid", m_obj.getResultList()
								.get(position - 1).getTarget_orguid());
						bundle.putString("orgid",
								((MainActivity) mContext).getOrgId());
						bundle.putString("latitude", m_obj.getResultList()
								.get(position - 1).getLatitude());
						bundle.putString("longitude", m_obj.getResultList()
								.get(position - 1).getLongitude());
						bundle.putString("rights_track", m_obj.getResultList()
								.get(position - 1).getRights_track());
						bundle.putString(
								"targetUserName",
								m_obj.getResultList().get(position - 1)
										.getTarget_username());
						bundle.putString("record_time", m_obj.getResultList()
								.get(position - 1).getUpdate_datetime());
						bundle.putString("address", m_obj.getResultList()
								.get(position - 1).getAddress());

						intent.putExtras(bundle);

						mContext.startActivity(intent);

					}
				});
		ambitus_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Only acts while the server reports more rows than have been paged. For example,
				// total 20 with page 2 of 10 rows gives 20 > 20, which is false, so nothing more
				// is loaded.
				if (m_obj != null && m_obj.getTotal() > pageNum * rowCount) {
					boolean scrollEnd = false;
					try {
						// The footer counts as reached only when it is the last visible row. Any
						// exception from the position lookup is treated as not reached.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
						e.printStackTrace();
					}

					if (scrollEnd) {
						zbxx_foot_more.setText(R.string.loading);
						zbxx_foot_progress.setVisibility(View.VISIBLE);

						// The network fetch runs off the UI thread. Message 0 then refreshes the
						// views on the UI thread after loadMoreData returns, including the early
						// returns.
						new Thread() {
							public void run() {
								loadMoreData();
								handler.sendEmptyMessage(0);
							}
						}.start();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Passes the scroll on to the list itself so its own header handling keeps
				// working.
				ambitus_list.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);

			}
		});

		ambitus_list.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
					public void onRefresh() {
						if (SystemUtils.isNetworkConnected(mContext)) {
							// While ifStart is false (during the initial load or the address
							// thread), a refresh request starts no load.
							if (ifStart) {
								// Goes back to page 1 so initGetData replaces the whole list and
								// the later end-of-data checks start from the first page.
								pageNum = 1;
								new Thread() {
									@Override
									public void run() {
										initGetData();
										handler.sendEmptyMessage(2);
									}
								}.start();

							}

						} else {
							handler.sendEmptyMessage(500);
						}

					}
				});
		ambitus_list.setLongClickable(true);
	}

	/**
	 * Runs on worker threads. It reads the saved position, fetches page pageNum and replaces
	 * m_obj. Rows whose coordinate type is not "4" go to getAllCorrectObj in one batch, tagged
	 * with their list index, and the corrected values are written back by that index. For example,
	 * with types "4","1","4" only row 1 is sent and updated.
	 */
	private void initGetData() {

		if (SystemUtils.isNetworkConnected(mContext)) {
			AmbutisResultSearch obj = new AmbutisResultSearch();
			getPositionSP();
			System.out.println("tester initGetData");
			m_obj = obj.searchZbxxObj(((MainActivity) mContext).getOrgId(),
					m_longitude, m_latitude, pageNum, rowCount, online);

			if (m_obj != null) {
				// Correct the coordinates of entries not already of type "4"
				AmbutisResultSearch obj1 = new AmbutisResultSearch();
				ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
				ArrayList<ZbxxSearchResult> resultList = m_obj.getResultList();
				int i;
				for (i = 0; i < resultList.size(); i++) {
					if (!resultList.get(i).getCoordinate_type().equals("4")) {
						CorrectResult csrObj = new CorrectResult();
						csrObj.setLongitude(Double.parseDouble(resultList
								.get(i).getLongitude()));
						csrObj.setLatitude(Double.parseDouble(resultList.get(i)
								.getLatitude()));
						csrObj.setIndex(i);
						returndata.add(csrObj);
					}
				}
				// The returned list replaces the request list; each entry's stored index picks the
				// row it updates.
				returndata = obj1.getAllCorrectObj(returndata, 0);

				for (i = 0; i < returndata.size(); i++) {
					m_obj.getResultList()
							.get(returndata.get(i).getIndex())
							.setLatitude(
									String.valueOf(returndata.get(i)
											.getLatitude()));
					m_obj.getResultList()
							.get(returndata.get(i).getIndex())
							.setLongitude(
									String.valueOf(returndata.get(i)
											.getLongitude()));

				}
			}

		} else {
			// Sending from a worker thread is allowed, because the Handler delivers the message on
			// the thread that created it.
			handler.sendEmptyMessage(500);
		}

	}

	/**
	 * Created while the view is built, so handleMessage runs on the UI thread. Every message first
	 * ends any refresh animation, then its case runs.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 先关停loading Icon
			ambitus_list.onRefreshComplete();
			switch (msg.what) {
			// Sent after loadMoreData. Its appending Runnable was queued on this same Handler
			// before this message, so the new rows are already in m_obj when notifyDataSetChanged
			// runs.
			case 0:
				ambitus_list.onRefreshComplete();
				ambituslistapt.notifyDataSetChanged();
				ifScroll = true;
				if (m_obj == null) {
					ifStart = true;
					handler.sendEmptyMessage(1001);
					break;
				}

				// Everything is loaded once total ≤ pageNum * rowCount, for example 18 ≤ 2 * 10,
				// so the footer then shows the all-loaded text.
				if (m_obj.getTotal() <= pageNum * rowCount) {
					ifStart = true;
					zbxx_foot_progress.setVisibility(View.GONE);
					zbxx_foot_more.setText(R.string.all_loaded);
				}

				// Resolves addresses for the newest page next.
				handler.sendEmptyMessage(5);
				break;
			// Sent after initGetData replaced m_obj. It rebuilds the adapter, stamps the refresh
			// label with the current time and scrolls to the top.
			case CODE_SUCCESS:
				setAdapter();
				ifScroll = true;
				ambitus_list.onRefreshComplete(mContext
						.getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				ambitus_list.setSelection(0);
				if (!SystemUtils.isNetworkConnected(mContext)) {
					ifStart = true;
					zbxx_foot_progress.setVisibility(View.GONE);
					zbxx_foot_more.setText(R.string.rerefresh);
					break;
				}

				if (m_obj == null) {
					ifStart = true;
					handler.sendEmptyMessage(1001);
					break;
				}

				if (m_obj.getTotal() <= pageNum * rowCount) {
					ifStart = true;
					zbxx_foot_progress.setVisibility(View.GONE);
					zbxx_foot_more.setText(R.string.all_loaded);
				}
				handler.sendEmptyMessage(5);
				break;

			case FIND_SUCCESS:
				ambitus_list.onRefreshComplete();
				ambituslistapt.notifyDataSetChanged();
				break;

			// Looks up addresses on a new thread, starting at the first row of the current page:
			// page 2 of 10 rows starts at index 10. A null, blank or literal "null" reply becomes
			// the unknown-address text. ifStart stays false until the loop ends, and message 1
			// then redraws the list.
			case 5:
				new Thread() {
					public void run() {
						AmbutisResultSearch obj = new AmbutisResultSearch();
						String address;
						int i;
						if (m_obj == null)
							return;
						for (i = (pageNum - 1) * rowCount; i < m_obj
								.getResultList().size(); i++) {

							ifStart = false;
							address = obj.getAdressObj(m_obj.getResultList()
									.get(i).getLatitude(),
									m_obj.getResultList().get(i).getLongitude());
							if (address == null || "".equals(address.trim())
									|| "null".equals(address.trim())) {
								m_obj.getResultList().get(i)
										.setAddress(
												mContext.getString(R.string.unknown_address));
							} else {
								m_obj.getResultList().get(i)
										.setAddress(address);
							}

						}
						ifStart = true;
						handler.sendEmptyMessage(1);
					};

				}.start();

				break;
			// Keeps checking while either coordinate is still the "0" default. With forCount below
			// 3 it schedules another check in one second, so there are at most four checks before
			// the load starts with whatever values are saved.
			case 6:
				getPositionSP();

				/**
				 * 控制循环获经纬度的次数
				 */

				if ((m_longitude.equals("0") || m_latitude.equals("0"))
						&& forCount < 3) {
					forCount++;
					handler.sendEmptyMessageDelayed(6, 1000);
				} else {
					forCount = 0;
					new Thread() {
						@Override
						public void run() {
							initGetData();
							handler.sendEmptyMessage(2);
						}
					}.start();
				}
				break;
			// Reached when a load produced no result set; the footer then shows the bad-connection
			// text.
			case 1001:

				ambitus_list.onRefreshComplete();
				zbxx_foot_progress.setVisibility(View.GONE);
				zbxx_foot_more.setText(R.string.bad_connection);
				break;
			case 500:

				ambitus_list.onRefreshComplete();
				// A duration of 1 equals Toast.LENGTH_LONG.
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.no_connection_prompt), 1).show();
				zbxx_foot_progress.setVisibility(View.GONE);
				zbxx_foot_more.setText(R.string.rerefresh);

				break;
			// Sent one second after a successful share change, to rebind the adapter and show the
			// refresh time.
			case ADD_SUCCESS:
				setAdapter();
				ambitus_list.onRefreshComplete(mContext
						.getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				ambitus_list.setSelection(0);
				break;
			// Carries a parsed share reply. Bundle.getInt yields 0 for a missing key, so a reply
			// without "result" falls to the else branch. Code 2 with result 1 is success: it shows
			// a toast, resets to page 1, starts the list's refresh, then schedules ADD_SUCCESS.
			case CODE_FAILURE:
				String desc = msg.getData().getString("desc");
				Integer code = msg.getData().getInt("code");
				Integer result = msg.getData().getInt("result");
				if (code == CODE_SUCCESS && result == 1) {
					Toast.makeText(mContext, desc, Toast.LENGTH_SHORT).show();
					pageNum = 1;
					ambitus_list.clickRefresh();

					handler.sendEmptyMessageDelayed(ADD_SUCCESS, 1000);
				} else {
					Toast.makeText(mContext, desc, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * These lifecycle overrides from the parent class are left empty; the handler's delayed
	 * messages are not touched by them.
	 */
	@Override
	public void onRestart() {

	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Records the pressed row and asks the host activity to show dialog 1010, whose content
	 * onCreateDialog builds. Menu info of another type is ignored.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Subtracts the header row: adapter position 1 maps to index 0, and the header itself
			// gives -1, which the range check in onCreateDialog rejects.
			position = info.position - 1;
			((MainActivity) mContext).showDialog(1010);
		} catch (ClassCastException e) {
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		System.out.println("tester onContextItemSelected");
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns nickName unless it is null, blank or "null". Both outcomes of the inner test return
	 * user_id.
	 */
	private String getDisplayName(String nickName, String user_id) {
		return nickName == null || "".equals(nickName.trim())
				|| "null".equals(nickName.trim()) ? user_id == null
				|| "".equals(user_id.trim()) || "null".equals(user_id.trim()) ? user_id
				: user_id
				: nickName;
	}

	/**
	 * Returns null for unknown ids and for 1010 when position is out of range. Dialogs 1011, 1012
	 * and 1017 are shown here, before being returned.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final Dialog dlg;
		switch (id) {
		case 1010:
			if (position >= 0 && position < m_obj.getResultList().size()) {
				final String nickName = m_obj.getResultList().get(position)
						.getTarget_username().toString();
				dialog = new AlertDialog.Builder(mContext)
						.setTitle(nickName)
						.setItems(R.array.ambitus_array,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Removing the dialog after a choice makes the next
										// long-press rebuild it with the new row's name as the
										// title.
										onMenuItemClick(1010, which);
										((MainActivity) mContext)
												.removeDialog(1010);
									}
								}).setOnKeyListener(new KeyClick(1010))
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								((MainActivity) mContext).removeDialog(1010);
							}
						})
						.create();
			}

			break;
		case 1011:
			// The content view is set only after show(), so the dialog's default layout does not
			// replace the custom one.
			AlertDialog dlg1 = new AlertDialog.Builder(mContext).create();
			dlg1.show();
			Window win = dlg1.getWindow();
			win.setContentView(R.layout.delete_dialog);
			TextView text = (TextView) win
					.findViewById(R.id.delete_dialog_headsup);
			Button yes = (Button) win.findViewById(R.id.delete_dialog_yes);
			Button no = (Button) win.findViewById(R.id.delete_dialog_no);
			text.setText(mContext.getResources().getString(
					R.string.cancel_location_from));
			dlg = dlg1;
			dialog = dlg1;
			yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();

					// Dialog 1011 sends the row's diary right with the position and track rights
					// both 0.
					new Thread() {
						public void run() {
							int right_position = 0;
							int right_track = 0;
							ZbxxSearchResult tmp = m_obj.getResultList().get(
									position);
							String result = HttpRequestShareClient.addShareData(
									tmp.getOrguid(), tmp.getTarget_orguid(),
									Integer.parseInt(tmp.getRights_diary()),
									right_position, right_track,
									((MainActivity) mContext).getUserKey(),
									tmp.getTarget_username(), tmp.getUsername());
							// Worker threads pass the reply on; handleAddCellFeedback hands it
							// back to the UI thread through the handler.
							handleAddCellFeedback(result);
						}
					}.start();

				}
			});
			no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			break;
		case 1012:

			final Dialog dlg2 = new AlertDialog.Builder(mContext).create();
			dlg2.show();
			Window win2 = dlg2.getWindow();
			win2.setContentView(R.layout.delete_dialog);

			TextView text2 = (TextView) win2
					.findViewById(R.id.delete_dialog_headsup);
			Button yes2 = (Button) win2.findViewById(R.id.delete_dialog_yes);
			Button no2 = (Button) win2.findViewById(R.id.delete_dialog_no);
			text2.setText(mContext.getResources().getString(
					R.string.cancel_track_from));
			dialog = dlg2;
			yes2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg2.dismiss();

					new Thread() {
						public void run() {
							int right_position = 0;
							int right_track = 0;
							ZbxxSearchResult tmp = m_obj.getResultList().get(
									position);
							// Dialog 1012 keeps the row's position right and sends the track right
							// as 0.
							right_position = Integer.parseInt(tmp
									.getRights_position());
							right_track = 0;
							String result = HttpRequestShareClient.addShareData(
									tmp.getOrguid(), tmp.getTarget_orguid(),
									Integer.parseInt(tmp.getRights_diary()),
									right_position, right_track,
									((MainActivity) mContext).getUserKey(),
									tmp.getTarget_username(), tmp.getUsername());
							handleAddCellFeedback(result);

						}
					}.start();

				}

			});
			no2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg2.dismiss();
				}
			});

			break;
		case 1017:
			final Dialog dlg3 = new AlertDialog.Builder(mContext).create();
			dlg3.show();
			Window win3 = dlg3.getWindow();
			win3.setContentView(R.layout.no_track_dialog);

			Button yes3 = (Button) win3.findViewById(R.id.no_track_dialog_ok);

			dialog = dlg3;

			yes3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg3.dismiss();

				}
			});
			break;
		}
		return dialog;
	}

	/**
	 * Parses the share reply on the calling worker thread. Code 2 becomes message 4 with code,
	 * result and text; when result is 1 that text is a fixed prompt. Code 4 becomes message 4 with
	 * the server text, and code 500 posts a toast. A JSON error is only printed.
	 */
	private void handleAddCellFeedback(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			int code = obj.getInt("code");
			Message msg = new Message();
			Bundle bundle = new Bundle();
			switch (code) {
			case CODE_SUCCESS:
				int res = obj.getInt("result");
				msg.what = CODE_FAILURE;
				if (res == 1) {
					bundle.putString("desc",
							getResources().getString(R.string.del_share_prompt));
				} else {
					bundle.putString("desc", obj.getString("desc"));
				}
				bundle.putInt("code", code);
				bundle.putInt("result", res);
				msg.setData(bundle);
				break;
			case CODE_FAILURE:
				msg.what = CODE_FAILURE;
				bundle.putString("desc", obj.getString("desc"));
				bundle.putInt("code", code);
				msg.setData(bundle);
				break;
			case 500:
				// Called from worker threads, so the toast is shown on the UI thread
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(mContext,
								getResources().getString(R.string.no_connection_prompt), 1).show();
					}
				});
				break;
			default:
				break;
			}
			// A new Message has what 0, so only the two branches that set it send anything.
			if (msg.what == CODE_FAILURE) {
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the items of the 1010 list by index: 0 calls the row's mobile number, 1 opens the
	 * map on that row, and 2 and 3 open the two share-change confirmations.
	 */
	public void onMenuItemClick(int type, int pos) {
		switch (type) {
		case 1010:
			if (pos == 0) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ m_obj.getResultList().get(position).getMobile()));
				mContext.startActivity(intent);
			} else if (pos == 1) {

				gotoMapPosition(1);

			} else if (pos == 2) {
				((MainActivity) mContext).showDialog(1011);
			} else if (pos == 3) {
				((MainActivity) mContext).showDialog(1012);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes the dialog when the back key is pressed. Returning true consumes the key so the
	 * default handling does not also run.
	 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;

		public KeyClick(int id) {
			this.id = id;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				((MainActivity) mContext).removeDialog(id);
				return true;
			}
			return false;
		}

	}

	/**
	 * A dialog-button form of the share change. For id 1012 the row's position right is kept,
	 * while 1011 and any other id send 0.
	 */
	class DelShare implements DialogInterface.OnClickListener {
		int id;

		public DelShare(int id) {
			this.id = id;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			new Thread() {
				public void run() {
					int right_position = 0;
					int right_track = 0;
					ZbxxSearchResult tmp = m_obj.getResultList().get(position);
					if (id == 1012) {
						right_position = Integer.parseInt(tmp
								.getRights_position());
						right_track = 0;
					} else if (id == 1011) {
						right_position = 0;
						right_track = 0;
					}
					String result = HttpRequestShareClient.addShareData(
							tmp.getOrguid(), tmp.getTarget_orguid(),
							Integer.parseInt(tmp.getRights_diary()),
							right_position, right_track,
							((MainActivity) mContext).getUserKey(),
							tmp.getTarget_username(), tmp.getUsername());
					handleAddCellFeedback(result);
				}
			}.start();
		}
	}

	/**
	 * Copies every loaded row into a HomePageResult for the map screen, adding the org id and
	 * paging values. The selected position is sent only when isLongClick is 1; otherwise -1 marks
	 * no selection.
	 */
	private void gotoMapPosition(int isLongClick) {
		Intent intent = new Intent(mContext, PositionMapActivity.class);
		Bundle bundle = new Bundle();
		// The map screen reads home page rows, so each result is passed as one.
		ArrayList<HomePageResult> users = new ArrayList<HomePageResult>();
		for (ZbxxSearchResult r : m_obj.getResultList()) {
			HomePageResult user = new HomePageResult();
			user.setName(r.getTarget_username());
			user.setLatitude(r.getLatitude());
			user.setLongitude(r.getLongitude());
			user.setAddress(r.getAddress());
			users.add(user);
		}
		bundle.putParcelableArrayList("parcelableUser", users);
		bundle.putString("orgid", ((MainActivity) mContext).getOrgId());
		bundle.putInt("pageNum", pageNum);
		bundle.putInt("rowCount", rowCount);
		if (isLongClick == 1) {
			bundle.putInt("position", position);

		} else {

			bundle.putInt("position", -1);
		}

		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	@Override
	public void onBuddyActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onBuddyActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onKeyDown() {
		super.onKeyDown();
	}

	@Override
	public void onClick(View v) {
		// The map button opens the map with no row selected; the refresh button opens
		// HomepageTopDialog instead of reloading.
		int id = v.getId();
		switch (id) {
		case R.id.zbxx_map:
			gotoMapPosition(0);
			break;
		case R.id.zbxx_fresh:
			Intent intent = new Intent(mContext, HomepageTopDialog.class);						
			mContext.startActivity(intent);
			break;
		}

	}

	/**
	 * The synchronized lock and the ifScroll flag keep two next-page fetches from overlapping.
	 * pageNum goes up before the fetch and back down on a null result, so the next attempt asks
	 * for the same page.
	 */
	private synchronized void loadMoreData() {

		if (SystemUtils.isNetworkConnected(mContext)) {
			if (ifScroll) {
				ifScroll = false;
				// Snapshot of the list at fetch time. If a pull-to-refresh replaces m_obj before
				// the append runs, the stale page is dropped instead of mixed into the new list.
				final ZbxxResultObject target = m_obj;
				AmbutisResultSearch obj = new AmbutisResultSearch();
				ZbxxResultObject m_result = new ZbxxResultObject();
				pageNum++;
				getPositionSP();
				m_result = obj.searchZbxxObj(
						((MainActivity) mContext).getOrgId(), m_longitude,
						m_latitude, pageNum, rowCount, online);
				if (m_result == null) {
					pageNum--;
					return;
				}
				// Correct the coordinates of entries not already of type "4"
				AmbutisResultSearch obj1 = new AmbutisResultSearch();
				ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
				ArrayList<ZbxxSearchResult> resultList = m_result
						.getResultList();
				int i;
				for (i = 0; i < resultList.size(); i++) {
					if (!resultList.get(i).getCoordinate_type().equals("4")) {
						CorrectResult csrObj = new CorrectResult();
						csrObj.setLongitude(Double.parseDouble(resultList
								.get(i).getLongitude()));
						csrObj.setLatitude(Double.parseDouble(resultList.get(i)
								.getLatitude()));
						csrObj.setIndex(i);
						returndata.add(csrObj);
					}
				}
				// Only the new page's rows are corrected; the indexes refer to m_result, not to
				// the combined list.
				returndata = obj1.getAllCorrectObj(returndata, 0);

				for (i = 0; i < returndata.size(); i++) {
					System.out
							.println("tester the index1="
									+ i
									+ "   the front long="
									+ m_result.getResultList()
											.get(returndata.get(i).getIndex())
											.getLongitude()
									+ "   the front latu="
									+ m_result.getResultList()
											.get(returndata.get(i).getIndex())
											.getLatitude());

					System.out
							.println("tester the index1="
									+ i
									+ "   the back long="
									+ returndata.get(i).getLongitude()
									+ "   the back latu="
									+ returndata.get(i).getLatitude());

					m_result.getResultList()
							.get(returndata.get(i).getIndex())
							.setLatitude(
									String.valueOf(returndata.get(i)
											.getLatitude()));
					m_result.getResultList()
							.get(returndata.get(i).getIndex())
							.setLongitude(
									String.valueOf(returndata.get(i)
											.getLongitude()));

				}

				final ZbxxResultObject loaded = m_result;
				// The append runs on the UI thread, where the adapter reads the list, so the list
				// never changes during a redraw.
				handler.post(new Runnable() {
					public void run() {
						if (target == null || target != m_obj)
							return;
						for (int j = 0; j < loaded.getResultList().size(); j++) {
							m_obj.getResultList().add(
									loaded.getResultList().get(j));
						}
					}
				});

			}
		} else {
			handler.sendEmptyMessage(500);
		}

	}

	/**
	 * Reads the saved position from the "writeposition" preferences in private mode. A missing
	 * value comes back as "0", which message 6 takes to mean not yet known.
	 */
	private void getPositionSP() {
		sp = mContext.getSharedPreferences("writeposition", 0);
		m_longitude = sp.getString("my_longitude", "0");
		m_latitude = sp.getString("my_latitude", "0");
		System.out.println("tester start get the positionsp the long="
				+ m_longitude + " the lat =" + m_latitude);
	}

	/**
	 * Builds and shows a cancelable spinner dialog that dismisses itself when cancelled.
	 */
	private void getProgressDialog() {
		dialog = new ProgressDialog(mContext);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(mContext.getString(R.string.status));
		dialog.setMessage(mContext.getString(R.string.processing));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Removes the dialog with the given id from the host activity when its button is pressed.
	 */
	class CancelClick implements DialogInterface.OnClickListener {
		int id;

		public CancelClick(int id) {
			this.id = id;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			((MainActivity) mContext).removeDialog(id);
		}
	}
}
