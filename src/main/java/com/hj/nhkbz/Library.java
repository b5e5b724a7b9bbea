/*
 * Shows the book library screen and runs the app's network side tasks around it. onCreate records
 * screen-size ratios in ConstantData, shows a welcome layout and starts Init, which reads or seeds
 * the book database, builds the pages and shelf background off the UI thread, then installs the
 * library layout. Once that layout is up it checks for an update, posts usage statistics and tries
 * auto-login. Login, registration, "about" and recommended-app screens replace the content view,
 * and the moreApp, about and register flags tell onKeyDown which screen Back must leave. Login
 * state lives in ConstantData.hasLogin and in the "DownloadSettings" preferences, which several
 * tasks read and write.
 */
package com.hj.nhkbz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hj.nhkbz.download.DownloadProgressListener;
import com.hj.nhkbz.download.FileDownloader;
import com.hj.nhkbz.structure.AppInfo;
import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.utils.AES;
import com.hj.nhkbz.utils.AnimationLoader;
import com.hj.nhkbz.utils.BookDB;
import com.hj.nhkbz.utils.Check;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.ImgUtil;
import com.hj.nhkbz.utils.LogUtil;
import com.hj.nhkbz.view.BookView;
import com.hj.nhkbz.view.LyricList;
import com.hj.nhkbz.view.Page;
import com.hj.nhkbz.view.RecommendAdapter;
import com.hj.nhkbz.view.RegisterView;
import com.hj.nhkbz.view.WorkSpace;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书库界面类
 * 显示在书库界面的所有书籍，可以进行下载、分享等操作
 * 另外有一些其他功能，例如更多应用、关于我们、注册等
 */
