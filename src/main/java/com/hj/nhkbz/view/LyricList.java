/*
 * Builds and drives an article reading screen. It has a header with back and settings buttons, a
 * tab strip with a sliding highlight, and a paging WorkSpace with one page per entry of
 * ConstantData.PARAMETERS_NUM. Those pages are scrolling text, colored text, a timed lyric list,
 * and an exercise pager. A bottom bar controls audio through a Player that is handed this view via
 * setLyricList. The constructor builds the header, tabs and animations; loadData then creates the
 * Article and the bottom bar, and initView assembles the pages and calls setData to fill them.
 * Switching articles fades the pages out, reloads in GetArticle, refills with setData and fades
 * back in, while tab changes save and restore each audio track's seek state.
 */
package com.hj.nhkbz.view;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.nhkbz.Library;
import com.hj.nhkbz.R;
import com.hj.nhkbz.structure.Article;
import com.hj.nhkbz.structure.Exercise;
import com.hj.nhkbz.utils.AnimationLoader;
import com.hj.nhkbz.utils.ButtonSelector;
import com.hj.nhkbz.utils.Check;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.ImgUtil;
import com.hj.nhkbz.utils.Player;
import com.hj.nhkbz.utils.SpannableStringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

public class LyricList extends LinearLayout {
	private WorkSpace workspace;
	
	private RelativeLayout titleRL;
	private LinearLayout selectionLL;
	private RelativeLayout rl_selection;
	private RelativeLayout buttonRL;
	private LinearLayout seekbarLL;
	
	private LinearLayout lyricLinearLayout;
	private Library context;
	private Article article;
	/**
	 * Index of the page shown now; it also indexes mp3urls, lyric lists and adapters, so the page
	 * order must match the tab order.
	 */
	private int currentView = 0;
	/**
	 * Tab whose track is still loaded in the player after the user moves to a tab without audio;
	 * onChanged saves seek state under it and skips reloading when the user returns to it.
	 */
	private int flagView = ConstantData.FIRSTMP3;
	
	private int tabNumber = ConstantData.PARAMETERS_LE;
	private Button start;
	private Animation open;
	private Animation close;
	
	private Button next;
	private Button previous;
	private Button cancel;
	
	private Animation textIn;
	private Animation textOut;
	private TextView exercise;
	private TextView title;
	private TextView currentTime;
	private TextView totalTime;
	private ExerciseView[] exerciseViews;
	/**
	 * Tab shown before the latest page change; its label is faded back to white when the highlight
	 * slide ends.
	 */
	private int previousView;
	private LinkedList<TextView> buttonlist;
	private SeekBar seekBar;
	public Player player;
	private Setting settingdialog;
	private ImageView[] lines;
	private TextView columnTextView;
	private ExerciseFlipper exerciseFlipper;
	private ImageView move;
	private LinkedList<Exercise> exercises;
	/**
	 * Saved seek bar progress per tab, with the matching time texts in the next two arrays, so
	 * each audio tab resumes where it was left; all are sized by tabNumber, which is
	 * PARAMETERS_LE.
	 */
	private int[] seekPosition = new int[tabNumber];
	private String[] currentTimeTexts = new String[tabNumber];
	private String[] totalTimeTexts = new String[tabNumber];
	/**
	 * Tracks whether the user has playback running; setData reads it to start the newly loaded
	 * article playing straight away.
	 */
	private boolean isPlaying = false;
	private TextView[] texts = new TextView[tabNumber];
	private ListView[] lyricLists = new ListView[tabNumber];
	private LyricAdapter[] lrcAdapters = new LyricAdapter[tabNumber];
	private int exerciseNum;
	/**
	 * Lyric line last highlighted by setLrc or tapped in the lyric list.
	 */
	private int index = 1;
	private TranslateAnimation tAnim;
	private ProgressDialog progressDialog;
	/**
	 * False when the loaded article has no exercises; loadData sets it before initExercise reads
	 * it.
	 */
	private boolean ownExercise = true;
	private LinearLayout[] textLLs = new LinearLayout[tabNumber];
	/**
	 * Static, so every instance shares the size chosen in settings; the constructor and reSetting
	 * refresh it from Setting.
	 */
	public static int textSize = 16;
	private int align;
	private int lineSpacing;
	private Typeface font;
	private int playMode;

	/**
	 * Only the header, tab strip, animations and display settings are set up here; loadData must
	 * run before initView, because initView adds buttonRL and setData reads article.
	 */
	@SuppressWarnings("deprecation")
	public LyricList(final Library context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		settingdialog = new Setting(context, this);
		initTitle();
		initSelection();
		this.setBackgroundResource(R.drawable.about_back);
		this.setOrientation(LinearLayout.VERTICAL);

		textSize = settingdialog.getTextSize();
		align = settingdialog.getAlign();
		lineSpacing = settingdialog.getLineSpacing();
		playMode = settingdialog.getPlayMode();
		font = settingdialog.getFont();
		if (lyricLinearLayout != null)
			lyricLinearLayout.removeAllViews();
		

		initAnimation();
	}

