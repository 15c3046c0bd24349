/*
 * Adapts equipment to a ListView in one of two modes, chosen by whether equs is set. With equs,
 * each row shows name, SIM, IMEI and binding, and offers edit, bind or unbind, and share. The edit
 * and unbind requests run on a background thread and pass their JSON reply through reply into
 * adapterHandler, which closes the wait dialog and shows a toast; on success, a changed copy of
 * the row also goes to the caller's handler. Without equs, rows show SelectEquInfo entries under
 * letter headers, and getPositionForSection maps an index letter to a list row.
 */
package com.eldatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.EquInfo;
import com.garrivik.bean.SelectEquInfo;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.more.BindEquipmentActivity;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.PinyinSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EquListAdapter extends BaseAdapter implements SectionIndexer{
	private List<SelectEquInfo> list;
	private Context context;
	private Handler handler;
	private String localCell;
	private PinyinSearch search;
	
	/**
	 * Milliseconds before the TIME_OUT queued by showDialog fires, which is 20 seconds.
	 */
	private final long TIME_LIMIT = 20000; // 20s
	/**
	 * TIME_OUT, CODE_SUCCESS, CODE_FAILURE, OTHER and UNBIND are compared with a message's what.
	 * SUCCESS, NAME_EXISTS, IMEI_EXISTS and SIM_EXISTS are compared with its arg1, so IMEI_EXISTS
	 * sharing the value 4 with CODE_FAILURE does not collide.
	 */
	private final int	TIME_OUT				= 0x000B;
	private final int	CODE_SUCCESS			= 0x0002;
	private final int	CODE_FAILURE			= 0x0004;
	private final int	SUCCESS 				= 0x0001;
	private final int	NAME_EXISTS				= 0x0000;
	private final int	IMEI_EXISTS				= 0x0004;
	private final int	OTHER					= 0x0008;
	private final int	SIM_EXISTS				= 0x0007;
	private final int 	SET_NAME 				= 0x0009;
	private final int 	SET_IMEI 				= 0x000A;
	private final int	SET_MODIFY				= 0x000C;
	private final int	REMOVE_LIST				= 0x000E;
	private final int   MODIFY_LIST				= 0x006F;
	private final int	UNBIND					= 0x0070;
	private final int   SHOW_NAME				= 0x0071;
	private final int	SET_SIM					= 0x000F;
	LayoutInflater inflater;
	private WaitDialog dialog;
	/**
	 * Returned by getPositionForSection for '#'. setPosition replaces the default of 2.
	 */
	private int position = 2;// ListView里面第一个元素是搜索框
	private String name;
	/** The rows of the equipment list screen (EquListActivity); null for the tab's device list. */
	private List<EquInfo> equs;

	/**
	 * 设备列表界面（EquListActivity）的行：改名和SIM卡号、绑定/解除绑定、共享。修改后的行以
	 * MODIFY_LIST（arg1为行号，obj为新的EquInfo）发给handler
	 */
	public EquListAdapter(Context context, Handler handler, List<EquInfo> equs) {
		// Chains with an empty SelectEquInfo list so list is never null. equs is set after the
		// chained call and from then on decides the mode.
		this(context, new ArrayList<SelectEquInfo>(), handler);
		this.equs = equs;
	}

	public EquListAdapter(Context context,List<SelectEquInfo> list,Handler handler){
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.handler = handler;
		SharedPreferences preferences = context.getSharedPreferences("www.weizhitong.com", Context.MODE_APPEND);
		// The phone's own number, empty when none is saved. Unbinding a device bound to this
		// number also clears the stored ifBind flag.
		localCell = preferences.getString("cell", "");
		search = new PinyinSearch();
	}
	
	@Override
	public int getCount() {
		// equs takes priority over list whenever it is set.
		return equs != null ? equs.size() : list.size();
	}

	@Override
	public Object getItem(int position) {
		return equs != null ? equs.get(position) : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (equs != null) {
			return getEquView(position, convertView);
		}
		if(convertView == null){
			convertView = inflater.inflate(R.layout.my_equ_item, null);
		}
		
		final TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
		final ImageView img = (ImageView) convertView.findViewById(R.id.my_equ_item_img);
		final TextView name = (TextView) convertView.findViewById(R.id.my_equ_item_type);
		final TextView distance = (TextView) convertView.findViewById(R.id.my_equ_item_distance);
		final TextView time = (TextView) convertView.findViewById(R.id.my_equ_item_time);
		final TextView signature = (TextView) convertView.findViewById(R.id.my_equ_item_signature);
		final TextView address = (TextView) convertView.findViewById(R.id.my_equ_item_address);
		
		SelectEquInfo equInfo = list.get(position);
		//设置名称
		String name_content = equInfo.getNAME();
		name.setText(name_content);
		//设置设备的图片 原初化可能两个设备型号，需要做一个判断
		String bid = equInfo.getDevice_type();
		// Device types 008 and 007 have their own icons, and any other type gets the default one.
		if(bid.equals("008")){
			img.setImageResource(R.drawable.oo8);
		}else if(bid.equals("007")){
			img.setImageResource(R.drawable.oo7);
		}else{
			img.setImageResource(R.drawable.two01);
		}
		
		//设置距离
		double distance_content = equInfo.getDistance();
		// In the branches below, the text null is handled like a missing value for signature, time
		// and address.
		String signature_cotent = equInfo.getAutograph();
		String time_content = equInfo.getTime();
		String address_content = equInfo.getAddress();

		// A distance of exactly 0.0 is shown blank. Any other value is followed by the kilometre
		// unit.
		if(distance_content ==0.0){
			distance.setText("");
		}else{
			distance.setText(equInfo.getDistance()+context.getString(R.string.dis_kilometre));
		}
		
		//个性签名
		if(!("null").equals(signature_cotent)&&signature_cotent != null){
			signature.setText(signature_cotent);
		}else{
			signature.setText("");
		}
		
		//设置时间
		if(time_content == null || "null".equals(time_content)){
			time.setText("");
		}else{
			time.setText(time_content);
		}
		
		//设置地址
		if(address_content == null || "null".equals(address_content)){
			address.setText("");
		}else{
			address.setText(context.getString(R.string.address_title)+address_content);
		}
		
		//设置是否显示 a-z :如果相等则为同一个首字母，就不显示了,
		//sort_key 有可能为空 空判断
		String sort_key = equInfo.getSort_key();
		// When there is no usable sort key, the header letter comes from the pinyin of the name.
		if(sort_key == null || "".equals(sort_key) || "null".equals(sort_key)){
			sort_key = search.getPingYin(name_content);
		}
		String currentStr = getAlpha(sort_key);
		// A header shows when this row's letter differs from the previous row's. Row 0 compares
		// against " ", which getAlpha never returns, so it always gets a header. The previous row
		// uses the same pinyin fallback for its sort key.
		String previewStr = " ";
		if(position -1 >=0){
			String preview_key = list.get(position -1).getSort_key();
			if(preview_key == null || "".equals(preview_key) || "null".equals(preview_key)){
				preview_key = search.getPingYin(list.get(position -1).getNAME());
			}
			previewStr = getAlpha(preview_key);
		}
		if(!previewStr.equals(currentStr)){
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(currentStr);
		}else{
			catalog.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * One row of the equipment list. "Edit" opens the name and SIM fields, and "save" sends them;
	 * bind opens the bind screen for an unbound device and unbinds a bound one.
	 */
	private View getEquView(final int position, View convertView) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.equ_list_adapter, null);
		}
		final EquInfo equ = equs.get(position);
		final TextView nameTxt = (TextView) convertView.findViewById(R.id.equ_list_adapter_equNameTxt);
		final EditText nameEdt = (EditText) convertView.findViewById(R.id.equ_list_adapter_equName);
		final TextView simTxt = (TextView) convertView.findViewById(R.id.equ_list_adapter_simTxt);
		final EditText simEdt = (EditText) convertView.findViewById(R.id.equ_list_adapter_sim);
		TextView imei = (TextView) convertView.findViewById(R.id.equ_list_adapter_imei);
		TextView bindwith = (TextView) convertView.findViewById(R.id.equ_list_adapter_bindwith);
		final Button modify = (Button) convertView.findViewById(R.id.equ_list_adapter_modify);
		Button bind = (Button) convertView.findViewById(R.id.equ_list_adapter_bind);
		Button share = (Button) convertView.findViewById(R.id.equ_list_adapter_share);

		nameTxt.setText(equ.getNAME());
		simTxt.setText(context.getString(R.string.sim_no) + equ.getMOBILE());
		imei.setText(context.getString(R.string.imei_no) + equ.getIMEI());
		final String bundMobile = equ.getBundMobile();
		// A device counts as bound when its bound mobile is not null, not empty and not the text
		// null. This decides both the button label and what a tap on that button does.
		final boolean bound = bundMobile != null && !"".equals(bundMobile) && !"null".equals(bundMobile);
		bindwith.setText(bound ? context.getString(R.string.to) + equ.getBundName()
				+ context.getString(R.string.bind_with) : "");
		bind.setText(bound ? R.string.unbind : R.string.bind_equipment);
		// Every bind starts in display mode, so a recycled row does not keep the edit fields of
		// the row it showed before.
		setEditing(false, nameTxt, nameEdt, simTxt, simEdt, modify);

		modify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap fills the fields from the row and enters edit mode. A tap while
				// editing validates the fields and saves.
				if (nameEdt.getVisibility() != View.VISIBLE) {
					nameEdt.setText(equ.getNAME());
					simEdt.setText(equ.getMOBILE());
					setEditing(true, nameTxt, nameEdt, simTxt, simEdt, modify);
					return;
				}
				final String newName = nameEdt.getText().toString().trim();
				final String newSim = simEdt.getText().toString().trim();
				// An empty name or SIM after trimming marks the field with an error and sends
				// nothing.
				if ("".equals(newName)) {
					nameEdt.setError(context.getString(R.string.nickname_null));
					return;
				}
				if ("".equals(newSim)) {
					simEdt.setError(context.getString(R.string.sim_null));
					return;
				}
				// The dialog and its timeout start before the request. adapterHandler later closes
				// the dialog on whichever arrives first, the answer or the timeout.
				showDialog();
				new Thread() {
					public void run() {
						String result = HttpRequestSettingClient.requestModifyEqu(equ.getORGUID(), newName, newSim);
						Message msg = reply(result, "updateAE");
						// Only a server result of 1 under updateAE counts as success. The copy
						// carries the new name and SIM, and the row object in equs is left for the
						// handler's owner to replace.
						if (msg.what == CODE_SUCCESS && msg.arg1 == SUCCESS) {
							EquInfo changed = copy(equ);
							changed.setNAME(newName);
							changed.setMOBILE(newSim);
							sendModify(position, changed);
						}
						// Sent from the worker thread. The Handler runs handleMessage on the
						// looper of the thread that created the adapter.
						adapterHandler.sendMessage(msg);
					}
				}.start();
			}
		});

		bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!bound) {
					// Opening the bind screen for a result casts context to Activity, so this path
					// needs an Activity context.
					Intent intent = new Intent(context, BindEquipmentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("IMEINO", equ.getIMEI());
					bundle.putString("name", equ.getNAME());
					intent.putExtras(bundle);
					// The bind screen answers 13, on which the list reloads.
					((Activity) context).startActivityForResult(intent, 14);
					return;
				}
				showDialog();
				new Thread() {
					public void run() {
						String result = HttpRequestSettingClient.requestUnbindEqu(bundMobile);
						Message msg = reply(result, "delEqu");
						if (msg.what == CODE_SUCCESS && msg.arg1 == SUCCESS) {
							// Switching what to UNBIND makes adapterHandler show success directly
							// instead of reading arg1.
							msg.what = UNBIND;
							// Unbinding a device bound to this phone's own number also sets the
							// stored ifBind flag to 0.
							if (bundMobile.equals(localCell)) {
								context.getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE)
										.edit().putString("ifBind", "0").commit();
							}
							EquInfo changed = copy(equ);
							// The copy drops all three bound-user fields so that the row shows as
							// unbound.
							changed.setBundle_orguid(null);
							changed.setBundMobile(null);
							changed.setBundName(null);
							sendModify(position, changed);
						}
						adapterHandler.sendMessage(msg);
					}
				}.start();
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShareMyToActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("name", equ.getNAME());
				bundle.putString("orguid", equ.getORGUID());
				bundle.putInt("type", 2);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	private void setEditing(boolean editing, TextView nameTxt, EditText nameEdt, TextView simTxt,
			EditText simEdt, Button modify) {
		nameTxt.setVisibility(editing ? View.GONE : View.VISIBLE);
		simTxt.setVisibility(editing ? View.GONE : View.VISIBLE);
		nameEdt.setVisibility(editing ? View.VISIBLE : View.GONE);
		simEdt.setVisibility(editing ? View.VISIBLE : View.GONE);
		modify.setText(editing ? R.string.save : R.string.edit);
	}

	/**
	 * Builds a new EquInfo with the seven fields this adapter shows or changes, so an edit is
	 * handed over without altering the row in equs.
	 */
	private EquInfo copy(EquInfo equ) {
		EquInfo c = new EquInfo();
		c.setORGUID(equ.getORGUID());
		c.setIMEI(equ.getIMEI());
		c.setNAME(equ.getNAME());
		c.setMOBILE(equ.getMOBILE());
		c.setBundle_orguid(equ.getBundle_orguid());
		c.setBundMobile(equ.getBundMobile());
		c.setBundName(equ.getBundName());
		return c;
	}

	/**
	 * The caller's handler gets MODIFY_LIST with the row index in arg1 and the changed copy in
	 * obj. This is called from the worker thread.
	 */
	private void sendModify(int position, EquInfo changed) {
		Message msg = new Message();
		msg.what = MODIFY_LIST;
		msg.arg1 = position;
		msg.obj = changed;
		handler.sendMessage(msg);
	}

	/**
	 * The server's answer as a message for adapterHandler: CODE_SUCCESS with the result field in
	 * arg1, CODE_FAILURE with the description, or OTHER for no answer.
	 */
	private Message reply(String result, String field) {
		Message msg = new Message();
		msg.what = OTHER;
		// When there is no reply, what stays OTHER, which adapterHandler reports as a connection
		// error.
		if (result == null) {
			return msg;
		}
		try {
			JSONObject obj = new JSONObject(result);
			// Malformed JSON or a missing code throws here and also leaves OTHER, as does any code
			// other than CODE_SUCCESS or CODE_FAILURE.
			int code = obj.getInt("code");
			if (code == CODE_SUCCESS) {
				msg.what = CODE_SUCCESS;
				// For a reply with code 2 and a result field of "1", what becomes CODE_SUCCESS and
				// arg1 becomes 1, which is SUCCESS.
				msg.arg1 = Integer.parseInt(obj.getJSONObject("result").getString(field));
			} else if (code == CODE_FAILURE) {
				msg.what = CODE_FAILURE;
				Bundle bundle = new Bundle();
				bundle.putString("desc", obj.getString("desc"));
				msg.setData(bundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

	private void showDialog() {
		// Each action builds a new dialog and queues a TIME_OUT message to arrive after
		// TIME_LIMIT.
		dialog = new WaitDialog(context);
		dialog.show("", context.getString(R.string.operating));
		adapterHandler.sendEmptyMessageDelayed(TIME_OUT, TIME_LIMIT);
	}

	/** Answers of the row actions: closes the wait dialog and shows the outcome. */
	private Handler adapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A real answer removes the pending timeout. If the timeout fires first, the dialog is
			// closed and the overtime toast is shown, and a later answer still shows its own
			// toast.
			if (msg.what != TIME_OUT) {
				removeMessages(TIME_OUT);
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			switch (msg.what) {
			case CODE_SUCCESS:
				// arg1 is the server's result field: 1 means success, 0 name taken, 4 IMEI taken,
				// 7 SIM taken, and any other value a generic failure.
				switch (msg.arg1) {
				case SUCCESS:
					toastInfo(context.getString(R.string.operate_success));
					break;
				case NAME_EXISTS:
					toastInfo(context.getString(R.string.name_exists));
					break;
				case IMEI_EXISTS:
					toastInfo(context.getString(R.string.imeino_exists));
					break;
				case SIM_EXISTS:
					toastInfo(context.getString(R.string.sim_exists));
					break;
				default:
					toastInfo(context.getString(R.string.operate_failure));
					break;
				}
				break;
			case UNBIND:
				toastInfo(context.getString(R.string.operate_success));
				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case TIME_OUT:
				toastInfo(context.getString(R.string.overtime));
				break;
			// OTHER and any unknown what value land here and are reported as a connection error.
			default:
				toastInfo(context.getString(R.string.connection_error));
				break;
			}
		}
	};

	//显示长时提示
	private void toastInfo(String str){
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	/**
	 * Returns the first non-blank character, uppercased, when it is an ASCII letter, and #
	 * otherwise. Null or blank input also gives #. For example, " wang" gives W and "9ab" gives #.
	 */
	private String getAlpha(String str) {
		 String sortStr = "#";
		 if(str == null){
			 return sortStr;
		 }else if(str.trim().length()==0){
			 return sortStr;
		 }else{
			 sortStr = str.trim().substring(0, 1).charAt(0)+"";
		 }
		 Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		 if(pattern.matcher(sortStr).matches()){
			 return sortStr.toUpperCase();
		 }else{
			 return "#";
		 }
	}
	/**
	 * 获取section的首字母的列表位置
	 */
	@Override
	public int getPositionForSection(int section) {
		// '!' jumps to the top of the list, and '#' jumps to the stored position.
		if (section=='!'){
			return 0;
		}
		if (section=='#'){
			return position;
		}
		for(int i=0;i<getCount();i++){
			SelectEquInfo sei = list.get(i);
			String sort_key = sei.getSort_key();
			// Rows with a null or empty sort key are skipped. The section must be an uppercase
			// letter to match.
			if(sort_key == null || sort_key.length() == 0){
				continue;
			}
			// For example, if the first row whose key starts with w is at index 3, section 'W'
			// returns 5.
			char firstChar = sort_key.toUpperCase().charAt(0);
			
			if(firstChar == section){
				return i +2; //需要加一个搜索框
			}
		}
		// Returns -1 when no row's key starts with the section letter.
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns a fixed 0, and getSections likewise returns no array.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
