/*
 * Lets the user write a short post with text, emoticons and an optional photo, then hands it to
 * UploadService for sending. A TextWatcher turns typed emoticon codes into symbols and moves the
 * cursor past them, and updateMessage refreshes the remaining-character label on every edit.
 * Photos come back through onActivityResult from the camera, gallery, a crop screen and a zoom
 * picker. They are kept in static fields, which outlive any single instance of the activity. The
 * draft text is saved to a preferences file on Back or Post and restored in onCreate.
 */
package com.eldatro.activity.mylog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.db.UpLogAdapter;
import com.garrivik.ftp.Result;
import com.garrivik.ftp.ftp;
import com.garrivik.http.data.HttpRequestLogClient;
import com.eldatro.R;
import com.eldatro.adapter.EmotionAapter;
import com.eldatro.ui.ChatEmotion;
import com.eldatro.util.BitmapUtil;
import com.eldatro.util.CopyFileUtil;
import com.eldatro.util.MyLog;
import com.eldatro.util.SDcardManager;
import com.eldatro.util.Str2Emo;
import com.eldatro.util.TimeUtils;
import com.eldatro.util.Values;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteMicroBlog extends Activity implements OnClickListener,OnMenuItemClickListener{
	/**
	 * Holds the most recently created instance; the static voiceRecognizer reads its prompt string
	 * through it.
	 */
	private static Context mContext;
	private String TAG = "WriteMicroBlog";
	private Button btnPost;
	private EditText etMicroBlog;
	private ImageView ivPhoto;
	private TextView tvRemainWordCount;
	private View layout;
	private PopupWindow mPop;
	private GridView gridView;
	/**
	 * Static photo state shared by every instance: set by onActivityResult and cleared by Post,
	 * the delete menu item and the handler's send outcome. onCreate shows mBitmap again if it is
	 * still set.
	 */
	private static Bitmap mBitmap;
	private static String mCurrentPhotoFilename;
	private static byte[] mBitmapBytes;
	private static ByteArrayInputStream mBitmapInputStream;
	private boolean isTextChange=false;
	/**
	 * Written by uploadFTP and read by sendLog to build the image URL, so uploadFTP has to run
	 * first for that URL to be filled in.
	 */
	String remotePath=null;
	String remoteFilename =null;
	/**
	 * Compared with the "code" field of the server's JSON reply in sendLog.
	 */
	private final int CODE_SUCCESS = 2;              //录入成功
	private final int CODE_FAILURE = 4;
	/**
	 * Request code for the crop screen started from the photo context menu.
	 */
	private final int CUT_PIC = 13;
	/**
	 * Read from account preferences in onCreate; each is an empty string when the key is missing.
	 */
	private String currentUserKey,currentOrgid,currentUsername;
	private SharedPreferences sp;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		View view = getLayoutInflater().inflate(R.layout.writeblogandroid, null);
		setContentView(view);
		sp = getSharedPreferences("www.weizhitong.com", 0);
		currentOrgid = sp.getString("orgUID", "");
		currentUserKey = sp.getString("userKey", "");
		currentUsername = sp.getString("username", "");
		// The emoticon popup layout is inflated once and reused by initPopWindow; tapping a grid
		// cell inserts EMO_SYMBOLS[position] at the cursor, which runs the Watcher like any other
		// edit.
		layout = getLayoutInflater().inflate(R.layout.popwindow, null);
		gridView = (GridView)layout.findViewById(R.id.popwindow_gridview);
		gridView.setAdapter(new EmotionAapter(this));
		gridView.setSelector(R.drawable.chat_emotion_select);
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				int i=etMicroBlog.getSelectionStart();
				etMicroBlog.getText().insert(i,ChatEmotion.EMO_SYMBOLS[position]);
				etMicroBlog.invalidate();
			}
		});
		btnPost = (Button)findViewById(R.id.btnPost);
		Button btnBack = (Button)findViewById(R.id.btnBack);
		etMicroBlog = (EditText)findViewById(R.id.etMicroBlog);
		Log.i("joey", etMicroBlog.getText().toString().trim());
		tvRemainWordCount = (TextView)findViewById(R.id.tvRemainWordCount);
		ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
		// Restores the preview when an earlier instance left a bitmap in the static field.
		if(mBitmap != null)
			ivPhoto.setImageBitmap(mBitmap);
		btnPost.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		// The draft is converted and set before the Watcher is attached, so loading it does not
		// trigger the conversion logic.
		etMicroBlog.setText(ChatEmotion.string2Symbol(this,
				ReadShareLogContent()));
		etMicroBlog.setSelection(etMicroBlog.getText().length()); 
		etMicroBlog.addTextChangedListener(new Watcher());
		// Long-pressing the photo opens the context menu, which onCreateContextMenu fills only
		// while a photo is attached.
		registerForContextMenu(ivPhoto);
		updateMessage();
	}
	/**
	 * Filled by string2SymbolList with one entry per emoticon code found, each with a start, an
	 * inclusive end and an index into the symbol table.
	 */
	private List<Str2Emo> postionList=new ArrayList<Str2Emo>();
	/**
	 * Re-entry guard: s.replace inside afterTextChanged fires the watcher again, and while this is
	 * true those nested calls skip all processing.
	 */
	boolean change=false;
	/**
	 * Records the length and cursor before an edit; after it, replaces emoticon codes with symbols
	 * and moves the cursor out of any symbol it lands in.
	 */
	class Watcher implements TextWatcher {
	    int len1=0, start1=0;

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if(!change) {
				len1=s.length();
				int st=etMicroBlog.getSelectionStart();
				int ed=etMicroBlog.getSelectionEnd();
				// Takes the larger selection bound, where a single typed character lands. Example:
				// cursor at 5, typing 'x' makes the length go from 10 to 11, and charAt(5) is 'x'.
				start1=st<ed?ed:st;
			}
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs for every change, including the nested ones caused by replacements.
			updateMessage();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit enables Post; only onResume sets the disabled state, from whether the
			// text is empty.
			btnPost.setEnabled(true);
			if(!change) {
				// Skips the scan when one ASCII letter was typed or when the text got shorter.
				// Multi-character insertions, such as pastes or template text, are always scanned.
				if(s.length()-len1==1) {
					char ch1=s.toString().charAt(start1);
					Log.d(TAG,"ch1::"+ch1);
					if((ch1>='a' && ch1<='z') || (ch1>='A' && ch1<='Z'))
						return ;
				}
				else if(len1>s.length())
					return ;
				// Text containing a backtick is never converted.
				if(s.toString().contains("`"))
					return ;
				change=true;
				int plSize;

				postionList=ChatEmotion.string2SymbolList(
						WriteMicroBlog.this, s.toString());

				if(postionList!=null&&(plSize=postionList.size())>0) {
					// Sorts the matches by start offset; replacements run right to left so the
					// offsets of earlier matches stay valid.
					list_sort();
					// getEnd is inclusive, so end+1 is the exclusive bound replace needs. Example:
					// a code at offsets 3 to 4 replaces the range [3,5).
					for(int i=plSize-1;i>=0;i--){
						s.replace(postionList.get(i).getStart(),
								postionList.get(i).getEnd() + 1,
								ChatEmotion.str2sym(WriteMicroBlog.this,
										postionList.get(i).getPosition()));

					}
					// After replacement the cursor may sit inside an inserted symbol. The checks
					// below look for two- or three-character symbols that start with the ':' or
					// ';' just before the cursor.
					int seleceEnd = etMicroBlog.getSelectionStart();

					Log.d(TAG,"seleceEnd::"+seleceEnd+">>>s.length()::"+s.length());
					if(seleceEnd != 0 &&(s.charAt(seleceEnd-1) == ':' || s.charAt(seleceEnd-1) == ';')
							 ) {
						if(s.length() >= 2) { //最后一个字符和倒数第二个字符 
							int EMO_SYMBOLSLength = ChatEmotion.EMO_SYMBOLS.length;
							// There is room after the cursor for a three-character match. Example:
							// text ":-)x" with the cursor at 1 matches a symbol ':','-',')' and
							// moves the cursor to 3; a two-character match moves it to 2.
							if(seleceEnd+1<s.length()){

								for(int i=0;i<EMO_SYMBOLSLength;i++) {
									if(ChatEmotion.EMO_SYMBOLS[i].charAt(0) == s.charAt(seleceEnd-1)
											&&ChatEmotion.EMO_SYMBOLS[i].charAt(1) == s.charAt(seleceEnd)) {
										if(ChatEmotion.EMO_SYMBOLS[i].length() != 3){
											etMicroBlog.setSelection(seleceEnd+1);
											break;
										}else{
											if(ChatEmotion.EMO_SYMBOLS[i].charAt(2) == s.charAt(seleceEnd+1)){
												etMicroBlog.setSelection(seleceEnd+2);
												break;
											}
										}
									}
								}
							}
							else if(seleceEnd+1==s.length()){
								for(int i=0;i<EMO_SYMBOLSLength;i++) {
									if(ChatEmotion.EMO_SYMBOLS[i].length() == 2
											&& ChatEmotion.EMO_SYMBOLS[i].charAt(0) == s.charAt(seleceEnd-1)
											&& ChatEmotion.EMO_SYMBOLS[i].charAt(1) == s.charAt(seleceEnd)) {
										etMicroBlog.setSelection(seleceEnd+1);
										break;
									}
								}
							}
						}
					} 
					else if(s.length()>2 &&seleceEnd>=2
							&&seleceEnd<s.length()
							&&(s.charAt(seleceEnd-2) == ':' || s.charAt(seleceEnd-2) == ';')) {
						int EMO_SYMBOLSLength = ChatEmotion.EMO_SYMBOLS.length;
						for(int i=0;i<EMO_SYMBOLSLength;i++) {
							if(ChatEmotion.EMO_SYMBOLS[i].length() == 3
									&&ChatEmotion.EMO_SYMBOLS[i].charAt(0) == s.charAt(seleceEnd-2)
									&&ChatEmotion.EMO_SYMBOLS[i].charAt(1) == s.charAt(seleceEnd-1)
									&&ChatEmotion.EMO_SYMBOLS[i].charAt(2) == s.charAt(seleceEnd)) {
								etMicroBlog.setSelection(seleceEnd+1);
								break;
							}
						}
					}
					// Emptied so the next edit starts from a fresh match list.
					postionList.clear();
				}
				change=false;
			}
			
	}
	
}
	/**
	 * Copies the matches into an array, empties the list, exchange-sorts the array ascending by
	 * start, then refills the list. For an empty list the loops do nothing.
	 */
	private void list_sort(){
		Str2Emo[] temps = new Str2Emo[postionList.size()];

		for(int i=0; i<postionList.size();i++){
			temps[i]=postionList.get(i);
		}
		postionList.clear();
		for(int i=0;i<temps.length-1;i++)
		{
			for(int j=i+1;j<temps.length;j++){
				if(temps[i].getStart()>temps[j].getStart()){
					Str2Emo temp;
					temp=temps[i];
					temps[i]=temps[j];
					temps[j]=temp;
				}
			}

		}
		for(int i=0; i<temps.length;i++){
			postionList.add(temps[i]);
		}

	}
	/**
	 * what 0 carries a send outcome: arg1 is compared with 0, the success value sendLog returns,
	 * and the photo state is cleared either way. what 1 opens the picture preview screen with
	 * request 101.
	 */
	private Handler handler = new Handler() {	
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(dialog != null){
					dialog.cancel();
					dialog = null;
				}
				etMicroBlog.setText("");
				ivPhoto.setImageBitmap(null);
				mBitmap = null;
				mBitmapBytes = null;
				mBitmapInputStream = null;
				mCurrentPhotoFilename = null;
				//获取是否发送成功
				if(msg.arg1 == 0){	
 					// On success the saved draft is also emptied, so it is not restored next time.
 					clearContent();
					Toast.makeText(WriteMicroBlog.this,getString(R.string.send_success),Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Toast.makeText(WriteMicroBlog.this,getString(R.string.send_error),Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			case 1:
				Intent intent = new Intent(WriteMicroBlog.this,SavePicPopupWindow.class); 
				startActivityForResult(intent, 101);
				System.out.println("zhangwei camera3");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Points the shared sp at the draft file, so a later clearContent writes there unless another
	 * method has reassigned sp in between.
	 */
	private void WriteShareLogContent(){

		sp = getSharedPreferences("writelog", 0);
		Editor ed = sp.edit();
		ed.putString("logContent", etMicroBlog.getText().toString());
		ed.commit();
	
	}
	/**
	 * Returns an empty string when no draft has been saved; it also repoints sp at the draft file.
	 */
	private String ReadShareLogContent(){
		String m_content = null;
		sp = getSharedPreferences("writelog", 0);
		m_content = sp.getString("logContent", "");
		return m_content;
	}
	/**
	 * Writes to whichever file sp last pointed to; after onCreate that is the draft file, until
	 * getPositionSP runs.
	 */
	private void clearContent(){
		Editor ed = sp.edit();
		ed.putString("logContent", "");
		ed.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back saves the draft before closing; the key event is still passed on to the
			// superclass.
			WriteShareLogContent();
			finish();
			}

		return super.onKeyDown(keyCode, event);

		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Post stores the entry with UpLogAdapter, flagged 1 with a photo and 0 without. It then
		// passes the text, the "up_pic" flag and, with a photo, the file path as "url" to
		// UploadService.
		case R.id.btnPost:
			Intent startServiceIntent = new Intent(WriteMicroBlog.this, UploadService.class);
			Bundle bundle = new Bundle();
			UpLogAdapter ldb = new UpLogAdapter(WriteMicroBlog.this);
			ldb.open();
			if(mBitmap == null){
				bundle.putString("up_pic", "false");
				
				ldb.insert(etMicroBlog.getText().toString(),mCurrentPhotoFilename, 0);
			}else{
				bundle.putString("up_pic", "true");
	
				bundle.putString("url", mCurrentPhotoFilename);
				ldb.insert(etMicroBlog.getText().toString(),mCurrentPhotoFilename, 1);
			}
			ldb.close();
			bundle.putString("content", etMicroBlog.getText().toString());
			startServiceIntent.putExtras(bundle);

			startService(startServiceIntent);
			// The text is cleared before WriteShareLogContent, so the saved draft becomes empty
			// after a post.
			etMicroBlog.setText("");
			ivPhoto.setImageBitmap(null);
			mBitmap = null;
			mBitmapBytes = null;
			mBitmapInputStream = null;
			mCurrentPhotoFilename = null;
			WriteShareLogContent();
			// Tells the calling screen, through result code 112, that a post was handed off.
			setResult(112);
			finish();
			break;
		case R.id.btnBack:	
			WriteShareLogContent();
			finish();
			break;
		default:
			break;
		}
	}
	/** 
     * 运行结果
     * resultCode:返回值，产生运行结果的包名设置的；当运行结果为正确的时，如果产生运行结果的包没对其值设置，
     * 那么这个结果值默认为RESULT_OK
     */ 

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
 
        /** 
         *如果运行结果为RESULT_OK时，即操作成功，进行下一步处理 
         */ 
        if (resultCode == RESULT_OK)  { 
            // Request codes: 1 camera, 2 gallery, 3 template, 8 speech, CUT_PIC crop. The zoom
            // codes are handled below as result codes instead.
            switch (requestCode)  { 
	            // Album pick. The image's file path is read from the DATA column. The
	            // scaled bitmap is saved to the effect temp file, and its PNG bytes are kept.
	            case 2:     
	            	Uri uri = data.getData();
	            	try{
                        ContentResolver cr = this.getContentResolver();
                        // Asks the media provider for the file path of the picked image.
                        Cursor cursor = cr.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null); 
                          String imageFilePath;
                          try{
                              cursor.moveToFirst(); 
                              imageFilePath = cursor.getString(0);
                          }finally{
                              cursor.close();
                          }
                          mCurrentPhotoFilename = Values.getEffectTempImageFilename();
                          
                          // getFitBitmap loads a scaled version of the picked file; a null result
                          // leaves the preview unchanged.
                          mBitmap = Values.getFitBitmap(imageFilePath);

                    	  if(mBitmap != null)
	            		  {
                    		  ivPhoto.setImageBitmap(mBitmap);

	                          ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                          // PNG is lossless, so the quality argument has no effect here.
	                          mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	                          mBitmapBytes = baos.toByteArray();
	                          mBitmapInputStream = new ByteArrayInputStream(mBitmapBytes);   
	                          BitmapUtil.saveBitmap(mCurrentPhotoFilename, mBitmap);
	                      }
                          
                       }
                       catch(Exception e){
                          // Any failure while reading or saving the image is shown in the title
                          // bar.
                          setTitle(e.getMessage());
                       }
	       	   break; 

            // Camera result: the capture was written to temp.jpg by onCapture_Click. It is decoded
            // into mBitmap, then the preview screen opens with request 101, and its result codes
            // are handled below.
            case 1:   
            	mCurrentPhotoFilename = null; 
	            if(mBitmap != null && !mBitmap.isRecycled()){
	        		mBitmap = null;
	        	} 
	            try{
	            	
	            	String filename = Values.getImagePath() + "temp.jpg";
		            FileInputStream fis = new FileInputStream(filename);                      
		            try{
		            	mBitmap = BitmapFactory.decodeStream(fis);
		            }finally{
		            	try{
		            		fis.close();
		            	}catch(IOException e){
		            	}
		            }
		            
		            Intent intent = new Intent(WriteMicroBlog.this,
							SavePicPopupWindow.class);
		            startActivityForResult(intent, 101);
	            }
	            catch(FileNotFoundException e){
		 	         e.printStackTrace();
	 		   }
	            System.out.println("zhangwei camera2");
	            break;
	        // Inserts template text at the cursor. An empty box gets the text followed by CRLF;
	        // otherwise CRLF goes before it. Example: "abcd" with the cursor at 4 and template "T"
	        // gives "abcd\r\nT" with the cursor at 7.
	        case 3:
	        	String content = null;
        		System.out.println("zhangwei the content ="+content);
	    		StringBuilder builder=new StringBuilder(etMicroBlog.getText().toString());
	    		int pos=etMicroBlog.getSelectionStart();
	        	if(pos==0&&etMicroBlog.getText().length()==0)
	        		content=data.getStringExtra("content")+"\r\n";
	        	else
	        		content="\r\n"+data.getStringExtra("content");
	        	builder.insert(pos,content);
	        	// setText runs the Watcher, so emoticon codes in the template are converted too.
	        	etMicroBlog.setText(builder.toString());
	        	etMicroBlog.setSelection(pos+content.length());
	        	
	        	break;
	        case 8:
	        	// Inserts the top speech result at the cursor and puts the cursor after it.
	        	// Example: "hi" with the cursor at 2 and result "you" gives "hiyou" with the
	        	// cursor at 5.
	        	ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        	if(matches.size()>0){
	        		StringBuilder sb=new StringBuilder(etMicroBlog.getText().toString());
	        		int start=etMicroBlog.getSelectionStart();
	        		sb.insert(start, matches.get(0));
	        		etMicroBlog.setText(sb.toString());
	        		etMicroBlog.setSelection(start+matches.get(0).length());
	        		
	        	}
	        	break;
	        // The crop screen returns its bitmap in the "data" extra. It replaces the preview and
	        // overwrites the file at mCurrentPhotoFilename, the path Post sends.
	        case CUT_PIC:
	        	Bundle extras = null;
	    		if (data != null) {
		    		extras = data.getExtras();

			    	if (extras != null) {
			    	     Bitmap photo = extras.getParcelable("data");
			    	     ivPhoto.setImageBitmap(photo);
			    	     BitmapUtil.saveBitmap(mCurrentPhotoFilename, photo);
			    	}
	    		}
 
	        	break;
          	default: 
                break; 
	        } 
        }
        
        else if(resultCode == 1){
        	 // Result 1 from the preview screen: the edited image is read from the effect temp
        	 // file and re-encoded as JPEG bytes.
        	 mCurrentPhotoFilename = Values.getEffectTempImageFilename();
             mBitmap = BitmapFactory.decodeFile(mCurrentPhotoFilename);
             if(mBitmap != null)
             { 
            	 ivPhoto.setImageBitmap(mBitmap);             	             	                              
                 try{
                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                     mBitmapBytes = baos.toByteArray();
                     baos.close();
                  }catch(Exception e){
                  }
             }
        }
        else if(resultCode == 102){
             if(mBitmap != null)
               {
           	   createThumbnail(mBitmap, resultCode);

               }	
           }
        else if(resultCode == 104){
        	if(mBitmap != null)
              {
          	   createThumbnail(mBitmap, resultCode);

              }
        }
        else if(resultCode == 103){
        	if(mBitmap != null)
              {
          	   createThumbnail(mBitmap, resultCode);

              }	
        }
        else if(resultCode == 105){
        	if(mBitmap != null)
              {
          	   createThumbnail(mBitmap, resultCode);

              }	
        }

    } 
    /**
     * Maps the code to a scale factor: 102 is 1.0, 103 is 1.5, 104 is 0.7 and 105 is 0.5. Any
     * other code leaves bmp null, which blanks the preview. The camera temp.jpg is then copied to
     * the effect temp file, which becomes the photo to post. It returns the input bitmap, not the
     * scaled one.
     */
    public Bitmap createThumbnail(Bitmap bitmap,int code)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Bitmap bmp = null;
		System.out.println("zhangwei camera5 the code=" + code);
		switch (code) {
		case 102:
			bmp = BitmapUtil.zoomBitmap(bitmap, 1.0f);
			break;
		case 103:

			bmp = BitmapUtil.zoomBitmap(bitmap, 1.5f);
			break;
		case 104:
			bmp = BitmapUtil.zoomBitmap(bitmap, 0.7f);
			break;
		case 105:
			bmp = BitmapUtil.zoomBitmap(bitmap, 0.5f);
			break;

		default:
			break;
		}
		ivPhoto.setImageBitmap(bmp);
		String filename = Values.getImagePath() + "temp.jpg";
		CopyFileUtil.copyFile(filename, Values.getEffectTempImageFilename(),
				true);
		mCurrentPhotoFilename = Values.getEffectTempImageFilename();
		return bitmap;
	}
    private boolean checkSDCard()
    {	
    	boolean ret = false;
    	// Shows a long toast and returns false if the card is not mounted or lacks space; a Toast
    	// duration of 1 equals LENGTH_LONG.
    	if(!SDcardManager.checkSDCardMount())
    	{
    		Toast.makeText(WriteMicroBlog.this, getString(R.string.sdcard_not_mounted), 1).show();
    	}
    	else if(!SDcardManager.checkSDCardAvailableSize())
		{
    		Toast.makeText(WriteMicroBlog.this, getString(R.string.sd_space_not_enough), 1).show();
		}
    	else
    	{
    		ret = true;
    	}
    	return ret;
    }    
    public void onCapture_Click(View v){
    	if(checkSDCard()){
	    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	String filename = Values.getImagePath() + "temp.jpg";
	        // The camera writes the full image to temp.jpg, which request code 1 reads back.
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filename)));
	        startActivityForResult(intent, 1);//采用ForResult打开
    	}
    }
    /**
     * Static so any activity can start speech input; the result reaches that activity's
     * onActivityResult with request code 8.
     */
    public static void voiceRecognizer(Activity act)
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				mContext.getString(R.string.audio_input));
		act.startActivityForResult(intent, 8);
	}
    public void onClick_Voice(View v){
    	PackageManager pm = getPackageManager();
		// Checks that some installed activity handles speech recognition before launching it;
		// otherwise it shows a toast.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			voiceRecognizer(this);
		} else {
			Toast.makeText(this, getString(R.string.support_voice),
					Toast.LENGTH_LONG).show();
		}
    }
    public void onAlbum_Click(View v){
    	Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Gallery pick; handled as request code 2.
        startActivityForResult(intent, 2);
    }
    /**
     * 初始化PopWindow
     */
    private void initPopWindow(){
    	DisplayMetrics metric = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metric);
    	Log.i("joey", "density "+metric.densityDpi+", "+metric.density);
    	int width = metric.widthPixels;     
    	int height = metric.heightPixels;  
    	if(mPop == null){
    		// Created once at a fixed 514 by 360 pixels (8*64+2 by 5*72), focusable, with a
    		// transparent background drawable.
    		mPop =new PopupWindow(layout, 8*64+2, 5* 72, true);
    		ColorDrawable dw = new ColorDrawable(0);  
    		mPop.setBackgroundDrawable(dw); 
    	}
    	//如果显示了，就取消掉
    	if(mPop.isShowing()){
    		// A popup that is already showing is dismissed; onFace_Click then shows it again.
    		mPop.dismiss();   
    		
    	}

    }
    public void onFace_Click(View v){
    	initPopWindow();
    	int []viewPos= new int[2];
    	v.getLocationOnScreen(viewPos);
    	Rect mRect = new Rect(viewPos[0],viewPos[1],viewPos[0]+v.getWidth(), viewPos[1]+v.getHeight());

    	int rootWidth = mPop.getWidth();
        int rootHeight = mPop.getHeight();
        // Places the popup so its bottom-right corner touches the button's top-left. Example: a
        // button at (600,900) with a 514x360 popup draws it at (86,540).
        mPop.showAtLocation(v, Gravity.LEFT|Gravity.TOP, viewPos[0]- rootWidth,viewPos[1]- rootHeight);
    }
    public void onTopic_Click(View v){
    	Intent intent = new Intent(this,MyLogTemplate.class);
    	// Template pick; handled as request code 3.
    	startActivityForResult(intent, 3);
    }
	/**
	 * 更新文字信息
	 */
	private void updateMessage() {
		// A negative count means the text is over the limit; its absolute value is shown in red.
		// Example: -5 shows 5 in red.
		int wc = Values.getRemainWordCount(etMicroBlog.getText().toString());
		if (wc >= 0) {
			tvRemainWordCount.setText(getResources().getString(R.string.log_input_start) 
					+ wc + getResources().getString(R.string.log_input_word));
			tvRemainWordCount.setTextColor(Color.BLACK);

		} else {
			wc = -wc;
			tvRemainWordCount.setText(getResources().getString(R.string.log_input_limit) 
					+ wc	+ getResources().getString(R.string.log_input_word));
			tvRemainWordCount.setTextColor(Color.RED);
		}

	}
	 
	/**
	 * Modify starts the platform crop action at 1:1 and 150x150, returning the bitmap in the
	 * result. Delete clears all static photo state.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()){			
			case R.id.mnuModifyPhoto:
				final String CROP = "crop";
				final String ASPECT_X = "aspectX";
				final String ASPECT_Y = "aspectY";
				final String OUTPUT_X = "outputX";
				final String OUTPUT_Y = "outputY";
				final String RETURN_DATA = "return-data";
				final String DATA = "data";
				final String NO_FACE_DETECTION = "noFaceDetection";
				final String ACTION ="com.android.camera.action.CROP";
				final String TYPE = "image/*";
				final String TRUE = "true";
				Intent intent = new Intent(ACTION);
				// Without a file name, the current bitmap is first saved to the effect temp file
				// so the crop screen has a file to open.
				if(mCurrentPhotoFilename == null){
					mCurrentPhotoFilename = Values.getEffectTempImageFilename();
					BitmapUtil.saveBitmap(mCurrentPhotoFilename, mBitmap);
				}
				Uri imgUri = Uri.fromFile(new File(mCurrentPhotoFilename));
				intent.setDataAndType(imgUri, TYPE);
				intent.putExtra(CROP, TRUE);
				intent.putExtra(ASPECT_X, 1);
				intent.putExtra(ASPECT_Y,1);
				intent.putExtra(OUTPUT_X, 150);
				intent.putExtra(OUTPUT_Y, 150);		
				intent.putExtra(NO_FACE_DETECTION, true);
				intent.putExtra(RETURN_DATA, true);		
				intent.putExtra(DATA,mBitmap);
				this.startActivityForResult(intent, CUT_PIC);
				break;
			case R.id.mnuDeletePhoto:
				ivPhoto.setImageBitmap(null);
				mBitmap = null;
				mBitmapBytes = null;
				mBitmapInputStream = null;
				mCurrentPhotoFilename = null;
				break;
		}
		return true;
	}
	/**
	 * Builds the remote name from the current date plus ".jpg" and the path from the short date
	 * and org id before anything else. With no photo it reports success without connecting. On
	 * IOException it logs and returns the result from the upload call, or the fresh Result if the
	 * failure came earlier.
	 */
	private Result uploadFTP() {
		Result result = new Result();
		ftp m_send = new ftp("files.example", "FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");
		// 取得时间
		remoteFilename = TimeUtils.getStringDate() + ".jpg";
		remotePath = "dachebao/"+TimeUtils.getStringDateShort()+"/"+currentOrgid;
		if (mBitmap == null) {
			result.setSucceed(true);
			return result;
		}

		File localFile = new File(mCurrentPhotoFilename);
		try {
			// 连接
			m_send.openConnect();
			// 传送
			result = m_send.uploading(localFile, remotePath, remoteFilename);
			// 关闭
			m_send.closeConnect();
		} catch (IOException e) {
			MyLog.e(TAG, "connect fail:");
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Location fields filled by getPositionSP just before sendLog uses them.
	 */
	private String longitude = "", latitude = "",
			address = "",camera_pic_url=null;
	/**
	 * Reads the last stored position; it defaults to "0" coordinates and the unknown-address
	 * string, and repoints sp at this file.
	 */
	private void getPositionSP(){
		sp = getSharedPreferences("writeposition", 0);
		longitude = sp.getString("my_longitude", "0");
		latitude = sp.getString("my_latitude", "0");
		address = sp.getString("address", getString(R.string.unknown));
	}
	/**
	 * Returns 0 only when the reply's "code" equals CODE_SUCCESS. A null reply, code 4, any other
	 * code or unparsable JSON all leave it at -1. The image URL is sent only when a photo is
	 * attached.
	 */
	private int sendLog(){
		getPositionSP();
		int back = -1;
		String imgurl = null;		
		if (mBitmap != null) {
			imgurl = remotePath+"/"+remoteFilename;
		}
		String totalMessage = HttpRequestLogClient.sendLogData(currentOrgid, longitude,
				latitude, "", etMicroBlog.getText().toString(),
				address, imgurl, currentUserKey,currentUsername);

		if (totalMessage == null) {
			back = -1;
		} else {
			JSONObject result;
			try {
				result = new JSONObject(totalMessage);
				if (result.getInt("code") == CODE_SUCCESS) {
					back = 0;
				} else if (result.getInt("code") == CODE_FAILURE) {
					back = -1;
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return back;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// With no photo nothing is added, so the menu does not appear.
		if(mBitmap!=null){
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.photo_menu, menu);
			menu.findItem(R.id.mnuModifyPhoto).setOnMenuItemClickListener(this);
			menu.findItem(R.id.mnuDeletePhoto).setOnMenuItemClickListener(this);
			super.onCreateContextMenu(menu, v, menuInfo);
		}
		
	}
	private ProgressDialog dialog = null;
	/**
	 * Shows a spinner the user can cancel with Back but not by touching outside; the handler
	 * cancels it through the dialog field when a send result arrives.
	 */
	private void getProgressDialog(){
		dialog = new ProgressDialog(WriteMicroBlog.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(getString(R.string.status));
		dialog.setMessage(getString(R.string.processing));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();				
			}
		});
		dialog.show();
	}
	protected void onPause() {
		super.onPause();
		// Pauses and resumes the analytics session together with the activity.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Post is enabled with the normal background only when text is present; otherwise it is
		// disabled and grayed.
		if(etMicroBlog.getText().toString().length()==0){
			btnPost.setEnabled(false);
			btnPost.setBackgroundResource(R.drawable.button_gray);
		}else{
			btnPost.setEnabled(true);
			btnPost.setBackgroundResource(R.drawable.back_button);

		}
	}

}
