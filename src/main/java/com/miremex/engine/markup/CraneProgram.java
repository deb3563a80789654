/*
 * Records a crane motion program as an ordered list of commands. Each builder call appends one
 * command and returns the same program, so calls can be chained. Every command converts its
 * lengths to meters and its delays to seconds when it is created, so the stored values carry no
 * units. Consumers read the list back through the internal getters, while appendProgram and clone
 * copy command references rather than the commands themselves.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.TimeUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class CraneProgram implements Serializable {
  @MireMexInternalAPI
  public enum CommandType {
    MOVE_HOOK,
    MOVE_TROLLEY,
    MOVE_BRIDGE,
    /**
     * Carries all three axis offsets in one command, unlike the single-axis moves above it.
     */
    MOVE_CONCURRENTLY,
    /**
     * Built by CommandMoveComposite rather than CommandMoveAtomic, and reported by its getType.
     */
    MOVE_TO_POINT,
    DELAY
  }

  @MireMexInternalAPI
  public interface Command extends Serializable {
    CommandType getType();
  }

  @MireMexInternalAPI
  public static class CommandMoveAtomic implements Command {
    private static final long serialVersionUID = -6547999196452900291L;
    private CommandType type;
    /**
     * NaN marks an axis this command does not move, so a 3 m bridge move gives getOffsets (3, NaN,
     * NaN).
     */
    private double bridgeOffset = Double.NaN;
    private double trolleyOffset = Double.NaN;
    private double hookOffset = Double.NaN;

    /**
     * Converts the offset to meters first, then stores it only in the field that matches the type.
     * Any type other than the three single-axis moves throws UnsupportedOperationException, so the
     * builders pass only those three.
     */
    private CommandMoveAtomic(CommandType type, double offset, LengthUnits units) {
      final double offsetMeters = units.convertTo(offset, LengthUnits.METER);
      this.type = type;
      switch (type) {
        case MOVE_BRIDGE: {
          bridgeOffset = offsetMeters;
          break;
        }
        case MOVE_TROLLEY: {
          trolleyOffset = offsetMeters;
          break;
        }
        case MOVE_HOOK: {
          hookOffset = offsetMeters;
          break;
        }
        default: {
          throw new UnsupportedOperationException("Unsupported movement type");
        }
      }
    }

    /**
     * Converts each offset to meters separately and always sets the type to MOVE_CONCURRENTLY, so
     * none of the three axes stays NaN.
     */
    private CommandMoveAtomic(double bridgeOffset, double trolleyOffset, double hookOffset,
                              LengthUnits units) {
      this.type = CommandType.MOVE_CONCURRENTLY;
      this.bridgeOffset = units.convertTo(bridgeOffset, LengthUnits.METER);
      this.trolleyOffset = units.convertTo(trolleyOffset, LengthUnits.METER);
      this.hookOffset = units.convertTo(hookOffset, LengthUnits.METER);
    }

    public double getBridgeOffset() {
      return bridgeOffset;
    }

    public double getTrolleyOffset() {
      return trolleyOffset;
    }

    public double getHookOffset() {
      return hookOffset;
    }

    /**
     * The Point holds the offsets in bridge, trolley, hook order.
     */
    public Point getOffsets() {
      return new Point(bridgeOffset, trolleyOffset, hookOffset);
    }

    @Override
    public CommandType getType() {
      return type;
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("MOVE ");
      // The constructors can only set the four types handled here, so this switch has no default.
      switch (type) {
        case MOVE_BRIDGE: {
          result.append("BRIDGE ").append(bridgeOffset);
          break;
        }
        case MOVE_TROLLEY: {
          result.append("TROLLEY ").append(trolleyOffset);
          break;
        }
        case MOVE_HOOK: {
          result.append("HOOK ").append(hookOffset);
          break;
        }
        case MOVE_CONCURRENTLY: {
          result.append("CONCURRENTLY ");
          result.append("[")
                .append(bridgeOffset)
                .append(", ")
                .append(trolleyOffset)
                .append(", ")
                .append(hookOffset)
                .append("]");
          break;
        }
      }
      // The unit comes after the value or values, giving for example "MOVE BRIDGE 3.0 m" or "MOVE
      // CONCURRENTLY [1.0, 2.0, 0.5] m".
      result.append(" m");
      return result.toString();
    }
  }

  @MireMexInternalAPI
  public static class CommandMoveComposite implements Command {
    private static final long serialVersionUID = -2279969294591000192L;
    private Point xyz;
    private double safeHeight;

    private CommandMoveComposite(Point xyz, double safeHeight, LengthUnits units){
      // Only the safe height is converted to meters. The point is kept as given, which is why
      // toString labels it px.
      this.xyz = xyz;
      this.safeHeight = units.convertTo(safeHeight, LengthUnits.METER);
    }

    public double getSafeHeight() {
      return safeHeight;
    }

    public Point getXYZ() {
      return xyz;
    }

    @Override
    public CommandType getType() {
      return CommandType.MOVE_TO_POINT;
    }

    @Override
    public String toString() {
      return "MOVE TO_POINT " + xyz + " px" +
          ", SAFE_HEIGHT " + safeHeight + " m";
    }
  }

  @MireMexInternalAPI
  public static class CommandWait implements Command {
    private static final long serialVersionUID = -723898015640600550L;
    private double time;

    private CommandWait(double time, TimeUnits units){
      // Stored in seconds, so a delay of 2 minutes is kept as 120.
      this.time = units.convertTo(time, TimeUnits.SECOND);
    }

    public double getTime() {
      return time;
    }

    @Override
    public CommandType getType() {
      return CommandType.DELAY;
    }

    @Override
    public String toString() {
      return "DELAY " + time + " sec";
    }
  }

  private static final long serialVersionUID = -5146132939502697669L;

  /**
   * Commands keep their insertion order. getCommandsInternal hands out this same list, so changes
   * made through it show up in this program.
   */
  private List<Command> commands = new ArrayList<>();

  public final CraneProgram moveBridge(double offset, LengthUnits units) {
    commands.add(new CommandMoveAtomic(CommandType.MOVE_BRIDGE, offset, units));
    return this;
  }

  public final CraneProgram moveTrolley(double offset, LengthUnits units) {
    commands.add(new CommandMoveAtomic(CommandType.MOVE_TROLLEY, offset, units));
    return this;
  }

  public final CraneProgram moveHook(double offset, LengthUnits units) {
    commands.add(new CommandMoveAtomic(CommandType.MOVE_HOOK, offset, units));
    return this;
  }

  public final CraneProgram moveComponentsConcurrently(double bridgeOffset, double trolleyOffset,
                                                       double hookOffset, LengthUnits units) {
    commands.add(new CommandMoveAtomic(bridgeOffset, trolleyOffset, hookOffset, units));
    return this;
  }

  public final CraneProgram moveToPoint(Point xyz, double safeHeight, LengthUnits units) {
    commands.add(new CommandMoveComposite(xyz, safeHeight, units));
    return this;
  }

  public final CraneProgram delay(double time, TimeUnits units) {
    commands.add(new CommandWait(time, units));
    return this;
  }

  /**
   * Adds the other program's command references to the end of this list. Later builder calls on
   * one program do not touch the other's list, but both share the command objects.
   */
  public final CraneProgram appendProgram(CraneProgram program) {
    commands.addAll(program.getCommandsInternal());
    return this;
  }

  @Override
  public CraneProgram clone() {
    // The new program gets its own list filled with this program's command references.
    CraneProgram clone = new CraneProgram();
    clone.appendProgram(this);
    return clone;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CRANE PROGRAM: ");
    // An empty program prints as one line, "CRANE PROGRAM: empty". Otherwise the output is a start
    // line, then one tab-indented line per command, then an end marker.
    if (commands.isEmpty()) {
      builder.append("empty");
    } else {
      builder.append("start\n");
      commands.forEach(cmd ->
          builder.append("\t").append(cmd).append("\n"));
      builder.append("CRANE PROGRAM: end");
    }

    return builder.toString();
  }

  @MireMexInternalAPI
  public Command getCommandInternal(int i) {
    // Throws IndexOutOfBoundsException when i is outside 0 to size-1.
    return commands.get(i);
  }

  @MireMexInternalAPI
  public List<Command> getCommandsInternal() {
    return commands;
  }
}
