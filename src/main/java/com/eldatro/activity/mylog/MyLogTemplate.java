/*
 * Shows the current organisation's log templates from a local database and hands a chosen template
 * back to the screen that opened it. On first use, when the database holds none, it seeds the
 * database from a string-array resource. A tap returns the row's text as the "content" extra with
 * RESULT_OK. A long press opens a two-item menu dialog: the first item returns the text the same
 * way, and the second opens an edit dialog that saves the new text to the database and to the list
 * on screen. The field index carries the long-pressed position from the context menu into both
 * dialogs.
 */
package com.eldatro.activity.mylog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garrivik.bean.TemplateResult;
import com.garrivik.db.TemplateAdapter;
import com.eldatro.R;
import com.eldatro.adapter.TemplateListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MyLogTemplate extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button m_back;
	private ListView template_list = null;
	private String[] more_arr;
	private TemplateListAdapter templatelistapt;
	private ArrayList<TemplateResult> listResult = new ArrayList<TemplateResult>();
	private TemplateAdapter ldb;
	private SharedPreferences sp;
	private String localOrgUID;
	/**
	 * Position of the row last long-pressed, written in onCreateContextMenu and read by
	 * onMenuItemClick and the edit dialog.
	 */
	private int index = 0;
	Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_log_template);
		// The org UID defaults to an empty string and is used both to build the database adapter
		// and to filter the count and query in initGetData.
		sp = this.getSharedPreferences("www.weizhitong.com",
				Context.MODE_PRIVATE);
		localOrgUID = sp.getString("orgUID", "");
		ldb = new TemplateAdapter(MyLogTemplate.this, localOrgUID);
		// Opened here and closed in onDestroy; initGetData reads and writes through it, so it must
		// be open first.
		ldb.open();
		initViews();
		// initGetData creates templatelistapt, and setAdapter attaches it to the list, so
		// reversing these two calls would attach a null adapter.
		initGetData();
		setAdapter();
		setListeners();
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
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		ldb.close();
		super.onDestroy();
	}

	private void setListeners() {
		m_back.setOnClickListener(this);
		template_list.setOnItemClickListener(this);
		// Registering the activity as context-menu listener sends long presses on rows to
		// onCreateContextMenu.
		template_list.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.template_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	private void initViews() {
		m_back = (Button) findViewById(R.id.template_back);
	}

	private void setAdapter() {
		template_list = (ListView) findViewById(R.id.wzt_template_list);
		template_list.setAdapter(templatelistapt);
	}

	private void initGetData() {

		long count = ldb.getCount(localOrgUID);
		System.out.println("devlog the count =" + count);
		// A count of zero or less means nothing is stored for this org, so the defaults are
		// seeded; for example, a three-string resource array becomes three TemplateResult rows
		// that have only their content set.
		if (count <= 0) {
			more_arr = getResources().getStringArray(R.array.template_arr);
			for (int i = 0; i < more_arr.length; i++) {
				TemplateResult m_result = new TemplateResult();
				m_result.setContent(more_arr[i]);
				listResult.add(m_result);
			}
			ldb.insertTemplateResult(listResult);
		}
		// 显示存入数据库的模板（带_id），编辑、删除按_id进行
		listResult = ldb.queryAllData(localOrgUID);
		// The adapter is built after listResult is replaced, so it gets the rows read back from
		// the database rather than the seed objects.
		templatelistapt = new TemplateListAdapter(MyLogTemplate.this, listResult);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The result travels on the intent that started this screen, so the caller reads "content"
		// in its onActivityResult.
		Intent intentBack = getIntent();
		intentBack.putExtra("content", listResult.get(position).getContent());
		setResult(RESULT_OK, intentBack);
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			// If menuInfo is not adapter info, the cast throws, no dialog is shown and index keeps
			// its old value.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			index = info.position;
		} catch (ClassCastException e) {
			return;
		}
		showDialog(1013);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1013:
			// Dialog 1013 passes the chosen item to onMenuItemClick and then removes itself, so
			// each long press builds a fresh dialog; KeyClick removes it on the back key.
			dialog = new AlertDialog.Builder(MyLogTemplate.this)
					.setTitle("")
					.setItems(R.array.template_array,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onMenuItemClick(1013, which);
									removeDialog(1013);
								}
							}).setOnKeyListener(new KeyClick(1013)).create();
			break;
		// The edit box is pre-filled with the text at index; the positive button writes to the
		// database by row id first, then updates the in-memory entry and refreshes the list, while
		// the negative button only dismisses.
		case 1014: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.editbox_layout, null);
			final EditText edit = (EditText) view.findViewById(R.id.editText1);
			edit.setText(listResult.get(index).getContent());
			dialog = new AlertDialog.Builder(MyLogTemplate.this).setTitle("编辑")
					.setView(view)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ldb.update(listResult.get(index).getId(), edit
									.getText().toString());
							listResult.get(index).setContent(
									edit.getText().toString());
							templatelistapt.notifyDataSetChanged();
						}
					}).setNegativeButton("取消", null).create();
			break;
		}
		default:
			break;
		}
		return dialog;
	}

	/**
	 * type is the dialog id and position the chosen item: 0 returns the template like a tap, 1
	 * opens the editor, and any other value does nothing.
	 */
	public void onMenuItemClick(int type, int position) {
		switch (type) {
		case 1013:
			if (position == 0) {
				Intent intentBack = getIntent();
				intentBack.putExtra("content", listResult.get(index)
						.getContent());
				setResult(RESULT_OK, intentBack);
				finish();
			} else if (position == 1) {
				// Dialogs shown with showDialog are cached after their first creation, so removing
				// 1014 first makes onCreateDialog run again and fill the box from the current
				// index.
				removeDialog(1014);
				showDialog(1014);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event finishes the screen, without calling setResult, so the caller
		// gets the default cancelled result.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Dismisses and discards the dialog with the stored id when the back key is pressed, and
	 * consumes that key; every other key goes on to the dialog's normal handling.
	 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;

		public KeyClick(int id) {
			this.id = id;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				MyLogTemplate.this.removeDialog(this.id);
				return true;
			} else {
				return false;
			}
		}
	}
}
