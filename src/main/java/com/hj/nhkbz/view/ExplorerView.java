/*
 * Shows a file browser in a dialog for finding the book archive whose name is built from bookinfo
 * as "<NCE name>_<from>_<to>.hj". The user can find it by tapping through folders from the
 * external storage root or by starting an automatic search on a background thread. The shared
 * field files holds the listing the adapter draws, and temp holds the candidate file, set by a row
 * tap or by the search thread. The search thread reports through the handler, which asks the user
 * to confirm each match while the thread waits. A confirmed or tapped match goes to a new UnZip
 * together with bookview, so setBookView must be called before the dialog is used.
 */
package com.hj.nhkbz.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.nhkbz.R;
import com.hj.nhkbz.structure.BookInfo;
import com.hj.nhkbz.utils.ButtonSelector;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.ImgUtil;
import com.hj.nhkbz.utils.UnZip;

import java.io.File;
import java.util.LinkedList;

public class ExplorerView extends RelativeLayout
{
	private Context context;
	private ListView listView;
	private ExplorerAdapter eAdapter;
	private TextView searchProgress;
	private Button auto,back,cancel;
	private RelativeLayout buttonRL;
	/**
	 * Path of the last folder opened by a row tap. The back button falls back to it when the
	 * current listing is empty or null and so has no entry to read a parent from.
	 */
	private String lastpath;
	
	/**
	 * Current directory listing, replaced by row taps and the back button and read by the adapter
	 * at draw time; it is null when a directory can't be listed.
	 */
	File[] files;
	String rootPath = Environment.getExternalStorageDirectory().getPath();
	
	/**
	 * Candidate book file. The search thread writes it before posting SEARCH and then waits, so
	 * the handler reads a stable value; answering "no" clears it.
	 */
	File temp;
	
	private SearchThread search;
	private BookView bookview;
	
	/**
	 * Fixed view ids let the RelativeLayout rules below refer to these views, which are created in
	 * code.
	 */
	private static final int AUTO_ID = 500;
	private static final int PROGRESS_ID = 600;
	private static final int LISTVIEW_ID = 700;

	/**
	 * Message codes that SearchThread sends to the handler.
	 */
	private static final int SEARCH = 3;
	private static final int BEFORE_SEARCH =4;
	private static final int END_SEARCH	= 5;
	
	private Dialog dialog;
	private BookInfo bookinfo;
	
