/*
 * Annotation naming the unit label shown in a parameter's input proposal: value() picks a Label,
 * and customText() gives the text when that Label is CUSTOM. Each Label constant holds a display
 * string fixed when the enum is initialized, taken either from a units constant's name or from a
 * given string.
 */
package com.miremex.engine;

import com.miremex.engine.internal.Messages;

/**
 * Specifies custom units for the parameter input proposal. Used in case of
 * direct assigning (custom units conversion isn't working).
 *
 */
@MireMexInternalAPI
public @interface MireMexCustomProposalType {
    /**
     * @return label text according to the units
     */
    Label value();

    /**
     * @return custom text if value() is Label.CUSTOM
     */
    String customText() default "";

    /**
     * Constants are grouped by unit family (time, rate, length, area, speed, acceleration, amount,
     * flow rate, angle, rotation speed), each wrapping the matching constant of that family's
     * units type.
     */
    @MireMexInternalAPI
    enum Label {
        MILLISECOND(TimeUnits.MILLISECOND),
        SECOND(TimeUnits.SECOND),
        MINUTE(TimeUnits.MINUTE),
        HOUR(TimeUnits.HOUR),
        DAY(TimeUnits.DAY),
        WEEK(TimeUnits.WEEK),
        MONTH(TimeUnits.MONTH),
        YEAR(TimeUnits.YEAR),

        PER_MILLISECOND(RateUnits.PER_MILLISECOND),
        PER_SECOND(RateUnits.PER_SECOND),
        PER_MINUTE(RateUnits.PER_MINUTE),
        PER_HOUR(RateUnits.PER_HOUR),
        PER_DAY(RateUnits.PER_DAY),
        PER_WEEK(RateUnits.PER_WEEK),
        PER_MONTH(RateUnits.PER_MONTH),
        PER_YEAR(RateUnits.PER_YEAR),

        MILLIMETER(LengthUnits.MILLIMETER),
        CENTIMETER(LengthUnits.CENTIMETER),
        METER(LengthUnits.METER),
        KILOMETER(LengthUnits.KILOMETER),
        INCH(LengthUnits.INCH),
        FOOT(LengthUnits.FOOT),
        YARD(LengthUnits.YARD),
        MILE(LengthUnits.MILE),
        NAUTICAL_MILE(LengthUnits.NAUTICAL_MILE),

        SQ_MILLIMETER(AreaUnits.SQ_MILLIMETER),
        SQ_CENTIMETER(AreaUnits.SQ_CENTIMETER),
        SQ_METER(AreaUnits.SQ_METER),
        SQ_KILOMETER(AreaUnits.SQ_KILOMETER),
        SQ_INCH(AreaUnits.SQ_INCH),
        SQ_FOOT(AreaUnits.SQ_FOOT),
        SQ_YARD(AreaUnits.SQ_YARD),
        SQ_MILE(AreaUnits.SQ_MILE),
        SQ_NAUTICAL_MILE(AreaUnits.SQ_NAUTICAL_MILE),

        MPS(SpeedUnits.MPS),
        KPH(SpeedUnits.KPH),
        FPS(SpeedUnits.FPS),
        FPM(SpeedUnits.FPM),
        MPH(SpeedUnits.MPH),
        KN(SpeedUnits.KN),

        MPS_SQ(AccelerationUnits.MPS_SQ),
        FPS_SQ(AccelerationUnits.FPS_SQ),

        LITER(AmountUnits.LITER),
        OIL_BARREL(AmountUnits.OIL_BARREL),
        CUBIC_METER(AmountUnits.CUBIC_METER),
        KILOGRAM(AmountUnits.KILOGRAM),
        TON(AmountUnits.TON),

        LITER_PER_SECOND(FlowRateUnits.LITER_PER_SECOND),
        OIL_BARREL_PER_SECOND(FlowRateUnits.OIL_BARREL_PER_SECOND),
        CUBIC_METER_PER_SECOND(FlowRateUnits.CUBIC_METER_PER_SECOND),
        KILOGRAM_PER_SECOND(FlowRateUnits.KILOGRAM_PER_SECOND),
        TON_PER_SECOND(FlowRateUnits.TON_PER_SECOND),

        TURN(AngleUnits.TURN),
        RADIAN(AngleUnits.RADIAN),
        DEGREE(AngleUnits.DEGREE),

        RPM(RotationSpeedUnits.RPM),
        RAD_PER_SECOND(RotationSpeedUnits.RAD_PER_SECOND),
        DEG_PER_SECOND(RotationSpeedUnits.DEG_PER_SECOND),

        /**
         * The last four constants are tied to no units type and take their text directly: MTU a
         * literal phrase, PIXEL and POPULATION message constants.
         */
        MTU("model time units"),
        PIXEL(Messages.hgb),
        POPULATION(Messages.gig),
        /**
         * The cast picks the String constructor over the IUnits one, which a bare null would make
         * ambiguous; CUSTOM's text is therefore null, and customText() carries the text instead.
         */
        CUSTOM((String) null),;

        private final String text;

        private Label(String text) {
            this.text = text;
        }

        /**
         * The name is read once here, not on each getText() call.
         */
        private Label(IUnits<?> units) {
            this.text = units.getName();
        }

        public String getText() {
            return text;
        }
    }
}
