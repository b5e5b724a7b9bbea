/*
 * Fills a ListView of recommended apps from AppInfo items, one row per item, showing a title, a
 * description and an icon fetched through AsyncImageLoader. Rows follow the view-holder pattern:
 * the holder is stored as the row's tag, so a recycled row skips the view lookups, and the click
 * listener reads the link from that same holder. Each icon ImageView is tagged with its URL, so a
 * late download is only applied to a row still showing that URL.
 */
package com.hj.nhkbz.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hj.nhkbz.R;
import com.hj.nhkbz.download.AsyncImageLoader;
import com.hj.nhkbz.structure.AppInfo;
import com.hj.nhkbz.utils.LogUtil;

import java.util.List;

public class RecommendAdapter extends ArrayAdapter<AppInfo> {

	public class ViewHolder {
		TextView recommend_text_title;
		TextView recommend_text_desc;
		ImageView image;
		/**
		 * Holds the row's link in the form first|second; the click handler tries the first part
		 * and falls back to the second.
		 */
		String linkUrl = "";
	}

	private List<AppInfo> list;
	private AsyncImageLoader asyncImageLoader;
	private ListView listView;
	private boolean high_density;
	private Context context;

	public RecommendAdapter(Activity context, List<AppInfo> objects,
			ListView lv, boolean highDensity) {
		// Resource id 0 is passed because getView inflates its own layout.
		super(context, 0, objects);
		listView = lv;
		asyncImageLoader = new AsyncImageLoader();
		this.list = objects;
		this.context = context;
		high_density = highDensity;
	}

	@Override
	public int getCount() {
		// The count comes from the list reference kept here; call upDateAdapter after changing
		// that list so the ListView rereads it.
		return list.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		final AppInfo info = list.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			view = ((Activity) this.getContext()).getLayoutInflater().inflate(
					R.layout.recommend_item, null);
			holder.image = (ImageView) view
					.findViewById(R.id.recommend_image_icon);
			holder.recommend_text_title = (TextView) view
					.findViewById(R.id.recommend_text_title);
			holder.recommend_text_desc = (TextView) view
					.findViewById(R.id.recommend_text_desc);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		holder.recommend_text_title.setText(info.getAppName());
		holder.recommend_text_desc.setText(info.getDesc());
		holder.linkUrl = info.getLinkUrl();
		String appIcon = info.getAppIcon();
		if (high_density) {
			// For high density the larger icon is requested, so icon.gif becomes icon_120.gif;
			// every ".gif" in the string is replaced.
			appIcon = appIcon.replace(".gif", "_120.gif");
		}
		// The tag is set before loadDrawable, so the callback can find this view by its URL.
		holder.image.setTag(appIcon);

		Drawable cachedImage = asyncImageLoader.loadDrawable(appIcon,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// The view is looked up by URL when the callback fires. If the row has
						// since been recycled for another app, its tag no longer matches,
						// findViewWithTag returns null, and the image is not applied.
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// A null return means the image is not cached yet, so the placeholder is shown until the
		// callback sets the icon.
		if (cachedImage == null) {
			holder.image.setImageResource(R.drawable.hj);
		} else {
			holder.image.setImageDrawable(cachedImage);
		}

		// The holder is stored after filling, so a recycled convertView can recover it in the else
		// branch above.
		view.setTag(holder);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// Splits into at most two parts at the first |; for example, a|b|c gives a and
				// b|c.
				String[] url = holder.linkUrl.split("\\|", 2);
				Uri uri = null;
				Intent intent = null;
				try {
					uri = Uri.parse(url[0]);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} catch (Exception e) {
					LogUtil.e("error", e.toString());
					uri = Uri.parse(url[1]);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				}
			}
		});
		return view;
	}

	public void upDateAdapter() {
		notifyDataSetChanged();
	}
}
