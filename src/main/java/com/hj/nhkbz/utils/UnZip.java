/*
 * Extracts a zip archive into ConstantData.RESOURCE_DIR on a worker thread and shows progress on a
 * BookView's seek bar. The constructor posts PREPARE at once; extraction runs only after start().
 * The worker posts UNZIPING after each read, then END and deletes the archive, or FAILED on any
 * exception. The handler runs those messages on the thread whose looper it was bound to, and
 * updates the book view there.
 */
package com.hj.nhkbz.utils;

import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

import com.hj.nhkbz.view.BookView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip {
	private Thread unZip;
	private float compression_ratio = 0.87f;// 压缩率
	private SeekBar seekbar;
	private BookView bookview;
	private static final int PREPARE = 0;
	private static final int UNZIPING = 1;
	private static final int END = 2;
	private static final int FAILED = 3;

	public UnZip(final File temp, BookView bookview) {

		this.seekbar = bookview.getSeekBar();
		this.bookview = bookview;
		// The handler field is initialised before this constructor body runs, so posting here is
		// valid.
		Message message = new Message();
		message.what = PREPARE;
		handler.sendMessage(message);

		unZip = new Thread() {

			@Override
			public void run() {
				ZipInputStream zis = null;
				BufferedOutputStream bos = null;
				try {
					String zipName = temp.getName();
					// A file name with no dot makes substring throw. The outer catch then ends the
					// run with FAILED instead of END.
					zipName = zipName.substring(0, zipName.lastIndexOf("."));
					// Max is the estimated uncompressed size in units of 10000 bytes: an
					// 870000-byte archive gives 870000 / 0.87 / 10000 = 100.
					seekbar.setMax((int) (temp.length() / compression_ratio / 10000f));
					String zipPath = temp.getPath();

					String unzipdirectory = ConstantData.RESOURCE_DIR;
					File baseDir = new File(unzipdirectory + File.separator);
					InputStream fis = new FileInputStream(zipPath);
					zis = new ZipInputStream(fis);
					ZipEntry zipEntry;
					long progress = 0;
					int length;
					while ((zipEntry = zis.getNextEntry()) != null) {

						String name = zipEntry.getName();
						name = name.replace("\\", "/");
						if (zipEntry.isDirectory()) {
							// Directory entries end with a slash, which is dropped before building
							// the folder path.
							name = name.substring(0, name.length() - 1);
							File folder = new File(unzipdirectory
									+ File.separator + name);
							// Entries whose canonical path falls outside the target directory are
							// skipped, not extracted.
							if (!isInside(baseDir, folder)) {
								continue;
							}
							folder.mkdirs();

						} else {
							File dest = new File(unzipdirectory + "/" + name);
							if (!isInside(baseDir, dest)) {
								continue;
							}
							// An existing file is removed so it is rewritten from empty.
							if (dest.exists()) {
								dest.delete();
							}
							FileUtil.createNewFile(dest);

							FileOutputStream fos = new FileOutputStream(dest);
							bos = new BufferedOutputStream(
									fos, 8192);

							byte[] buffer = new byte[8192];
							while ((length = zis.read(buffer)) != -1) {
								bos.write(buffer, 0, length);
								bos.flush();
								progress += length;// 进度
								// 同步
								Message message = new Message();
								message.what = UNZIPING;
								// Progress counts uncompressed bytes across all entries, in the
								// same 10000-byte units as the seek bar's max.
								message.arg1 = (int) (progress / 10000);
								handler.sendMessage(message);
							}
							bos.close();
						}
					}
					zis.close();
					Message endMessage = new Message();
					endMessage.obj = zipName;
					endMessage.what = END;
					handler.sendMessage(endMessage);
					// The archive is deleted only on success; after FAILED it stays on disk.
					temp.delete();
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(FAILED);
				} finally {
					// Streams left open by an exception are closed here, and close errors are
					// ignored.
					try {
						if (bos != null)
							bos.close();
						if (zis != null)
							zis.close();
					} catch (IOException e) {
					}
				}
			}
		};
	}

	public void start() {
		unZip.start();
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling such as "/res2" does not match base "/res".
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PREPARE:// 准备线程
				bookview.appear(bookview.getSeekBarRL());
				seekbar.setProgress(0);// 初始进度条
				bookview.loseFocus();
				break;
			case UNZIPING:// 解压中
				seekbar.setProgress(msg.arg1);// 设置进度条

				break;
			case END:// 结束
				bookview.disappear(bookview.getSeekBarRL());
				try {
					bookview.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}

				bookview.getSeekBar().setProgress(0);

				bookview.getParent().clearSelect();
				break;
			// Hides the progress bar and puts the book back in unready mode.
			case FAILED:// 失败：书回到未就绪
				bookview.disappear(bookview.getSeekBarRL());
				bookview.setMode(BookView.Mode.unready);
				bookview.getParent().clearSelect();
				break;
			}

		}

	};
}
