package com.miremex.engine.internal.parse;

import java.text.ParseException;
import java.util.Optional;

/**
 * An interface to implement parsers, based on an iterator-like cursor over characters in a string.
 * 
 * @param <T> The type of object this parser parses into. 
 */
public interface Parser<T>
{
	/**
	 * Parse the given input and produce an object of type T. Since parsers can potentially be nested, internal
	 * parsers can throw ParseExceptions as soon as the parsing problem is identified.
	 * 
	 * @param input The Cursor to read the parse data from.
	 * @return An Optional that is empty if the input didn't match the requirements of the parser.
	 * @throws ParseException If the parser knows the input is invalid.
	 */
	Optional<T> parse(Cursor input) throws ParseException;
	
	
	/**
	 * A parsing util function that runs the given parser, and immediately throws a ParseException if the parser fails.
	 * 
	 * @param <T> The type returned by the parser.
	 * @param parser The parser to run.
	 * @param cursor The cursor to read the input from.
	 * @return The result of the parser.
	 * @throws ParseException If the parser fails.
	 */
	static <T> T parseRequired(Parser<T> parser, Cursor cursor) throws ParseException
	{
		// Any characters the parser consumed before returning empty are not restored.
		Optional<T> result = parser.parse(cursor);
		
		if(result.isPresent())
		{
			return result.get();
		}
		else
		{
			// The error offset is the cursor position at the point of failure. For a StringCursor
			// the message is the whole input text.
			throw new ParseException(cursor.toString(), cursor.getPosition());
		}
	}
	
	
	/**
	 * Throw a ParseException indicating parsing of the given Cursor has failed.
	 * @param cursor The cursor to read the context from.
	 * @throws ParseException The parsing exception.
	 */
	default void fail(Cursor cursor) throws ParseException
	{
		// This never returns normally. Code that follows a fail call runs only when the check
		// before it passed.
		throw new ParseException(cursor.toString(), cursor.getPosition());
	}
}
