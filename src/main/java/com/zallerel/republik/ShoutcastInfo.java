/*
 * Holds one snapshot of a stream server's status values, built only by parse or as the shared
 * empty instance; every field is final.
 */
package com.zallerel.republik;

import android.text.Html;

/**
 * The status of a live stream as its server's status page (7.html) reports it: seven values,
 * current listeners, status, peak listeners, maximum listeners, unique listeners, bitrate and the
 * title of the song playing.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the stream is on the air, 0 when not. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for "no stream status"; callers compare with ==. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** Never null; "" when the server names no song. */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * The values of a status page, "<body>1,1,7,100,5,128,Artist - Song</body>"; the song title
	 * may hold commas. Null when the page does not hold six numbers and a title.
	 */
	@SuppressWarnings("deprecation")
	static ShoutcastInfo parse(String page) {
		// The (?is) flags make the match case-insensitive and let . cross line breaks, so
		// everything through the opening body tag and from </body> on is removed; a page without
		// those tags is kept whole.
		String body = page.replaceAll("(?is).*<body[^>]*>|</body>.*", "");
		// fromHtml strips markup and decodes entities; the limit of 7 keeps later commas in the
		// title, so "3,1,7,100,5,128,A, B" gives the title "A, B".
		String[] values = Html.fromHtml(body).toString().trim().split(",", 7);
		// A page reading "Server busy" splits into one value and gives null.
		if (values.length < 7) {
			return null;
		}
		try {
			// Values map in page order: "3,1,7,100,5,128,Artist - Song" gives 3 current, status 1,
			// peak 7, maximum 100, unique 5 and bitrate 128.
			return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
				Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
				Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
