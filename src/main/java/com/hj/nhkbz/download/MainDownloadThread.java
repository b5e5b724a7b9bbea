/*
 * Runs one book download on a background thread and drives its UI through a Handler. run connects
 * and learns the file size, then posts a confirmation dialog and waits on this object's monitor
 * until the user either confirms, which calls resume, or cancels, which ends the thread. Once
 * confirmed, the file is fetched and each progress report is posted to the handler, which moves
 * the seek bar; when progress reaches the file size, the temporary file is renamed and unzipped.
 * Connection and download failures are both posted as connectFailed.
 */
package com.hj.nhkbz.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.Toast;

import com.hj.nhkbz.R;
import com.hj.nhkbz.utils.ConstantData;
import com.hj.nhkbz.utils.UnZip;
import com.hj.nhkbz.view.BookView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MainDownloadThread implements Runnable {
	private Context context;
	private Thread downthread;
	private FileDownloader downer;
	private boolean suspend = true;// 默认挂起，确认后才开始下载
	private String output;
	private int threadNum;
	private SeekBar seekbar;
	private long totalSize;
	/**
	 * The dialog's cancel button clears this, and run returns when it sees false while still
	 * suspended.
	 */
	private boolean choose=true;
	private BookView parent;

	public MainDownloadThread(Context context,BookView parent) {
		this.context = context;
		seekbar=parent.getSeekBar();
		this.parent=parent;
		threadNum = 3;
	}
	/**
	 * Message kinds, carried in msg.obj rather than msg.what.
	 */
	private enum Mode{makeSure,connectFailed,ing}
	/**
	 * Created by a field initializer, so it binds to the Looper of the thread that constructs this
	 * object; every UI change below happens on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch((Mode)msg.obj){
			case makeSure:{
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder .setPositiveButton("下载", new DialogInterface.OnClickListener ()   {
					public void onClick(DialogInterface dialog,int which) {
						parent.appear(parent.getSeekBarRL());
						resume();
						dialog.dismiss();
					}
				});
				builder .setNegativeButton(context.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener ()   {
					public void onClick(DialogInterface dialog,int which) {
						// 唤醒等待中的下载线程，使其退出
						synchronized (MainDownloadThread.this) {
							choose=false;
							MainDownloadThread.this.notify();
						}
						parent.getParent().clearSelect();
						parent.setMode(BookView.Mode.unready);
						dialog.dismiss();
					}});
				// Example: a max of 3,500,000 bytes gives 3.3378, which is formatted as "3.34 "
				// and parsed back to 3.34; parseDouble ignores the trailing space.
				float megabytes=seekbar.getMax()/((float)1024*1024);
				// The format's decimal point must be one parseDouble reads, whatever the locale.
				DecimalFormat format=new DecimalFormat("########.00 ", DecimalFormatSymbols.getInstance(Locale.US));
				double rounded=Double.parseDouble(format.format(megabytes));
				builder.setMessage("该文件的大小为 "+rounded+"M，立即下载？");
				builder.show();
			}
			break;
			case connectFailed:{
				parent.connectFailed();
				// A download that failed partway carries its own text.
				String error = msg.getData().getString("error");
				Toast.makeText(context, error != null ? error : context.getResources().getText(R.string.connectFailed), Toast.LENGTH_SHORT).show();
			}break;
			case ing:{
				int size = msg.getData().getInt("size");
				seekbar.setProgress(size);
				// Completion is detected only when the reported size equals the seek bar's max,
				// which run set to the file size.
				if (seekbar.getMax() == size) {
					Toast.makeText(context,context.getResources().getText(R.string.downloadComplete), Toast.LENGTH_SHORT).show();
					if(output.endsWith(".tmp")){
						File f1=new File(output); 
						// Drops the four-character ".tmp" suffix, so "book.zip.tmp" becomes
						// "book.zip".
						File f2=new File(output.substring(0,output.length()-4)); 
						f1.renameTo(f2);
						parent.setMode(BookView.Mode.importing);
						new UnZip(f2,parent).start();
						Toast.makeText(context,context.getResources().getText(R.string.beginToImport), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context,context.getResources().getText(R.string.fileIsNotComplete), Toast.LENGTH_SHORT).show();
					}
				}
			}break;
			default:
				break;
			}
		}
	};

	@Override
	public void run() {
		try {
			downer = new FileDownloader(context, parent.getBookinfo().getPath(), new File(ConstantData.DOWNLOAD_DIR), threadNum,parent.getBookinfo().getBookId());
			output = downer.getFilePath();
			seekbar.setMax(downer.getFileSize());
		} catch (IOException e) {
			Message msg = new Message();
			msg.obj=Mode.connectFailed;
			handler.sendMessage(msg);
			e.printStackTrace();
			return;
		}
		Message msg1 = new Message();
        msg1.obj=Mode.makeSure;
        handler.sendMessage(msg1);
        // The loop checks both flags before each wait, so a button pressed before the thread
        // reaches wait is still seen.
        synchronized (MainDownloadThread.this) {
			try {
				while(true){
					if (suspend==false) break;
					if(choose==false) return;
					wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
		try {
			downer.download(new DownloadProgressListener() {
				@Override
				public void onDownloadSize(int size) {
					totalSize=size;
					Message msg = new Message();
					msg.obj=Mode.ing;
					msg.getData().putInt("size", size);
					handler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj=Mode.connectFailed;
			msg.getData().putString("error",context.getResources().getString(R.string.downloadFailed));
			handler.sendMessage(msg);
		}
	}

	// 开始
	public void start() {
		downthread = new Thread(this);
		downthread.start();
	}

	// 恢复
	public synchronized void resume() {
		suspend=false;
		notify();
	}

	// 暂停
	public void pause() {
		// Stops the downloader and interrupts the thread; both references are then cleared, so a
		// second call does nothing.
		if (downer != null) {
			downer.pause();
			downer = null;
		}
		if (downthread != null) {
			downthread.interrupt();
			downthread = null;
		}
	}
	/**
	 * Fraction of the file reported so far; for example, 512 of 1024 bytes gives 0.5.
	 */
	public float getDownloadSize(){
		return ((float)totalSize/seekbar.getMax());
	}
}
