/*
 * Holds a list of AudioItem tracks with a current index and a separate play order, and moves
 * through them by shuffle and repeat rules. PlaylistBuilder turns resource or string arrays into
 * tracks, expanding M3U entries from the assets or over HTTP, and hands the result to the private
 * constructor. PlaylistLoader writes a Playlist to JSON through toJson and reads it back through
 * fromJson, so those two must keep the same keys. The static applicationContext, set by one
 * builder constructor, is what expand later uses to open assets.
 */
package com.zallerel.republik;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks, the current track and the order they play in. The rows keep the
 * order of the resource arrays; SHUFFLE only changes the order moveToNext and moveToPrevious
 * follow.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * AUTOMATIC: a track's type is its token in the types array or, where the token is empty or
	 * unknown, is told from its location.
	 */
	public enum TrackSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/**
	 * One generator shared by all playlists, used only by shuffle.
	 */
	private static final Random random = new Random();

	/**
	 * The managers' expansion builder gets no Context, so asset lists are read through the
	 * application context the last PlaylistBuilder(Context) was given.
	 */
	private static volatile Context applicationContext;

	public String id;
	public String name;
	/**
	 * The asset folder that prefixes asset locations: folder + "/" + location. It is the part of
	 * name before its last "/".
	 */
	public String folder;
	public String description;
	public String genre;
	public String author;
	public String coverArt;
	public TrackSource trackSource = TrackSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Playlist itself never reorders this list; shuffle only rearranges order.
	 */
	private final List<AudioItem> items;
	/**
	 * Indexes into items in the order SHUFFLE plays them.
	 */
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		// Starts as 0, 1, 2 and so on, so an unshuffled list's saved order matches its rows.
		order = sequence(items.size());
	}

	/**
	 * True when one of the tracks is a list that the PlaylistManager expands into tracks.
	 */
	public static boolean isExpandable(Context context, @ArrayRes int trackTypes, @ArrayRes int trackFiles) {
		// Uses the same token-or-location rule as addTracks, so it predicts whether build will
		// expand anything; a types array shorter than files falls back to the location.
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypes);
		String[] files = resources.getStringArray(trackFiles);
		for (int i = 0; i < files.length; i++) {
			if (typeOf(at(types, i), files[i]) == AudioItem.TrackType.EXPANDABLE_LIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a service copy is compared with a screen's copy. A Playlist keeps no shared
	 * state that could be out of date then, so there is nothing to check.
	 */
	public static void validate() {
	}

	public int size() { return items.size(); }

	public int getCurrentIndex() { return currentIndex; }

	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public String getLocation(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.location : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins, so a track listed twice is found at its first row.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String location) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).location, location)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same list (same id and name), whatever its tracks and position.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	/**
	 * Another copy of this list: same id, same tracks in the same order, same current track.
	 */
	public boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// Name, modes and play order are not compared, and the cheap checks run before the
		// per-track loop.
		if (!TextUtils.equals(id, playlist.id) || size() != playlist.size() || currentIndex != playlist.currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the other copy already plays its tracks in this copy's (shuffled) order.
	 */
	public boolean sharesOrderWith(Playlist other) {
		return isEqualTo(other) && Arrays.equals(order, other.order);
	}

	/**
	 * Draws a new play order. The current track leads it, so the shuffled order plays on from
	 * there.
	 */
	public void shuffle() {
		int[] shuffled = sequence(items.size());
		// Each position, working from the end, swaps with one at or before it, which makes every
		// order equally likely.
		for (int i = shuffled.length - 1; i > 0; i--) {
			swap(shuffled, i, random.nextInt(i + 1));
		}
		for (int i = 0; i < shuffled.length; i++) {
			// Example: four tracks, current 2, drawn as [3,0,2,1]; 2 sits at position 2 and swaps
			// to the front, giving [2,0,3,1]. With no current track nothing moves.
			if (shuffled[i] == currentIndex) {
				swap(shuffled, 0, i);
			}
		}
		order = shuffled;
	}

	/**
	 * With no current track it goes to the first in play order. A completed track plays again
	 * under ONE_TRACK. Past the last track the list starts over unless repeat is OFF; then a
	 * completed track leaves no current track and a MANUAL move stays on the last.
	 */
	public void moveToNext(AdvanceReason reason) {
		// An empty list, or a completed track under ONE_TRACK, keeps the index; a MANUAL move
		// under ONE_TRACK advances and wraps like ALL_TRACKS.
		if (items.isEmpty() || (reason == AdvanceReason.TRACK_COMPLETED &&
				repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
			return;
		}
		int[] playOrder = playOrder();
		// positionOf gives -1 for no current track, so the position becomes 0. Example: with order
		// [2,0,3,1], current 3 at position 2 moves to index 1; from index 1 the position is 4,
		// past the end.
		int position = positionOf(playOrder, currentIndex) + 1;
		if (position == playOrder.length) {
			if (repeatMode == RepeatMode.OFF) {
				if (reason == AdvanceReason.TRACK_COMPLETED) {
					currentIndex = -1;
				}
				return;
			}
			position = 0;
		}
		currentIndex = playOrder[position];
	}

	/**
	 * With no current track it goes to the last in play order. Before the first track it goes to
	 * the last unless repeat is OFF, when it stays on the first.
	 */
	public void moveToPrevious() {
		if (items.isEmpty()) {
			return;
		}
		int[] playOrder = playOrder();
		// Example: with order [2,0,3,1], current 2 sits at position 0, so the position is -1;
		// under OFF it stays on 2, otherwise it becomes 1. No current track gives -2, which always
		// goes to the last.
		int position = positionOf(playOrder, currentIndex) - 1;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF && currentIndex != -1) {
				return;
			}
			position = playOrder.length - 1;
		}
		currentIndex = playOrder[position];
	}

	/**
	 * SEQUENTIAL builds a fresh identity order on each call and leaves order untouched, so
	 * switching back to SHUFFLE resumes the earlier draw.
	 */
	private int[] playOrder() { return shuffleMode == ShuffleMode.SHUFFLE ? order : sequence(items.size()); }

	private static int positionOf(int[] playOrder, int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private static int[] sequence(int length) {
		int[] sequence = new int[length];
		for (int i = 0; i < length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static void swap(int[] values, int i, int j) {
		int value = values[i];
		values[i] = values[j];
		values[j] = value;
	}

	/**
	 * A shorter or null array yields null for the missing rows, so only files decides how many
	 * tracks there are.
	 */
	private static String at(String[] values, int i) { return values != null && i < values.length ? values[i] : null; }

	/**
	 * The type a token names; for an empty or unknown token, the type the location shows.
	 */
	private static AudioItem.TrackType typeOf(String token, String location) {
		for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
			// A null token never equals a type's token, so it falls through to the location.
			if (type.token.equals(token)) {
				return type;
			}
		}
		String path = location != null ? location.toLowerCase(Locale.US) : "";
		// Checked on the lower-cased location, so .M3U counts too; anything else is REMOTE_FILE
		// for http or https and otherwise ASSET.
		if (path.endsWith(".m3u")) {
			return AudioItem.TrackType.EXPANDABLE_LIST;
		}
		return isUrl(path) ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET;
	}

	private static boolean isUrl(String location) {
		String path = location.toLowerCase(Locale.US);
		return path.startsWith("http://") || path.startsWith("https://");
	}

	private static String folderOf(String name) {
		int slash = name != null ? name.lastIndexOf('/') : -1;
		// Example: a name of radio/jazz/Late gives radio/jazz; a name with no slash, or with only
		// a leading one, gives empty.
		return slash > 0 ? name.substring(0, slash) : "";
	}

	private static String text(JSONObject json, String key) throws JSONException {
		// isNull is true for a missing key as well as for a JSON null, so both read back as null.
		return json.isNull(key) ? null : json.getString(key);
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is put as null, and text reads the missing key back as
		// null, so null fields survive the round trip.
		json.put("id", id).put("name", name).put("folder", folder).put("description", description)
				.put("genre", genre).put("author", author).put("coverArt", coverArt)
				.put("trackSource", trackSource.name()).put("shuffleMode", shuffleMode.name())
				.put("repeatMode", repeatMode.name()).put("playerState", playerState.name())
				.put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		JSONArray playOrder = new JSONArray();
		for (int i = 0; i < items.size(); i++) {
			AudioItem item = items.get(i);
			tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
					.put("artist", item.artist).put("album", item.album).put("year", item.year)
					.put("location", item.location).put("type", item.type.name()));
			// order[i] is written beside track i, and fromJson reads back as many entries as there
			// are tracks.
			playOrder.put(order[i]);
		}
		return json.put("tracks", tracks).put("order", playOrder);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(text(track, "title"), text(track, "description"),
					text(track, "location"), AudioItem.TrackType.valueOf(track.getString("type")));
			item.artist = text(track, "artist");
			item.album = text(track, "album");
			item.year = text(track, "year");
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		playlist.id = text(json, "id");
		playlist.name = text(json, "name");
		playlist.folder = text(json, "folder");
		playlist.description = text(json, "description");
		playlist.genre = text(json, "genre");
		playlist.author = text(json, "author");
		playlist.coverArt = text(json, "coverArt");
		playlist.trackSource = TrackSource.valueOf(json.getString("trackSource"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
		JSONArray playOrder = json.getJSONArray("order");
		// A saved order with fewer entries than tracks makes getInt throw JSONException.
		for (int i = 0; i < playlist.order.length; i++) {
			playlist.order[i] = playOrder.getInt(i);
		}
		// Goes through setCurrentIndex, so a saved index outside the tracks becomes -1.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	/**
	 * Builds a Playlist from the four track arrays. build() expands each list entry (an M3U file in
	 * the assets, relative to the folder, or at an http URL) into one track per location it lists.
	 * It runs on one thread; cancel may come from another.
	 */
	public static class PlaylistBuilder {
		public String name;
		public String id;
		public String description;
		public String genre;
		public String author;
		public String coverArt;
		public TrackSource trackSource = TrackSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> entries = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean finished;

		public PlaylistBuilder(Context context) {
			// Sets the static context that every Playlist shares; asset lists can be expanded only
			// after some builder was made this way, since the other constructor leaves it as it
			// was.
			applicationContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, @ArrayRes int files, @ArrayRes int titles,
				@ArrayRes int descriptions, @ArrayRes int trackTypes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(trackTypes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			for (int i = 0; i < files.length; i++) {
				// Each entry is typed now, by the same rule isExpandable uses.
				entries.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], typeOf(at(trackTypes, i), files[i])));
			}
			return this;
		}

		/**
		 * Returns null when cancelled or when a list cannot be read.
		 */
		public Playlist build() {
			started = true;
			try {
				// Example: the name radio/Jazz gives the folder radio, so an asset list jazz.m3u
				// opens as radio/jazz.m3u.
				String folder = folderOf(name);
				List<AudioItem> tracks = new ArrayList<>();
				for (AudioItem entry : entries) {
					if (entry.type == AudioItem.TrackType.EXPANDABLE_LIST) {
						// A list's tracks take its place in the row order, and the list's own
						// entry is not kept.
						expand(entry, folder, tracks);
					} else {
						tracks.add(entry);
					}
				}
				// Checked once, after all entries, so a cancel during expand stops the reading and
				// the partly built tracks are dropped.
				if (cancelled) {
					return null;
				}
				Playlist playlist = new Playlist(tracks);
				playlist.id = id;
				playlist.name = name;
				playlist.folder = folder;
				playlist.description = description;
				playlist.genre = genre;
				playlist.author = author;
				playlist.coverArt = coverArt;
				playlist.trackSource = trackSource;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					// Shuffled while currentIndex is still -1, so no track is moved to the front.
					playlist.shuffle();
				}
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Set on success, cancel and failure alike, so isRunning turns false in every
				// case.
				finished = true;
			}
		}

		/**
		 * Adds a track for each location line of the M3U list; an #EXTINF line before it gives
		 * the title. Lines of a list at a URL resolve against that URL.
		 */
		private void expand(AudioItem list, String folder, List<AudioItem> tracks) throws IOException {
			URL url = isUrl(list.location) ? new URL(list.location) : null;
			InputStream in;
			// A list at a URL is fetched with 15-second timeouts; any other location is an asset
			// path under folder, which needs applicationContext to be set.
			if (url != null) {
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			} else {
				in = applicationContext.getAssets().open(folder.isEmpty() ? list.location : folder + "/" + list.location);
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
				String title = null;
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Example: #EXTINF:123,Some Song sets title to Some Song; a line with no
						// comma clears it.
						title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Lines of a list at a URL are resolved against it, so a bare file name
						// takes the list's folder there; lines of an asset list are kept as
						// written.
						String location = url != null ? new URL(url, line).toString() : line;
						// Without a title, the name after the last slash is used: media/a.mp3
						// becomes a.mp3. A line ending in .m3u is added as an EXPANDABLE_LIST
						// track without being expanded.
						tracks.add(new AudioItem(title != null ? title : line.substring(line.lastIndexOf('/') + 1),
								list.description, location, typeOf(null, location)));
						// Cleared so that an #EXTINF title names only the next location.
						title = null;
					}
				}
			}
		}

		public void cancel() { cancelled = true; }

		public boolean isCancelled() { return cancelled; }

		/**
		 * Only build sets started, so a builder that was never built stays pending, even after
		 * cancel.
		 */
		public boolean isPending() { return !started; }

		public boolean isRunning() { return started && !finished; }
	}

	/**
	 * Saves a Playlist as JSON in the app's files folder, with the time it was saved, and loads
	 * it back. cancelMode may be set from another thread while a load runs.
	 */
	public static class PlaylistLoader {
		public enum LoaderCancelMode { NONE, CANCELLED }

		/**
		 * load polls this between reads, so a cancel set from another thread stops it at the next
		 * chunk.
		 */
		public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
		public long savedAtMillis;

		private Playlist playlist;
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that is not a saved
		 * playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			started = true;
			// A missing file throws FileNotFoundException to the caller; finished is still set and
			// failed stays false.
			try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, count);
				}
				// A cancelled load leaves playlist and savedAtMillis as they were and does not
				// count as failed.
				if (!isCancelled()) {
					JSONObject json = new JSONObject(bytes.toString("UTF-8"));
					playlist = fromJson(json);
					// A file without savedAtMillis throws JSONException here, after playlist was
					// set, and the catch then clears it.
					savedAtMillis = json.getLong("savedAtMillis");
				}
			} catch (JSONException | IllegalArgumentException e) {
				playlist = null;
				failed = true;
			} finally {
				finished = true;
			}
		}

		/**
		 * The playlist load read, or null.
		 */
		public Playlist toPlaylist(Context context) { return playlist; }

		public void save(Context context, String filename) throws IOException {
			started = true;
			try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
				// Taken before writing and kept in the field, so the caller sees the same time the
				// file holds.
				savedAtMillis = System.currentTimeMillis();
				out.write(playlist.toJson().put("savedAtMillis", savedAtMillis).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finished = true;
			}
		}

		public boolean isFailed() { return failed; }

		public boolean isCancelled() { return cancelMode == LoaderCancelMode.CANCELLED; }

		public boolean isPending() { return !started; }

		public boolean isRunning() { return started && !finished; }
	}
}
