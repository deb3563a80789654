package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for any markup and model elements that follow a certain lifecycle, are visual (have SVG presentation), and belong to some Space.
 */
@MireMexInternalAPI
public abstract class AbstractMarkup implements AggregatableAnimationElement, SVGElement, Serializable {
	private static final long serialVersionUID = 3610361678816800383L;

	/**
	 * Zero means no client-side element exists yet. The field is transient and is reset after
	 * deserialization.
	 */
	protected transient long svgId;
	/**
	 * Bit set of attributes that need sending. -1 sets all bits, so every attribute is collected.
	 */
	private transient int svgFlags;

	protected boolean visible;

	/**
	 * Set to true after a call to {@link #initializeInternal()} for the first time. 
	 */
	protected boolean initialized;

	static final double TOLERANCE = 1e-4;	// general-case tolerance
	static final double NEAR_ZERO = 1e-8;	// for evaluating whether a computation result res is ~0, use `res < NEAR_ZERO` 


	public AbstractMarkup() {
		// Starts with no SVG id and all flags set, so the first render sends the full attribute
		// set.
		resetFields();
		
		this.visible = true;
		this.initialized = false;
	}


	/**
	 * Name of this markup element.
	 */
	public String getName() {
		return EngineUtilities.getMarkupName(this);
	}

	/**
	 * Returns the agent this markup belongs to.
	 */
	public abstract Agent getSpace();

	/**
	 * Removes this markup element from its owner and performs all necessary SVG cleanup.
	 */
	public abstract void remove();

	
	/**
	 * Returns the draw mode of this markup element.
	 */
	@MireMexCustomProposalPriority(-100)
	public ShapeDrawMode getDrawMode() {
		return MarkupShape.DEFAULT_DRAW_MODE;
	}

	/**
	 * Hides or shows this markup element. See also {@link #isPublic()}.
	 */
	public void setVisible(boolean visible) {
		if (visible == this.visible) {
			return;
		}
		
		this.visible = visible;
		
		if (!this.visible) {
			// Hiding deletes the client SVG element at once and resets svgId to 0, so showing it
			// again recreates it on the next update.
			removeSVGFromOwner(getOwnerShape());
		}
	}

	/**
	 * Returns whether this markup element is visible. See also {@link #isPublic()}.
	 */
	public boolean isVisible() {
		return this.visible;
	}
	
	/**
	 * Returns whether this markup element is public,
	 * that is, it belongs to a public level/area/etc.
	 */
	public boolean isPublic() {
		if (getAggregator() == null) {
			return true;
		}
		// markup that's not a part of any aggregator (which is allowed) is assumed always public
		return getAggregator().enabled;
	}


	/**
	 * Initializes this markup: sets up all constants for this element. 
	 */
	@Override
	@MireMexInternalAPI
	public final void initializeInternal() {
		// doInitialize() runs only once. The flag is set after it, so if it throws, the element
		// stays uninitialized.
		if(initialized){
			return;
		}
		doInitialize();
		initialized = true;
	}
	
	/**
	 * Actual initializing method to be overridden
	 */
	void doInitialize(){
	}

	/**
	 * Ensures that the markup element is "live", i.e. has passed the initialization stage.
	 */
	final void checkInitialized() {
		if (!initialized) {
			throw error(Messages.NOT_INITIALIZED);
		}
	}