	/**
	 * Created without a Looper argument, so it binds to the thread that builds this view. The view
	 * must therefore be constructed on the UI thread for search messages to update dialogs, toasts
	 * and views there.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case SEARCH:
				// Asks whether the found file is the right one. "Yes" stops the search, starts
				// unpacking and closes both dialogs; "no" drops the candidate and lets the search
				// thread go on to the next match.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setPositiveButton("是的", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						searchProgress.setVisibility(INVISIBLE);
						search.stop();
						new UnZip(temp,bookview).start();
						dialog.dismiss();
						getDialog().dismiss();
					}
				});
				builder.setNegativeButton("不是", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						temp = null;
						search.resume();
						dialog.dismiss();
					}
				});
				// An empty parent is shown as rootPath instead.
				String path = temp.getParent();
				builder.setMessage((path.equals("")?rootPath:path)+"/"+temp.getName()+context.getResources().getString(R.string.isItRight));
				builder.show();
				break;
			case BEFORE_SEARCH:
				// Shows the name of each entry as the search examines it.
				searchProgress.setText((String)msg.obj);
				break;
			case END_SEARCH:
				Toast.makeText(context, context.getResources().getString(R.string.connotFind), 1000).show();
				searchProgress.setVisibility(INVISIBLE);
				break;
			}
		}
	};

	public ExplorerView(Context context, AttributeSet attr, BookInfo info)
	{
		super(context, attr);
		this.context = context;
		this.bookinfo = info;
		init();
	}
	
	public void init()
	{
		dialog = new Dialog(context,R.style.dialog);

		// The panel takes five sixths of the screen width and seven eighths of its height, and the
		// background bitmap is scaled to the same size.
		this.setLayoutParams(new LayoutParams(ConstantData.width*5/6, ConstantData.height*7/8));
		this.setBackgroundDrawable(new BitmapDrawable(ImgUtil.zoomBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_back),ConstantData.width*5/6,ConstantData.height*7/8)));
		
		files = new File(rootPath).listFiles();
		
		listView = new ListView(context);
		searchProgress = new TextView(context);
		searchProgress.setVisibility(INVISIBLE);
		buttonRL = new RelativeLayout(context);
		back = new Button(context);
		cancel = new Button(context);
		auto = new Button(context);
		
		// The ids must be set before the layout params below call getId, or their BELOW, LEFT_OF
		// and RIGHT_OF rules would point at no view.
		listView.setId(LISTVIEW_ID);
		searchProgress.setId(PROGRESS_ID);
		auto.setId(AUTO_ID);
		
		back.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.dialog_back, R.drawable.dialog_back2));
		back.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String now;
				
				if (files != null && files.length > 0)
				{
					// The current folder is read from the first entry's parent rather than kept in
					// a field.
					now = files[0].getParent();
				}
				else
				{
					now = lastpath;
				}
				// Going up stops at rootPath; an empty root leaves no path at all.
				if (now != null && !now.equals(rootPath)) 
				{
					File parent = new File(now).getParentFile();
					files = parent.listFiles();
					eAdapter.notifyDataSetInvalidated();
				}
			}
		});
		
		auto.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.button_search, R.drawable.button_search2));
		auto.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				searchProgress.setVisibility(VISIBLE);
				// Each press starts a new search thread at once, ending the one before.
				if (search != null) search.stop();
				search = new SearchThread();	
			}
		});
		
		cancel.setBackgroundDrawable(ButtonSelector.getDrawable(context, R.drawable.dialog_cancel, R.drawable.dialog_cancel2));
		cancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
				searchProgress.setVisibility(INVISIBLE);
				if (search != null) search.stop();
				bookview.setMode(BookView.Mode.unready);
			}
		});

		// auto sits centered in the button row, with back on its left and cancel on its right,
		// each 15 scaled units away.
		LayoutParams param = new LayoutParams((int)(67*ConstantData.WRATE),(int)(25*ConstantData.HRATE));
		param.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		LayoutParams param2 = new LayoutParams((int)(67*ConstantData.WRATE),(int)(25*ConstantData.HRATE));
		param2.addRule(RelativeLayout.LEFT_OF,auto.getId());
		param2.rightMargin = (int)(15*ConstantData.WRATE);
		LayoutParams param3 = new LayoutParams((int)(67*ConstantData.WRATE),(int)(25*ConstantData.HRATE));
		param3.addRule(RelativeLayout.RIGHT_OF,auto.getId());
		param3.leftMargin = (int)(15*ConstantData.WRATE);
		
		buttonRL.addView(back,param2);
		buttonRL.addView(auto,param);
		buttonRL.addView(cancel,param3);
		
		eAdapter = new ExplorerAdapter();
		listView.setAdapter(eAdapter);
		// A transparent cache color hint keeps the list see-through while it scrolls over the dialog
		// background.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFocusable(false);
		listView.setDivider(context.getResources().getDrawable(R.drawable.line));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// List positions index files directly, since the adapter's getItem returns null.
				temp  = files[position];
				if (temp.isFile()) 
				{
					// Only a file with exactly the expected name is accepted; any other file shows
					// an error toast and the dialog stays open.
					if(!temp.getName().equals(bookinfo.getNCE().name()+"_"+bookinfo.getFrom()+"_"+bookinfo.getTo()+".hj"))
					{
						Toast.makeText(context, "书本文件错误", 1000).show();
					}
					else
					{
						new UnZip(temp,bookview).start();
						
						getDialog().dismiss();
					}
				}
				else if (temp.isDirectory())
				{
					// The opened folder is remembered so back still works if this folder turns out
					// to be empty.
					lastpath = temp.getPath();
					files = temp.listFiles();
					eAdapter.notifyDataSetInvalidated();
				}
			}
		});
		
        // The list fills seven ninths of the width and seven sixteenths of the height, with the
        // progress text below it and the button row below that.
        LayoutParams p1 = new LayoutParams(7*ConstantData.width/9,7*ConstantData.height/16);
        p1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        p1.topMargin = ConstantData.height/50;

        LayoutParams p2 = new LayoutParams(7*ConstantData.width/8,(int)(25*ConstantData.HRATE));
        p2.leftMargin = (int)(20*ConstantData.WRATE);
        p2.addRule(RelativeLayout.BELOW, listView.getId());
        
        LayoutParams p3 = new LayoutParams(4*ConstantData.width/5,LayoutParams.WRAP_CONTENT);
        p3.addRule(CENTER_HORIZONTAL,RelativeLayout.TRUE);
        p3.addRule(BELOW, searchProgress.getId());
        
		addView(listView,p1);
		addView(searchProgress,p2);
		addView(buttonRL,p3);
		
		dialog.setContentView(this);
		dialog.setOnKeyListener(new Dialog.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// The back key acts like cancel. Returning false also leaves the key event to the
				// dialog's default handling.
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.dismiss();
					searchProgress.setVisibility(INVISIBLE);
					if (search != null) search.stop();
					bookview.setMode(BookView.Mode.unready);
				}
				return false;
			}
		});
	}
	
	public Dialog getDialog()
	{
		return dialog;
	}
	
	public void show()
	{
		dialog.show();
	}
	
	public void setBookView(BookView bookview)
	{
		this.bookview = bookview;
	}
	
	private class ExplorerAdapter extends BaseAdapter
	{
		public int getCount()
		{
			// listFiles returns null for a folder that can't be read, which shows as an empty
			// list.
			return files!=null?files.length:0;
		}
		
		public Object getItem(int position)
		{
			return null;
		}
		
		public long getItemId(int position)
		{
			return 0;
		}
		
		/**
		 * Rows are recycled through a FileRow holder. Since files is read at draw time, replacing
		 * it must be followed by notifyDataSetInvalidated.
		 */
		public View getView(int position, View row, ViewGroup parent)
		{
			View rowView = row;
			FileRow viewHolder = null;
			if (rowView == null) 
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//初始化LayoutInflater对象
				rowView =  inflater.inflate(R.layout.explorerrow, parent, false);//挂载布局资源文件, parent不可以为空，否则没有在 ListView 定义的布局宽度
				viewHolder = new FileRow(rowView);
				rowView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (FileRow)rowView.getTag();
			}
			
			rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview_bg));
			
			if (files[position].isFile())
			{
				if (files[position].getPath().endsWith(".hj"))
				{
					viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.file_hj));
				}
				else
				{
					viewHolder.getIcon().setImageResource(R.drawable.file_icon);
				}
				viewHolder.getLabel().setText(files[position].getName());
				viewHolder.getLabel().setTextColor(context.getResources().getColor(R.color.explorer_text));
			}
			else if (files[position].isDirectory())
			{
				viewHolder.getIcon().setImageResource(R.drawable.folder_icon);
				String temp = files[position].getPath();
				// A folder's label is the last segment of its path.
				temp = temp.substring(temp.lastIndexOf("/")+1, temp.length());
				viewHolder.getLabel().setText(temp);
			}
			return rowView;
		}
	}
	
	/**
	 * Caches a row's label and icon, looking each one up only on first use.
	 */
	private class FileRow
	{
		View view;
		ImageView imageView;
		TextView textView;
		
		public FileRow(View row)
		{
			view = row;
		}
		public TextView getLabel()
		{
			if(textView == null)
			{
				textView = (TextView)view.findViewById(R.id.filename);
			}
			return textView;
		}
		public ImageView getIcon()
		{
			if( imageView== null)
			{
				imageView = (ImageView)view.findViewById(R.id.fileicon);
			}
			return imageView;
		}
	}

	
	/**
	 * Walks the storage tree on its own thread, which the constructor starts. The walk pauses at
	 * each match until the user answers through resume or stop.
	 */
	private class SearchThread implements Runnable
	{
		Thread thread;
		/**
		 * suspend starts true and is set again after every wait, so each match pauses. stopped is
		 * volatile so the walking thread sees a stop made from the UI thread.
		 */
		boolean suspend = true;
		volatile boolean stopped = false;
		public SearchThread()
		{
			thread = new Thread(this);
			thread.start();
		}
		public void run()
		{
			// The walk starts at "/sdcard", not at rootPath. END_SEARCH is posted whenever the
			// walk ends without stop, including when every match was rejected.
			searchFolder(new File("/sdcard"));
			if (stopped)
				return;
			Message msg = new Message();
			msg.what = END_SEARCH;
			handler.sendMessage(msg);
		}
		
		/**
		 * Checks every entry of a folder before going deeper: subfolders are queued and searched
		 * after the loop, so a folder's own files come before anything inside its subfolders.
		 */
		public void searchFolder(File file)
		{
			File[] files = file.listFiles();			
			LinkedList<File> folders = new LinkedList<File>();
			if(files!=null&&files.length!=0)
	        {
	           for(File f:files)
	           {
	        	   // A stop is noticed at the next entry. Folders already queued at outer levels
	        	   // are still entered, but each returns at its first entry.
	        	   if (stopped)
	        		   return;
	        	   Message msg = new Message();
	        	   msg.obj = f.getName();
	        	   msg.what =BEFORE_SEARCH;
	        	   handler.sendMessage(msg);
	        	   if(f.isFile()&&f.getName().equals(bookinfo.getNCE().name()+"_"+bookinfo.getFrom()+"_"+bookinfo.getTo()+".hj"))
	        	   {
	        		   temp = f;
	            	   Message msg2 = new Message();
	            	   msg2.what = SEARCH;
	            	   handler.sendMessage(msg2);    		          				
	        		   // Waiting under the same lock that resume takes keeps an early answer from
	        		   // being lost. If resume runs before this block, suspend is already false
	        		   // and the loop is skipped.
	        		   synchronized(this)
	            	   {
	        			   try
	        			   {
	        				   // The loop guards against wakeups that come before suspend is
	        				   // cleared. suspend is set again after each resume, so later matches
	        				   // wait too.
	        				   while(suspend)
	        					   this.wait();
	        				   suspend = true;
	        			   }
	        			   catch(InterruptedException e)
	        			   {
	        				   e.printStackTrace();
	        			   }
	            	   }	   
	        	   }
	        	   else if(f.isDirectory())
	        	   {
	        		   folders.add(f);
	        	   }
	           }
	           for(File d:folders)
	           {
	        	   searchFolder(d);
	           }
	        }
		}
		/**
		 * Clears suspend and wakes the thread waiting at a match; called for the "no" answer and
		 * by stop.
		 */
		public synchronized void resume()
		{			
			suspend = false;
			notify();
		}
		/**
		 * Ends the search: a waiting thread is woken and walks no further.
		 */
		public synchronized void stop()
		{
			stopped = true;
			resume();
		}
	}
}
