package com.miremex.engine.internal.parse;

/**
 * A simple iterator interface for reading in a sequence of characters.
 */
public interface Cursor
{
	/**
	 * Report if there are any more characters to read.
	 * @return true if there are no more characters
	 */
	boolean isAtEnd();
	
	/**
	 * Get the next character and advance the cursor.
	 * @return The next character.
	 */
	char next();
	
	/**
	 * Back up the cursor by one character.
	 */
	void back();
	
	/**
	 * Get the current cursor position.
	 * @return The cursor position.
	 */
	int getPosition();
	
	/**
	 * Return the cursor context as a string that can be written to the console.
	 * @return The current cursor context.
	 */
	String caretContext();
}
