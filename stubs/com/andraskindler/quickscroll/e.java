/*
 * Stand-in for the interface "e" of the QuickScroll library (com.andraskindler:quickscroll), whose
 * served jar holds no classes. A list adapter implements it for QuickScroll.
 */
package com.andraskindler.quickscroll;

public interface e {

	/** The letter shown for a touched list position (the group is 0 for a plain list). */
	String a(int position, int group);

	/** The list position to scroll to for a touched list position. */
	int b(int position, int group);
}
