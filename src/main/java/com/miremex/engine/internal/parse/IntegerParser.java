/*
 * Reads the longest run of ASCII digits as a non-negative int. If the first character is not a
 * digit, it returns empty and consumes nothing. Reading stops before any digit that would
 * overflow, and that digit stays unread.
 */
package com.miremex.engine.internal.parse;

import java.text.ParseException;
import java.util.Optional;

/**
 * Parser for parsing unsigned integers.
 */
public class IntegerParser
	implements Parser<Integer>
{
	@Override
	public Optional<Integer> parse(Cursor input) throws ParseException
	{
		if(input.isAtEnd())
		{
			return Optional.empty();
		}
		
		char c = input.next();
		
		if(!isDigit(c))
		{
			input.back();
			
			return Optional.empty();
		}
		
		int value = digitValue(c);
		
		while(!input.isAtEnd())
		{
			c = input.next();
			
			if(isDigit(c))
			{
				try
				{
					// For "2147483648", the value reaches 214748364, and the last step overflows;
					// the result is therefore 214748364, with the final '8' left for the caller.
					value = Math.addExact(Math.multiplyExact(value, 10), digitValue(c));
				}
				catch(ArithmeticException e)
				{
					// A digit that would leave the int range is left for the caller.
					input.back();
					break;
				}
			}
			else
			{
				input.back();
				break;
			}
		}
		
		return Optional.of(value);
	}
	
	
	private static boolean isDigit(char c)
	{
		return ('0' <= c && c <= '9');
	}
	
	
	private static int digitValue(char c)
	{
		return c - '0';
	}
}
