package com.sysarex.lib.utils.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sysarex.lib.language.L;

/**
 * Downloads a URL into a file over HTTP, reporting the progress after each block read.
 */
public class DataDownloader {
	public static final Logger Log = LoggerFactory.getLogger("DataDownloader");

	/** Progress of a download: percent done (0 while the size is unknown), bytes read so far, total size (-1 if unknown), bytes of the last block. */
	public interface ProgressListener {
		void progress(long pct, long totalBytesRead, long total, int bytesRead);
	}

	public void toFile(String url, String targetPath, ProgressListener listener) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		try {
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new Exception(L.t("Download of %s failed with HTTP status %s.", url, status + ""));
			}
			long total = conn.getContentLengthLong();
			File target = new File(targetPath);
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			long read = 0;
			try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(target)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) {
					os.write(buf, 0, n);
					read += n;
					if (listener != null) {
						listener.progress(total > 0 ? read * 100 / total : 0, read, total, n);
					}
				}
			}
			Log.debug("Downloaded " + read + " bytes from " + url + " to " + targetPath);
		} finally {
			conn.disconnect();
		}
	}
}
