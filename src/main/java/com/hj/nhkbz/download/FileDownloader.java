/*
 * Downloads one URL into a temp file with threadNum parallel Range requests and resumes from
 * positions saved through FileService. The constructor reads the length from a plain request,
 * works out the block size and keeps the saved positions only if they fit. download then builds
 * one DownloadThread per part, sizes the file, starts the unfinished parts and polls their counts,
 * saving them between polls. The polling loop and the parts share the volatile stop and failed
 * flags: pause or an interrupt sets stop, and a part that errors while not stopped sets failed.
 */
package com.hj.nhkbz.download;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 多线程断点下载：文件分成threadNum段，每段一个线程用Range请求写入"<文件名>.tmp"。
 * 每段保存的position是该段已经下载的字节数，总进度就是各段之和。
 */
public class FileDownloader {
	private static final int TIMEOUT = 5000;
	private static final int SAVE_INTERVAL = 800;
	// 所有下载器共用，避免几个线程同时打开关闭下载记录数据库
	private static final Object DB_LOCK = new Object();
	private FileService fileService;
	private String downloadUrl;
	private URL url;
	private File saveFile;
	private int fileSize;
	private int threadNum;
	private int block;
	private int id;
	private Map<Integer, Integer> data = new HashMap<Integer, Integer>();
	private DownloadThread[] threads;
	private volatile boolean stop = false;
	private volatile boolean failed = false;
	private volatile boolean complete = false;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum, int id) throws IOException {
		this.downloadUrl = downloadUrl;
		this.threadNum = threadNum;
		this.id = id;
		this.url = new URL(downloadUrl);
		this.fileService = new FileService(context, threadNum);
		if (!saveDir.exists())
			saveDir.mkdirs();
		HttpURLConnection conn = open();
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("server response " + code);
			fileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		if (fileSize <= 0)
			throw new IOException("unknown file size");
		String name = url.getPath();
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0)
			name = "download";
		saveFile = new File(saveDir, name + ".tmp");
		// Ceiling division so the parts cover every byte: 1000 bytes in 3 parts gives block 334,
		// so the parts hold 334, 334 and 332 bytes.
		block = (fileSize + threadNum - 1) / threadNum;
		// 记录齐全、每段不越界且临时文件还在时才续传，否则从头开始
		Map<Integer, Integer> logs;
		synchronized (DB_LOCK) {
			logs = fileService.getData(downloadUrl, id);
		}
		// A temp file of any other length may not hold what the rows describe, so all parts then
		// start at zero.
		boolean resume = logs.size() == threadNum && saveFile.length() == fileSize;
		for (int i = 1; i <= threadNum && resume; i++) {
			Integer pos = logs.get(i);
			// A missing part, or a position beyond its part's length, drops every row, because
			// position counts the bytes written within that part.
			resume = pos != null && pos >= 0 && pos <= partLength(i);
		}
		for (int i = 1; i <= threadNum; i++)
			data.put(i, resume ? logs.get(i) : 0);
	}

	public String getFilePath() {
		return saveFile.getAbsolutePath();
	}

	public int getFileSize() {
		return fileSize;
	}

	// 不要gzip，否则长度和Range都对不上
	private HttpURLConnection open() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestProperty("Accept-Encoding", "identity");
		return conn;
	}

	private int partLength(int threadId) {
		// Clamped to 0..block: with fileSize 1000 and block 334, part 3 gets 1000-668=332, and
		// with 2 bytes in 3 parts, part 3 gets 0.
		return Math.max(0, Math.min(block, fileSize - (threadId - 1) * block));
	}

	private int total() {
		int sum = 0;
		for (DownloadThread t : threads)
			sum += t.downLength;
		return sum;
	}

	private void saveData() {
		DownloadThread[] parts = threads;
		synchronized (DB_LOCK) {
			if (parts != null)
				for (DownloadThread t : parts)
					data.put(t.threadId, t.downLength);
			try {
				// Errors are only printed, so a failed save leaves the earlier rows and the
				// download goes on.
				fileService.save(downloadUrl, data, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载到完成或暂停为止（调用线程被中断也算暂停），返回已下载的总字节数。
	 * 完成时只报告一次fileSize并删除记录；暂停时不报告完成，某段出错时抛出IOException，位置都已保存。
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		DownloadThread[] parts = new DownloadThread[threadNum];
		for (int i = 1; i <= threadNum; i++)
			parts[i - 1] = new DownloadThread(i, (i - 1) * block, partLength(i), data.get(i));
		threads = parts;
		// When pause came first, the parts are still built so total() reports the saved progress,
		// but nothing is written or started.
		if (stop)
			return total();
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		try {
			if (raf.length() != fileSize)
				raf.setLength(fileSize);
		} finally {
			raf.close();
		}
		// Saving before the start writes zero positions over rows that were rejected.
		saveData();
		for (DownloadThread t : parts)
			if (t.downLength < t.length)
				t.start();
		try {
			while (!stop) {
				int total = total();
				// Completion is checked before failed in each pass, so full byte counts win over a
				// failure flag.
				if (total == fileSize) {
					complete = true;
					break;
				}
				if (failed)
					break;
				if (listener != null)
					listener.onDownloadSize(total);
				Thread.sleep(SAVE_INTERVAL);
				saveData();
			}
		} catch (InterruptedException e) {
			// 被中断按暂停处理
		}
		// Setting stop makes running parts leave their read loop after the current chunk, and the
		// positions are saved once more.
		if (!complete) {
			stop = true;
			saveData();
			if (failed)
				throw new IOException("download failed");
			return total();
		}
		try {
			// join waits at most one second per part, and the rows are deleted either way.
			for (DownloadThread t : parts)
				t.join(1000);// 等各段关闭文件
		} catch (InterruptedException e) {
		}
		synchronized (DB_LOCK) {
			try {
				fileService.delete(downloadUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (listener != null)
			listener.onDownloadSize(fileSize);
		return fileSize;
	}

	// 暂停：各段读完当前一块就停，位置再保存一次
	public void pause() {
		stop = true;
		if (threads != null && !complete)
			saveData();
	}

	private static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	private class DownloadThread extends Thread {
		private int threadId;
		private int start;
		private int length;
		private volatile int downLength;

		DownloadThread(int threadId, int start, int length, int downLength) {
			this.threadId = threadId;
			this.start = start;
			this.length = length;
			this.downLength = downLength;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream in = null;
			RandomAccessFile raf = null;
			try {
				int from = start + downLength;
				conn = open();
				conn.setRequestProperty("Range", "bytes=" + from + "-" + (start + length - 1));
				int code = conn.getResponseCode();
				// 服务器不支持Range时，只有从0开始的一段还能用
				if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && from == 0))
					throw new IOException("server response " + code);
				in = conn.getInputStream();
				raf = new RandomAccessFile(saveFile, "rw");
				raf.seek(from);
				byte[] buffer = new byte[8192];
				int len;
				while (!stop && downLength < length
						&& (len = in.read(buffer, 0, Math.min(buffer.length, length - downLength))) != -1) {
					raf.write(buffer, 0, len);
					downLength += len;
				}
				if (!stop && downLength < length)
					throw new IOException("connection closed early");
			} catch (Exception e) {
				// Errors seen after stop was set are not counted as failure.
				if (!stop) {
					e.printStackTrace();
					failed = true;
				}
			} finally {
				close(raf);
				close(in);
				if (conn != null)
					conn.disconnect();
			}
		}
	}
}
