/*
 * Builds the lesson-list screen shown in the Library activity's view flipper and moves between it
 * and the neighbouring flipper pages. The constructor inflates the layout, sizes the title bar and
 * back button from ConstantData scale factors, and wires the back button and row taps. Row count
 * and titles come from ConstantData. A tap records the row in ConstantData.position and starts
 * Init, which loads a LyricList in the background, then adds it to the flipper and slides to it.
 */
package com.hj.nhkbz.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.nhkbz.Library;
import com.hj.nhkbz.R;
import com.hj.nhkbz.utils.AnimationLoader;
import com.hj.nhkbz.utils.ButtonSelector;
import com.hj.nhkbz.utils.Check;
import com.hj.nhkbz.utils.ConstantData;

import java.util.List;

public class LessonList {
	private ListView list;
	private Library library;
	private View view;
	private LessonListAdapter adapter;
	private LinearLayout titleLL;

	public LessonList(Context c) {
		// The Context passed in must be the Library activity, or this cast fails; its flipper is
		// used by both the back button and Init.
		library = (Library) c;
		view = View.inflate(c, R.layout.main, null);
		list = (ListView) view.findViewById(R.id.lesson_list);
		titleLL = (LinearLayout) view.findViewById(R.id.lessonlist_title);
		// The title bar spans the full ConstantData.width and is 45 units tall scaled by HRATE;
		// for example, HRATE 1.5 gives 67 px after the int cast.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ConstantData.width,
				(int) (ConstantData.HRATE * 45));
		titleLL.setLayoutParams(lp);
		Button butt_back = (Button) view.findViewById(R.id.lessonlist_back);
		butt_back.setBackgroundDrawable(ButtonSelector.getDrawable(c,
				R.drawable.go_back, R.drawable.go_back2));
		adapter = new LessonListAdapter();
		butt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slides the other way and shows the previous page, then removes the flipper's
				// child at index 1.
				library.flipper.setInAnimation(AnimationLoader.leftin);
				library.flipper.setOutAnimation(AnimationLoader.rightout);
				library.flipper.showPrevious();
				library.flipper.removeViewAt(1);
			}
		});
		LinearLayout.LayoutParams butlp = (LinearLayout.LayoutParams) butt_back
				.getLayoutParams();
		// The back button is made square, with both sides 45 units scaled by WRATE rather than
		// HRATE.
		butlp.height = (int) (45 * ConstantData.WRATE);
		butlp.width = butlp.height;
		butt_back.setLayoutParams(butlp);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setBackgroundColor(library.getResources()
				.getColor(R.color.white));
		list.setDivider(library.getResources().getDrawable(R.drawable.line));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The shared position is set before the task starts, so it is already in place
				// when Init runs.
				ConstantData.position = position;
				new Init().execute();
			}
		});
	}

	/**
	 * The adapter is attached, then invalidated, so the ListView rebuilds every row.
	 */
	public void setData(List<String> l) {
		adapter.setList(l);
		list.setAdapter(adapter);
		adapter.notifyDataSetInvalidated();
	}

	public class LessonListAdapter extends BaseAdapter {

		List<String> list;

		public void setList(List<String> l) {
			list = l;
			// A null list is stored as given and only reported with a toast.
			if (l == null) {
				Toast.makeText(library, R.string.fileIsDamaged,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public int getCount() {
			// The row count comes from ConstantData, not from the list given to setList; getView
			// reads its titles from ConstantData.getList() in the same way.
			return ConstantData.getArticleCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on every call and convertView is not reused. The title sits on
			// the left, centred vertically, 4/5 of the screen wide. The arrow image is pinned to
			// the right edge at 1/12 of the screen height.
			String title = ConstantData.getList().get(position);
			RelativeLayout rl = new RelativeLayout(library);
			rl
					.setBackgroundDrawable(library.getResources().getDrawable(
							R.drawable.listview_bg));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ConstantData.width * 4 / 5,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			TextView tv = new TextView(library);
			lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			lp.leftMargin = (ConstantData.width / 30);
			lp.topMargin = (ConstantData.height / 50);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					ConstantData.height / 12);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp2.rightMargin = ConstantData.width / 50;
			ImageView iv = new ImageView(library);
			iv.setImageResource(R.drawable.towards);
			// The text size is two less than Check.adjustFontSize(). The white colour set next is
			// replaced by R.color.textcolor a few lines later.
			tv.setTextSize(Check.adjustFontSize() - 2);
			tv.setTextColor(Color.WHITE);
			tv.setText(title);
			tv.setTextColor(library.getResources().getColor(R.color.textcolor));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			rl.addView(tv, lp);
			rl.addView(iv, lp2);
			return rl;
		}

	}

	public View getView() {
		return view;
	}

	/**
	 * Runs in three steps: onPreExecute on the UI thread, loadData in the background, and
	 * onPostExecute back on the UI thread. Its Integer parameters are not read.
	 */
	public class Init extends AsyncTask<Integer, Void, Integer> {
		private ProgressDialog progressDialog;
		private LyricList lyriclist;

		@Override
		protected Integer doInBackground(Integer... params) {
			return lyriclist.loadData();
		}

		@Override
		protected void onPreExecute() {
			// Views and the flipper belong to the UI thread, so they are made and set here.
			lyriclist = new LyricList(library, null);
			library.flipper.setInAnimation(AnimationLoader.rightin);
			library.flipper.setOutAnimation(AnimationLoader.leftout);
			progressDialog = new ProgressDialog(library);
			progressDialog.setMessage(library.getText(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A result of 0 is handled as a failure: the dialog closes, a toast is shown, and the
			// flipper stays on this list. Any other value builds the lyric views, adds them as a
			// flipper page and slides to them.
			if (result == 0) {
				progressDialog.dismiss();
				Toast.makeText(library, R.string.fileIsDamaged,
						Toast.LENGTH_SHORT).show();
			} else {
				lyriclist.initView();
				library.flipper.addView(lyriclist);
				library.flipper.showNext();
				progressDialog.dismiss();
				super.onPostExecute(result);
			}
		}

	}
}
