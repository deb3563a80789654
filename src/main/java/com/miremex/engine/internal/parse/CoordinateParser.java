/*
 * Reads a latitude, then a longitude, separated by optional whitespace and an optional comma. Each
 * coordinate may carry a direction letter before or after its number, an optional sign, and
 * degrees in decimal form or as degrees, minutes and seconds. A direction letter from the wrong
 * axis, missing digits, or minutes or seconds above 60 raise a ParseException through fail or
 * parseRequired. The helpers share only the cursor, which each one advances in turn.
 */
package com.miremex.engine.internal.parse;

import com.miremex.engine.gis.GISCoordinates;
import com.miremex.engine.gis.GISCoordinates.Direction;

import java.text.ParseException;
import java.util.Optional;

/**
 * Parser for parsing GPS coordinates in a variety of different formats that resemble -"12.345°,-12.345° N/S/E/W".
 */
public class CoordinateParser
	implements Parser<GISCoordinates>
{
	/**
	 * These parsers keep no state of their own, since all position data lives in the cursor, so
	 * static instances can be shared across calls and threads.
	 */
	private static Parser<Character> signParser = new CharSetParser("+-");
	private static Parser<Integer> integerParser = new IntegerParser();
	private static Parser<Character> dotParser = new CharSetParser(".");
	private static Parser<Character> degreeParser = new CharSetParser("\u00b0");
	private static Parser<Character> minuteParser = new CharSetParser("'");
	private static Parser<Character> secondParser = new CharSetParser("\"");
	private static Parser<Character> whitespaceParser = new RepeatParser<Character>(new CharSetParser(" \t"));
	private static Parser<Character> commaParser = new CharSetParser(",");
	private static Parser<GISCoordinates.Direction> directionParser = new DirectionParser();
	
	
	@Override
	public Optional<GISCoordinates> parse(Cursor cursor) throws ParseException
	{
		GISCoordinates.Coord lat = parseCoordinate(cursor, Direction.NORTH, Direction.SOUTH);
		whitespaceParser.parse(cursor);
		commaParser.parse(cursor);
		whitespaceParser.parse(cursor);
		GISCoordinates.Coord lon = parseCoordinate(cursor, Direction.EAST, Direction.WEST);
		
		// Always present: every failure leaves this method as a ParseException instead of an empty
		// result.
		return Optional.of(new GISCoordinates(lat, lon));
	}
	
	
	private GISCoordinates.Coord parseCoordinate(Cursor cursor, GISCoordinates.Direction axisPositiveDir, GISCoordinates.Direction axisNegativeDir)
		throws ParseException
	{
		Direction leadingDir = null;
		Direction trailingDir = null;
		double multiplier = 1.0;
		double value = 0.0;
		
		Optional<GISCoordinates.Direction> leadingDirOpt = parseOptionalDirection(cursor, axisPositiveDir, axisNegativeDir);
		
		if(leadingDirOpt.isPresent())
		{
			leadingDir = leadingDirOpt.get();
		}
		
		whitespaceParser.parse(cursor);
		
		Optional<Character> signChar = signParser.parse(cursor);
		// The sign is kept apart from the direction, so "-12.5" gives NORTH with -12.5, while
		// "12.5 S" gives SOUTH with 12.5.
		multiplier = signOf(signChar);
		value = parseDegrees(cursor);
		
		whitespaceParser.parse(cursor);
		
		// A trailing letter is read only when there was no leading one, so "N 12 S" keeps NORTH
		// and leaves the "S" unread.
		if(leadingDir == null)
		{
			Optional<Direction> dirAfter = parseOptionalDirection(cursor, axisPositiveDir, axisNegativeDir);
			
			if(dirAfter.isPresent())
			{
				trailingDir = dirAfter.get();
			}
		}
		
		if(trailingDir != null)
		{
			leadingDir = trailingDir;
		}
		
		// With no letter at all, the axis' positive direction applies, NORTH for latitude and EAST
		// for longitude.
		if(leadingDir == null)
		{
			leadingDir = axisPositiveDir;
		}
		
		return new GISCoordinates.Coord(leadingDir, multiplier * value);
	}
	
	
	private Optional<GISCoordinates.Direction> parseOptionalDirection(Cursor cursor, Direction axisPositiveDir,
		Direction axisNegativeDir) throws ParseException
	{
		Optional<GISCoordinates.Direction> dir = directionParser.parse(cursor);
		
		if(dir.isEmpty())
		{
			return dir;
		}
		
		// A letter from the other axis throws instead of being left for the next coordinate; for
		// example, "12.5 E 13" throws while the latitude is being read.
		if(!(dir.get().equals(axisPositiveDir)) && !(dir.get().equals(axisNegativeDir)))
		{
			fail(cursor);
		}
		
		return dir;
	}
	
	
	private double parseDegrees(Cursor cursor) throws ParseException
	{
		Optional<Integer> opt = Optional.empty();
		int wholeDegrees = 0;
		double value = 0;
		
		opt = integerParser.parse(cursor);
		
		if(!opt.isPresent())
		{
			fail(cursor);
		}
		
		wholeDegrees = opt.get();
		value = wholeDegrees;
		
		Optional<Character> dotCheck = dotParser.parse(cursor);
		
		if(dotCheck.isPresent())
		{
			// The position after the dot is recorded so the digit count, leading zeros included,
			// can be measured: in "12.05" the digits "05" read as 5 over 2 digits, giving 5 / 100
			// = 0.05 and a total of 12.05.
			int fractionStart = cursor.getPosition();
			Optional<Integer> degreesFraction = integerParser.parse(cursor);
			
			if(!degreesFraction.isPresent())
			{
				fail(cursor);
			}
			
			double fracValue = fractionOf(degreesFraction.get(), cursor.getPosition() - fractionStart);
			// Fraction digits past the int range are skipped; a double keeps no more.
			while(integerParser.parse(cursor).isPresent());
			
			// The decimal branch returns here, so after a fraction only an optional degree sign
			// is read, and no minutes or seconds.
			whitespaceParser.parse(cursor);
			degreeParser.parse(cursor);
			return (value + fracValue);
		}
		
		whitespaceParser.parse(cursor);
		
		Optional<Character> degreeChar = degreeParser.parse(cursor);
		
		// Without a degree sign, whole degrees end the coordinate, as in "12 N".
		if(degreeChar.isEmpty())
		{
			return value;
		}
		
		whitespaceParser.parse(cursor);
		
		// Once a degree sign follows whole degrees, minutes with a ' mark and seconds with a "
		// mark are both required, so "12°" alone throws here.
		int minutes = Parser.parseRequired(integerParser, cursor);
		
		whitespaceParser.parse(cursor);
		Parser.parseRequired(minuteParser, cursor);
		
		// Exactly 60 still passes; only larger values throw.
		if(minutes > 60)
		{
			fail(cursor);
		}
		
		// For "12° 30' 15.5\"", the minutes add 30 / 60 = 0.5 and the seconds add 15.5 / 3600 ≈
		// 0.0043, giving about 12.5043.
		value += ((double) minutes / 60.0);
		
		whitespaceParser.parse(cursor);
		
		double seconds = Parser.parseRequired(integerParser, cursor);
		
		if(dotParser.parse(cursor).isPresent())
		{
			int fractionStart = cursor.getPosition();
			Optional<Integer> secondsFraction = integerParser.parse(cursor);
			
			if(secondsFraction.isEmpty())
			{
				fail(cursor);
			}
			
			seconds += fractionOf(secondsFraction.get(), cursor.getPosition() - fractionStart);
			while(integerParser.parse(cursor).isPresent());
		}
		
		whitespaceParser.parse(cursor);
		Parser.parseRequired(secondParser, cursor);
		
		if(seconds > 60)
		{
			fail(cursor);
		}
		
		value += (seconds / 3600.0);
		
		return value;
	}
	
	
	private static double signOf(Optional<Character> signChar)
	{
		if(signChar.isPresent() && (signChar.get() == '-'))
		{
			return -1.0;
		}
		else
		{
			return 1.0;
		}
	}
	
	
	/**
	 * Turn the digits written after a decimal point into a fraction.
	 * @param number The digits read as an integer.
	 * @param digitCount The number of digits read, including leading zeros.
	 * @return The fractional value.
	 */
	private static double fractionOf(int number, int digitCount)
	{
		// The integer parser reads no sign, so the digits are never negative here.
		number = Math.abs(number);
		double divisor = 1.0;
		
		// The divisor is 10 raised to digitCount, so three digits "125" give 125 / 1000 = 0.125.
		for(int i = 0; i < digitCount; i++)
		{
			divisor *= 10;
		}
		
		return (number / divisor);
	}
	
	
	/**
	 * A parser implementation that parses directions.
	 */
	public static class DirectionParser
		implements Parser<GISCoordinates.Direction>
	{
		@Override
		public Optional<GISCoordinates.Direction> parse(Cursor input)
		{
			if(input.isAtEnd())
			{
				return Optional.empty();
			}
			
			char c = input.next();
			Optional<GISCoordinates.Direction> result = Optional.empty();
			
			// Only upper-case letters match; any other character is pushed back, so a miss leaves
			// the cursor where it was.
			switch(c)
			{
				case 'N':
					result = Optional.of(GISCoordinates.Direction.NORTH);
					break;
				
				case 'S':
					result = Optional.of(GISCoordinates.Direction.SOUTH);
					break;
				
				case 'E':
					result = Optional.of(GISCoordinates.Direction.EAST);
					break;
				
				case 'W':
					result = Optional.of(GISCoordinates.Direction.WEST);
					break;
				
				default:
					input.back();
					result = Optional.empty();
					break;
			}
			
			return result;
		}
	}
}
