/*
 * Parses a binary drawing stream into a CadDrawing: a UTF header that must start with a fixed
 * prefix, an int version that must equal FORMAT_VERSION, four doubles for the bounds, then
 * one-byte commands until END_COMMAND. Commands set the current color or winding rule, open a
 * group, start a path, or append segments to the most recently started path. Each group's paths,
 * colors and fill flags build up in parallel arrays that are trimmed into a layer when the next
 * group begins or the stream ends. The stream is closed on every exit through the finally block.
 */
package com.miremex.engine.internal.presentation;

import com.miremex.engine.internal.Messages;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads Miremex's internal CAD format.
 */
public class CadReader
{
    /**
     * Only the prefix is compared, so any text after it in the header string is ignored; the
     * version that is actually checked is the separate int that follows.
     */
    private static final String FILE_HEADER = "MireMex Internal CAD Format ver. ";
    private static final int FORMAT_VERSION = 1;

    /**
     * Each command is one ASCII byte read with readByte, followed by the operands that its switch
     * case reads.
     */
    private static final byte BEGIN_GROUP_COMMAND = (byte) 'A';
    private static final byte COLOR_COMMAND = (byte) 'B';
    private static final byte RULE_COMMAND = (byte) 'C';
    private static final byte BEGIN_PATH_COMMAND = (byte) 'D';
    private static final byte PATH_FLAG_COMMAND = (byte) 'E';
    private static final byte MOVE_TO_COMMAND = (byte) 'F';
    private static final byte LINE_TO_COMMAND = (byte) 'G';
    private static final byte QUAD_TO_COMMAND = (byte) 'H';
    private static final byte CURVE_TO_COMMAND = (byte) 'I';
    private static final byte CLOSE_PATH_COMMAND = (byte) 'J';
    private static final byte END_COMMAND = (byte) 'K';
    private static final byte NULL_COLOR_COMMAND = (byte) 'L';

