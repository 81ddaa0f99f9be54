/*
 * Downloads one file over HTTP on its own thread, resuming from the byte offset already recorded
 * in the shared SaoDownloadBean. The download writes each chunk into the target file and updates
 * the bean's downloadSize, rate and state, which other threads may read. While it runs, it posts
 * progress messages to the handler. When the byte count reaches totalSize, it stores the file's
 * MD5 and sends the DOWN_OVER_FILTER broadcast.
 */
package com.renvelix.game.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.renvelix.game.bean.SaoDownloadBean;
import com.renvelix.game.sdk.SaoNotify;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载
 */
public class SaoDownload extends Thread {
	private SaoDownloadBean downloadBean;
	private Context context;
	private Handler handler;

	public SaoDownload(Context context, Handler handler,
			SaoDownloadBean downloadBean) {
		this.context = context;
		this.handler = handler;
		this.downloadBean = downloadBean;
	}

	@Override
	public void run() {
		super.run();
		download(downloadBean);
	}

	/**
	 * The loop reads downloadBean.state on every chunk, so setting it away from STATE_LOADING from
	 * another thread pauses the download and keeps downloadSize for a later resume.
	 */
	private void download(SaoDownloadBean downloadBean) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		InputStream inputStream = null;
		RandomAccessFile access = null;
		try {
			SaoUtil.LogOut("download url-> [" + downloadBean.downloadUrl + "]");
			try {
				HttpGet requestGet = new HttpGet(
						URI.create(downloadBean.downloadUrl));
				// A resume at 5000 of 20000 bytes sends "bytes=5000-20000" and writes from offset
				// 5000 on.
				if (downloadBean.downloadSize > 0) {
					requestGet.addHeader("Range", "bytes="
							+ downloadBean.downloadSize + "-"
							+ downloadBean.totalSize);
				}
				HttpResponse response = httpClient.execute(requestGet);
				if (response == null) {
					return;
				}
				int code = response.getStatusLine().getStatusCode();
				// 判断返回的状态码,200表示请求全部数据成功;206表示部分数据成功;
				if (code == 200 || code == 206) {
					Header[] headers = response.getHeaders("Content-Length");
					if (headers.length > 0) {
						// On a resumed 206 reply, Content-Length counts only the remaining bytes,
						// so totalSize is taken from it only on a fresh start.
						if (downloadBean.downloadSize == 0) {
							downloadBean.totalSize = Integer
									.parseInt(headers[0].getValue());
							SaoUtil.LogOut("downloadBean.totalSize  -> "
									+ downloadBean.totalSize
									+ "  downloadSize  -->"
									+ downloadBean.downloadSize);
						}
					}
					inputStream = response.getEntity().getContent();
					access = new RandomAccessFile(downloadBean.path, "rw");
					// Sizing the file to the full length lets seek place resumed data at its
					// original offset.
					access.setLength(downloadBean.totalSize);
					// 移动到续传的位置
					access.seek(downloadBean.downloadSize);
					int len = -1;
					byte[] buffer = new byte[1024];
					int loadlength = 0;
					/**
					 * 保存数据到本地，同时刷新进度；状态不为0时停止
					 */
					while ((len = inputStream.read(buffer, 0, buffer.length)) > 0
							&& downloadBean.state == SaoDownloadBean.STATE_LOADING) {
						access.write(buffer, 0, len);
						downloadBean.downloadSize += len;
						// This counts reads, not bytes: progress goes out every 300 reads, at most
						// about 300 KB with this buffer.
						loadlength++;
						/**
						 * 循环累计达到指定Length时发时Handler作通知操作
						 */
						if (loadlength % 300 == 0 && handler != null) {
							// 如果不为空 发送信息
							downloadBean.rate = (int) ((float) downloadBean.downloadSize
									/ downloadBean.totalSize * 100);
							// arg1 carries the read count and arg2 the percentage; for example,
							// 10000 of 20000 bytes gives rate 50.
							handler.obtainMessage(
									SaoConstans.updateProgress,
									loadlength, downloadBean.rate)
									.sendToTarget();
						}
					}
					// 判断文件下载是否完整有效
					if (downloadBean.downloadSize == downloadBean.totalSize) {
						downloadBean.rate = 100;
						downloadBean.state = SaoDownloadBean.STATE_COMPLETE;
						if (handler != null) {
							handler.obtainMessage(SaoConstans.updateProgress,
									loadlength, downloadBean.rate).sendToTarget();
						}
						// 下载完成后计算MD5并发送广播
						File loadedFile = new File(downloadBean.path);
						if (loadedFile.exists()) {
							downloadBean.md5Str = SaoUtil
									.getMD5(loadedFile);
						}
						Intent intent = new Intent(SaoConstans.DOWN_OVER_FILTER);
						this.context.sendBroadcast(intent);
					}
					SaoUtil.ErrorLog("下载完了。。。。");
				}
			} catch (Exception e) {
				SaoUtil.ErrorLog("下载处理，出现异常。。。。。" + e.getMessage());
				// The error state plus the notification text lets the user restart from the saved
				// offset.
				downloadBean.state = SaoDownloadBean.STATE_DOWNLOAD_ERROR;
				SaoNotify.getInstance(context).setDisplayTx("网络中断,点击继续。");
			}
		} finally {
			if (access != null) {
				try {
					access.close();
				} catch (Exception e) {
					SaoUtil.ErrorLog(e.getMessage());
				}
			}
			// This runs on every path, including the early return on a null response.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
