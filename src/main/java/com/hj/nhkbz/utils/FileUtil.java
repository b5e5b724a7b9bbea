/*
 * Offers static file helpers. createNewFile ensures a file and its parent directories exist.
 * copyFile replaces the target and streams the bytes in 5 KB chunks, copyDirectory applies it
 * recursively to a tree, and moveFile is a copy followed by a recursive delete of the source.
 */
package com.hj.nhkbz.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	public static void createNewFile(File file) {
		if (!file.exists()) {
			// The file must have a parent path; a bare name makes getParentFile return null.
			File parent = new File(file.getParentFile().getAbsolutePath());
			if (!parent.exists()) {
				parent.mkdirs();
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A missing source does nothing and raises no exception.
	 */
	public static void copyFile(File sourceFile, File targetFile) throws IOException {

		if (sourceFile.exists()) {
			if (!targetFile.exists()) {
				createNewFile(targetFile);
			} else {
				targetFile.delete();
				createNewFile(targetFile);
			}
			// The try-with-resources block closes all four streams even if the copy fails, which
			// can leave the target partly written.
			try (FileInputStream fi = new FileInputStream(sourceFile);
					BufferedInputStream inbuff = new BufferedInputStream(fi);
					FileOutputStream fo = new FileOutputStream(targetFile);
					BufferedOutputStream outbuff = new BufferedOutputStream(fo)) {
				byte[] b = new byte[1024 * 5];
				int len = 0;
				while ((len = inbuff.read(b)) != -1) {
					outbuff.write(b, 0, len);
				}
				outbuff.flush();
			}

		}
	}
	public static void copyDirectory(String sourceDir, String targetDir)
			throws IOException {
		if (new File(sourceDir).exists()) {
			if (!new File(targetDir).exists()) {
				(new File(targetDir)).mkdirs();
			}
			File[] file = (new File(sourceDir)).listFiles();
			for (int i = 0; i < file.length; i++) {
				if (file[i].isFile()) {
					File sourceFile = file[i];
					File targetFile = new File(
							new File(targetDir).getAbsolutePath()
									+ File.separator + file[i].getName());
					copyFile(sourceFile, targetFile);
				}
				if (file[i].isDirectory()) {
					String dir1 = sourceDir + "/" + file[i].getName();
					String dir2 = targetDir + "/" + file[i].getName();
					copyDirectory(dir1, dir2);
				}
			}
		}
	}

	// 删除文件，或递归删除文件夹及其全部内容

	public static void delete(File file) {
		// Children are deleted first because File.delete fails on a non-empty directory.
		if(file.isDirectory()){
			File[] files=file.listFiles();
			for(File f:files){
				delete(f);
			}
			file.delete();
		}else
			file.delete();
	}
	/**
	 * Moving by copying works across storage volumes. The source is removed only after the copy
	 * finishes, since an exception from the copy skips the delete.
	 */
	public static void moveFile(File sourceFile, File targetFile) throws IOException {

		if (sourceFile.exists()) {
			if (!targetFile.exists()) {
				createNewFile(targetFile);
			} else {
				targetFile.delete();
				createNewFile(targetFile);
			}
			try (FileInputStream fi = new FileInputStream(sourceFile);
					BufferedInputStream inbuff = new BufferedInputStream(fi);
					FileOutputStream fo = new FileOutputStream(targetFile);
					BufferedOutputStream outbuff = new BufferedOutputStream(fo)) {
				byte[] b = new byte[1024 * 5];
				int len = 0;
				while ((len = inbuff.read(b)) != -1) {
					outbuff.write(b, 0, len);
				}
				outbuff.flush();
			}
			delete(sourceFile);

		}
	}
	
}
