/*
 * Lists the one way the player can fetch a track.
 */
package com.zallerel.republik;

/**
 * How the player gets a track: STREAM plays it from its location as it arrives.
 */
public enum PlayerType {
	STREAM
}
