package com.miremex.engine.internal.parse;

import java.text.ParseException;
import java.util.Optional;

/**
 * A Parser implementation that applies a parser repeatedly until it stops returning any results.
 *
 * @param <T> The type of object returned by the inner parser.
 */
public class RepeatParser<T>
	implements Parser<T>
{
	private final Parser<T> inner;
	
	
	/**
	 * Create a repeat parser that repeatedly applies the given inner parser.
	 * @param inner The parser to repeat until it fails.
	 */
	public RepeatParser(Parser<T> inner)
	{
		this.inner = inner;
	}
	
	
	@Override
	public Optional<T> parse(Cursor cursor) throws ParseException
	{
		// A null inner parser consumes nothing.
		if(inner == null)
		{
			return Optional.empty();
		}
		
		Optional<T> result = Optional.empty();
		
		// The loop ends only when the inner parser returns empty. The result is therefore always
		// empty, and callers cannot use it to tell whether anything matched.
		do
		{
			result = inner.parse(cursor);
		} while(result.isPresent());
		
		return result;
	}
}
