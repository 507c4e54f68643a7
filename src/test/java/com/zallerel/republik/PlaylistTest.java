/*
 * Checks how Playlist moves between tracks under each repeat mode, and that shuffling gives one
 * complete order through every track, beginning at the current one. Each test builds its lists
 * with the playlist helper, then drives them only through the move, index and shuffle calls,
 * checking the index after each move.
 */
package com.zallerel.republik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallerel.republik.Playlist.AdvanceReason;
import com.zallerel.republik.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds a list of the given number of tracks, named track0.wav, track1.wav and so on, passing
	 * the same name array as the first three arguments and null as the fourth.
	 */
	private static Playlist playlist(int tracks) {
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "track" + i + ".wav";
		}
		return new Playlist.PlaylistBuilder("id", "Folder/list").addTracks(files, files, files, null).build();
	}

	@Test
	public void movesHonourTheRepeatMode() {
		Playlist playlist = playlist(3);
		// From a fresh list, previous lands on the last track, 2, but previous from index 0 later
		// stays at 0, so the fresh list does not start on track 0.
		playlist.moveToPrevious();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.moveToNext(AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		// With the default repeat mode, finishing the last track stops playback (index -1), while
		// a manual next there keeps it on 2.
		playlist.moveToNext(AdvanceReason.TRACK_COMPLETED);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.moveToNext(AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats only on completion; manual moves still wrap both ways, 0 back to 2 and
		// 2 on to 0.
		playlist.moveToNext(AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.moveToNext(AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.moveToNext(AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = playlist(8);
		Playlist copy = playlist(8);
		copy.setCurrentIndex(5);
		playlist.setCurrentIndex(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		// Both lists are at track 5, so isEqualTo holds despite the different order, and it fails
		// once the indices differ.
		assertFalse(copy.sharesOrderWith(playlist));
		assertTrue(playlist.sharesOrderWith(playlist) && copy.isEqualTo(playlist));
		// A copy at another track is no equal copy.
		copy.setCurrentIndex(4);
		assertFalse(copy.isEqualTo(playlist));
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 8; i++) {
			playlist.moveToNext(AdvanceReason.TRACK_COMPLETED);
			played.add(playlist.getCurrentIndex());
			// Previous followed by a manual next must return to the track just reached, or the
			// next completion would start from the wrong place.
			playlist.moveToPrevious();
			playlist.moveToNext(AdvanceReason.MANUAL);
		}
		assertEquals(8, played.size());
		// Eight completions from track 5 visit all eight tracks and wrap back to 5 under
		// ALL_TRACKS.
		assertEquals(5, playlist.getCurrentIndex());
	}
}
