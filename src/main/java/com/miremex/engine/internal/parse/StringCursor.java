package com.miremex.engine.internal.parse;

/**
 * A Cursor implementation that reads text out of a string.
 */
public class StringCursor
	implements Cursor
{
	/**
	 * The text is never null; a null input is stored as an empty string.
	 */
	private final String text;
	private final int length;
	private int position;
	
	
	/**
	 * Create a cursor over the specified string. If the string is null, the cursor will be at end.
	 * @param text The string to read.
	 */
	public StringCursor(String text)
	{
		// A null string gives a cursor that is at end from the start, so every parser reports no
		// match.
		if(text == null)
		{
			this.text = "";
			this.length = 0;
		}
		else
		{
			this.text = text;
			this.length = text.length();
		}
		
		this.position = 0;
	}
	
	
	@Override
	public boolean isAtEnd()
	{
		return (position == length);
	}
	
	
	@Override
	public char next()
	{
		if(isAtEnd())
		{
			// At end this returns the '\0' sentinel and leaves the position unchanged.
			return '\0';
		}
		
		char result = text.charAt(position);
		position++;
		
		return result;
	}
	
	
	@Override
	public void back()
	{
		// Backing up at position 0 does nothing.
		if(position > 0)
		{
			position--;
		}
	}
	
	
	@Override
	public int getPosition()
	{
		return position;
	}
	
	
	@Override
	public String toString()
	{
		return text;
	}
	
	
	@Override
	public String caretContext()
	{
		// One space per consumed character puts the caret under the next unread one. For example,
		// position 3 in "12.5" gives "   ^" under the '5'.
		char[] indents = new char[position];
		
		for(int i = 0; i < position; i++)
		{
			indents[i] = ' ';
		}
		
		return String.format("%s\n%s^\n", text, String.valueOf(indents));
	}
}
