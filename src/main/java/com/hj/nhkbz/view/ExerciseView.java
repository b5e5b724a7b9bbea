/*
 * Builds and drives one multiple-choice exercise screen with up to four options. The constructor
 * inflates the layout and caches its views in four-slot arrays indexed 0 to 3, one slot per
 * option. setExercise then fills the title, options, explanation and the "n+1 / all" counter from
 * an Exercise, and tagsToSpan turns [br] and [u]...[/u] tags into line breaks and underlines.
 * onClick takes the first option tapped, marks the correct choice and any wrong one, and reveals
 * the explanation, while the caller wires up the next and previous buttons it gets from the
 * getters.
 */
package com.hj.nhkbz.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hj.nhkbz.R;
import com.hj.nhkbz.structure.Exercise;
import com.hj.nhkbz.utils.ButtonSelector;
import com.hj.nhkbz.utils.Check;
import com.hj.nhkbz.utils.ConstantData;

public class ExerciseView implements View.OnClickListener
{
	private TextView[] optionsText;
	private RelativeLayout[] selectionOptions;
	private ImageView[] selections;
	private View view;
	private TextView explain,title;
	private Button next,previous;
	private Context context;
	private Exercise exercise;
	private int textSize;
	
	/**
	 * Index 0 to 3 of the chosen option, or -1 while none is chosen. Once set it blocks further
	 * taps, and nothing here resets it, so each view takes one answer.
	 */
	int answer=-1;
	
