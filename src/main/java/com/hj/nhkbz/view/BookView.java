/*
 * Builds and drives one book tile in a shelf page: it inflates the tile layout, draws a cover from
 * a per-state asset with a lesson-range overlay, and shows a delete, download/import or pause
 * panel according to the current mode. Clicks move the mode between unready, importing,
 * downloading and ready, start or pause a MainDownloadThread, open an ExplorerView, or delete
 * local files and flip the stored state through refresh. A ready book opens its lesson list in the
 * activity's flipper through the InitNext background task. The owning Page must be set before any
 * click reaches this listener, since every click branch calls into it.
 */
package com.hj.nhkbz.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.hj.nhkbz.Library;
import com.hj.nhkbz.R;
import com.hj.nhkbz.download.MainDownloadThread;
import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.utils.AnimationLoader;
import com.hj.nhkbz.utils.BookDB;
import com.hj.nhkbz.utils.ButtonSelector;
import com.hj.nhkbz.utils.Check;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.ImgUtil;
import com.hj.nhkbz.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BookView implements View.OnClickListener {	
	/**
	 * Current interaction state; it decides which panel getFocus shows and what each button click
	 * does.
	 */
	public enum Mode {ready,unready,importing,downloading};
	private ImageView book;
	private Page page;
	private Mode mode;
	private Library context;
	private MainDownloadThread downthread;
	private Bitmap numbers;//数字图片资源
	private Bitmap background;//背景图资源
	private ExplorerView explorer;
	private RelativeLayout buttonRL;//按钮布局
	private RelativeLayout pauseRL;
	private RelativeLayout deleteRL;
	private RelativeLayout seekbarRL;
	private View view;
	private SeekBar seekBar;
	private BookInfo bookinfo;
	/**
	 * Stored state values read from BookInfo; the cover asset name embeds the same number.
	 */
	private static final int UNREADY = 0;//该课本尚未下载
	private static final int READY = 1;//该课本已经下载完毕
	/**
	 * Mode is taken from the stored state: 1 gives ready, 0 gives unready, and any other value
	 * leaves mode unset.
	 */
	public BookView(Context context ,BookInfo bookinfo) {
		this.context = (Library) context;
		this.bookinfo = bookinfo;
		if(bookinfo.getState() == READY)
			mode = Mode.ready;
		else if(bookinfo.getState() == UNREADY)
			mode = Mode.unready;
	}
	/**
	 * 初始化书
	 * */
	public void initView() {
		// Every size below is a base value scaled by the screen ratios, e.g. 82 * WRATE for the
		// panel widths, so the tile keeps its proportions on any display.
		view = View.inflate(context, R.layout.book, null);
		view.setBackgroundColor(Color.TRANSPARENT);
		buttonRL = (RelativeLayout) view.findViewById(R.id.book_downimport);
		pauseRL = (RelativeLayout) view.findViewById(R.id.book_pauserl);
		deleteRL = (RelativeLayout) view.findViewById(R.id.book_deleterl);
		seekbarRL = (RelativeLayout) view.findViewById(R.id.book_seekbarrl);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) pauseRL.getLayoutParams();
		rlp.width = (int) (82 * ConstantData.WRATE);
		rlp.height = (int) (36 * ConstantData.HRATE);
		pauseRL.setLayoutParams(rlp);
		rlp = (RelativeLayout.LayoutParams) deleteRL.getLayoutParams();
		rlp.height = (int) (36 * ConstantData.HRATE);
		rlp.width = (int) (82 * ConstantData.WRATE);
		deleteRL.setLayoutParams(rlp);
		Button delbt = (Button) view.findViewById(R.id.book_delete);
		delbt.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.button_delete, R.drawable.button_delete2));
		rlp = (RelativeLayout.LayoutParams) delbt.getLayoutParams();
		rlp.width = (int) (72 * ConstantData.WRATE);
		rlp.height = (int) (26 * ConstantData.HRATE);
		delbt.setLayoutParams(rlp);
		Button button = (Button) view.findViewById(R.id.book_import);
		button.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.import_begin, R.drawable.import_begin2));
		rlp = (RelativeLayout.LayoutParams) button.getLayoutParams();
		rlp.width = (int) (72 * ConstantData.WRATE);
		rlp.height = (int) (26 * ConstantData.HRATE);
		button.setLayoutParams(rlp);
		Button dwbt = (Button) view.findViewById(R.id.book_download);
		dwbt.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.download_ing, R.drawable.download_ing2));
		rlp = (RelativeLayout.LayoutParams) dwbt.getLayoutParams();
		rlp.width = (int) (72 * ConstantData.WRATE);
		rlp.height = (int) (26 * ConstantData.HRATE);
		rlp.setMargins((int)(5 * ConstantData.WRATE), 0, (int)(5 * ConstantData.WRATE), 0);
		dwbt.setLayoutParams(rlp);
		Button pause = (Button) view.findViewById(R.id.book_pause);
		pause.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.import_pause, R.drawable.import_pause2));
		rlp = (RelativeLayout.LayoutParams) pause.getLayoutParams();
		rlp.width = (int) (72 * ConstantData.WRATE);
		rlp.height = (int) (26 * ConstantData.HRATE);
		pause.setLayoutParams(rlp);
		book = (ImageView) view.findViewById(R.id.book_book);
		seekBar = (SeekBar) view.findViewById(R.id.book_seekbar);
		book.setFocusable(true); 
		book.setOnClickListener(this);
		// The asset name joins the edition's ordinal plus one with the state, e.g. ordinal 0 and
		// state 1 give "nce11.png"; if it can't be opened the trace is printed and the image stays
		// empty.
		try (InputStream in = context.getResources().getAssets().open("nce"+(bookinfo.getNCE().ordinal()+1) + bookinfo.getState() +".png")) {
			book.setImageBitmap(
					BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			e.printStackTrace();
		}
		delbt.setOnClickListener(this);
		button.setOnClickListener(this);
		dwbt.setOnClickListener(this);
		pause.setOnClickListener(this);
		// The seek bar only displays download progress, so it takes neither focus nor clicks.
		seekBar.setFocusable(false);
		seekBar.setClickable(false);
		RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams((int)(70 * ConstantData.WRATE), (int)(12 * ConstantData.HRATE));
		seekBar.setLayoutParams(seekBarParams);
	}
	
	/**
	 * Shows the bitmap built by getCover, so getCover must have run first.
	 */
	public void setCover(){
		book.setImageBitmap(background);
	}
	/**
	 * 设置按钮布局位置
	 * */
	public void setButtonPosition(boolean whichVisible){
		if(!whichVisible) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					(int)(82 * ConstantData.WRATE), (int)(35 * ConstantData.HRATE));
			params.leftMargin = ConstantData.width *2/7;
			buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, book.getId());
			buttonParams.addRule(RelativeLayout.BELOW, book.getId());
			buttonParams.topMargin = (int)(11 * ConstantData.WRATE);
			buttonRL.setLayoutParams(buttonParams);
			book.setLayoutParams(params);
		}
		else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonRL.getLayoutParams();
			params.height = (int)(35 * ConstantData.HRATE);
			params.width = (int)(82 * ConstantData.WRATE);
			params.topMargin = (int)(11 * ConstantData.WRATE);
			buttonRL.setLayoutParams(params);
		}
	}
	/**
	 * 获取封面图片
	 * */
	public void getCover() {
			Bitmap b = Bitmap.createBitmap
				((int)(ConstantData.width * ConstantData.BOOKWRATE), 
						(int)(ConstantData.width * ConstantData.BOOKHRATE), Bitmap.Config.ARGB_4444);
			Canvas ca = new Canvas(b);
			try (InputStream in = context.getResources().getAssets().open(
					"nce"+(bookinfo.getNCE().ordinal()+1) + bookinfo.getState() +".png")) {
				ca.drawBitmap
				(ImgUtil.zoomBitmap
						(BitmapFactory.decodeStream(in), 
										b.getWidth(),b.getHeight()), 0, 0, new Paint());
			} catch (IOException e) {
				e.printStackTrace();
			}
			Paint p = new Paint();
			// The overlay is built once and reused, so later covers keep the range drawn the first
			// time.
			if(numbers == null)	getNumberBitmap();
			ca.drawBitmap(numbers,0, 0 , p);
			ca.save(Canvas.ALL_SAVE_FLAG);
			ca.restore();
			background  = b;
	}
	/**
	 * 生成课程编号图片
	 * */
	public void getNumberBitmap(){
		Paint p = new Paint();
		int width =  (int) (ConstantData.width * ConstantData.BOOKWRATE);
		int height = (int) (ConstantData.width * ConstantData.BOOKHRATE);
		numbers = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);	
		Canvas ca = new Canvas(numbers);
		ca.drawBitmap(ImgUtil.lesson, width /20, height / 2, p);
		int digitposition = ImgUtil.drawNum(bookinfo.getFrom(), ca, width/10, height / 2 + 15);
		p.setTextSize(15);//设置短线的大小
		p.setARGB(250, 250, 250, 250);
		p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
		ca.drawText("-",digitposition , height / 2 + 25, p);
		ImgUtil.drawNum(bookinfo.getTo(), ca, digitposition + 10, height / 2 + 15);
		ca.save(Canvas.ALL_SAVE_FLAG);
		ca.restore();
	}
	/**
	 * 获得书的封面图像对象
	 * */
	public ImageView getBook(){
		return book;
	}
	public  void setParent(Page page ){
		this.page = page; 
	}
	public  Page getParent(){
		return page;
	}
	//getView
	public View getView(){
		return view;
	}
	/**
	 * The state is changed first so that getCover picks the asset for the new state; the change is
	 * then saved through BookDB and the mode is set to match. Exceptions reach the caller.
	 */
	public void refresh() throws Exception {
		bookinfo.changeState();
		getCover();
		book.setImageBitmap(background);
		new BookDB(context).update(bookinfo);
		if(bookinfo.getState() == READY)
			mode = Mode.ready;
		else	
			mode = Mode.unready;
	}
	
	/**
	 * Shows the panel for the current mode; importing shows nothing.
	 */
	public void getFocus() {
		switch (mode) {
		case ready:
			appear(deleteRL);
			break;
		case unready:
			appear(buttonRL);
			break;
		case downloading:
			appear(pauseRL);
			if(downthread != null){
				// The download size is treated as a fraction, e.g. 0.456 becomes 45% after the int
				// cast.
				Toast.makeText(context, context.getResources().getString(R.string.downloadProgress)
						+((int)(downthread.getDownloadSize()*100) )+ "%", Toast.LENGTH_SHORT).show();
			}
			break;
		case importing:
			break;
		}
	}
	
	public void loseFocus() {
		disappear(deleteRL);
		disappear(pauseRL);
		disappear(buttonRL);
	}
	
	/**
	 * Animates out only a view that is visible, so hiding all panels in loseFocus is harmless for
	 * ones already gone.
	 */
	public void disappear(View v){
		if(v != null)
			if(v.getVisibility() == View.VISIBLE) {
				v.startAnimation(AnimationLoader.outAnim);
				v.setVisibility(View.GONE);
			}
	}
	
	public void appear(View v){
		v.setVisibility(View.VISIBLE);
		v.startAnimation(AnimationLoader.inAnim);
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.book_book://点击书
			// A ready book opens its lessons; importing (or an unset mode) only shows a toast;
			// unready and downloading hand the click to the page.
			if(getMode() == Mode.ready){
				new InitNext().execute();
			}
			else if(getMode() != Mode.unready && getMode() != Mode.downloading)
				Toast.makeText(context, context.getResources().getText(R.string.beginToImport),Toast.LENGTH_SHORT).show();
			else page.doInClick(v);
			break;
		case R.id.book_download://下载
			loseFocus();
			page.clearSelect();//全局所有书都失去焦点
			switch (mode) {
			case unready:
				if(!Check.checkNet(context)){
					Toast.makeText(context, R.string.netNotAvailable, Toast.LENGTH_SHORT).show();
					break;
				}
				disappear(buttonRL);
				// The tag is set elsewhere and must be an Integer; tags up to 2 download without
				// login, and from 3 a login is needed, so exactly one of the two branches below
				// runs.
				int tag = (Integer) book.getTag();
				if(tag <= 2 || ConstantData.hasLogin) {  
					disappear(buttonRL);
					download();
				}
				if(tag >= 3 && !ConstantData.hasLogin){
					AlertDialog  loginDialog = new AlertDialog.Builder(context).create();
					loginDialog.setMessage(context.getResources().getString(R.string.loginFirst));
					loginDialog.setButton(
							DialogInterface.BUTTON_POSITIVE, 
							context.getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									// Passes this tile to the login dialog so the activity can act
									// on it after login.
									context.showLoginDialog(getBookView());
								}
							});
					loginDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
							context.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {	
								}
							});
					loginDialog.show();
				}
				break;
			default:
				break;
			}
			break;
		case R.id.book_import://导入
			loseFocus();
			page.clearSelect();
			switch (mode) {
			case unready:
				mode = Mode.importing;
				// The mode stays importing until the explorer or another caller changes it through
				// setMode.
				explorer = new ExplorerView(context,null,bookinfo);
				explorer.setBookView(this);
				explorer.show();
				break;
			default:
				break;
			}
			break;
		case R.id.book_delete://删除图书
			// A book that is not ready only has its cover redrawn. For a ready book, the files
			// directly inside its resource folder are deleted, and then the state flips back, also
			// when the folder is empty.
			if(mode != Mode.ready) {getCover();
			book.setImageBitmap(background);}
			else {
			// The folder name joins edition name, from and to, e.g. RESOURCE_DIR/NAME_1_10; only
			// files directly inside are deleted, and listFiles gives null when the path is no
			// readable folder.
			File file = new File(ConstantData.RESOURCE_DIR + "/"+bookinfo.getNCE().name() +"_"+bookinfo.getFrom()+"_"+bookinfo.getTo());
			if(file.exists()){
				File[] files = file.listFiles();
				if(files != null)
					for(File f : files)	f.delete();
			}
			page.clearSelect();
			disappear(deleteRL);
			try {
				refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			break;
		case R.id.book_pause://暂停下载
			// The mode is reset here and again in pause, so the tile is unready even if no thread
			// exists.
			mode = Mode.unready;
			page.clearSelect();
			disappear(seekbarRL);
			disappear(pauseRL);
			pause();
			break;
		}
	}
	
	/**
	 * Each call starts a new thread and gives it this tile.
	 */
	public void download(){
		mode = Mode.downloading;
		downthread = new MainDownloadThread(context,this);
		downthread.start();
	}
	
	/**
	 * Safe to call before any download; the thread is only told to pause if one was started.
	 */
	public void pause(){
		mode = Mode.unready;
		disappear(seekbarRL);
		if(downthread != null)
			downthread.pause();
	}
	
	/**
	 * Falls back to unready only if a download was running, leaving other modes untouched.
	 */
	public void connectFailed() {
		if(mode == Mode.downloading){
			disappear(seekbarRL);
			mode = Mode.unready;
		}
	}
	
	public void resume(){
		mode = Mode.downloading;
		download();
	}
	
	public BookInfo getBookinfo(){return bookinfo;}
	
	public SeekBar getSeekBar(){return seekBar;}
	
	public RelativeLayout getSeekBarRL(){return seekbarRL;}
	
	public void setMode(Mode mode){this.mode = mode;}
	
	public Mode getMode(){return mode;}
	
	public BookView getBookView() {return this;}
	
	public RelativeLayout getButtonRL() {return buttonRL;}
	
	/**
	 * Prepares lesson data off the UI thread, then, on the UI thread, adds the lesson list to the
	 * activity's flipper and flips to it; the progress dialog shown before is dismissed in every
	 * outcome.
	 */
	private class InitNext extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog progressDialog;
		private LessonList lessonlist;
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Loads the selected book's data into ConstantData, which onPostExecute then reads
			// through getList.
			ConstantData.init(getBookinfo());
			context.flipper.setOutAnimation(AnimationLoader.leftout);
			context.flipper.setInAnimation(AnimationLoader.rightin);
			return null;
		}
		@Override
		protected void onPreExecute() {
			progressDialog = new  ProgressDialog(context);
			progressDialog.setMessage(context.getText(R.string.loading));
			progressDialog.show();
			LogUtil.println("InitNext--------onPreExecute");
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Integer result){
			if(lessonlist == null) {
				lessonlist = new LessonList(context);
			}
			// A missing SD card or an empty list ends the task with a toast and no page flip.
			if(!Check.checkSDcard()){
				Toast.makeText(context, R.string.conNotFindSDCard, 1000).show();
				progressDialog.dismiss();
			}
			else if(ConstantData.getList().size() == 0) {
				Toast.makeText(context, R.string.listFileDamaged, 1000).show();
				progressDialog.dismiss();
			} else {
				lessonlist.setData(ConstantData.getList());
				// Tag 1 marks the lesson-list page inside the flipper.
				lessonlist.getView().setTag(1); 
				try {
					context.flipper.addView(lessonlist.getView());
				}catch (IllegalStateException e) {
					e.printStackTrace();}
				context.flipper.showNext();
				progressDialog.dismiss();
				super.onPostExecute(result);
			}
		}
	}
}
