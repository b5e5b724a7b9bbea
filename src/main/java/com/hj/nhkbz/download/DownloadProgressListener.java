package com.hj.nhkbz.download;

/**
 * 下载过程中用于监听更新下载进度的接口
 *
 */
public interface DownloadProgressListener {
    /**
     * 获取下载大小
     * 
     * @param size 下载量
     */
	public void onDownloadSize(int size);
}