	public ExerciseView(Context context)
	{
		optionsText = new TextView[4];
		selectionOptions = new RelativeLayout[4];
		selections = new ImageView[4];
		this.context = context;
		view = View.inflate(context, R.layout.exercise, null);
		textSize = Check.adjustFontSize();
		
		title = (TextView)view.findViewById(R.id.exercise_title);
		optionsText[0] = (TextView)view.findViewById(R.id.exercise_selection_texta);
		selectionOptions[0] = (RelativeLayout)view.findViewById(R.id.exercise_selectiona);
				
		optionsText[1] = (TextView)view.findViewById(R.id.exercise_selection_textb);
		selectionOptions[1] =(RelativeLayout)view.findViewById(R.id.exercise_selectionb);
		
		optionsText[2] = (TextView)view.findViewById(R.id.exercise_selection_textc);
		selectionOptions[2] = (RelativeLayout)view.findViewById(R.id.exercise_selectionc);
		
		optionsText[3] = (TextView)view.findViewById(R.id.exercise_selection_textd);
		selectionOptions[3] = (RelativeLayout)view.findViewById(R.id.exercise_selectiond);
		
		next  = (Button)view.findViewById(R.id.exercise_button_next);
		previous = (Button)view.findViewById(R.id.exercise_button_previous);
		next.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.exercise_next, R.drawable.exercise_next2));
		
		
		
		// Replaces the layout's own params for the next button with a 120 by 40 box scaled by the
		// screen ratios, placed under the fourth option and aligned to its right edge.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(120*ConstantData.WRATE),(int)(40*ConstantData.HRATE));
		params.topMargin = (int)(20*ConstantData.HRATE);
		params.rightMargin = (int)(5*ConstantData.WRATE);
		params.addRule(RelativeLayout.BELOW, selectionOptions[3].getId());
		params.addRule(RelativeLayout.ALIGN_RIGHT,selectionOptions[3].getId());
		next.setLayoutParams(params);
		
		selections[0] = (ImageView)view.findViewById(R.id.exercise_selection_imga);
		selections[1] = (ImageView)view.findViewById(R.id.exercise_selection_imgb);
		selections[2] = (ImageView)view.findViewById(R.id.exercise_selection_imgc);
		selections[3] = (ImageView)view.findViewById(R.id.exercise_selection_imgd);
	
		explain = (TextView)view.findViewById(R.id.exercise_explain);
	}
	
	public void setExercise(Exercise exercise,int n,int all)
	{		
		this.exercise = exercise;
		// Four-dash runs must collapse first: "----" becomes "-", whereas replacing "---" first
		// would leave "--", which the line break rule below then treats as a separator.
		String title = this.exercise.getTitle().replace("----", "-").replace("---","-");
		// When the first "--" is before index 6 (or absent), each later "--" starts a new line;
		// for n = 0, "ab--cdefg--h" becomes "1.ab--cdefg\n--h". A title of six or fewer characters
		// stays as it is.
		title = n+1+"."+(title.length()>6&&title.indexOf("--")<6?title.substring(0,6)+title.substring(6).replace("--", "\n--"):title);
		
		this.title.setText(tagsToSpan(title));
		this.title.setTextSize(textSize);
		int optionNum = exercise.getOptionNum();
		
		// The option arrays have four slots, so getOptionNum is expected to be at most 4. Option
		// text is drawn 2 units smaller than the title.
		for(int i=0;i<optionNum;i++)
		{
			optionsText[i].setText(tagsToSpan(this.exercise.getOption(i)));
			optionsText[i].setTextSize(textSize-2);
		}
		
		// Unused rows are made INVISIBLE rather than GONE, so they keep their space and the next
		// button, laid out below the fourth row, keeps its position.
		for(int i=optionNum;i<4;i++)
		{
			selectionOptions[i].setVisibility(View.INVISIBLE);
		}
		
		String explain = this.exercise.getExplain();
		// With [br] tags, doubled breaks are merged into one before they become newlines; without
		// them, each full-width semicolon ends a line instead.
		if(explain.indexOf("[br]")!=-1)
		{
			explain = explain.replace("[br]" + "[br]", "[br]");
			explain = explain.replace("[br]","\n");
		}
		else
		{
			explain = explain.replace("；", "；\n");
		}
		
		this.explain.setTextSize(textSize);
		// Two trailing newlines leave blank space under the explanation, which is only made
		// visible in onClick.
		this.explain.setText(explain+"\n\n");
		
		// n is zero-based, so the first exercise hides previous and the last hides next.
		if(n == 0)
		{
			previous.setVisibility(View.INVISIBLE);
		}
		else if(n == all-1)
		{
			next.setVisibility(View.INVISIBLE);
		}
		
		selectionOptions[0].setOnClickListener(this);
		selectionOptions[1].setOnClickListener(this);
		selectionOptions[2].setOnClickListener(this);
		selectionOptions[3].setOnClickListener(this);
		
		TextView num = (TextView)(view.findViewById(R.id.exercise_number));
		SpannableString s = new SpannableString(n+1+" / "+all);
		s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		num.setText(s);
		num.setTextSize(textSize);
	}
	
	/**
	 * Offsets are found in temp, which still holds the tags, and then shifted left by the tag
	 * characters already removed from text. For "a[u]bc[/u]d", st is 1 and en is 6, giving an
	 * underline from 1 to 3 over "abcd", that is "bc". A [u] with no closing [/u] ends the loop.
	 */
	public SpannableString tagsToSpan(String text)
	{
		String temp = text;
		while(temp.indexOf("[br]")!=-1)
		{
			temp = temp.replace("[br]","\n");
		}
		text = temp;
		text = text.replace("[u]","").replace("[/u]","");
		SpannableString span = new SpannableString(text);
		int st=0,en=0,number = 0;
		while((st=temp.indexOf("[u]", st))!=-1&&(en=temp.indexOf("[/u]",st+3))!=-1)
		{
			number++;
			if(number == 1)
			{
				span.setSpan(new UnderlineSpan(), st, en-3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{
				// For pair number n the start moves back 7 for each earlier [u][/u] and the end
				// back 3 more for this pair's [u]; the second pair gives 7 and 10.
				span.setSpan(new UnderlineSpan(), st-(number-1)*7, en-(number-1)*7-3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// The search resumes inside the closing tag just found, so the next [u] is looked for
			// after it.
			st = en+3;
		}
		return span;
	}
	public View getView()
	{
		return view;
	}
	
	public Button getNext()
	{
		return next;
	}
	
	public Button getPrevious()
	{
		return previous;
	}

	public void onClick(View v)
	{
		// Only the first tap counts; later taps return before anything changes.
		if(answer!=-1)
			return;
		v.setBackgroundResource(R.drawable.exercise_selection_unselected_back);
		switch(v.getId())
		{
		case R.id.exercise_selectiona:	answer = 0;	break;
		case R.id.exercise_selectionb:	answer = 1;	break;
		case R.id.exercise_selectionc:	answer = 2;	break;
		case R.id.exercise_selectiond:	answer = 3;	break;
		}
		ScrollView sv  = (ScrollView) view.findViewById(R.id.exercise_scroll);
		// Scrolls the page down by a third of the screen height.
		sv.scrollBy(0, ConstantData.height/3);
		
		// Once an answer is set, the correct option's image gets the right mark. The tapped
		// option's image is shown too only when the choice is wrong, so a correct tap shows a
		// single mark.
		selections[exercise.getAnswer()].setBackgroundResource(R.drawable.exercise_right);
		selections[exercise.getAnswer()].setVisibility(View.VISIBLE);
		
		if(!exercise.check(answer))
		{
			selections[answer].setVisibility(View.VISIBLE);
		}
		explain.setVisibility(View.VISIBLE);
		view.invalidate();
	}
}
