package com.hj.nhkbz.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpdatePathUtil {
	// 这是移动文件夹下的所有文件和文件夹（不包含文件夹本身）
	// 参数1：要移动到的新位置
	// 参数2：要移动的文件夹
	// 返回值：0 成功，1 源文件夹不存在，2 源是文件，3 复制失败（源文件夹保留）

	public static int UpdatePath(String destDirName, String srcDirName) {
		File srcDir = new File(srcDirName);
		File destDir = new File(destDirName);

		if (!srcDir.exists()) {
			// File src文件夹不存在
			return 1;

		} else if (!srcDir.isDirectory()) {
			// File src是文件
			return 2;
		} else {
			// Either branch ends with dest holding only src's contents, and src is removed. When the
			// copy throws, src is kept and 3 is returned.
			if (!destDir.exists()) {

				destDir.mkdirs();// 新建目录
				try {
					copyDirectory(srcDir, destDir);// 递归目录下的所有文件以及子目录下所有文件
				} catch (IOException e) {
					e.printStackTrace();
					return 3;
				}
				delete(srcDir);

				return 0;
			} else {
				// Clears the old destination completely so no stale files remain.
				delete(destDir);

				destDir.mkdirs();// 新建目录
				try {
					copyDirectory(srcDir, destDir);// 递归目录下的所有文件以及子目录下所有文件
				} catch (IOException e) {
					e.printStackTrace();
					return 3;
				}
				delete(srcDir);

				return 0;
			}
		}

	}

	public static void copyDirectory(File sourceDir, File targetDir)
			throws IOException {

		// 获取源文件夹当前下的文件或目录
		File[] file = sourceDir.listFiles();

		for (int i = 0; i < file.length; i++) {

			if (file[i].isFile()) {
				// 目标文件
				File targetFile = new File(new File(targetDir.getAbsolutePath())
						+ File.separator + file[i].getName());
				copyFile(file[i], targetFile);
			}
			if (file[i].isDirectory()) {
				// 准备复制的源文件夹
				String dir1 = sourceDir.getAbsolutePath() + "/" + file[i].getName();

				String dir2 = targetDir.getAbsolutePath() + "/" + file[i].getName();
				// The target subdirectory is created here, so empty subdirectories are copied too.
				new File(dir2).mkdirs();
				copyDirectory(new File(dir1), new File(dir2));
			}
		}

	}

	// 复制文件
	public static void copyFile(File sourceFile, File targetFile)
			throws IOException {

		// 判断源文件是否存在
		if (!sourceFile.exists()) {
			// A missing source is silently skipped.
			return;
		}

		// 判断目标文件是否存在
		if (!targetFile.exists()) {

			// 创建目标文件
			createNewFile(targetFile);
		} else {
			targetFile.delete();
			// 创建目标文件
			createNewFile(targetFile);
		}

		// 源文件读，目标文件写；出错时也都关闭
		try (FileInputStream in = new FileInputStream(sourceFile);
				BufferedInputStream inBuff = new BufferedInputStream(in);
				FileOutputStream out = new FileOutputStream(targetFile);
				BufferedOutputStream outBuff = new BufferedOutputStream(out)) {

			// 缓冲数组
			byte[] b = new byte[5 * 1024];
			int len = 0;
			while ((len = inBuff.read(b)) != -1) {

				outBuff.write(b, 0, len);
			}
			// 刷新此缓冲的输出流
			outBuff.flush();
		}
	}

	// 创建新的文件
	public static void createNewFile(File f) {
		// 如果文件不存在，就动态创建文件
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (Exception e) {
				// The first attempt fails when the parent folder is missing. Parents are created
				// and the file is tried once more.
				String fatherPath = f.getParent();
				File fileF = new File(fatherPath);
				// 创建文件夹
				fileF.mkdirs();
				try {
					// 再次创建文件
					f.createNewFile();
				} catch (Exception ee) {
					System.out.println("createNewFile(" + f.getAbsolutePath()
							+ ")出错");
				}
			}
		}
	}

	public static void delete(File dir) {
		if (dir.isDirectory()) {
			// Children are deleted first because File.delete() fails on a non-empty directory.
			for (File f : dir.listFiles())
				delete(f);
			dir.delete();
		} else {
			dir.delete();
		}
	}

}
