package com.hj.nhkbz.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

import com.hj.nhkbz.view.LyricList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Player implements MediaPlayer.OnCompletionListener {

	public MediaPlayer mediaplayer;
	private LyricList list;
	private boolean firsttime = true;
	private boolean prepared = false;
	private Timer timer = new Timer();
	private SeekBar mySeekBar;
	/**
	 * Runs on the timer thread, so it only posts a message and leaves the player and seek bar
	 * reads to the handler. No tick is sent while paused or while the user holds the seek bar.
	 * It holds the Player's lock, so stopmusic() cannot release the player in between.
	 */
	TimerTask timetask = new TimerTask() {

		@Override
		public void run() {
			synchronized (Player.this) {
				if (mediaplayer != null) {
					if (mediaplayer.isPlaying()) {
						if (!mySeekBar.isPressed()) {
							Message message = new Message();
							handler.sendMessage(message);
						}
					}
				}
			}
		}
	};

	public Player(SeekBar bar) {
		mySeekBar = bar;
		initMediaPlayer();
	}

	public void initMediaPlayer() {
		try {

			mediaplayer = new MediaPlayer();// 创建媒体播放器对象

			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置媒体流类型

			mediaplayer.setOnCompletionListener(this);

			mediaplayer.setScreenOnWhilePlaying(true);// 播放时保持屏幕常亮

		} catch (Exception e) {
			LogUtil.e("Error", "init media error");
		}
	}

	/**
	 * 设置与音乐文件关联的File
	 * 
	 * @param file
	 *            与播放器关联的File对象
	 */
	public void setFile(File file) {
		prepared = false;
		// The descriptor is closed once prepared; the player keeps its own copy.
		try (FileInputStream fis = new FileInputStream(file)) {

			// reset() returns the player to the idle state, so setDataSource() accepts a new file
			// even after an earlier one was prepared.
			mediaplayer.reset();
			mediaplayer.setDataSource(fis.getFD());
			mediaplayer.prepare();
			prepared = true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 开始播放音乐 */
	public void play() {
		// A file that could not be loaded leaves nothing to play.
		if (!prepared)
			return;
		setTotalTime();
		if (firsttime) {
			// A TimerTask can be scheduled only once; the flag stops repeated play() calls from
			// scheduling it again.
			timer.schedule(timetask, 0, 1000);
			firsttime = false;
		}
		mediaplayer.start();
	}

	/** 设置总时长 */
	public void setTotalTime() {
		try {
			int duration = mediaplayer.getDuration();
			String time = "";
			// Formats the duration as mm:ss. For example, 125000 ms gives "02:05". Durations of
			// 100 minutes or more give three minute digits.
			if (duration / 60000 > 9) {
				time += duration / 60000;
			} else {
				time = "0" + duration / 60000;
			}
			if ((duration / 1000) % 60 < 10) {
				time += ":" + "0" + (duration / 1000) % 60;
			} else {
				time += ":" + (duration / 1000) % 60;
			}
			// setLyricList() must be called before play(), or this throws NullPointerException.
			list.setTotalTime(time);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/** 暂停播放音乐 */
	public void pause() {
		if (mediaplayer != null) {
			mediaplayer.pause();
		}
	}

	/** 停止播放音乐 */
	public synchronized void stopmusic() {
		if (mediaplayer != null) {
			mediaplayer.stop();
			// A cancelled Timer cannot schedule again, so this instance cannot resume ticking
			// after stopmusic().
			timer.cancel();
			mediaplayer.release();// 释放资源
			// Set to null so the tick task and handler skip the released player.
			mediaplayer = null;
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mediaplayer != null) {
				int currentTime = mediaplayer.getCurrentPosition();
				int duration = mediaplayer.getDuration();
				if (list != null) {
					list.setCurrentTime(currentTime);
					list.setLrc(currentTime);
				}
				if (duration > 0) {
					// Scales the position to the bar's range. With max 1000, position 30000 and
					// duration 120000, the progress is 250.
					long pos = mySeekBar.getMax() * currentTime / duration;
					mySeekBar.setProgress((int) pos);
				}

			}
		}

	};

	public void setLyricList(LyricList list) {
		this.list = list;
	}

	public void setMp3url(String mp3url) {
		setFile(new File(mp3url));
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		list.showButtons();
	}

}
