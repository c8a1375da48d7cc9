package com.evrorex.service.util;

/**
 * The kinds of bookmark a story can have.
 */
public enum BookmarkType {
	note
}
