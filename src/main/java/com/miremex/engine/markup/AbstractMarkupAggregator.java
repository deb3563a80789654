package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.Serializable;
import java.util.stream.Stream;

/**
 * Abstract class for all markup element collections.
 * 
 * <p>A markup element aggregator is solely a logical unit to help you organize your markup objects.
 */
@MireMexInternalAPI
public abstract class AbstractMarkupAggregator<T> implements Serializable {
	private static final long serialVersionUID = 9038944039254101062L;

	/** Object that this markup element aggregator belongs to */
	@MireMexCustomSerialization
	protected transient T owner;

	/** Aggregator name */
	protected final String name;
	
	/**
	 * Flag for this markup collection. If true, it means that all elements of this collection are visible and displayed by default.
	 */
	protected boolean visible = true;
	
	/**
	 * Whether this aggregator is public; elements of a non-public aggregator aren't public either.
	 */
	protected boolean enabled = true;

	//////////////////////////////////////////////////////////////////////////////
	// Lifecycle related fields
	
	/**
	 * Set to true after a call to {@link #initializeInternal()} for the first time. 
	 */
	protected boolean initialized = false;

	/**
	 * Partial initializing constructor.
	 * 
	 * @param owner
	 *            Object which this aggregator belongs to
	 * @param name
	 *            Name
	 */
	protected AbstractMarkupAggregator(T owner, String name) {
		// An owner is required at construction, and error() reports through it.
		if (owner == null) {
			throw EngineUtilities.formatRuntimeError(Messages.NULL_ARGUMENT, "owner");
		}
		this.owner = owner;
		this.name = name;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Launching related code
	
	/**
	 * Ensures internal consistency of this markup element collection.
	 */
	@MireMexInternalAPI
	public final void initializeInternal() {
		if (initialized) {
			return;
		}

		// The owner is checked before any element is post-initialized.
		validateOwner();
		
		// Every element is post-initialized before the flag is set. onInitialized() runs after the
		// flag, so initialized-only checks pass inside it.
		elementsInternal().forEach((markup) -> markup.postInitialize());

		initialized = true;
		onInitialized();
	}

	/**
	 * Called right after {@link #initializeInternal()}.
	 * Override this method if you need to do any action after initialization.
	 * Does nothing by default.
	 */
	void onInitialized() {
	}

	//////////////////////////////////////////////////////////////////////////////
	// Helpers

	/**
	 * Checks that this collection has an owner.
	 */
	void validateOwner() {
		if (owner == null) {
			throw error(Messages.NO_OWNER);
		}
	}

	/** 
	 * Checks if this aggregator is already initialized. 
	 */
	final void checkInitialized() {
		if (!initialized) {
			throw error(Messages.NOT_INITIALIZED);
		}
	}

	/** Called by subclasses when they have to be modifiable. */
	final void checkNotInitialized() {
		if (initialized) {
			throw error(Messages.ALREADY_INITIALIZED);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// Error generation and handling
	
	/**
	 * {@link #error(String) error method} version that takes a parametrizable format named in a similar way to System.out.printf.
	 * Is implemented by {@link #error(String)}.
	 */
	final RuntimeException formatError(String format, Object... args) {
		return error(SharedUtils.formatSafe(format, args));
	}
	
	/**
	 * All lifecycle related errors propagate to this method.
	 * 
	 * <p>See {@link #formatError(String, Object...)} for a formatted version of this method. 
	 */
	public final RuntimeException error(String message) {
		// Messages are prefixed with the aggregator name, in the form "name : message".
		final String fullMessage = getName() + " : " + message;
		// A Utilities owner reports the error its own way; any other owner goes through the engine
		// runtime error.
		if (owner instanceof Utilities) {
			// Let Utilities implementation deal with error reporting.
			return ((Utilities) owner).error(fullMessage);
		} else {
			return EngineUtilities.throwRuntimeError(fullMessage);
		}
	}

	/** Returns the owner of this markup aggregator. */
	public T getOwner() {
		return owner;
	}
	
	public String getName() {
		return this.name;
	}

	/**
	 * Hides or shows all elements of this aggregator.
	 */
	public void setVisible(boolean visible) {
		// Returns early when unchanged, which avoids flagging every element.
		if (visible == this.visible) {
			return;
		}
		this.visible = visible;
		// Each element marks its visibility attribute for the next SVG update.
		onAggregatorVisibilityChanged();
	}
	
	@MireMexInternalAPI
	public abstract Stream<? extends AggregatableAnimationElement> elementsInternal();

	@MireMexInternalAPI
	public void onAggregatorVisibilityChanged() {
		// Update SVG state for all elements
		elementsInternal().forEach((markup) -> markup.onAggregatorVisibilityChanged());
	}

	/**
	 * Returns whether all elements of this aggregator are visible and displayed by default.
	 * Compare it with each markup element's {@link MarkupShape#isVisible()}.
	 */
	public boolean isVisible() {
		return this.visible;
	}
	
	/**
	 * Returns whether all elements of this collection will be rendered at the current moment.
	 * The semantics of its difference from visibility flag depend on a markup aggregator's implementation.
	 */
	boolean isDisplayed() {
		// By default, "displayed" equals the visible flag; subclasses may add conditions.
		return isVisible();
	}
}