    public static CadDrawing read(InputStream input) throws IOException
    {
        // DataInputStream reads big-endian primitives, and readUTF expects a two-byte length
        // followed by modified UTF-8.
        DataInputStream data = new DataInputStream(new BufferedInputStream(input));
        try
        {
            String header = data.readUTF();

            if (!header.startsWith(FILE_HEADER))
            {
                throw new RuntimeException(Messages.aj);
            }
            int version = data.readInt();
            if (FORMAT_VERSION != version)
            {
                throw new RuntimeException(SharedUtils.formatSafe(Messages.kd, version, FORMAT_VERSION));
            }

            // Read in the order minW, minH, maxW, maxH and passed unchanged to the CadDrawing
            // constructor.
            double minW = data.readDouble();
            double minH = data.readDouble();
            double maxW = data.readDouble();
            double maxH = data.readDouble();

            List<CadDrawing.CadLayer> groups = new ArrayList<CadDrawing.CadLayer>();

            // groupPaths stays null until the first group command, and both the path commands and
            // the final flush test that.
            String groupName = "";
            Color defaultColor = null;
            GeneralPath[] groupPaths = null;
            Color[] groupColors = null;
            boolean[] groupFills = null;
            int groupPathCount = 0;

            // The current color and winding rule are not reset when a new group begins, so they
            // carry over from group to group.
            Color color = Color.BLACK;
            int windingRule = GeneralPath.WIND_NON_ZERO;
            GeneralPath path = null;
            int pathIndex = 0;

            byte command = data.readByte();
            while (command != END_COMMAND)
            {
                switch (command)
                {
                case BEGIN_GROUP_COMMAND:
                    // add previous group
                    if (groupPaths != null)
                    {
                        // pathIndex is passed as the count because the arrays may have unused
                        // slots at the end.
                        groups.add(createLayer(groupName, defaultColor, groupPaths, groupColors, groupFills, pathIndex));
                    }

                    groupName = data.readUTF();
                    defaultColor = readColor(data);
                    groupPathCount = data.readInt();
                    if (groupPathCount < 0)
                    {
                        throw new RuntimeException(SharedUtils.formatSafe("Invalid file format: negative path count: %d", groupPathCount));
                    }
                    // Capacity starts at no more than 16, so a large declared count does not
                    // allocate huge arrays up front; the arrays grow on demand up to the declared
                    // count.
                    int initialCapacity = Math.min(groupPathCount, 16);
                    groupPaths = new GeneralPath[initialCapacity];
                    groupColors = new Color[initialCapacity];
                    groupFills = new boolean[initialCapacity];
                    pathIndex = 0;
                    break;

                case COLOR_COMMAND:
                    // hasAlpha is true, so the int is taken as packed ARGB including alpha.
                    color = new Color(data.readInt(), true);
                    break;

                case RULE_COMMAND:
                    windingRule = data.readInt();
                    break;

                case PATH_FLAG_COMMAND:
                case BEGIN_PATH_COMMAND:
                    // Rejects a path outside any group, or one beyond the group's declared path
                    // count.
                    if (groupPaths == null || pathIndex >= groupPathCount)
                    {
                        throw new RuntimeException(SharedUtils.formatSafe("Invalid file format: unexpected path command byte: %X", command));
                    }
                    if (pathIndex == groupPaths.length)
                    {
                        // Grows to twice plus one, capped at the declared count, with long
                        // arithmetic so the doubling cannot overflow int; with 40 declared, 16
                        // grows to 33, then to min(67, 40) = 40.
                        int newLength = (int) Math.min((long) groupPaths.length * 2 + 1, groupPathCount);
                        groupPaths = Arrays.copyOf(groupPaths, newLength);
                        groupColors = Arrays.copyOf(groupColors, newLength);
                        groupFills = Arrays.copyOf(groupFills, newLength);
                    }
                    // New boolean slots default to false, so only this command marks a path as
                    // filled.
                    if (command == PATH_FLAG_COMMAND)
                    {
                        groupFills[pathIndex] = true;
                    }
                    // point count hint; the path grows as segments are added
                    data.readInt();
                    // The winding rule and color are captured when the path starts, so later rule
                    // or color commands affect only paths begun after them.
                    path = new GeneralPath(windingRule);
                    groupPaths[pathIndex] = path;
                    groupColors[pathIndex] = color;
                    pathIndex++;
                    break;

                case MOVE_TO_COMMAND:
                    // Java evaluates arguments left to right, so x is read before y; segment
                    // commands always go to the latest path.
                    path.moveTo(data.readFloat(), data.readFloat());
                    break;

                case LINE_TO_COMMAND:
                    path.lineTo(data.readFloat(), data.readFloat());
                    break;

                case QUAD_TO_COMMAND:
                    path.quadTo(data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat());
                    break;

                case CURVE_TO_COMMAND:
                    path.curveTo(data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat(),
                                 data.readFloat(), data.readFloat());
                    break;

                case CLOSE_PATH_COMMAND:
                    path.closePath();
                    break;

                case NULL_COLOR_COMMAND:
                    // Paths begun after this get a null color entry.
                    color = null;
                    break;

                default:
                    throw new RuntimeException(SharedUtils.formatSafe("Invalid file format: unknown command byte: %X", command));
                }

                // If the stream ends before END_COMMAND, readByte throws EOFException.
                command = data.readByte();
            }

            // add last group
            if (groupPaths != null)
            {
                groups.add(
                    createLayer(groupName, defaultColor, groupPaths, groupColors, groupFills, pathIndex));
            }

            return new CadDrawing(groups, minW, minH, maxW, maxH);
        }
        finally
        {
            // Closing the wrapper also closes the caller's input stream.
            data.close();
        }
    }

    /**
     * Copies each array down to count entries, so the layer gets arrays of exactly the number of
     * paths read.
     */
    private static CadDrawing.CadLayer createLayer(String name, Color defaultColor, GeneralPath[] paths,
                                                   Color[] colors, boolean[] fills, int count)
    {
        return new CadDrawing.CadLayer(name, defaultColor, Arrays.copyOf(paths, count),
                                       Arrays.copyOf(colors, count), Arrays.copyOf(fills, count));
    }

    /**
     * A layer's default color uses the same command bytes and operands as the main loop, but any
     * other byte is rejected.
     */
    private static Color readColor(DataInputStream data) throws IOException
    {
        byte command = data.readByte();
        switch (command)
        {
        case COLOR_COMMAND:
            return new Color(data.readInt(), true);

        case NULL_COLOR_COMMAND:
            return null;

        default:
            throw new RuntimeException(
                    SharedUtils.formatSafe("Invalid file format: unknown default layer color command byte: %X", command));
        }
    }
}