	/**
	 * Header row: a square back button on the left, a centered title three quarters of the screen
	 * wide, and a square settings button on the right, each button an eighth of the screen width.
	 */
	public void initTitle() {
		titleRL = new RelativeLayout(context);
		titleRL.setBackgroundResource(R.drawable.lyriclist_header);

		Button set = new Button(context);
		set.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.setting, R.drawable.setting2));
		set.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The settings dialog builds its views on the first click only and is reused
				// afterwards.
				if (!settingdialog.hasInited()) {
					settingdialog.initView(context);
				}
				settingdialog.show();
			}
		});

		Button gobackButton = new Button(context);
		gobackButton.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.go_back, R.drawable.go_back2));
		gobackButton.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {
				goBack();
			}
		});


		title = new TextView(context);

		title.setTextColor(android.graphics.Color.WHITE);
		title.setWidth(ConstantData.width*3/4);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(13 * ConstantData.WRATE);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ConstantData.width / 8,
				ConstantData.width / 8);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ConstantData.width / 8,
				ConstantData.width / 8);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = ConstantData.width / 80;
		lp.topMargin = ConstantData.height * 2 / 133;
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp1.rightMargin = ConstantData.width / 50;
		lp1.topMargin = ConstantData.height * 2 / 133;
		lp3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		titleRL.addView(gobackButton, lp);
		titleRL.addView(title, lp3);
		titleRL.addView(set, lp1);

	}

	
	/**
	 * Tab strip layered in rl_selection: divider lines first, then the highlight image, then the
	 * row of labels, so the labels draw above the sliding highlight.
	 */
	public void initSelection() {
		selectionLL = new LinearLayout(context);
		selectionLL.setOrientation(LinearLayout.HORIZONTAL);
		rl_selection = new RelativeLayout(context);
		rl_selection.setBackgroundResource(R.drawable.lyriclist_button_unselect);
		move = new ImageView(context);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.lyriclist_button_back);
		
		// The highlight is scaled to exactly one tab width by the strip height, so it covers one
		// tab at a time.
		move.setImageBitmap(ImgUtil.zoomBitmap(bm, ConstantData.width / tabNumber,
				(int) (ConstantData.HRATE * 35)));

		lines = new ImageView[tabNumber - 1];
		for (int i = 0; i < tabNumber - 1; i++) {
			lines[i] = new ImageView(context);
			lines[i].setBackgroundResource(R.drawable.line3);
		}

		buttonlist = new LinkedList<TextView>();
		
		LayoutParams lp_text = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		lp_text.weight = 1;
		
		final float textsize = Check.adjustFontSize();
		for (int i = 0; i < ConstantData.PARAMETERS_LE; i++) {
			TextView tv_button = new TextView(context);
			// The id equals the tab index, so the click listener passes v.getId() straight to
			// flipperMove; tab 0 starts black to match the highlight's starting place.
			tv_button.setId(i);
			tv_button.setText(ConstantData.PARAMETERS_CN[i]);
			tv_button.setGravity(Gravity.CENTER);

			tv_button.setTextSize(textsize);

			if (i == 0)
				tv_button.setTextColor(android.graphics.Color.BLACK);
			else
				tv_button.setTextColor(android.graphics.Color.WHITE);

			tv_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					flipperMove(v.getId());
				}
			});
			
			buttonlist.add(tv_button);
			selectionLL.addView(tv_button, lp_text);
		}
		for (int i = 0; i < ConstantData.PARAMETERS_LE - 1; i++) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ConstantData.width / 160, dip2px(25));
			lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			// Divider i sits at the right edge of tab i; with a width of 720 and 4 tabs they land
			// at 180, 360 and 540.
			lp.leftMargin = ConstantData.width * (i + 1) / tabNumber;
			rl_selection.addView(lines[i], lp);
		}
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ConstantData.width / tabNumber,
				LayoutParams.FILL_PARENT);
		rl_selection.addView(move, lp1);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rl_selection.addView(selectionLL, lp3);

	}
	

	/**
	 * Rebuilds the whole screen from scratch: a new WorkSpace, pages added in tab order, then
	 * header, tab strip, body and bottom bar stacked vertically before setData fills them.
	 */
	public void initView() {
		this.removeAllViews();
		workspace = new WorkSpace(context, null);
		workspace.setOnWorkSpaceChangedListener(new WorkSpace.OnWorkSpaceChanged() {

			public void onChanged(int whichScreen) {
				// Slides the highlight from the old tab to the new one; with a width of 720 and 4
				// tabs, moving from tab 1 to tab 3 animates from 180 to 540.
				float fromXDelta = currentView * ConstantData.width
						/ tabNumber;
				float toXDelta = whichScreen * ConstantData.width / tabNumber;

				tAnim = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
				tAnim.setAnimationListener(new MyAnimListener());
				// fillAfter keeps the highlight drawn at its new tab, since the animation moves
				// only the drawing and not the view itself.
				tAnim.setFillAfter(true);
				tAnim.setDuration(250);
				move.startAnimation(tAnim);

				previousView = currentView;
				currentView = whichScreen;

				// New tab has no audio: the current player keeps running, and flagView is updated
				// only if the previous tab had audio, so it keeps naming the track actually
				// loaded.
				if (article.getMp3urls()[currentView] == null) {

					if (article.getMp3urls()[previousView] != null) {
						flagView = previousView;
					}
				} else {
					columnTextView.setText(ConstantData.PARAMETERS_CN[currentView]);
					if (article.getMp3urls()[previousView] != null) {
						seekPosition[previousView] = seekBar.getProgress();
						currentTimeTexts[previousView] = currentTime.getText().toString();
						totalTimeTexts[previousView] = totalTime.getText().toString();
	
					} else {
						// The previous tab had no audio, so the running track belongs to flagView
						// and is saved under it; coming back to that same tab leaves the player
						// untouched.
						seekPosition[flagView] = seekBar.getProgress();
						currentTimeTexts[flagView] = currentTime.getText().toString();
						totalTimeTexts[flagView] = totalTime.getText().toString();
						
						if (currentView == flagView) {
							return;
						}
						
					}
					
					// Any end-of-track choice buttons are dismissed and the seek bar is shown
					// again before the track changes.
					seekbarLL.setVisibility(View.VISIBLE);
					next.setVisibility(View.GONE);
					previous.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					player.stopmusic();
					
					// A fresh Player is created for the new tab's track, and that tab's saved bar
					// position and time texts are restored onto it.
					player = new Player(seekBar);
					player.setLyricList(getLyricList());
					seekBar.setProgress(seekPosition[currentView]);
					currentTime.setText(currentTimeTexts[currentView]);
					totalTime.setText(totalTimeTexts[currentView]);
					
					player.setMp3url(article.getMp3urls()[currentView]);
					
					// Converts saved bar progress to milliseconds: progress 50 of max 100 on a
					// 200000 ms track gives 100000.
					int progress = seekPosition[currentView]
							* player.mediaplayer.getDuration()
							/ seekBar.getMax();
					// Play, seek, then pause leaves the new track parked at its saved spot, not
					// playing, which is why the button goes back to the play icon.
					player.play();
					player.mediaplayer.seekTo(progress);
					player.pause();

					isPlaying = false;
					start.setBackgroundDrawable(ButtonSelector.getDrawable(
							context, R.drawable.play, R.drawable.play2));
				}

			}
		});

		// Type 1 falls through to type 2, so both get a scrolling text page, and type 3 gets a
		// lyric list; type 4 adds nothing here because setData's initExercise appends the exercise
		// page.
		for (int i = 0; i < ConstantData.PARAMETERS_LE; i++) {
			switch (ConstantData.PARAMETERS_NUM[i]) {

			case 1:
				
			case 2:
				textLLs[i] = new LinearLayout(context);
				texts[i] = new TextView(context);
				initTexts(textLLs[i], texts[i]);
				break;

			case 3:
				lyricLists[i] = new ListView(context);
				initLrcList(lyricLists[i]);

				break;

			case 4:
				
				break;

			default:
				break;
			}
		}

		workspace.setToScreen(currentView);

		LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(
				ConstantData.width, (int) (ConstantData.HRATE * 50));
		LinearLayout.LayoutParams lp_menu = new LinearLayout.LayoutParams(
				ConstantData.width, (int) (ConstantData.HRATE * 35));

		// Body takes the height left after the 50, 35 and 40 unit bars plus 2 units; with a height
		// of 1200 and HRATE of 1.5 that is 1012 + 3 = 1015 px.
		LinearLayout.LayoutParams lp_body = new LinearLayout.LayoutParams(
				ConstantData.width, (int) (ConstantData.height - ConstantData.HRATE * (50+35+40))
						+ (int) (2 * ConstantData.HRATE));
		LinearLayout.LayoutParams lp_buttons = new LinearLayout.LayoutParams(
				ConstantData.width, (int) (ConstantData.HRATE * 40));

		this.addView(titleRL, lp_title);
		this.addView(rl_selection, lp_menu);
		this.addView(workspace, lp_body);
		this.addView(buttonRL, lp_buttons);
		setData();
	}

	/**
	 * Wraps the text view in the given LinearLayout inside a ScrollView and appends it as the next
	 * WorkSpace page, so call order decides page order.
	 */
	public void initTexts(LinearLayout item, TextView tv_item){
		
		ScrollView scrollView=new ScrollView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(ConstantData.width / 20, 20, ConstantData.width/20, 0);
		setTextProperty(tv_item);
		
		// This asset typeface replaces the font just applied by setTextProperty; reSetting later
		// applies the settings font again.
		tv_item.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"font/micross.ttf"));
		tv_item.setTextColor(context.getResources().getColor(R.color.textcolor));
		item.addView(tv_item, lp);
		scrollView.addView(item);
		workspace.addView(scrollView);

	}

	/**
	 * Lyric page: the list sits in a vertical wrapper 9/10 of the width with a left margin, and a
	 * transparent divider and cache hint let the background show while scrolling.
	 */
	public void initLrcList(ListView item) {
		item.setDivider(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		item.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		item.setFadingEdgeLength(0);
		item.setCacheColorHint(android.graphics.Color.TRANSPARENT);
		LinearLayout lyricList = new LinearLayout(context);
		lyricList.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = new LayoutParams(ConstantData.width * 9 / 10,
				ConstantData.height * 101 / 133);
		lp.setMargins(ConstantData.width / 20, 0, 0, 0);
		lyricList.addView(item , lp);

		workspace.addView(lyricList);
		item.setLongClickable(true);
		
	}

	/**
	 * Removes any previous exercise page and appends a new ExerciseFlipper holding one
	 * ExerciseView per exercise; it runs on every setData, so this page follows the pages that
	 * initView added.
	 */
	@SuppressWarnings("deprecation")
	public void initExercise() {
		
		if (exerciseFlipper != null) {
			workspace.removeView(exerciseFlipper);
		}
		exercises = article.getExercise();
		
		// loadData clears ownExercise for an article without exercises; then no exercise page is
		// added at all.
		if (ownExercise) {
			exerciseFlipper = new ExerciseFlipper(context, null);
			int exerciseCount;
			exerciseCount = exercises.size();
			exerciseViews = new ExerciseView[exerciseCount];
			exerciseNum = 0;
			for (int i = 0; i < exerciseCount; i++) {
				
				exerciseViews[i] = new ExerciseView(context);
				exerciseViews[i].setExercise(exercises.get(i), i, exerciseCount);
				exerciseFlipper.addView(exerciseViews[i].getView());
				
				// The next and previous buttons on every view share exerciseNum, clamped to 0
				// through count minus 1, so any button steps the flipper one page from where it
				// is.
				exerciseViews[i].getNext().setOnClickListener(
						new OnClickListener() {
							
							public void onClick(View v) {
								
								if (exerciseNum < exercises.size() - 1) {
									exerciseNum++;
									exerciseFlipper.snapToScreen(exerciseNum);
								}
							}

						});

				exerciseViews[i].getPrevious().setOnClickListener(
						new OnClickListener() {
							
							public void onClick(View v) {
								if (exerciseNum > 0) {
									exerciseNum--;
									exerciseFlipper.snapToScreen(exerciseNum);
								}
							}

						});

			}
			exerciseFlipper.setToScreen(0);
			workspace.addView(exerciseFlipper);
		}

	}

	/**
	 * Builds the bottom bar: play button, current time, seek bar, total time and column label,
	 * plus the previous, cancel and next buttons that replace the bar after a track ends in select
	 * mode.
	 */
	public void initController() {
		for (int i = 0; i < ConstantData.PARAMETERS_LE; i++) {
			currentTimeTexts[i] = "00" + ":" + "00";
		}

		buttonRL = new RelativeLayout(context);
		buttonRL.setBackgroundResource(R.drawable.lyriclist_button_unselect);
		buttonRL.setPadding(0, 6, 0, 0);

		seekbarLL = new LinearLayout(context);
		seekbarLL.setOrientation(LinearLayout.HORIZONTAL);
		currentTime = new TextView(context);
		totalTime = new TextView(context);
		columnTextView = new TextView(context);
		columnTextView.setText(ConstantData.PARAMETERS_CN[ConstantData.FIRSTMP3]);

		seekBar = new SeekBar(context);
		start = new Button(context);
		start.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.play, R.drawable.play2));
		start.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Toggles playback and the icon; if no player exists yet, a toast is shown and
				// isPlaying stays false.
				if (isPlaying) {
					v.setBackgroundDrawable(ButtonSelector.getDrawable(context,
									R.drawable.play, R.drawable.play2));
					player.pause();
					isPlaying = false;
				} else {
					v.setBackgroundDrawable(ButtonSelector.getDrawable(context,
									R.drawable.pause, R.drawable.pause2));
					if (player == null) {
						Toast.makeText(context, R.string.initNotFinished, Toast.LENGTH_SHORT).show();
					} else {
						player.play();
						isPlaying = true;
						
					}
				}

			}
		});

		seekBar.setProgressDrawable(context.getResources().getDrawable(
				R.drawable.seekbar_style));
		seekBar.setThumb(context.getResources().getDrawable(
				R.drawable.thumb_normal));

		seekBar.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {

			}
		});

		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Holds the bar position converted to milliseconds; the seek happens only when the
			// touch is released, so dragging does not seek at every step. For example, 30 of 100
			// on a 240000 ms track gives 72000.
			int progress;
			
			public void onStopTrackingTouch(SeekBar seekBar) {

				player.mediaplayer.seekTo(progress);
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The guard matters because progress can change before any player or media player
				// exists.
				if (player != null && player.mediaplayer != null)
					this.progress = progress * player.mediaplayer.getDuration()
							/ seekBar.getMax();
			}
		});

		
		currentTime.setText("00:00");
		currentTime.setTextColor(context.getResources().getColor(R.color.white));

		currentTime.setTextSize(10);
		currentTime.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		totalTime.setTextSize(10);
		totalTime.setTextColor(context.getResources().getColor(R.color.white));
		totalTime.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		columnTextView.setTextSize(14);
		columnTextView.setTextColor(context.getResources().getColor(R.color.white));
		columnTextView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		LayoutParams lp = new LayoutParams(ConstantData.width / 8,
				ConstantData.width / 8);
		lp.setMargins(ConstantData.width / 80, 0, 0, 0);

		LayoutParams lp1 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.CENTER_VERTICAL;
		LayoutParams lp2;
		// With only one audio track, the column label is hidden and the seek bar takes its share
		// of the width: 37/60 instead of 31/60.
		if(ConstantData.audioNum==1){
			columnTextView.setVisibility(View.GONE);
			lp2 = new LayoutParams(ConstantData.width * 37 / 60,
					ConstantData.height * 3 / 100);	
		}else{
			lp2 = new LayoutParams(ConstantData.width * 31 / 60,
					ConstantData.height * 3 / 100);			
		}
		
		lp2.setMargins(ConstantData.width / 40, 0, ConstantData.width / 40, 0);
		lp2.gravity = Gravity.CENTER_VERTICAL;
		
		LayoutParams lp3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.gravity = Gravity.CENTER_VERTICAL;
		lp3.setMargins(ConstantData.width / 80, 0, 0, 0);
		
		seekbarLL.addView(start, lp);
		seekbarLL.addView(currentTime);
		seekbarLL.addView(seekBar, lp2);
		seekbarLL.addView(totalTime, lp1);
		seekbarLL.addView(columnTextView, lp3);
		
		previous = new Button(context);
		next = new Button(context);
		cancel = new Button(context);
		cancel.setVisibility(View.GONE);
		cancel.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.button_cancel, R.drawable.button_cancel2));

		previous.setVisibility(View.GONE);
		previous.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.back, R.drawable.back2));

		next.setVisibility(View.GONE);
		next.setBackgroundDrawable(ButtonSelector.getDrawable(context,
				R.drawable.next, R.drawable.next2));

		// Id 100 is the anchor that the RIGHT_OF and LEFT_OF rules below use to place next and
		// previous around cancel.
		cancel.setId(100);
		cancel.setOnClickListener(new OnClickListener() {

			
			// Cancel hides the choice buttons, restarts the current track from zero and brings the
			// seek bar back.
			public void onClick(View v) {
				disappear(cancel);
				disappear(previous);
				disappear(next);
				if (player != null) {
					player.mediaplayer.seekTo(0);
					player.play();
					isPlaying = true;
					start.setBackgroundDrawable(ButtonSelector.getDrawable(
							context, R.drawable.pause, R.drawable.pause2));
				}
				seekbarLL.setVisibility(View.VISIBLE);
			}
		});

		
		previous.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {

				// Steps back with wraparound: with 5 articles, position 0 becomes 4.
				ConstantData.position--;
				if (ConstantData.position < 0) {
					ConstantData.position = ConstantData.getArticleCount() - 1;
				}
				alterArticle();
			}
		});

		next.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {

				// Steps forward with wraparound: the last position goes back to 0.
				ConstantData.position++;
				if (ConstantData.position > ConstantData.getArticleCount() - 1) {
					ConstantData.position = 0;
				}
				alterArticle();

			}
		});

		
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(dip2px(40),
				LayoutParams.FILL_PARENT);
		lp4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp4.bottomMargin = dip2px(4);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(dip2px(40),
				LayoutParams.FILL_PARENT);
		lp5.addRule(RelativeLayout.RIGHT_OF, 100);
		lp5.addRule(RelativeLayout.ALIGN_TOP, 100);
		lp5.leftMargin = ConstantData.width / 10;
		lp5.bottomMargin = dip2px(4);

		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(dip2px(40),
				LayoutParams.FILL_PARENT);
		lp6.addRule(RelativeLayout.LEFT_OF, 100);
		lp6.addRule(RelativeLayout.ALIGN_TOP, 100);
		lp6.rightMargin = ConstantData.width / 10;
		lp6.bottomMargin = dip2px(4);
		buttonRL.addView(seekbarLL);
		buttonRL.addView(cancel, lp4);
		buttonRL.addView(previous, lp6);
		buttonRL.addView(next, lp5);
	}

	/**
	 * Returns 1 after creating a new Article, or 0 if it cannot be read, which GetArticle turns
	 * into goBack. The controller is built only while buttonRL is still null, so reloads keep the
	 * same bar.
	 */
	public int loadData() {
		try {
			article = new Article();
		} catch (FileNotFoundException e) {

			return 0;
		} catch (IOException e) {
			
			return 0;
		}
		ownExercise = article.getExercise().size() != 0;
		if (buttonRL == null) initController();

		return 1;
	}

	public void setData() {

		// The old player is stopped first so two tracks never play at once.
		if (player != null) player.stopmusic();
		
		player = new Player(seekBar);

		player.setLyricList(getLyricList());

		// Each article starts on the FIRSTMP3 track, whichever tab is showing.
		player.setMp3url(article.getMp3urls()[ConstantData.FIRSTMP3]);
		player.setTotalTime();
		title.setText(ConstantData.getTitle());

		for (int i = 0; i < ConstantData.PARAMETERS_LE; i++) {
			switch (ConstantData.PARAMETERS_NUM[i]) {
			case 1:
				// Type 1 pages are formatted by SpannableStringUtil, while type 2 pages get the
				// alternating colored ranges from setColor.
				texts[i].setText(SpannableStringUtil.string2SpanStr(article.getTexts()[i]
						.toString()));
				break;
			case 2:
				setColor(texts[i], article.getShuangyus()[i].toString());
				break;
			case 3:
				lrcAdapters[i] = new LyricAdapter(i);
				lyricLists[i].setAdapter(lrcAdapters[i]);
				break;
			case 4:
				initExercise();
				break;

			default:
				break;
			}

		}
		// If playback was running, for example when sequence mode moved on, the new article starts
		// playing immediately.
		if(isPlaying){
			player.play();
		}
		// Closes the loading dialog shown when the close animation ended.
		if(progressDialog!=null)progressDialog.dismiss();
	}

	/**
	 * Scales the image to 60% of the screen width when it is portrait and to full width otherwise,
	 * keeping the aspect ratio; a 400x800 bitmap on a width of 720 becomes 432x864.
	 */
	public void setImage(ImageView imgView, Bitmap bitmap) {
		imgView.setVisibility(View.VISIBLE);
		int imgWidth;
		int imgHeight;
		if (bitmap.getHeight() > bitmap.getWidth()) {
			imgWidth = ConstantData.width * 6 / 10;
			imgHeight = bitmap.getHeight() * imgWidth / bitmap.getWidth();
		} else {
			imgWidth = ConstantData.width * 10 / 10;
			imgHeight = bitmap.getHeight() * imgWidth / bitmap.getWidth();
		}
		imgView.setImageBitmap(ImgUtil.zoomBitmap(bitmap, imgWidth, imgHeight));
	}

	/**
	 * Styles alternate ranges of the text at 0.9 size in green; any exception leaves the plain,
	 * unstyled text on the view instead.
	 */
	private void setColor(TextView textView, String text) {

		try {

			int startindex = 1;
			SpannableStringBuilder style = SpannableStringUtil
					.string2SpanStr(text.replace("◎", "[h2]◎[/h2]"));

			// Each pass skips two characters past the last end, finds the next boundary with
			// Check.indexOfNextNL, and styles up to the boundary after that; it stops when no
			// boundary is found or the end of the text is reached.
			do {
				startindex +=2;
				
				startindex = Check.indexOfNextNL(text, startindex);
				if (startindex == -1) {
					break;
				}
				int endindex = Check.indexOfNextNL(text, startindex+2);
				style.setSpan(new RelativeSizeSpan(0.9f), startindex, endindex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				style.setSpan(new ForegroundColorSpan(context.getResources().getColor(
						R.color.green_classic)), startindex, endindex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				startindex = endindex;
			} while (startindex < text.length()-1);

			textView.setText(style);
		} catch (Exception e) {
			textView.setText(text);
			System.out.println("setColorWord error");
		}
	}

	public void setTotalTime(String time) {
		totalTime.setText(time);
		totalTime.invalidate();
	}

	/**
	 * Acts on the play mode from settings: select mode swaps the seek bar for previous, next and
	 * cancel, sequence mode moves to the next article with wraparound, and one mode restarts the
	 * current track.
	 */
	public void showButtons() {
		switch (playMode) {
		case Setting.PLAYMODE_SELECT:
			seekbarLL.setVisibility(View.GONE);
			appear(next);
			appear(previous);
			appear(cancel);
			break;
		case Setting.PLAYMODE_SEQUENCE:

			ConstantData.position++;
			if (ConstantData.position > ConstantData.getArticleCount() - 1) {
				ConstantData.position = 0;
			}
			alterArticle();
			break;
		case Setting.PLAYMODE_ONE:
			if (player != null) {
				player.mediaplayer.seekTo(0);
				player.play();
				isPlaying = true;
				start.setBackgroundDrawable(ButtonSelector.getDrawable(context,
						R.drawable.pause, R.drawable.pause2));

			}

			break;
		default:
			break;
		}

	}

	/**
	 * Visibility is set before the animation starts so the incoming animation is seen.
	 */
	public void appear(View view) {
		view.setVisibility(VISIBLE);
		view.startAnimation(AnimationLoader.inAnim);

	}

	/**
	 * The outgoing animation starts before the view is set to GONE.
	 */
	public void disappear(View view) {

		view.startAnimation(AnimationLoader.outAnim);
		view.setVisibility(View.GONE);
	}
	/**
	 * Resets the time display and seek bar, hides any choice buttons and fades the pages out; the
	 * close animation's end handler then loads the new article.
	 */
	public void alterArticle() {
		currentTime.setText("00:00");
		seekBar.setProgress(0);
		
		if (cancel.getVisibility() == View.VISIBLE) {
			disappear(cancel);
			disappear(previous);
			disappear(next);
			seekbarLL.setVisibility(View.VISIBLE);

		}
		workspace.startAnimation(close);
	}

	/**
	 * Re-reads every display setting and applies it to the text pages; the lyric adapters are
	 * refreshed because their rows read textSize and align when they are built.
	 */
	public void reSetting() {
		textSize = settingdialog.getTextSize();
		align = settingdialog.getAlign();
		lineSpacing = settingdialog.getLineSpacing();
		font = settingdialog.getFont();
		playMode = settingdialog.getPlayMode();

		for (int i = 0; i < ConstantData.PARAMETERS_LE; i++) {
			switch (ConstantData.PARAMETERS_NUM[i]) {
			case 1:
				
			case 2:
				setTextProperty(texts[i]);
				break;
			case 3:
				
				lrcAdapters[i].notifyDataSetChanged();
				break;
			case 4:
				
				break;
			default:
				break;
			}

		}
	}

	public void setTextProperty(TextView tv) {
		tv.setTextSize(textSize);
		tv.setLineSpacing(lineSpacing, 1);
		tv.setTypeface(font);
	}

	/**
	 * Does nothing unless playing; uses the plain play drawable rather than the pressed-state
	 * selector used elsewhere.
	 */
	public void pause() {
		if (isPlaying) {
			start.setBackgroundResource(R.drawable.play);
			player.pause();
			isPlaying = false;

		}
	}

	/**
	 * Switches page from a tab click; onChanged does the highlight slide and audio handoff.
	 */
	public void flipperMove(int to) {

		workspace.snapToScreen(to);
		currentView = to;

	}

	public void goBack() {

		
		// Playback is stopped before leaving so audio does not go on behind the previous screen.
		if (player != null){
			player.stopmusic();
		}
		context.flipper.setInAnimation(AnimationLoader.leftin);
		context.flipper.setOutAnimation(AnimationLoader.rightout);
		context.flipper.getChildAt(1).setTag(1);
		context.flipper.showPrevious();
		if(context.flipper.getChildCount()>=2){
			
			context.flipper.removeViewAt(2);
		}
		
	}

	/**
	 * Converts dp to px by the screen density, truncating; 25 dp at a density of 2.0 gives 50 px.
	 */
	public int dip2px(int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale);
	}

	/**
	 * Lets anonymous listeners pass the outer view, where this would be the listener.
	 */
	public LyricList getLyricList() {
		return this;
	}

	/**
	 * open and close are 500 ms page fades; textOut and textIn dim a tab label to 0.2 and back in
	 * 50 ms.
	 */
	public void initAnimation() {
		open = new AlphaAnimation(0.0f, 1.0f);
		open.setDuration(500);
		open.setAnimationListener(new MyAnimListener());

		close = new AlphaAnimation(1.0f, 0.0f);
		close.setDuration(500);
		close.setAnimationListener(new MyAnimListener());
		// fillAfter keeps the pages hidden between the fade-out and the fade-in while the article
		// reloads.
		close.setFillAfter(true);

		textOut = new AlphaAnimation(1.0f, 0.2f);
		textOut.setDuration(50);
		textOut.setAnimationListener(new MyAnimListener());

		textIn = new AlphaAnimation(0.2f, 1.0f);
		textIn.setDuration(50);
		textIn.setAnimationListener(new MyAnimListener());

	}

	/**
	 * One listener class serves every animation and picks its action by comparing the ended
	 * animation with the fields; open's end needs no action.
	 */
	class MyAnimListener implements Animation.AnimationListener {

		
		public void onAnimationEnd(Animation animation) {
			
			
			// The fade-out finished: show the loading dialog, stop the current track, and reload
			// the article in the background.
			if (animation == close) {
				if(progressDialog==null){
					progressDialog=new ProgressDialog(context);
					progressDialog.setMessage(context.getText(R.string.loading));
				}
				progressDialog.show();
				
				player.stopmusic();

				new GetArticle().execute();

			} else if (animation == tAnim) {

				// Once the highlight arrives, the old label dims and the new one turns black; when
				// the dim ends, the old label turns white and fades back in.
				buttonlist.get(previousView).startAnimation(textOut);

				buttonlist.get(currentView).setTextColor(
						android.graphics.Color.BLACK);
			} else if (animation == textOut) {
				buttonlist.get(previousView).setTextColor(
						android.graphics.Color.WHITE);
				buttonlist.get(previousView).startAnimation(textIn);
			}

		}

		
		public void onAnimationRepeat(Animation animation) {

		}

		
		public void onAnimationStart(Animation animation) {

		}

	}

	/**
	 * Runs loadData off the UI thread; onPostExecute runs on it, where the views are filled.
	 */
	public class GetArticle extends AsyncTask<Void, Void, Integer> {

		protected Integer doInBackground(Void... params) {

			return loadData();

		}

		protected void onPostExecute(Integer result) {
			// 0 means the article could not be read, so the screen is left.
			if (result == 0) {
				goBack();
				return;
			}
			setData();
			workspace.startAnimation(open);
			super.onPostExecute(result);
		}

	}

	/**
	 * Formats milliseconds as minutes and zero-padded seconds; 75000 gives "01:15".
	 */
	public void setCurrentTime(int currenttime) {
		String minutes = "0" + currenttime / 60000;
		StringBuilder seconds = new StringBuilder("");
		if ((currenttime / 1000) % 60 < 10) {
			seconds.append("0" + (currenttime / 1000) % 60);
		} else {
			seconds.append((currenttime / 1000) % 60);
		}
		StringBuilder time = new StringBuilder("");
		time.append(minutes).append(":").append(seconds);
		currentTime.setText(time.toString());
		currentTime.invalidate();
	}

	public void setLrc(int currentTime) {
		if (ConstantData.PARAMETERS_NUM[currentView] == 3) {
			int i;
			int lrcLength = article.getLrclists()[currentView].size();
			
			for (i = 0; i < lrcLength; i++) {

				if (currentTime < article.getLrclists()[currentView].get(i)
						.getTimePoint()) {

					if (i == 0||currentTime>=article.getLrclists()[currentView]
							.get(i-1).getTimePoint()) {

						// Before the first line's time point the index is -1 and nothing is
						// highlighted.
						this.index = i-1;
						if(index==-1)return;
						// List rows are offset by one padding row, so selecting index-1 puts the
						// current line third from the top, and index-2 puts it fourth for smaller
						// text; early lines keep the list at the top.
						if (index > 2) {
							
							if(textSize>15)lyricLists[currentView].setSelection(index-1);
							else lyricLists[currentView].setSelection(index-2);
							
						}
						else 
							lyricLists[currentView].setSelection(0);
						lrcAdapters[currentView].setSelection(index);
						lrcAdapters[currentView].notifyDataSetInvalidated();

						break;
					}
				} else if(i == article.getLrclists()[currentView].size() - 1
						&& currentTime > article.getLrclists()[currentView]
								.get(i).getTimePoint()) {

					// Past the last line's time point, the last line stays highlighted.
					this.index = i;
					lrcAdapters[currentView].setSelection(index);
					lrcAdapters[currentView].notifyDataSetInvalidated();
					break;

				}

			}

		}

	}

	/**
	 * Adapter for one tab's lyric lines; num is that tab's index and selection is the highlighted
	 * line, or -1 for none.
	 */
	private class LyricAdapter extends BaseAdapter {
		int selection = -1;
		int num = 0;

		public LyricAdapter(int num) {
			this.num = num;
		}

		
		public int getCount() {
			// Two extra empty rows pad the top and bottom of the list.
			return article.getLrclists()[num].size() + 2;
		}

		
		public Object getItem(int position) {

			return null;
		}

		
		public long getItemId(int position) {

			return 0;
		}

		public void setSelection(int selection) {
			this.selection = selection;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is built on every call, so each row picks up the current text settings and
			// highlight.
			TextView rowView = new TextView(context);

			// the first and last rows are empty padding rows
			if (position == 0||position == article.getLrclists()[num].size()+1) {
				return rowView;
			}

			
			rowView.setText(article.getLrclists()[num].get(position - 1)
					.getOriginal());
			rowView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			rowView.setFadingEdgeLength(0);
			setTextProperty(rowView);
			rowView.setGravity(align);
			rowView.setWidth(ConstantData.width * 9 / 10);
			rowView.setPadding(0, 0, 0, dip2px(5));
			// The tag holds the lyric index, which is the list position minus the top padding row.
			rowView.setTag(position-1);
			rowView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					// Tapping a line seeks to its time point only while playing.
					if (isPlaying) {
						LyricList.this.index = index;
						player.mediaplayer.seekTo(article.getLrclists()[num].get(
								index).getTimePoint());

					}

				}
			});
			// The selected line is drawn dark blue and all others in the normal text color.
			if (position - 1 == selection) {

				rowView.setTextColor(context.getResources().getColor(
						R.color.darkblue));
			} else {
				rowView.setTextColor(context.getResources().getColor(
						R.color.textcolor));
			}

			return rowView;
		}

	}

}
