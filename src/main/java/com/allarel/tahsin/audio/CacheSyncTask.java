/*
 * Streams an HTTP response into a file in 8 KB reads, with a ProgressListener told the announced
 * length, reported to as chunks pass and once more at the end, and able to stop the copy. The
 * status code and content type are checked before any byte is written, and the file is deleted
 * whenever the copy does not complete.
 */
package com.allarel.tahsin.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a remote file into a local one over HTTP.
 */
public final class CacheSyncTask {

	public interface ProgressListener {
		/** Called after every chunk and at the end with the bytes received so far; true stops the download. */
		boolean onProgress(long progressBytes);

		/** The length the server announced, or -1. */
		void setTotalBytes(long totalBytes);

		/** Bytes between two onProgress calls. */
		int getChunkSize();
	}

	private CacheSyncTask() {
	}

	/**
	 * Downloads fromUri into file, sending acceptHeader as Accept. A failed request, a response
	 * whose type is in unacceptableMimeTypes, or a broken transfer throws an IOException with a
	 * message. When the listener stops the download, it returns without a file. No partial file is
	 * left behind.
	 */
	public static void sync(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			// Both the connect and the read wait at most 30 seconds before a
			// SocketTimeoutException.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, for example 404 or a 304, throws here, before the
			// body is read or the file is created.
			if (code < 200 || code > 299) {
				throw new IOException("Download of " + fromUri + " failed: HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				// Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" is
				// checked as "audio/mpeg"; the collection must hold lower-case types.
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(type)) {
					throw new IOException("Download of " + fromUri + " refused: the server sent " + type);
				}
			}
			// getContentLength gives -1 when the length is unknown or does not fit in an int.
			listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0, reported = 0;
				boolean stopped = false;
				// The loop ends at end of stream or as soon as a report returns true, leaving the
				// rest unread.
				for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					// Reports come when at least a chunk has arrived since the last one; with a
					// 65536-byte chunk and 8192-byte reads that is at 65536, 131072 and so on, and
					// a short read can make the report overshoot.
					if (bytes - reported >= listener.getChunkSize()) {
						reported = bytes;
						stopped = listener.onProgress(bytes);
					}
				}
				// The final report runs even if nothing was reported during the loop; a true
				// answer there also counts as stopped, so the file is deleted.
				complete = !stopped && !listener.onProgress(bytes);
			} finally {
				out.close();
				in.close();
				// complete is still false when a read or write throws, so an exception also
				// removes the partial file.
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			// The outer finally disconnects even when getResponseCode or the content-type check
			// throws.
			connection.disconnect();
		}
	}
}
