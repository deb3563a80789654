/*
 * Models a traffic light as a fixed table of signals, with one row per controlled element and one
 * column per phase, plus one duration in seconds for each phase. The road network and the delegate
 * can each be set once; setting the same object again does nothing. The delegate owns the running
 * state (on or off, the current phase and the elapsed time). The control calls throw until a
 * delegate is set, and the current-phase getters return -1 or null while the light is off. Getters
 * in model time units convert through the road network's owner, so they need the network to be set
 * first.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class TrafficLight<T extends ISignalable> implements Serializable {

    private static final long serialVersionUID = -4780502985438811152L;
    private final TrafficLightType type;
    private final List<T> signalElements;
    /**
     * Durations in seconds, indexed by phase; this list must stay writable because the lazy pass
     * and setCurrentPhaseIndex write entries back into it.
     */
    private final List<Double> phaseDurations;
    private boolean durationsComputed = false;
    /**
     * The outer list is unmodifiable; each row is an Arrays.asList view of the caller's row array.
     */
    private final List<List<TrafficLightSignal>> phaseSignals;
    private TrafficLightDelegate delegate;
    /**
     * Maps each signal element to its row in phaseSignals, so getCurrentSignal can find its row
     * without a search.
     */
    private final Map<T,Integer> signalIndices;

    /**
     * Transient, so it is not restored by default serialization and is attached through
     * setRoadNetwork.
     */
    protected @MireMexCustomSerialization transient RoadNetwork roadNetwork;

    public TrafficLight(T[] signalElements, double[] phaseDurations, TrafficLightSignal[][] phaseSignals) {
        // The kind is chosen from the array's component type; a null array yields STOP_LINE, with
        // no elements and an empty index map.
        this.type = signalElements == null ? TrafficLightType.STOP_LINE : TrafficLightType.valueOf(signalElements.getClass().getComponentType());
        this.signalElements = signalElements == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(signalElements));
        // Collectors.toMap throws IllegalStateException if the same element appears twice in the
        // array.
        this.signalIndices = signalElements == null ? Collections.emptyMap() : IntStream.range(0, signalElements.length).boxed().collect(Collectors.toMap(i -> signalElements[i], i -> i));

        // A null phaseDurations array fails here with a NullPointerException.
        this.phaseDurations = DoubleStream.of(phaseDurations).boxed().collect(Collectors.toList());
        this.phaseSignals = Collections.unmodifiableList(Stream.of(phaseSignals).map(Arrays::asList).collect(Collectors.toList()));

        // Checks the shapes only after all three lists are built.
        validateLengths();
    }

    /**
     * Requires the table to be exactly elements × phases: for example, 2 elements and 3 durations
     * need 2 rows of 3 signals. With no elements, phaseSignals must be empty, and then durations
     * are not checked.
     */
    private void validateLengths() {
        if (signalElements.size() != phaseSignals.size()) {
            EngineUtilities.throwRuntimeError("phaseSignals.length != signalElements.length");
        }
        for (int i=0; i < signalElements.size(); i++) {
            if (phaseSignals.get(i).size() != phaseDurations.size()) {
                EngineUtilities.throwRuntimeError("phaseSignals.[signalElements].length != phaseDurations.length");
            }
        }
    }

    // evaluates the phase durations lazily, on first access
    private List<Double> computePhaseDurations() {
        // The flag is set before the loop, so each nested calcPhaseDurationInSeconds call gets the
        // list back instead of entering this loop again.
        if (!durationsComputed) {
            durationsComputed = true;
            for (int i = 0; i < phaseDurations.size(); i++) {
                phaseDurations.set(i, calcPhaseDurationInSeconds(i));
            }
        }
        return phaseDurations;
    }

    /**
     * Set-once: a null network throws, the same network is a no-op, and a different network after
     * the first throws.
     */
    void setRoadNetwork(RoadNetwork network) {
        if (network == null) {
            throw EngineUtilities.formatRuntimeError(Messages.PARAMETER_IS_NULL, "roadNetwork");
        }
        if (network == roadNetwork)
            return; // nothing to do

        if (roadNetwork != null) {
            throw EngineUtilities.formatRuntimeError(Messages.ROAD_NETWORK_ALREADY_SET, roadNetwork.getName(), network.getName());
        }
        roadNetwork = network;
    }

    public RoadNetwork getRoadNetwork() {
        return roadNetwork;
    }

    @MireMexInternalAPI
    public TrafficLightType getType() {
        return type;
    }

    public List<T> getSignalElements() {
        return signalElements;
    }

    public List<List<TrafficLightSignal>> getPhaseSignals() {
        return phaseSignals;
    }

    /**
     * The phase count is the size of the durations list, not the number of columns read from
     * phaseSignals.
     */
    public int getPhasesNumber() {
        return computePhaseDurations().size();
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
    public double getPhaseDuration(int index) {
        // Throws NullPointerException if no road network is set; an index outside 0..n-1 throws
        // from List.get.
        return roadNetwork.getOwner().toModelTime(computePhaseDurations().get(index), TimeUnits.SECOND);
    }

    public double getPhaseDuration(int index, TimeUnits timeUnits) {
        // Converts straight from seconds, so unlike the single-argument form it works without a
        // road network.
        return TimeUnits.SECOND.convertTo(computePhaseDurations().get(index), timeUnits);
    }

    @MireMexInternalAPI
    public double calcPhaseDurationInSeconds(int index) {
        return computePhaseDurations().get(index);
    }

    @MireMexInternalAPI
    public void setDelegate(TrafficLightDelegate delegate) {
        if (delegate == null) {
            throw EngineUtilities.formatRuntimeError(Messages.PARAMETER_IS_NULL, "delegate");
        }
        if (delegate == this.delegate) {
            return; // nothing to do
        }
        if (this.delegate != null) {
            throw EngineUtilities.formatRuntimeError(Messages.DELEGATE_ALREADY_SET, delegate);
        }
        this.delegate = delegate;
    }

    public void turnOn() {
        turnOn(0);
    }

    public void turnOn(@MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU) double startDelay) {
        // The start delay is in model time units and is passed unchanged to the delegate.
        requireDelegate().turnOn(startDelay);
    }

    public void turnOn(double startDelay, TimeUnits timeUnits) {
        // The delay is first converted to model time through the network owner.
        turnOn(getRoadNetwork().getOwner().toModelTime(startDelay, timeUnits));
    }

    public void turnOff() {
        requireDelegate().turnOff();
    }

    public boolean isOn() {
        // The light counts as on only when a delegate exists and it reports a phase index other
        // than -1.
        return !(delegate == null ||
                 delegate.getCurrentPhaseIndex() == -1);
    }

    private TrafficLightDelegate requireDelegate() {
        if (delegate == null) {
            throw EngineUtilities.throwRuntimeError(String.format(
                "Internal error: library object hasn't been set to this traffic light,%n" +
                "please ensure your traffic light controls some intersection or stoplines%n" +
                "and you have Road Library flowchart and try checking isOn() function of this traffic light"));
        }
        return delegate;
    }

    public void switchToNextPhase() {
        requireDelegate().switchToNextPhase();
    }

    public int getCurrentPhaseIndex() {
        // Checking isOn first returns -1 for a missing delegate instead of letting requireDelegate
        // throw.
        return isOn() ? requireDelegate().getCurrentPhaseIndex() : -1;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
    public double getCurrentPhaseDuration() {
        return isOn() ? getPhaseDuration(getCurrentPhaseIndex()) : -1;
    }

    public double getCurrentPhaseDuration(TimeUnits timeUnits) {
        return isOn() ? getPhaseDuration(getCurrentPhaseIndex(), timeUnits) : -1;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
    public double getCurrentPhaseElapsedTime() {
        return isOn() ? requireDelegate().getCurrentPhaseElapsedTime() : -1;
    }

    public double getCurrentPhaseElapsedTime(TimeUnits timeUnits) {
        // The elapsed time arrives in model time and is converted into the requested units.
        return isOn() ? roadNetwork.getOwner().toTimeUnits(getCurrentPhaseElapsedTime(), timeUnits) : -1;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
    public double getCurrentPhaseRemainingTime() {
        // Both operands are in model time: for example, a 30 duration with 12 elapsed leaves 18.
        return isOn() ? getCurrentPhaseDuration() - getCurrentPhaseElapsedTime() : -1;
    }

    public double getCurrentPhaseRemainingTime(TimeUnits timeUnits) {
        return isOn() ? roadNetwork.getOwner().toTimeUnits(getCurrentPhaseRemainingTime(), timeUnits) : -1;
    }

    public TrafficLightSignal getCurrentSignal(ISignalable signalable) {
        // Returns null for an element that this light does not control.
        Integer signalIndex = signalIndices.get(signalable);
        if (signalIndex == null) {
            return null;
        }

        final int phaseIndex = getCurrentPhaseIndex();
        // Returns null while the light is off.
        if (phaseIndex == -1) {
            return null;
        }

        // Row = element, column = phase: element 1 during phase 2 reads phaseSignals[1][2].
        return phaseSignals.get(signalIndex).get(phaseIndex);
    }

    @MireMexInternalAPI
    public void setCurrentPhaseIndex(int phase) {
        // The hook runs before the duration update, including for -1.
        onPhaseChanged(phase);
        if (phase != -1) {
            // re-evaluate the duration of the phase that has just ended
            final int prevPhase = (phase + getPhasesNumber() - 1) % getPhasesNumber();
            computePhaseDurations().set(prevPhase, calcPhaseDurationInSeconds(prevPhase));
        }
    }

    /** hook for generated code, called when the current phase changes */
    @MireMexInternalCodegenAPI
    public void onPhaseChanged(int phase) {
    }

    @Override
    public String toString() {
        // Three outcomes: no delegate gives NOT_INITIALIZED, off gives TURNED_OFF, otherwise an
        // aligned table with values in seconds.
        if (delegate == null) {
            return Messages.NOT_INITIALIZED;
        }
        if (!isOn()) {
            return Messages.TURNED_OFF;
        }
        String du = ", " + TimeUnits.SECOND.getName();
        return Utilities.toStringAlignedNameValues(0,
            Messages.PHASES_NUMBER, getPhasesNumber(),
            Messages.CURRENT_PHASE_INDEX + " (0.." + (getPhasesNumber() - 1) + ")", getCurrentPhaseIndex(),
            "  " + Messages.PHASE_DURATION + du, getCurrentPhaseDuration(TimeUnits.SECOND),
            "  " + Messages.PHASE_REMAINING_TIME + du, getCurrentPhaseRemainingTime(TimeUnits.SECOND));
    }
}
