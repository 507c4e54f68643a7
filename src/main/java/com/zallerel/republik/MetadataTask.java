/*
 * Looks up a stream's status page in the background and passes the outcome to a Listener: either a
 * parsed ShoutcastInfo, or the page text with an error code. doInBackground leaves page and error
 * in fields that onPostExecute reads afterwards, so each instance serves one execution.
 */
package com.zallerel.republik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream, execute(streamLocation), from the status page its server
 * keeps at /7.html on the same host and port.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
	/**
	 * Gets the result of a MetadataTask, on the main thread.
	 */
	public interface Listener {
		void onMetadataRetrieved(ShoutcastInfo shoutcastInfo);

		/**
		 * what is -1 when the page the server sent (html) holds no stream status, -3 when the
		 * server answered with an error status (html is its page), -2 when no page could be read
		 * (html is null).
		 */
		void onError(String html, int what);
	}

	private static final int ERROR_NOT_STATUS_PAGE = -1;
	private static final int ERROR_IO = -2;
	private static final int ERROR_HTTP_STATUS = -3;

	private static final int TIMEOUT_MILLIS = 15000;
	/** A status page is a few hundred bytes; a server that sends audio instead is cut off here. */
	private static final int MAX_PAGE_BYTES = 16384;

	private final Listener listener;
	private String page;
	private int error;

	public MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... locations) {
		HttpURLConnection connection = null;
		try {
			// The absolute path keeps the location's scheme, host and port but replaces its path:
			// a stream at /live on port 8000 gives /7.html on port 8000.
			connection = (HttpURLConnection) new URL(new URL(locations[0]), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Stream servers send the stream itself, not the page, to a client that is no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			// Codes of 400 and above are read from the error stream, which may be null; page is
			// then empty.
			InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
			page = in != null ? read(in) : "";
			ShoutcastInfo info = code == HttpURLConnection.HTTP_OK ? ShoutcastInfo.parse(page) : null;
			// Set on every path but read only when info is null: a 200 whose page parse rejects
			// gives -1, and any other code, 3xx included, gives -3.
			error = code != HttpURLConnection.HTTP_OK ? ERROR_HTTP_STATUS : ERROR_NOT_STATUS_PAGE;
			return info;
		} catch (IOException e) {
			page = null;
			error = ERROR_IO;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info != null) {
			listener.onMetadataRetrieved(info);
		} else {
			listener.onError(page, error);
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The cap is checked before each read, so a page can run up to 4095 bytes past it.
			while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			return page.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
