/*
 * Runs one status request per task. doInBackground fetches and parses the page off the main thread
 * and leaves the stream uri and an error code in fields. onPostExecute, on the main thread, turns
 * a null result into onError followed by onResult. The fields carry the failure between the two
 * threads, which holds because an AsyncTask runs only once.
 */
package com.mivorio.dev628627.app685498;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the root of the stream's server (for
 * http://host:8000/;stream that is http://host:8000/7.html). Its body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, and
 * the song title may hold commas.
 * <p>
 * The listener always gets onResult, with TrackMetadata.empty() when the page can't be read. A
 * failure first calls onError with the stream URI the task was given and one of these codes:
 * -1 the page is not a Shoutcast status page, -2 it could not be fetched (I/O error),
 * -3 the server answered with an HTTP status other than 200. The screens keep the URI for -1 and
 * -3 so that stream is not asked again.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

	/** Receives the status on the main thread. */
	public interface ResultListener {
		void onResult(TrackMetadata trackMetadata);

		void onError(String streamUri, int errorCode);
	}

	private static final int ERROR_NOT_SHOUTCAST = -1;
	private static final int ERROR_IO = -2;
	private static final int ERROR_HTTP_STATUS = -3;
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final ResultListener listener;
	private String streamUri;
	/**
	 * Stays 0 on success; it is set only on the paths that return null.
	 */
	private int errorCode;

	public StreamInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		streamUri = params[0];
		try {
			// The leading slash replaces the stream's path. An unparsable stream uri throws
			// MalformedURLException, which is an IOException, so it is reported as -2.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
			// A Shoutcast server sends the stream itself, not the page, to a client that is no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP_STATUS;
					return null;
				}
				// The body is read only after a 200 answer; disconnect runs on every path,
				// including the early return.
				TrackMetadata metadata = parse(read(connection));
				if (metadata == null) {
					errorCode = ERROR_NOT_SHOUTCAST;
				}
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		}
	}

	private static String read(HttpURLConnection connection) throws IOException {
		StringBuilder page = new StringBuilder();
		// Decodes as UTF-8 whatever charset the server declares.
		try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
			char[] buffer = new char[1024];
			for (int count; (count = reader.read(buffer)) != -1; ) {
				page.append(buffer, 0, count);
			}
		}
		return page.toString();
	}

	/** Null when the page is not a Shoutcast status page. */
	private static TrackMetadata parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// The limit of 7 keeps every comma after the sixth inside the title:
		// 12,1,40,500,9,128,Band, Song splits into six numbers and Band, Song.
		String[] fields = body.group(1).split(",", 7);
		// A body with only six fields, such as 12,1,40,500,9,128, counts as not Shoutcast.
		if (fields.length < 7) {
			return null;
		}
		try {
			// A number field holding spaces or letters fails parseInt, which also gives -1.
			return new TrackMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
					Integer.parseInt(fields[5]), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		// onError always comes before onResult, so a listener sees the failed uri before the empty
		// metadata.
		if (result == null) {
			listener.onError(streamUri, errorCode);
			result = TrackMetadata.empty();
		}
		listener.onResult(result);
	}
}
