/*
 * Builds a RecyclerView over a three-track playlist, one asset, one file and one stream, and
 * checks what each row offers. Clicking a row passes its index to the selection callback. Each
 * row's long-press menu lists the caller's own "info" entry in group 6, followed by the adapter's
 * groups, and these change with the playlist's current index and player state.
 */
package com.zallerel.republik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
	/**
	 * Indexes passed to the row-click callback, in click order.
	 */
	private final List<Integer> selected = new ArrayList<>();

	/** The long press menu of a row: group ids, each with the item id it carries when not the row. */
	private static String menuOf(RecyclerView list, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
		list.getChildAt(row).createContextMenu(menu);
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// For example, on row 1 an item in group 12 with id 1 adds "12 ", while one with id 5
			// adds "12@5 ".
			groups.append(item.getGroupId()).append(item.getItemId() == row ? " " : "@" + item.getItemId() + " ");
		}
		return groups.toString().trim();
	}

	@Test
	public void rowsOfferTheActionsThatFitTheirTrack() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Playlist playlist = new Playlist.PlaylistBuilder("id", "Audio419936/list").addTracks(
				new String[] { "morning.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1/live" },
				new String[] { "Morning", "Remote", "Live" }, new String[3],
				new String[] { "asset", "file", "stream" }).build();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new AudioListAdapter(activity, selected::add, (menu, index) -> menu.add(6, index, 0, "info"),
				playlist, R.layout.audio_list_row_audio419936));
		activity.setContentView(list);
		// Runs the pending layout so that the rows exist as child views.
		shadowOf(Looper.getMainLooper()).idle();

		list.getChildAt(2).performClick();
		assertEquals(List.of(2), selected);
		assertEquals("6 14", menuOf(list, 0));
		assertEquals("6 14 11 12 13 19", menuOf(list, 1));

		playlist.setCurrentIndex(1);
		// Set directly with no adapter notification, which is enough because menuOf rebuilds the
		// menu on every call.
		playlist.playerState = AudioService.PlayerState.Playing;
		assertEquals("6 16 17 18 11 12 13 19", menuOf(list, 1));
		playlist.setCurrentIndex(2);
		playlist.playerState = AudioService.PlayerState.Paused;
		assertEquals("6 15 17", menuOf(list, 2));
		playlist.playerState = AudioService.PlayerState.Stopped;
		assertEquals("6 14", menuOf(list, 2));
	}
}
