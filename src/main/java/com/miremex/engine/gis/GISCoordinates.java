/*
 * Holds a latitude and longitude as signed degrees and parses them from text through one shared
 * CoordinateParser.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.parse.CoordinateParser;
import com.miremex.engine.internal.parse.Parser;
import com.miremex.engine.internal.parse.StringCursor;

import java.text.ParseException;
import java.util.Optional;

@MireMexInternalAPI
public class GISCoordinates {

    public enum Direction {NORTH, EAST, SOUTH, WEST}

    public static class Coord {
        private double value;

        /**
         * The cases fall through: SOUTH and WEST negate the value, then latitudes are reduced
         * modulo 90 and longitudes modulo 180, keeping the sign. For example, SOUTH 95 gives -5,
         * WEST 30 gives -30 and NORTH 90 gives 0.
         */
        public Coord(Direction d, double val) {
            value = val;
            switch (d) {
                case SOUTH:
                    value = value * -1;
                case NORTH:
                    value %= 90;
                    break;
                case WEST:
                    value *= -1;
                case EAST:
                    value %= 180;
                    break;
            }
        }

        public double getValue() {
            return value;
        }
    }
    private final Coord latitudeCoord;
    private final Coord longitudeCoord;
    private static Parser<GISCoordinates> parser = new CoordinateParser();

    public GISCoordinates(Coord latitude, Coord longitude) {
        latitudeCoord = latitude;
        longitudeCoord = longitude;
    }

    public double getLatitude() {
        return latitudeCoord.getValue();
    }

    public double getLongitude() {
        return longitudeCoord.getValue();
    }

    @Override
    public String toString() {
        // %f uses the default locale and six decimals, e.g. #GIS(52.520000, 13.405000).
        return String.format("#GIS(%f, %f)", getLatitude(), getLongitude());
    }

    /**
     * Wraps the text in a StringCursor and returns whatever the parser yields.
     */
    public static Optional<GISCoordinates> parse(String value) throws ParseException {
        return parser.parse(new StringCursor(value));
    }

}
