/*
 * Stand-in for the interface Scrollable of the QuickScroll library (com.andraskindler:quickscroll),
 * which Maven Central does not serve. A list adapter implements it for QuickScroll.
 */
package com.andraskindler.quickscroll;

public interface Scrollable {

	/** The letter shown for a touched list position (the group is 0 for a plain list). */
	String getIndicatorForPosition(int position, int group);

	/** The list position to scroll to for a touched list position. */
	int getScrollPosition(int position, int group);
}
