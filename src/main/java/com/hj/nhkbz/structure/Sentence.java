/*
 * Pairs two TextViews, one for a line of text and one for its translation, colors each from
 * resources, gives both the same typeface and adds both to a parent view.
 */
package com.hj.nhkbz.structure;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hj.nhkbz.R;

public class Sentence {
	private TextView tv_original;
	private TextView tv_translation;
	
	public Sentence(Context context){
        this.tv_original = new TextView(context);
        this.tv_translation = new TextView(context);
		tv_original.setTextColor(context.getResources().getColor(R.color.textcolor));
		tv_translation.setTextColor(context.getResources().getColor(R.color.green_classic));
	}
	public void setOriginal(String original){
		tv_original.setText(original);
	}
	public void setTranslation(String translation){
		tv_translation.setText(translation);
	}
	public void setTypeface(Typeface tf){
		tv_original.setTypeface(tf);
		tv_translation.setTypeface(tf);
	}
	/**
	 * Adds the original first, so it comes before the translation in the parent; a second call
	 * would throw, because the views already have a parent.
	 */
	public void setFather(ViewGroup vg, ViewGroup.LayoutParams params,ViewGroup.LayoutParams params_translation){
        vg.addView(tv_original,params);
        vg.addView(tv_translation,params_translation);
	}
	public TextView getTv_original() {
		return tv_original;
	}
	public TextView getTv_translation() {
		return tv_translation;
	}
}
