package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A rail yard on a level: railway tracks joined by railway switches. The yard may be raised above
 * its level by its z.
 */
public class RailwayNetwork extends AbstractDrawableMarkupAggregator implements LevelMarkupAggregator {
	private static final long serialVersionUID = 3385290633925364416L;

	private transient Level level;
	private double z;

	private final List<AbstractRailwayMarkup> elements = new ArrayList<>();

	public RailwayNetwork(Agent owner, String name) {
		super(owner, name, null);
	}

	public RailwayNetwork(Agent owner, String name, ShapeDrawMode drawMode, double z, AbstractRailwayMarkup... elements) {
		super(owner, name, drawMode);
		this.z = z;
		for (AbstractRailwayMarkup e : elements) {
			add(e);
		}
	}

	/**
	 * Adds a track or a switch to this rail yard.
	 */
	public void add(AbstractRailwayMarkup element) {
		checkNotInitialized();
		element.setRailYard(this);
		elements.add(element);
	}

	/** @return the tracks of this rail yard */
	public List<RailwayTrack> getTracks() {
		return elementsOf(RailwayTrack.class);
	}

	/** @return the switches of this rail yard */
	public List<RailwaySwitch> getSwitches() {
		return elementsOf(RailwaySwitch.class);
	}

	private <E> List<E> elementsOf(Class<E> type) {
		return elements.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/** @return the height of this rail yard above its level */
	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		checkNotInitialized();
		this.z = z;
	}

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	@MireMexInternalAPI
	public void setLevel(Level level) {
		checkNotInitialized();
		this.level = level;
	}

	/** The elements of this network are shown only while its level is displayed too. */
	@Override
	boolean isDisplayed() {
		return super.isDisplayed() && (level == null || level.isDisplayed());
	}

	/**
	 * Initializes the elements, tracks first so that the switches find them ready.
	 */
	@Override
	void validateOwner() {
		super.validateOwner();
		elementsInternal().forEach(AbstractMarkup::initializeInternal);
	}

	@Override
	@MireMexInternalAPI
	public Stream<? extends AbstractMarkup> elementsInternal() {
		return Stream.concat(getTracks().stream(), getSwitches().stream());
	}

}