	/**
	 * Ensures that the markup element was not initialized and is modifiable.
	 */
	final void checkNotInitialized() {
		if (initialized) {
			throw error(Messages.ALREADY_INITIALIZED);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Internal Methods
	// ///////////////////////////////////////////////////////////////////////

	@MireMexInternalAPI
	public void onAggregatorInitialized() {
		// Aggregator state affects effective visibility, so the visibility attribute must be
		// re-sent.
		addSvgFlags(DefaultStyles.VISIBILITY_FLAG);
	}

	@MireMexInternalAPI
	@Override
	public void onAggregatorVisibilityChanged() {
		addSvgFlags(DefaultStyles.VISIBILITY_FLAG);
	}

	/**
	 * Returns whether this element is effectively visible, considering its 'visible' flag and its collection state.
	 */
	protected boolean isEffectivelyVisible() {
		if (!isVisible()) {
			return false;
		}
		var aggregator = getAggregator();
		// A hidden aggregator hides the element even when the element's own flag is true.
		if (aggregator != null && !aggregator.isDisplayed()) {
			return false;
		}
		return true;
	}

	/**
	 * Updates dynamic properties of this markup element.
	 */
	@MireMexInternalCodegenAPI
	public void updateDynamicProperties() {
	}

	/**
	 * Updates dynamic properties of this markup element.
	 * If the structural flag is set to true, markup elements which aren't public
	 * don't call {@link #updateDynamicProperties()}.
	 *
	 * @param structural - whether non-public elements should be skipped
	 *
	 * @return true, if the method has been called, false otherwise
	 */
	@MireMexInternalAPI
	public boolean updateDynamicPropertiesStructural(boolean structural) {
		// With structural false, every element updates, public or not.
		if (structural && !this.isPublic()) {
			return false;
		}
		this.updateDynamicProperties();
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Methods for level integration

	/**
	 * Returns the aggregator this element belongs to, or null if there is none.
	 */
	protected abstract AbstractMarkupAggregator<?> getAggregator();

	// -------------------------------------------------------------------------------
	// IMPLEMENTATION OF SVGELEMENT METHODS
	//

	/**
	 * Creates a runtime error for this element with the given message.
	 * 
	 * @param messageFmt the error message
	 */
	public abstract RuntimeException error(String messageFmt);

	@Override
	@MireMexInternalAPI
	public long getSVGId() {
		return this.svgId;
	}

	/**
	 * Returns the tag name for this element, or null if it doesn't have any (then it won't have overall visual appearance).
	 */
	protected String getSvgTagName() {
		return null;
	}

	/**
	 * Returns whether this markup element should be rendered, based on its visibility flag, its draw mode,
	 * and on public/private status (only if uiMode is true).
	 * 
	 * @param parentDrawMode The draw mode of the shape that owns this element.
	 * @param uiMode         Whether non-public elements are skipped.
	 */
	protected boolean isRenderable(ShapeDrawMode parentDrawMode, boolean uiMode) {
		// The public check applies only in uiMode. Outside it, non-public elements still render.
		if (uiMode && !isPublic()) {
			return false;
		}
		if (!visible) {
			return false;
		}
		if (!getDrawMode().intersects(parentDrawMode)) {
			return false;
		}
		return true;
	}

	/**
	 * Id-aware SVGElement implementation: creates the SVG element on the first call and sends updates afterwards.
	 * 
	 * @param parentDrawMode The draw mode of the shape that owns this element.
	 */
	@Override
	@MireMexInternalAPI
	public SVGElement updateSVGProperties(List<SVGCommand> svgCommands, ShapeDrawMode parentDrawMode, boolean uiMode, SVGElement parentInherited, SVGElement parentExplicit) {
		if (!isRenderable(parentDrawMode, uiMode)) {
			return null;
		}
		
		var name = getSvgTagName();
		if (name == null) {
			return null;
		}

		// take all the attributes from this shape capable of rendering SVG
		var attrNames = new ArrayList<String>();
		var attrVals = new ArrayList<String>();
		collectSvgAttributes(attrNames, attrVals);

		// The first render sends a "C" command with the tag, style and a new id. Later renders
		// send "U" commands with only the flagged attributes.
		if (this.svgId == 0) {
			// the SVG element is being created, so we collect style and inheritable attributes from the shape
			DefaultStyles.addCreationAttributes(attrNames, attrVals, name, parentInherited, parentExplicit,
					this.getDrawMode().intersection(parentDrawMode), DefaultStyles.getElementStyle(this));

			// The id comes from the experiment host's frame producer; the cast requires the host
			// to be an ExperimentHost.
			this.svgId = ((ExperimentHost) getSpace().getExperimentHost()).getFrameProducer().generateNewId();
			
			int size = attrNames.size();
			svgCommands.add(new SVGCommand("C", String.valueOf(this.svgId), attrNames.toArray(new String[size]), attrVals.toArray(new String[size])));
		} else {
			// just an update, we mustn't send tag name, so it's left as null
			
			int size = attrNames.size();
			// An update with nothing flagged sends no command.
			if (size > 0) {
				svgCommands.add(new SVGCommand("U", String.valueOf(this.svgId), attrNames.toArray(new String[size]), attrVals.toArray(new String[size])));
			}
		}

		// After one render, only attributes flagged after this point are sent on the next update.
		this.svgFlags = 0; // reset the flags for the updated shape
		return parentInherited;
	}

	@Override
	@MireMexInternalAPI
	public void resetSVGState() {
		this.svgId = 0;
		// -1 sets every flag bit, so a recreated element sends all its attributes again.
		this.svgFlags = -1;
	}

	/**
	 * Adds some flags about the state of the element, which may modify a particular SVG command type.
	 * Initial flags value is all the bits 1 (see {@link #resetSVGState()}).
	 */
	protected final void addSvgFlags(int flags) {
		this.svgFlags |= flags;
	}

	/**
	 * Determines if all flags from the argument are set.
	 */
	protected final boolean hasSvgFlags(int flags) {
		// True only when every requested bit is set. For example, flags 0b101 against svgFlags
		// 0b100 gives false.
		if ((this.svgFlags & flags) == flags) {
			return true;
		}
		return false;
	}
	
	/**
	 * Collects attributes for SVG rendering, based on element-specific properties.
	 * 
	 * <p>Subclasses that override this method <b>must</b> call the form in the parent class
	 * before adding their own attributes.
	 */
	protected void collectSvgAttributes(List<String> svgAttributeNames, List<String> svgAttributeValues) {
		// Subclasses add their attributes after this call, so visibility comes first in the lists.
		if (hasSvgFlags(DefaultStyles.VISIBILITY_FLAG)) {
			DefaultStyles.addAttribute(svgAttributeNames, svgAttributeValues, "visibility", isEffectivelyVisible() ? "inherit" : "hidden");
		}
	}

	@Override
	public SVGElement findSVGElement(long svgelementId) {
		if (svgelementId == this.svgId) {
			// No need to search for SVG
			// inside empty markups
			return this;
		}
		return null;
	}

	@Override
	public void executeUserAction(String actionName) {
		// NOP
	}

	
	// -------------------------------------------------------------------------------
	// OWNER MANAGEMENT
	//
	
	/**
	 * Returns the {@link Shape} class instance that's called the owner of this element
	 * for the purpose of removing its SVG code on the client side.
	 * By default, it's {@link #getSpace()} presentation shape.
	 */
	protected Shape getOwnerShape() {
		return getSpace().getPresentationShape();
	}
	
	@MireMexInternalAPI
	public void discardOwner() {
		changeOwner(getOwnerShape(), null);
	}
	
	void changeOwner(Shape oldOwner, Shape newOwner) {
		// Giving the same owner does nothing. Moving directly between two non-null owners is
		// rejected, so the element must first go to null. Only the old owner's SVG is removed
		// here.
		if (newOwner == oldOwner) {
			return;
		}
		
		if (oldOwner != null && newOwner != null) {
			throw EngineUtilities.formatRuntimeError("INTERNAL ERROR: moving markup from one owner directly to another: %s -> %s", oldOwner, newOwner);
		}
		
		removeSVGFromOwner(oldOwner);
	}
	
	/**
	 * Removes the SVG code previously describing this element from the specified top-level shape.
	 * This is almost like {@link #remove()}, but this version only cleans up the client-side content,
	 * whereas {@code remove} actually removes this markup element from the object model.
	 * Does nothing if this element has no SVG id yet.
	 */
	@MireMexInternalAPI
	@Override
	public void removeSVGFromOwner(Shape shape) {
		// Nothing to delete when there is no shape, when this element was never rendered, or when
		// the owner shape itself has no SVG id.
		if (shape == null || svgId == 0 || shape.getSVGId() == 0) {
			return;
		}
		
		IExperimentHost experimentHost = shape.getPresentable().getExperimentHost();
		// Only an ExperimentHost can queue the delete; for other hosts, the SVG state is left
		// unchanged.
		if (!(experimentHost instanceof ExperimentHost)) {
			return;
		}
		
		SVGCommand removeCommand = new SVGCommand("D", String.valueOf(svgId), null, null);
		((ExperimentHost) experimentHost).getFrameProducer().addCommand(removeCommand);
		
		// After the delete, a later render recreates the element with a new id and all attributes.
		resetSVGState();
	}

	// -------------------------------------------------------------------------------
	// SERIALIZATION
	//
	
	private void readObject(ObjectInputStream inp) throws IOException, ClassNotFoundException {
		inp.defaultReadObject();

		// Transient fields come back as zero after deserialization; this restores svgFlags to -1
		// so every attribute is sent again.
		resetFields();
	}
	
	private void resetFields() {
		this.svgId = 0;
		this.svgFlags = -1;
	}

}
