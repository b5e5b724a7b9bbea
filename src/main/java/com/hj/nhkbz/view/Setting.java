/*
 * Holds the lyric display and playback preferences (typeface, text size, alignment, line spacing,
 * play mode), loads them from a private SharedPreferences store and edits them in a dialog. The
 * constructor loads the stored values. initView must run before show, because show and reSet use
 * the dialog and widgets it creates. Each show reloads the stored values into the fields and
 * controls. Clicks and seek bar moves change the fields at once, and saveSetting writes them back
 * and calls lyric.reSetting. The getters return the in-memory values, so they include unsaved
 * edits until the next reSet.
 */
package com.hj.nhkbz.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hj.nhkbz.R;
import com.hj.nhkbz.utils.ButtonSelector;
import com.hj.nhkbz.utils.Check;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.ImgUtil;

/**
 * 设置类
 * 
 * */
public class Setting implements OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Stored under the "playMode" key and also used directly as indices into playbutton and
	 * playText.
	 */
	public final static int PLAYMODE_SELECT = 0;
	public final static int PLAYMODE_SEQUENCE = 1;
	public final static int PLAYMODE_ONE = 2;

	/**
	 * Parallel arrays of three: index i of a button array and of its matching text array both pick
	 * option i. fonts and aligns turn a stored index into a Typeface or Gravity value.
	 */
	private Button[] alignbutton = new Button[3];
	private Button[] fontbutton = new Button[3];
	private Button[] playbutton = new Button[3];
	private TextView[] playText = new TextView[3];
	private TextView[] fontText = new TextView[3];
	private TextView[] alignText = new TextView[3];
	private Typeface[] fonts = new Typeface[3];
	private int[] aligns = new int[3];

	private Button sure;
	private Button defaultsetting;
	private Button cancel;

	private Dialog dialog;

	private TextView fonttv;
	private TextView aligntv;
	private TextView sizetv;
	private TextView lineSpacingtv;
	private SeekBar textSizesb;
	private SeekBar lineSpacingsb;

	private SharedPreferences settings;
	private Context context;
	private View view;
	private Editor editor;

	private Typeface font;// 字体
	/**
	 * 播放模式 0：选择播放 1：顺序播放 2：单曲播放
	 **/
	private int playMode;
	private int fontId;// 字体ID
	private int textSize;// 字体大小
	private int align;// 对齐方式
	private int alignId;// 对其方式ID
	private int lineSpacing;

	private LyricList lyric;

	/**
	 * Index of the radio button now drawn as selected in each group, so a setter can switch it
	 * back to the unselected drawable before it highlights the new one.
	 */
	private int previous_font;
	private int previous_align;
	private int previous_play;

	private final static String STORE_NAME = "Settings";

	/**
	 * Computed at runtime in initParameter, so these are instance fields rather than static
	 * constants.
	 */
	private int DEFAULT_SIZE;
	private int DEFAULT_LINESPACING;

	private final int DEFAULT_FONT = 0;

	public Setting(Context context, LyricList lyric) {
		this.lyric = lyric;
		initParameter(context);
	}

	/**
	 * 初始化设置
	 * */
	public void initParameter(Context context) {
		this.context = context;
		settings = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();

		// The defaults must be computed before the getInt calls below, which use them as fallbacks
		// when a key is absent.
		DEFAULT_SIZE = Check.adjustFontSize();
		DEFAULT_LINESPACING = Check.adjustLineSpacing();

		playMode = settings.getInt("playMode", PLAYMODE_SELECT);
		fontId = settings.getInt("font", DEFAULT_FONT);
		textSize = settings.getInt("textSize", DEFAULT_SIZE);
		lineSpacing = settings.getInt("lineSpacing", DEFAULT_LINESPACING);
		alignId = settings.getInt("align", 0);

		fonts[0] = Typeface.SANS_SERIF;
		fonts[1] = Typeface.SERIF;
		fonts[2] = Typeface.MONOSPACE;

		aligns[0] = Gravity.LEFT;
		aligns[1] = Gravity.CENTER;
		aligns[2] = Gravity.RIGHT;

		// The stored IDs are used directly as array indices, so each stored "font" and "align"
		// value must be 0 to 2.
		font = fonts[fontId];
		align = aligns[alignId];
	}

	/**
	 * 初始化设置界面
	 * */
	public void initView(final Context context) {
		view = View.inflate(context, R.layout.setting, null);
		// Fixed layout size given to the inflated view before it becomes the dialog's content.
		view.setLayoutParams(new LayoutParams(320, 360));
		dialog = new Dialog(context, R.style.dialog);
		view.setBackgroundDrawable(new BitmapDrawable(ImgUtil.zoomBitmap(BitmapFactory.decodeResource(
		        context.getResources(), R.drawable.setting_back), (int) (ConstantData.height * 0.70),
		        (int) (ConstantData.width * 0.95))));

		textSizesb = (SeekBar) view.findViewById(R.id.textsize_seekbar);
		lineSpacingsb = (SeekBar) view.findViewById(R.id.linespacing_seekbar);
		fonttv = (TextView) view.findViewById(R.id.font);
		aligntv = (TextView) view.findViewById(R.id.align);
		sizetv = (TextView) view.findViewById(R.id.textsize);
		lineSpacingtv = (TextView) view.findViewById(R.id.linespacing);
		fontbutton[0] = (Button) view.findViewById(R.id.radio0);
		fontbutton[1] = (Button) view.findViewById(R.id.radio1);
		fontbutton[2] = (Button) view.findViewById(R.id.radio2);
		fontText[0] = (TextView) view.findViewById(R.id.radio0_text);
		fontText[1] = (TextView) view.findViewById(R.id.radio1_text);
		fontText[2] = (TextView) view.findViewById(R.id.radio2_text);
		alignbutton[0] = (Button) view.findViewById(R.id.radio3);
		alignbutton[1] = (Button) view.findViewById(R.id.radio4);
		alignbutton[2] = (Button) view.findViewById(R.id.radio5);
		alignText[0] = (TextView) view.findViewById(R.id.radio3_text);
		alignText[1] = (TextView) view.findViewById(R.id.radio4_text);
		alignText[2] = (TextView) view.findViewById(R.id.radio5_text);
		playbutton[0] = (Button) view.findViewById(R.id.radio6);
		playbutton[1] = (Button) view.findViewById(R.id.radio7);
		playbutton[2] = (Button) view.findViewById(R.id.radio8);
		playText[0] = (TextView) view.findViewById(R.id.radio6_text);
		playText[1] = (TextView) view.findViewById(R.id.radio7_text);
		playText[2] = (TextView) view.findViewById(R.id.radio8_text);
		sure = (Button) view.findViewById(R.id.setting_sure);
		defaultsetting = (Button) view.findViewById(R.id.setting_default);
		cancel = (Button) view.findViewById(R.id.setting_cancel);

		sure.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.button_save,
		        R.drawable.button_save2));
		defaultsetting.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.button_default,
		        R.drawable.button_default2));
		cancel.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.dialog_cancel,
		        R.drawable.dialog_cancel2));

		textSizesb.setOnSeekBarChangeListener(this);
		lineSpacingsb.setOnSeekBarChangeListener(this);
		// Both a radio button and its label call onClick, which handles either view by its id.
		for (int i = 0; i < 3; i++) {
			fontbutton[i].setOnClickListener(this);
			fontText[i].setOnClickListener(this);
			alignbutton[i].setOnClickListener(this);
			alignText[i].setOnClickListener(this);
			playbutton[i].setOnClickListener(this);
			playText[i].setOnClickListener(this);
		}

		sure.setOnClickListener(this);
		defaultsetting.setOnClickListener(this);
		cancel.setOnClickListener(this);
		dialog.setContentView(view);
		// On the back key the values are saved, which also dismisses the dialog. Every radio
		// button is then drawn as unselected, because reSet only highlights the stored choices and
		// does not clear old highlights. Returning false leaves the key event unhandled.
		dialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {// 相应返回键事件
					saveSetting();
					Setting.this.dialog.cancel();
					for (int i = 0; i < 3; i++) {
						fontbutton[i].setBackgroundResource(R.drawable.radio2);
						alignbutton[i].setBackgroundResource(R.drawable.radio2);
						playbutton[i].setBackgroundResource(R.drawable.radio2);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Callers check this before show, since show touches the widgets that only initView creates.
	 */
	public boolean hasInited() {
		return view != null;
	}

	public void show() {
		// Reloads the stored values first, so edits from a session closed with cancel are not
		// shown again.
		reSet();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.radio0:
			case R.id.radio0_text:
				setFont(0);
			break;
			case R.id.radio1:
			case R.id.radio1_text:
				setFont(1);
			break;
			case R.id.radio2:
			case R.id.radio2_text:
				setFont(2);
			break;
			case R.id.radio3:
			case R.id.radio3_text:
				setAlign(0);
			break;
			case R.id.radio4:
			case R.id.radio4_text:
				setAlign(1);
			break;
			case R.id.radio5:
			case R.id.radio5_text:
				setAlign(2);
			break;
			case R.id.radio6:
			case R.id.radio6_text:
				setPlay(0);
			break;
			case R.id.radio7:
			case R.id.radio7_text:
				setPlay(1);
			break;
			case R.id.radio8:
			case R.id.radio8_text:
				setPlay(2);
			break;
			// Restores the defaults in memory and in the controls only; nothing is written until
			// save or back. The seek bar positions use the inverse of the onProgressChanged
			// mapping. For example, a default size of 16 gives progress 60, and 60 / 10 + 10 = 16.
			case R.id.setting_default:// 恢复默认设置
				font = Typeface.SANS_SERIF;
				fonttv.setTypeface(font);
				textSize = DEFAULT_SIZE;
				lineSpacing = DEFAULT_LINESPACING;
				align = Gravity.LEFT;
				for (int i = 0; i < 3; i++) {
					fontbutton[i].setBackgroundResource(R.drawable.radio2);
					alignbutton[i].setBackgroundResource(R.drawable.radio2);
					playbutton[i].setBackgroundResource(R.drawable.radio2);
				}
				fontbutton[0].setBackgroundResource(R.drawable.radio1);
				alignbutton[0].setBackgroundResource(R.drawable.radio1);
				playbutton[0].setBackgroundResource(R.drawable.radio1);
				playMode = PLAYMODE_SELECT;
				fontId = DEFAULT_FONT;
				alignId = 0;
				previous_font = 0;
				previous_align = 0;
				previous_play = 0;
				lineSpacingsb.setProgress(DEFAULT_LINESPACING * 10);
				textSizesb.setProgress(DEFAULT_SIZE * 10 - 100);
			break;
			case R.id.setting_sure:
				saveSetting();
			break;
			// Closes without saving. The fields keep their edited values until reSet runs on the
			// next show.
			case R.id.setting_cancel:
				dialog.cancel();
				for (int i = 0; i < 3; i++) {
					fontbutton[i].setBackgroundResource(R.drawable.radio2);
					alignbutton[i].setBackgroundResource(R.drawable.radio2);
					playbutton[i].setBackgroundResource(R.drawable.radio2);
				}
			break;
		}
	}

	private void saveSetting() {
		// clear() removes every key in the "Settings" store before the five values are written, so
		// no other key kept there survives a save.
		editor.clear();
		editor.putInt("font", fontId);
		editor.putInt("textSize", textSize);
		editor.putInt("align", alignId);
		editor.putInt("lineSpacing", lineSpacing);
		editor.putInt("playMode", playMode);
		// commit writes synchronously, so the new values are stored before lyric.reSetting runs.
		editor.commit();
		lyric.reSetting();
		dialog.dismiss();
	}

	/**
	 * which must be 0 to 2. The old highlight is cleared before previous_play moves to the new
	 * index.
	 */
	private void setPlay(int which) {
		playbutton[previous_play].setBackgroundResource(R.drawable.radio2);
		previous_play = which;
		playbutton[previous_play].setBackgroundResource(R.drawable.radio1);
		playMode = which;
	}

	/**
	 * Same highlight swap as setPlay. The new typeface is also applied to the font label as a live
	 * preview.
	 */
	public void setFont(int which) {
		fontbutton[previous_font].setBackgroundResource(R.drawable.radio2);
		previous_font = which;
		fontbutton[previous_font].setBackgroundResource(R.drawable.radio1);
		fontId = which;
		font = fonts[which];
		fonttv.setTypeface(font);
		fonttv.invalidate();
	}

	/**
	 * align takes the Gravity value, while alignId keeps the index that gets stored.
	 */
	public void setAlign(int which) {
		alignbutton[previous_align].setBackgroundResource(R.drawable.radio2);
		previous_align = which;
		alignbutton[previous_align].setBackgroundResource(R.drawable.radio1);
		alignId = which;
		align = aligns[which];
	}

	/**
	 * Rebuilds the fields and controls from storage. Each previous_* index is synced to the button
	 * it highlights, so the next click clears the right one.
	 */
	public void reSet() {
		fontId = settings.getInt("font", DEFAULT_FONT);
		textSize = settings.getInt("textSize", DEFAULT_SIZE);
		lineSpacing = settings.getInt("lineSpacing", DEFAULT_LINESPACING);
		playMode = settings.getInt("playMode", PLAYMODE_SELECT);
		alignId = settings.getInt("align", 0);
		font = fonts[fontId];
		fontbutton[fontId].setBackgroundResource(R.drawable.radio1);
		previous_font = fontId;
		previous_align = alignId;
		align = aligns[alignId];
		alignbutton[alignId].setBackgroundResource(R.drawable.radio1);
		playbutton[playMode].setBackgroundResource(R.drawable.radio1);
		previous_play = playMode;
		// With the onProgressChanged mapping, these maxima limit text size to 10 to 22 and line
		// spacing to 0 to 18.
		textSizesb.setMax(120);
		lineSpacingsb.setMax(180);
		// For example, a textSize of 14 gives progress 40. Setting the progress also runs
		// onProgressChanged, which turns the progress back into the same value.
		textSizesb.setProgress((textSize - 10) * 10);
		lineSpacingsb.setProgress(lineSpacing * 10);
		fonttv.setText(R.string.font);
		fonttv.setTypeface(font);
		aligntv.setGravity(Gravity.CENTER);
		aligntv.setText(R.string.alignMode);
		// The label previews the chosen size minus 5, in sp. For example, a size of 16 draws at
		// 11.
		sizetv.setTextSize(textSize - 5);
		sizetv.setText(context.getResources().getString(R.string.size) + textSize);
		sizetv.setHeight(30);
		lineSpacingtv.setText(context.getResources().getString(R.string.lineSpacing) + lineSpacing);
	}

	// 返回选定的Font
	public Typeface getFont() {
		return font;
	}

	// 返回选定的播放模式
	public int getPlayMode() {
		return playMode;
	}

	// 返回选定的textSize
	public int getTextSize() {
		return textSize;
	}

	// 返回选定的align
	public int getAlign() {
		// Returns a Gravity constant, not the 0 to 2 index that is stored.
		return align;
	}

	// 行距
	public int getLineSpacing() {
		return lineSpacing;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == textSizesb) {
			textSize = progress / 10 + 10;
			sizetv.setText(context.getResources().getString(R.string.size) + textSize);
			sizetv.setTextSize(textSize - 5);
			sizetv.invalidate();
		} else if (seekBar == lineSpacingsb) {
			lineSpacing = progress / 10;
			lineSpacingtv.setText(context.getResources().getString(R.string.lineSpacing) + lineSpacing);
			lineSpacingtv.invalidate();
		}
	}

	/**
	 * Required by SeekBar.OnSeekBarChangeListener. All value handling happens in
	 * onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
