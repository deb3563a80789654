package com.miremex.engine.internal.parse;

import java.text.ParseException;
import java.util.Optional;

/**
 * A parser implementation that checks for any one of a set of characters.
 */
public class CharSetParser
	implements Parser<Character> 
{
	private final String allowedChars;
	
	
	/**
	 * Create a parser that will succeed if the next character is in allowedChars.
	 * @param allowedChars A string of characters that will cause the parser to succeed.
	 */
	public CharSetParser(String allowedChars)
	{
		// A null set is treated as empty, so the parser never matches.
		this.allowedChars = (allowedChars != null) ? allowedChars : "";
	}
	
	
	@Override
	public Optional<Character> parse(Cursor cursor) throws ParseException
	{
		if(cursor.isAtEnd())
		{
			return Optional.empty();
		}
		
		// On a match exactly one character is consumed. On a miss the character is pushed back and
		// the position is unchanged.
		char c = cursor.next();
		Optional<Character> result = Optional.empty();
		
		if(allowedChars.contains(String.valueOf(c)))
		{
			result = Optional.of(c);
		}
		else
		{
			cursor.back();
		}
		
		return result;
	}
}