public class Library extends Activity {
	//工作区布局，页面跳转工具
	public ViewFlipper flipper;
	//指示图片
	private ImageView[] points = new ImageView[ConstantData.pageCount];
	//书库页面数
	private Page[] pages=new Page[ConstantData.pageCount];
	//工作区类，用于页面滑动
	private WorkSpace workspace;
	/**
	 * Shelf background composed by getBackground during Init; initView reads it, so initView must
	 * run after Init's background work.
	 */
	private Bitmap background;
	/**
	 * Inflated library layout; stays null until Init.onPostExecute runs, so the Back handler and
	 * the overlay screens fall back to welcomeRL while it is null.
	 */
	private  View view;
	private  View recommendView;
	private RelativeLayout welcomeRL;
	/**
	 * Set in the recommended-apps branch when the display is 240 dpi and passed to
	 * RecommendAdapter.
	 */
	private boolean high_density = false;
	private ListView listView;
	private RelativeLayout recommend_progressBar;
	/**
	 * Kept so login and logout code can retitle the third menu item (index 2, id 3) between login
	 * and quit.
	 */
	public Menu menu;
	/**
	 * moreApp, about and register record which overlay screen is showing; onKeyDown checks them in
	 * that order before handling the library's own flipper.
	 */
	private boolean moreApp=false;
	private boolean about = false;
	private boolean register = false;
	public RegisterView registerView;
	private Context context;
	private EditText user;
	int width,height;
	private EditText pwd;
	private CheckBox remember;
	/**
	 * Preference file name and keys shared by login, auto-login, statistics and the open-count
	 * prompt.
	 */
	private final String STORE_NAME = "DownloadSettings";
	private final String USER_NAME = "user_name";
	private final String USER_ID= "user_id";
	private final String PASSWORD = "password";
	private final String REMEMBER = "remember";
	private final String AUTOLOGIN= "autologin";
	private final String OPEN_TIMES="openTimes";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands uncaught errors to the analytics agent, before any other setup runs.
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		context=this;
		//获得屏幕尺寸
		height = getWindowManager().getDefaultDisplay().getHeight();
		width = getWindowManager().getDefaultDisplay().getWidth();
		ConstantData.width=width;
		ConstantData.height = height;
		//wrate和hrate分别为宽度和高度与标准值（320*480）之间的比率
		ConstantData.WRATE = width / 320f;
		ConstantData.HRATE = height / 480f;
		// Each new activity starts logged out; autoLogin at the end of Init may set this back to
		// true.
		ConstantData.hasLogin=false;
		//判断SD卡状态，不存在SD卡通知用户
		if(!Check.checkSDcard())
			Toast.makeText(this, R.string.conNotFindSDCard, 1000).show();
		//welcomeRL为欢迎界面初始布局
		welcomeRL=new RelativeLayout(this);
		welcomeRL.setBackgroundResource(R.drawable.about_background);
		setContentView(welcomeRL);
		//开始加载书库数据
		new Init().execute();
	}

	/**
	 * background为书库的背景图片，由书架小图拼接而成，迎合屏幕尺寸
	 * 书架分为上下两排，在此合成为同一张
	 * @return 合成后的背景图
	 */
	public Bitmap getBackground(){
		//缩放后的书库背景，用于确定合成图的高度
		Bitmap shelf2=ImgUtil.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.library_back),
				width, height-height*45/480);
		Bitmap bitmap = Bitmap.createBitmap(width,shelf2.getHeight(),Bitmap.Config.ARGB_4444);
		//书架单元格尺寸
		Bitmap shelf = ImgUtil.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.library_shelf), width*11/40, width*11/200);
		//创建一个画笔，将小图合成大图，位置大小和屏幕适配
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		// Three tiles per row, at x = width*3/80, width*57/160 and width*27/40 (18, 171 and 324 on
		// a 480-wide screen); the top row sits at height/9 and the bottom row at 2/5 of the
		// height, each moved down by BOOKHRATE*width.
		canvas.drawBitmap(shelf, width * 3/ 80, height/9+ConstantData.BOOKHRATE*width, paint);
		canvas.drawBitmap(shelf, width * 57/ 160, height/9+ConstantData.BOOKHRATE*width, paint);
		canvas.drawBitmap(shelf, width * 27/ 40, height/9+ConstantData.BOOKHRATE*width, paint);
		canvas.drawBitmap(shelf, width * 3/ 80, height*2/5+ConstantData.BOOKHRATE*width, paint);
		canvas.drawBitmap(shelf, width * 57/ 160, height*2/5+ConstantData.BOOKHRATE*width, paint);
		canvas.drawBitmap(shelf, width * 27/ 40, height*2/5+ConstantData.BOOKHRATE*width, paint);
		canvas.save(Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
		canvas.restore();
		return bitmap;
	}

	/**
	 * 在当前view上添加workspace，用于页面间切换
	 * @param view 当前View
	 */
	public void initView(View view) {
		// Wires the inflated library layout to the pages Init created; Init.onPostExecute calls it
		// after every page's initView, so pages[] must already be filled.
		flipper = (ViewFlipper) view.findViewById(R.id.main_flipper);
		workspace = (WorkSpace) view
				.findViewById(R.id.library_workspace);
		//工作区滑动后，小圆点切换，对应于滑动切换页面
		workspace.setOnWorkSpaceChangedListener(new WorkSpace.OnWorkSpaceChanged() {
			@Override
			public void onChanged(int screen) {
				for (int i = 0; i < ConstantData.pageCount; i++)
					points[i].setBackgroundResource(R.drawable.point_off);
				points[screen].setBackgroundResource(R.drawable.point_on);
			}
		});
		((RelativeLayout) view.findViewById(R.id.library_title))
		.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int) (45*ConstantData.HRATE)));
		for (int i = 0; i < ConstantData.pageCount; i++) {
			//将每一页的布局都添加在workspace上
			workspace.addView(pages[i], width, height);
		}
		//获得背景布局，如果背景图片不为空，设置背景图片
		ImageView back = (ImageView) view.findViewById(R.id.library_background);
		if (background != null)
			back.setImageBitmap(background);
		else
			back.setImageBitmap(background);
		back.setBackgroundResource(R.drawable.library_back);
		//设置好下方的小圆点
		points[0] = (ImageView) view.findViewById(R.id.library_point1);
		points[1] = (ImageView) view.findViewById(R.id.library_point2);
		view.findViewById(R.id.library_point3).setVisibility(View.GONE);
		view.findViewById(R.id.library_point4).setVisibility(View.GONE);
		points[workspace.getCurScreen()].setBackgroundResource(R.drawable.point_on);
		//为progressbar设置参数
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 260*width/320;
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.library_progressbar);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		// Progress bar side is 40 units of the 320 standard width, e.g. 60 pixels when WRATE is
		// 1.5.
		params.height = (int)(40 * ConstantData.WRATE);
		params.width = (int)(40 * ConstantData.WRATE);
		progressBar.setLayoutParams(params);
	}
	
	/**
	 * 统计数据
	 */
	public void statistics() {
		// Only posts when a network is present; called from background threads (Statistics,
		// VerifyThread, the post-register thread) because it does blocking I/O.
		if(Check.checkNet(getLibrary())) {
			String macInfo = Check.getLocalMacAddress(this);
			getHttpPostResponse(Check.getSystemInfo(), macInfo);
		}
	}

	 /**
	  * 以Post方式向服务器发送数据，用于统计使用情况
	  * @param phoneInfo 手机信息
	  * @param macInfo	MAC地址
	  * @return 始终为null
	  */
	public String getHttpPostResponse(String phoneInfo,String macInfo){
		// Builds a form-encoded body from stored login data, device info and network type, posts
		// it and only logs the reply; every exception is caught and logged, so callers never see a
		// failure.
		try {
			SharedPreferences sp =
				 context.getSharedPreferences(STORE_NAME,Context.MODE_PRIVATE);
			 String user=sp.getString(USER_NAME, null);
			 String userid=sp.getString(USER_ID,null);
			 StringBuilder sBuffer = new StringBuilder("rnd=1");
			 // The user fields are added when either stored value exists; only the user name is
			 // URL-encoded, userid is appended as stored.
			 if(user != null || userid!=null) {
				 sBuffer.append("&user=");
					try {
						sBuffer.append(URLEncoder.encode(user, "UTF-8"));
					}catch(UnsupportedEncodingException u) {
						u.printStackTrace();
						// Falls back to the platform default encoder if UTF-8 is reported
						// unsupported.
						sBuffer.append(URLEncoder.encode(user));
					}
					sBuffer.append("&userid=");
					sBuffer.append(userid);
				}
			sBuffer.append("&mac=");
			sBuffer.append(macInfo);
			sBuffer.append("&phonename=");
			sBuffer.append(phoneInfo);
			sBuffer.append("&ostype=1");
			sBuffer.append("&apptype=");
			sBuffer.append(ConstantData.APPTYPE);
			sBuffer.append("&nettype=");
			sBuffer.append(Check.getNetType(context));
			sBuffer.append("&source=");
			sBuffer.append("YOUR_APP_ALIAS");
			
			String postLog=sBuffer.toString();
			LogUtil.i("postLog=========",postLog);
			
			HttpURLConnection connection = null;
			try{
				String  path ="http://stats.example/app/api/client_Utility.ashx?";
				URL postUrl = new URL(path);
				//从指定URL取得一个新的URLConnection对象，并设置相应参数
				connection = (HttpURLConnection)postUrl.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.connect();

				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				// writeBytes sends one byte per char, so the body is only correct for characters
				// that fit in a byte, which is why the user name is URL-encoded.
				out.writeBytes(postLog);//将要传递的数据写入数据输出流
				out.flush();//输出缓存
				out.close();//关闭数据输出流

				// The reply body is read in full only so it can be logged.
				byte[] buffer = readInputStream(connection.getInputStream());

				LogUtil.i("postLog=========","value="+new String(buffer));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection is released in finally whether the post or read succeeded or
				// threw.
				if (connection != null)
					connection.disconnect();
			}
		}catch(Exception e){
			LogUtil.e("error", e.toString());
		}		
		return null;
	}
	
	/**
	 * Copies the stream into memory in 16 KiB chunks until read returns -1, then closes both
	 * streams; an empty stream yields a zero-length array.
	 */
	public byte[] readInputStream(InputStream inputStream) throws Exception{  
	    byte[] buffer = new byte[1024*16];  
	    int len = 0;  
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();  
	    while((len = inputStream.read(buffer)) != -1){  
	        bos.write(buffer, 0, len);  
	    }  
	    bos.close();  
	    inputStream.close();
	    return bos.toByteArray();  
	}
	
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {		  
			// Every Back press is consumed (result stays true); other keys go to the default
			// handler.
			boolean result = true;
			if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键被单击
				// Overlay screens are closed first, in the order more apps, about, register,
				// returning to the library view or, before Init finishes, to the welcome layout.
				if (moreApp) {//如果更多应用界面存在，则关闭显示
					if(view == null) {
						setContentView(welcomeRL);
					}else{
						setContentView(view);
					}
					moreApp = false;
				}else if(about) {//如果“关于”界面存在，则关闭显示
					if(view == null) {
						setContentView(welcomeRL);
					}else{
						setContentView(view);
					}
					about = false;
				}else if(register) {//如果“注册”界面存在，则关闭显示
					if(registerView != null){
						//如果此时显示的是第一部分布局(显示账号等)，则单击返回键时直接显示书库界面
						if(registerView.getCurrentChildId() == 0) {
							if(view == null) {
								setContentView(welcomeRL);
							}else{
								setContentView(view);
							}	
							register = false;
						}else{//如果此时显示的是第二部分布局，则单击返回键时显示第一部分布局
							// Reverse animations are set just for this step, then the forward pair
							// is restored so the next forward move in RegisterView slides the
							// usual way.
							registerView.vf.setInAnimation(AnimationLoader.leftin);
							registerView.vf.setOutAnimation(AnimationLoader.rightout);
							if(registerView.getCurrentChildId() == 1) {
								registerView.vf.setDisplayedChild(0);
							}else{
								registerView.vf.setDisplayedChild(1);
							}
							registerView.vf.setInAnimation(AnimationLoader.rightin);
							registerView.vf.setOutAnimation(AnimationLoader.leftout);
						}
					}
				}else if (flipper!=null&&flipper.getChildCount() == 1) {
					new AlertDialog.Builder(this)
					.setMessage(R.string.sureQuit)
					.setPositiveButton(R.string.Confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).setNegativeButton(R.string.Cancel, null).show();
				} else if(flipper!=null&&flipper.getChildCount() == 2) {
					flipper.setInAnimation(AnimationLoader.leftin);
					flipper.setOutAnimation(AnimationLoader.rightout);
					flipper.showPrevious();
					// The second child is removed after showPrevious so the flipper returns to one
					// child and the next Back offers to quit.
					flipper.removeViewAt(1);
				}else if(flipper!=null&&flipper.getChildCount() == 3){
					((LyricList)flipper.getChildAt(2)).goBack();
				}
			}else
				result = super.onKeyDown(keyCode, event);
			return result;
		}
	
	 //菜单项的设置
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		  this.menu = menu;
		  MenuItem item;
		  // Item ids 1 to 4 are the cases in onMenuItemSelected; id 3 is the third item, which the
		  // login code reaches as menu.getItem(2).
		  item = menu.add(0, 1, 1, R.string.about);
		  item.setIcon(R.drawable.about);
		  item = menu.add(0, 2, 2, R.string.moreApp);
		  item.setIcon(R.drawable.more_app);
		  // Item 3 is built as login or quit from the current login flag; after that it is
		  // retitled in place by the login, logout and register code.
		  if (!ConstantData.hasLogin) {
			   item = menu.add(0, 3, 3, R.string.login);
			   item.setIcon(R.drawable.login_icon);
		  } else {
			   item = menu.add(0, 3, 3, R.string.quit);
			   item.setIcon(R.drawable.exit_menu);
		  }
		  item = menu.add(0, 4, 4, R.string.share);
		  item.setIcon(R.drawable.icon_share);
		  return true;
	 }

	 @Override
	 public boolean onMenuItemSelected(int featureId, MenuItem item) {
		 //根据所按下的菜单选择显示响应界面
		  switch (item.getItemId()) {
		  case 1:
			  about = true;
			  // The local view shadows the field, so the touch listener uses Library.this.view to
			  // get back to the library layout.
			  View view = View.inflate(this, R.layout.about_us, null);
			   setContentView(view);
			   //为“关于”页面设置监听事件，看单击返回
			   view.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						setContentView(Library.this.view);
						about = false;
						return false;
					}
			   });
			   TextView version = (TextView) view.findViewById(R.id.copyright_version);
			   PackageManager manager=getLibrary().getPackageManager();
			   try {
				  PackageInfo info = manager.getPackageInfo(getLibrary().getPackageName(),0);
				  version.setText(getResources().getString(R.string.version) + info.versionName);
			   } catch (PackageManager.NameNotFoundException e1) {
				  e1.printStackTrace();
			   }
			   RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) version.getLayoutParams();
			   // The version text is placed at 2/5 of the screen height.
			   params.topMargin = height * 2 / 5;
			   version.setLayoutParams(params);
		   break;
		  case 2:
			  moreApp = true;
			  // The recommended-apps layout is inflated once and reused; the app list is fetched
			  // again on every visit.
			  if (recommendView == null) {
				  //初始化列表界面
				   recommendView = View.inflate(this, R.layout.recommend_more, null);
				   listView = (ListView) recommendView.findViewById(R.id.recommend_listView);
				   recommend_progressBar = (RelativeLayout) recommendView.findViewById(R.id.recommend_progressBar);
			   }
			   DisplayMetrics dm = new DisplayMetrics();
			   getWindowManager().getDefaultDisplay().getMetrics(dm);
			   if (dm.densityDpi == 240)
				   high_density = true;
			   if (Check.checkNet(this)) {
				    //有网络才显示推荐列表
				    new GetAppThread().execute();
			   } else {
				    Toast.makeText(this, R.string.netNotAvailable, Toast.LENGTH_SHORT).show();
			   }
			   setContentView(recommendView);
		   break;
		  case 3:
			   // Logging out clears the flag, turns item 3 back into login and stores AUTOLOGIN
			   // false so the next start does not sign in.
			   if (ConstantData.hasLogin) {
				    Toast.makeText(this, R.string.quitSuccess, Toast.LENGTH_SHORT).show();
				    item.setTitle(getResources().getString(R.string.login));
				    item.setIcon(R.drawable.login_icon);
				    ConstantData.hasLogin = false;
				    SharedPreferences settings = context.getSharedPreferences(STORE_NAME,Context.MODE_PRIVATE); 
				    SharedPreferences.Editor prefEditor = settings.edit();
					prefEditor.putBoolean(AUTOLOGIN, false);
					prefEditor.commit();
			   } else {
				    // AUTOLOGIN is stored as true when the dialog opens, before the user submits
				    // or any verification happens.
				    showLoginDialog(null);
				    SharedPreferences settings = context.getSharedPreferences(STORE_NAME,Context.MODE_PRIVATE); 
				    SharedPreferences.Editor prefEditor = settings.edit();
					prefEditor.putBoolean(AUTOLOGIN, true);
					prefEditor.commit();
			   }
		   break;
		  case 4:
			   shareTo(getResources().getString(R.string.shareTo));
		   break;
		  }
		  return super.onMenuItemSelected(featureId, item);
	 }
	 
	private void shareTo(String title){  
		// Opens the system chooser for a plain-text share of the given text; used by menu item 4
		// and by the open-count prompt.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
		intent.putExtra(Intent.EXTRA_TEXT, title);  
		intent.setType("text/plain");  
		startActivity(Intent.createChooser(intent,getResources().getString(R.string.whereToShare))); 
	}
	
	/**
	 * Signs in at startup from stored credentials; Init.onPostExecute calls it after the library
	 * layout is installed.
	 */
	public void autoLogin() {
		//从程序内部存储中提取数据
		SharedPreferences sp = context.getSharedPreferences(STORE_NAME,Context.MODE_PRIVATE);
		// "#" is the default for a missing key, so a missing password or user name skips
		// auto-login.
		String pwd = sp.getString(PASSWORD, "#");
		pwd = AES.decryptHexStr(pwd, ConstantData.password);
		String user = sp.getString(USER_NAME, "#");
		Boolean remember = sp.getBoolean(REMEMBER, false);
		Boolean autologin = sp.getBoolean(AUTOLOGIN, true);
		// Needs REMEMBER and AUTOLOGIN both true plus a stored user and password; "true" is passed
		// as the remember argument so VerifyThread stores the password again, and the null
		// BookView means no download follows.
		if (remember&&autologin&&!"#".equals(pwd)&&!"#".equals(user)) {
			//如果存有记住密码信息，进行登录
			new VerifyThread(null).execute(user, pwd, "true");
		}
	}

	public void showLoginDialog(BookView bookview) {
		// The BookView is kept in a field so the login button can pass it on to VerifyThread; null
		// means no book is waiting.
		this.bookview = bookview;
		SharedPreferences settings = context.getSharedPreferences(STORE_NAME,
				Context.MODE_PRIVATE);
		AlertDialog dlg = new AlertDialog.Builder(context).create();
		View view = View.inflate(context, R.layout.login_dialog, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (300 * ConstantData.WRATE),
				(int) (300 * ConstantData.HRATE)));
		// The input fields are also stored as activity fields; VerifyThread later reads the
		// remember box from them.
		user = (EditText) view.findViewById(R.id.login_userid);
		pwd = (EditText) view.findViewById(R.id.login_password);
		remember = (CheckBox) view.findViewById(R.id.login_remember_info);
		dlg.setView(view);
		// 将存储在程序内部的数据提取到输入框
		user.setText(settings.getString(USER_NAME, ""));
		// The saved password is decrypted and filled in only when REMEMBER was stored as true.
		if (settings.getBoolean(REMEMBER, false)) {
			pwd.setText(AES.decryptHexStr(settings.getString(PASSWORD, ""),
					ConstantData.password));
			remember.setChecked(settings.getBoolean(REMEMBER, false));
		}
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Setting the dialog's private mShowing flag to true before dismiss makes the
					// dismiss really close the dialog; the login button clears this flag for the
					// same reason.
					try {
						Field field = dialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
				return false;
			}
		});
		dlg.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.login),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 阻止对话框关闭，待输入校验通过后再关闭
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						String userid = user.getText().toString();
						String password = pwd.getText().toString();
						String isRemember = remember.isChecked() ? "true"
								: "false";
						if (userid.equals("")) {
							Toast.makeText(context, R.string.noUserName,
									Toast.LENGTH_SHORT).show();
						} else if (password.equals("")) {
							Toast.makeText(context, R.string.noPassword,
									Toast.LENGTH_SHORT).show();
						} else {
							// The title progress bar shows until VerifyThread.onPostExecute hides
							// it.
							getLibrary()
									.findViewById(R.id.library_progressbar)
									.setVisibility(View.VISIBLE);
							new VerifyThread(Library.this.bookview).execute(userid,
									password, isRemember);
							// Input is valid, so mShowing is set back to true and the dialog is
							// closed by hand.
							try {
								Field field = dialog
										.getClass()
										.getSuperclass()
										.getDeclaredField(
												"mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					}
				});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.register),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The register view is created once and reused; setRegisterState tells
						// onKeyDown that Back must leave or step through it.
						if (registerView == null)
							registerView = new RegisterView(getLibrary());
						setContentView(registerView.getView());
						setRegisterState(true);
						try {
							Field field = dialog
									.getClass()
									.getSuperclass()
									.getDeclaredField(
											"mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});
		dlg.show();
	}
	
	private BookView bookview;
	/**
	 * Called after a successful registration: returns to the library, marks the user logged in and
	 * switches menu item 3 to quit.
	 */
	public void loginAfterRegister(String name) {
		setContentView(view);
		register = false;
		ConstantData.hasLogin = true;
		if(menu != null) {
			menu.getItem(2).setTitle(R.string.quit);
			menu.getItem(2).setIcon(R.drawable.exit_menu);
		}
		Toast.makeText(context, R.string.loginSuccess, Toast.LENGTH_SHORT).show();
		// Preferences are written and statistics posted on a separate thread because statistics
		// does network I/O; USER_ID and PASSWORD are cleared and REMEMBER set false, so auto-login
		// will not run until a normal login stores a password.
		new Thread() {
			@Override
			public void run() {
				SharedPreferences settings = context.getSharedPreferences(STORE_NAME,Context.MODE_PRIVATE); 
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putString(USER_NAME, name);
				prefEditor.putString(USER_ID,null);
				prefEditor.putBoolean(REMEMBER, false);
				prefEditor.putBoolean(AUTOLOGIN, true);
				prefEditor.putString(PASSWORD, null);
				prefEditor.commit();
				statistics();
			}
		}.start();
	}

	/**
	 * @功能：创建并执行验证线程
	 */
	public class VerifyThread extends AsyncTask<String , Integer, Integer> {
		/**
		 * Book whose download resumes after a successful login; null for auto-login and plain menu
		 * login.
		 */
		BookView bookview;
		private VerifyThread(BookView bookview) {
			this.bookview = bookview;
		}
		
		//0表示密码错误，1表示登录验证通过，2表示链接超时， 3表示连接失败
		@Override
		protected Integer doInBackground(String... params) {
			// Parameters are user name, password and "true" or "false" for remembering the
			// password, in that order.
			String userName = params[0];
			String userPwd = params[1];
			String isRemember = params[2];
			int result = 0;
			try {
				// An empty reply body is a rejected login and leaves result at 0; any other body
				// is taken as the user id.
				String userId = verifyAccount(userName, userPwd);
				if (!userId.equals("")) {
					// 验证通过，密码有效
					SharedPreferences settings = context.getSharedPreferences(STORE_NAME,Context.MODE_PRIVATE); 
					SharedPreferences.Editor prefEditor = settings.edit();
					if (isRemember.equals("true")) {
						// The password is stored AES-encrypted with ConstantData.password only
						// when remembering is asked for.
						prefEditor.putString(PASSWORD, AES.encryptHexStr(userPwd, ConstantData.password));
					}
					// The remember box is null when no login dialog has been shown yet, e.g.
					// during auto-login, so REMEMBER is then kept true.
					if (remember == null) {
						prefEditor.putBoolean(REMEMBER, true);
					} else {
						prefEditor.putBoolean(REMEMBER, remember.isChecked());
					}
					prefEditor.putString(USER_NAME, userName);
					prefEditor.putBoolean(AUTOLOGIN, true);
					prefEditor.putString(USER_ID, userId);
					prefEditor.commit();	
					ConstantData.hasLogin = true;
					result = 1;
					// Statistics are posted right after login so the post carries the new user and
					// user id.
					statistics();
				}
			} catch (ConnectTimeoutException e1) {
				result = 2;
				e1.printStackTrace();
			} catch (Exception e) {
				result = 3;
				e.printStackTrace();
			}
			return result;
		}
		
		// 返回用户id，为空表示验证未通过
		private String verifyAccount(String userName, String userPwd)throws Exception  {
			// Connect and read timeouts are both 5 seconds.
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,5000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
			HttpPost httpPost = new HttpPost(ConstantData.VERIFY_ACCOUNT_URL);
			//将参数封装到map里面
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("uid", userName);
			paramsMap.put("pwd", userPwd);

			//将统一写法的参数，存放到集合里面，然后循环的取出
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			//迭代器进行循环
			Set<Map.Entry<String, String>> entrySet = paramsMap.entrySet();
			for (Map.Entry<String, String>  mapEntry : entrySet) {
				paramsList.add(new BasicNameValuePair(mapEntry.getKey(), mapEntry.getValue()));
			}
			//包装好请求参数，然后提交给服务器端
			HttpEntity  postEntity = new UrlEncodedFormEntity(paramsList, "UTF-8");
			httpPost.setEntity(postEntity);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			// 出错的应答不是用户id
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException("server response " + httpResponse.getStatusLine().getStatusCode());
			//得到返回相应实体
			HttpEntity entity = httpResponse.getEntity();
			InputStream is = entity.getContent();
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String s;
			// Lines are joined without separators, so a multi-line reply becomes one string.
			while ((s = br.readLine()) != null){
				sb.append(s);
			}
			br.close();
			is.close();
			return sb.toString();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The library progress bar may not be on screen, e.g. while the register view is
			// shown, so any failure to hide it is ignored.
			try {
				getLibrary().findViewById(R.id.library_progressbar)
						.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
			}
			switch (result) {
			case 0:// password invalid
				Toast.makeText(context, R.string.passwordWrong,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:// verify success
				// The success toast and menu retitle happen only after the options menu has been
				// created.
				if (menu != null) {
					Toast.makeText(context, R.string.loginSuccess,
							Toast.LENGTH_SHORT).show();
					menu.getItem(2).setTitle(R.string.quit);
					menu.getItem(2).setIcon(R.drawable.exit_menu);
				}
				// A waiting book hides its button area and starts its download as soon as login
				// succeeds.
				if(bookview != null) {
					bookview.disappear(bookview.getButtonRL());
					bookview.download();
				}
				break;
			case 2:// connect time out
				Toast.makeText(context, R.string.linkTimeOut,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:// connect failed
				Toast.makeText(context, R.string.connectFailed,
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.onPostExecute(result);
		}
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
	protected void onDestroy() {
		// Each created page is paused when the activity is destroyed; pages stay null if Init
		// never reached doInBackground.
		for(int i=0;i<ConstantData.pageCount;i++){
			if(this.pages!=null&&this.pages[i]!=null)
				this.pages[i].pause();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// flipper and workspace are both set in initView, so workspace is usable whenever flipper
		// is non-null.
		if(flipper!=null){
			// A third flipper child is a LyricList, which is paused when the activity stops.
			if(flipper.getChildAt(2)!=null)
				((LyricList)flipper.getChildAt(2)).pause();
			workspace.saveCurrentScreen();
		}
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * @功能：创建并执行获得推荐应用线程
	 */
	public class GetAppThread extends AsyncTask<Void , Void, List<AppInfo>>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list's progress area shows while the request runs and is hidden again in
			// onPostExecute.
			recommend_progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				// Connect and read timeouts are 10 seconds each.
				httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);   
				httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);  
				HttpPost post = new HttpPost("http://stats.example/app/api/mobile_Utility.ashx?");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("action", "get_more_app"));
				nvps.add(new BasicNameValuePair("alias","YOUR_APP_ALIAS"));  
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				HttpResponse response = httpclient.execute(post);
				HttpEntity entity = response.getEntity();
				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
				StringBuilder sb = new StringBuilder();
				try {
					String line = "";
					while ((line = in.readLine()) != null) {
						// Lines are kept with newline separators before the whole body is parsed
						// as a JSON array.
						sb.append(line + "\n");
					}
				}catch(IOException e) {
					e.printStackTrace();
				}finally {
					in.close();
				}
				String value = sb.toString();
				LogUtil.println(value);
				JSONObject jsonObject;
				try {
				    JSONArray jsonArray = new JSONArray(value);  
				    List<AppInfo> recomApp = new ArrayList<AppInfo>();  
				    // Each array element must have all six string keys; a missing key throws, the
				    // whole list is dropped and null is returned.
				    for(int i=0;i<jsonArray.length();i++){  
				        AppInfo app = new AppInfo(); 
				        jsonObject=jsonArray.getJSONObject(i);  
				        app.setAppName(jsonObject.getString("appname"));
				        app.setAppIcon(jsonObject.getString("appicon"));
				        app.setDesc(jsonObject.getString("desc"));
				        app.setVer(jsonObject.getString("ver"));
				        app.setDownUrl(jsonObject.getString("downurl"));
				        app.setLinkUrl(jsonObject.getString("linkurl"));
				        recomApp.add(app);
				    } 
				    return recomApp;
				}catch(JSONException e) {
					LogUtil.e("error", e.toString());
				}catch(Exception e) {
					LogUtil.e("error", e.toString());
				}
			} catch (Exception e) {
				LogUtil.e("error", e.toString());
			}
			// null means the request or parsing failed; onPostExecute then shows the
			// network-unavailable toast instead of a list.
			return null;  
	    }
		@Override
		protected void onPostExecute(List<AppInfo> recomApp) {
			super.onPostExecute(recomApp);
			recommend_progressBar.setVisibility(View.GONE);
			if(recomApp != null) {
				listView.setAdapter(new RecommendAdapter(Library.this, recomApp, listView, high_density));
			} else {
				Toast.makeText(Library.this, R.string.netNotAvailable, 1000).show();
			}
		}
	}
	
	/**
	 * @功能：创建并执行程序工作初始化线程
	 */
	public class Init extends AsyncTask<Void, Void, Integer>{
		/**
		 * Database helper and the per-page book lists; books[i] feeds pages[i].
		 */
		BookDB bookdb;
		LinkedList<BookInfo>[ ]books;
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			//第一次运行则显示正在加载
			bookdb = new BookDB(getLibrary());
			books=bookdb.read();
			// An empty first page list counts as a first run; doInBackground then seeds the
			// database with putData.
			if(books[0].size()==0) {
				progressDialog = new ProgressDialog(getLibrary());
				progressDialog.setMessage("初次启动程序，正在加载中...");
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			//根据参数标记设置其类型编号，并截取参数名称
			for(int i=0;i<ConstantData.PARAMETERS_LE;i++){
				if(ConstantData.PARAMETERS[i].contains("#shuangyu")){
					ConstantData.PARAMETERS_NUM[i]=2;
					ConstantData.PARAMETERS_EN[i]=ConstantData.PARAMETERS[i].substring(1, ConstantData.PARAMETERS[i].indexOf("#"));
				}else if(ConstantData.PARAMETERS[i].contains("#lrc")){
					ConstantData.PARAMETERS_NUM[i]=3;
					ConstantData.PARAMETERS_EN[i]=ConstantData.PARAMETERS[i].substring(1, ConstantData.PARAMETERS[i].indexOf("#"));
				}else if(ConstantData.PARAMETERS[i].equals("*exercise")){
					ConstantData.PARAMETERS_NUM[i]=4;
					ConstantData.PARAMETERS_EN[i]=ConstantData.PARAMETERS[i].substring(1, ConstantData.PARAMETERS[i].length());
				}else{
					ConstantData.PARAMETERS_NUM[i]=1;
					ConstantData.PARAMETERS_EN[i]=ConstantData.PARAMETERS[i].substring(1, ConstantData.PARAMETERS[i].length());
				}
			}
			ImgUtil.loadNumbers(context, width, height);
			//初始化书库内容，如果数据库为空则执行放置数据
			if(books[0].size()==0)
				books=bookdb.putData();
			// Pages are built and their covers loaded here, off the UI thread; their views are set
			// up in onPostExecute.
			for(int i=0;i<ConstantData.pageCount;i++){
				pages[i]=new Page(getLibrary(),null,books[i]);
				pages[i].getCover();
			}
			AnimationLoader.load(getLibrary());
			//初始化背景
			 background= getBackground();
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			//添加页面布局，关联好数据，关联触摸事件
			view=View.inflate(getLibrary(), R.layout.library, null);
			for(int i=0;i<ConstantData.pageCount;i++){
				pages[i].initView();
				pages[i].setCover();
			}
			initView(view);
			getLibrary().setContentView(view);
			//释放资源
			ImgUtil.releaseImg();
			//有网络则检查更新，并执行统计
			if(Check.checkNet(getLibrary()))
				new CheckUpdate().execute();
			new Statistics().execute();
			if(progressDialog!=null)
				progressDialog.dismiss();
			super.onPostExecute(result);
			 // Auto-login runs last, once the library layout and its progress bar exist.
			 autoLogin();
		}	
	}
	
	/**
	 * @功能：创建并执行检查应用更新线程
	 */
	public class CheckUpdate extends AsyncTask<Void, Void, Integer>{
		/**
		 * Filled from the server's "url" field and handed to UpdateThread when the user accepts.
		 */
		String downloadURL="";
		float newVersion;
		float currentVersion;
		@Override
		protected Integer doInBackground(Void... params)  {
			URI uri = null;
			URL url;
			try {
				url = new URL(ConstantData.CHECK_URL);
				// If the check URL fails to parse, both errors are ignored and uri stays null.
				uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);  
			} catch (MalformedURLException e) {
			} catch (URISyntaxException e) {
			}   	
			String result="";
			HttpGet get = new HttpGet(uri);
			try {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,	3*1000);
				HttpClient client= new DefaultHttpClient(httpParams);
				HttpResponse response =client.execute(get);
				// Any non-200 reply leaves result empty, the JSON parse below fails and the task
				// returns 0.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result=EntityUtils.toString(response.getEntity());
				}
				// The installed versionCode is compared as a float with the server's "ver"; if it
				// cannot be read, currentVersion stays 0.
				currentVersion = getLibrary().getPackageManager().getPackageInfo(getLibrary().getPackageName(), 0).versionCode;
			}catch(Exception e) {
					e.printStackTrace();
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				newVersion=Float.parseFloat(jsonObject.getString("ver"));
				downloadURL=jsonObject.getString("url");
				return 1;
			} catch (JSONException e) {
				//解析错误
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The update prompt shows only when parsing succeeded and the server version is
			// higher, e.g. server "6" against installed code 5.
			if (result != 0&&!(newVersion<=currentVersion)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getLibrary());
				builder.setMessage(getLibrary().getResources().getString(R.string.findNewVersion));
				builder.setPositiveButton(R.string.update,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								getLibrary().findViewById(R.id.library_progressbar).setVisibility(View.VISIBLE);
								// The progress bar stays visible while UpdateThread downloads and
								// is hidden on failure or cancel.
								new UpdateThread(downloadURL).execute();
							}
						});
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
							}
						});
				builder.show();
				super.onPostExecute(result);
			}
		}
		
	}
	
	/**
	 * @功能：创建并执行获得更新应用线程
	 */
	public class UpdateThread extends AsyncTask<Void, Void, Integer> {
		String url;
		String output;
		FileDownloader downer;
		/**
		 * Stays 0 unless the progress listener sees the full file size; onPostExecute treats
		 * anything but 1 as a failure.
		 */
		int result=0;
		int fileSize;
		public UpdateThread(String url) {
			this.url=url;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				//判断SD卡状态
				if(Check.checkSDcard())
					downer = new FileDownloader(context, url, new File(ConstantData.DOWNLOAD_DIR), 3, 0);
				else
					downer=new FileDownloader(context, url, new File(Environment.getDownloadCacheDirectory().getPath()), 3, 0);
				output=downer.getFilePath();
				fileSize=downer.getFileSize();
				downer.download(new DownloadProgressListener() {
					@Override
					public void onDownloadSize(int size) {
						//下载大小与文件大小一致时，去掉文件名末尾4个字符的后缀并标记下载完成
						if(fileSize==size){
							File file=new File(output);
							finished=new File(output.substring(0, output.length()-4));
							file.renameTo(finished);
							result = 1;
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			//下载失败时不提示安装
			if (result != 1) {
				getLibrary().findViewById(R.id.library_progressbar).setVisibility(View.INVISIBLE);
				Toast.makeText(context, R.string.downloadFailed, Toast.LENGTH_SHORT).show();
				return;
			}
			//下载完成提示用户安装
			AlertDialog.Builder builder = new AlertDialog.Builder(getLibrary());
			builder.setMessage(getLibrary().getResources().getString(R.string.sureToUpdate));
			builder.setPositiveButton(R.string.install,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int which) {
									//调用系统方法安装应用
									Intent intent = new Intent(Intent.ACTION_VIEW);
						            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						            intent.setDataAndType(Uri.fromFile(finished),  
						                    "application/vnd.android.package-archive");
									getLibrary().startActivity(intent);
								}
							});
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
							getLibrary().findViewById(R.id.library_progressbar).setVisibility(View.INVISIBLE);
					}
				});
			builder.show();
			super.onPostExecute(result);
		}
		
		File finished;
	}
	
	/**
	 * @功能：创建并执行统计线程
	 */
	public class Statistics extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			//统计数据
			statistics();
			//读取打开次数
			SharedPreferences sp = getLibrary().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
			// Counts app openings: the stored count plus one is saved, except that reaching 20
			// returns 1 without saving, e.g. a stored 19 gives 20 and triggers the prompt.
			int openTimes = sp.getInt(OPEN_TIMES, 0) + 1;
			if (openTimes == 20) {
				return 1;
			} else {
				SharedPreferences.Editor prefEditor =sp.edit();
				prefEditor.putInt(OPEN_TIMES, openTimes);
				prefEditor.commit();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// After the share prompt the count is reset to 0, so it comes back after another 20
			// openings.
			if (result == 1) {
				SharedPreferences sp = getLibrary().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
				new AlertDialog.Builder(getLibrary()).setMessage(R.string.shareToFriends)
				.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						shareTo(getLibrary().getResources().getString(R.string.shareTo));
					}
				}).setNegativeButton(R.string.Cancel, null).show();
				SharedPreferences.Editor prefEditor = sp.edit();
				prefEditor.putInt(OPEN_TIMES, 0);
				prefEditor.commit();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Returns this activity; inner classes and listeners use it where a Library or Context is
	 * needed.
	 */
	public Library getLibrary() {
		return this;
	}
	
	/**
	 * Called from the login dialog's register button so onKeyDown handles Back for the register
	 * view.
	 */
	public void setRegisterState(boolean state) {
		register = state;
	}
}
