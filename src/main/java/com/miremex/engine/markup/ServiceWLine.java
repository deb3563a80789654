/*
 * Holds a service whose units are fed by queue paths: forward queues and, for linear service,
 * reverse queues. Settings and queues are changed only before initialization, as each non-color
 * setter and addQueue call checkNotInitialized. doInitialize checks that the unit kind, the
 * service type, the bidirectional flag and the reverse queues agree, initializes the optional
 * group waiting area, makes both queue lists read-only and binds each queue to this service.
 * postInitialize then runs the second queue phase. Bounds and SVG attributes are built from the
 * queues, units and waiting area.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.UtilitiesCollection;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Service with queues.
 * 
 * @param <S>
 *            Type of the units
 */
public class ServiceWLine<S extends ServiceUnit<QueuePath>> extends ServiceBase<S, QueuePath>
		implements Bounded {

	private static final long serialVersionUID = -1348134383310098474L;

	/**
	 * Forward queues.
	 */
	private List<QueuePath> queues;
	/**
	 * Reverse queues.
	 */
	private List<QueuePath> reverseQueues;

	/**
	 * Policy for choosing a service queue.
	 */
	private ServiceQueueChoicePolicy queueChoicePolicy =
			ServiceQueueChoicePolicy.SERVICE_QUEUE_LONGEST;

	/**
	 * Only stored and returned here; like the other settings it can be set only before
	 * initialization.
	 */
	private boolean waitForExit;

	/**
	 * The no-argument constructor keeps this default, while the shorter deprecated constructor
	 * passes SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP.
	 */
	private ServiceGroupBehaviorMode groupBehaviorMode =
			ServiceGroupBehaviorMode.SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS;

	/**
	 * How the group will be treated in the service process.
	 */
	private ServiceGroupBehavior groupBehavior =
			ServiceGroupBehavior.SERVICE_GROUP_INDIVIDUAL_SERVING;

	/**
	 * The area where a group of agents should gather.
	 */
	private AreaNode groupWaitingArea;
	/**
	 * Specifies whether service is done at a waiting point or along the queue.
	 */
	private ServiceWLineType type = ServiceWLineType.SERVICE_TYPE_POINT;

	/**
	 * Specifies whether reverse queues are used (linear type requires them).
	 */
	private boolean bidirectional;

	/**
	 * Color of forward queues.
	 */
	private Color queueColor = UtilitiesColor.markupDefaultPedestrian;

	/**
	 * Color of reverse queues.
	 */
	private Color reverseQueueColor = UtilitiesColor.markupDefaultPedestrianReverse;

	public ServiceWLine() {
		// Both lists start empty and mutable so that addQueue and addReverseQueue can fill them
		// before doInitialize wraps them.
		this.queues = new ArrayList<>();
		this.reverseQueues = new ArrayList<>();
	}

	@Deprecated
	public ServiceWLine(Agent owner, ShapeDrawMode drawMode, boolean visible, ServiceWLineType type,
			boolean bidirectional, S[] units, QueuePath[] queues, QueuePath[] reverseQueues,
			ServiceQueueChoicePolicy queueChoicePolicy, boolean waitForExit, Color color,
			Color queueColor, Color reverseQueueColor) {
		// Delegates with individual serving, no group waiting area and the
		// DEPENDS_ON_INCOMING_GROUP mode.
		this(owner, drawMode, visible, type, bidirectional, units, queues, reverseQueues,
				queueChoicePolicy, waitForExit, color, queueColor, reverseQueueColor,
				ServiceGroupBehaviorMode.SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP,
				ServiceGroupBehavior.SERVICE_GROUP_INDIVIDUAL_SERVING, null);
	}

	@Deprecated
	public ServiceWLine(Agent owner, ShapeDrawMode drawMode, boolean visible, ServiceWLineType type,
			boolean bidirectional, S[] units, QueuePath[] queues, QueuePath[] reverseQueues,
			ServiceQueueChoicePolicy queueChoicePolicy, boolean waitForExit, Color color,
			Color queueColor, Color reverseQueueColor, ServiceGroupBehaviorMode groupBehaviorMode,
			ServiceGroupBehavior groupBehavior, AreaNode groupWaitingArea) {
		super(owner, drawMode, visible, units, color);
		this.type = type;
		this.bidirectional = bidirectional;
		this.waitForExit = waitForExit;
		this.queueColor = queueColor;
		this.reverseQueueColor = reverseQueueColor;
		// doInitialize later wraps these lists in read-only views.
		this.queues = EngineUtilities.listOf(queues);
		this.reverseQueues = EngineUtilities.listOf(reverseQueues);
		this.queueChoicePolicy = queueChoicePolicy;
		this.groupBehaviorMode = groupBehaviorMode;
		this.groupBehavior = groupBehavior;
		this.groupWaitingArea = groupWaitingArea;
	}

	@Override
	void resetColorsToRed() {
		// Both queue colors turn red as well, and each setter raises CHANGE_COLORS only if its
		// color actually changes.
		super.resetColorsToRed();
		this.setQueueColor(UtilitiesColor.red);
		this.setReverseQueueColor(UtilitiesColor.red);
	}

	public void setType(ServiceWLineType type) {
		// checkNotInitialized refuses changes once doInitialize has checked the type against the
		// units and queues.
		checkNotInitialized();
		if (type == null) {
			formatError(Messages.NULL_ARGUMENT, "type"); //$NON-NLS-1$
		}
		this.type = type;
	}

	public ServiceWLineType getType() {
		return this.type;
	}

	public boolean isBidirectional() {
		return this.bidirectional;
	}

	public void setBidirectional(boolean bidirectional) {
		checkNotInitialized();
		this.bidirectional = bidirectional;
	}

	public void setWaitForExit(boolean waitForExit) {
		checkNotInitialized();
		this.waitForExit = waitForExit;
	}

	public boolean isWaitForExit() {
		return this.waitForExit;
	}

	public void setQueueChoicePolicy(ServiceQueueChoicePolicy queueChoicePolicy) {
		checkNotInitialized();
		if (queueChoicePolicy == null) {
			formatError(Messages.NULL_ARGUMENT, "queueChoicePolicy"); //$NON-NLS-1$
		}
		this.queueChoicePolicy = queueChoicePolicy;
	}

	public ServiceQueueChoicePolicy getQueueChoicePolicy() {
		return this.queueChoicePolicy;
	}

	public void setGroupBehaviorMode(ServiceGroupBehaviorMode groupBehaviorMode) {
		checkNotInitialized();
		if (groupBehaviorMode == null) {
			formatError(Messages.NULL_ARGUMENT, "groupBehaviorMode"); //$NON-NLS-1$
		}
		this.groupBehaviorMode = groupBehaviorMode;
	}

	public ServiceGroupBehaviorMode getGroupBehaviorMode() {
		return this.groupBehaviorMode;
	}

	public void setGroupBehavior(ServiceGroupBehavior groupBehavior) {
		checkNotInitialized();
		if (groupBehavior == null) {
			formatError(Messages.NULL_ARGUMENT, "groupBehavior"); //$NON-NLS-1$
		}
		this.groupBehavior = groupBehavior;
	}

	public ServiceGroupBehavior getGroupBehavior() {
		return this.groupBehavior;
	}

	public void setGroupWaitingArea(AreaNode groupWaitingArea) {
		checkNotInitialized();
		if (groupWaitingArea == null) {
			formatError(Messages.NULL_ARGUMENT, "groupWaitingArea"); //$NON-NLS-1$
		}
		this.groupWaitingArea = groupWaitingArea;
	}

	public AreaNode getGroupWaitingArea() {
		return this.groupWaitingArea;
	}

	@Override
	void doInitialize() {
		super.doInitialize();
		// Only the first unit decides whether the service is point-based. For example, point units
		// with SERVICE_TYPE_LINEAR fail here, and non-point units with SERVICE_TYPE_POINT fail on
		// the next check.
		if (units.get(0).isPoint() && this.type != ServiceWLineType.SERVICE_TYPE_POINT)
			throw error(Messages.POINT_UNITS_REQUIRE_POINT_TYPE);
		if (!units.get(0).isPoint() && this.type == ServiceWLineType.SERVICE_TYPE_POINT)
			throw error(Messages.POINT_TYPE_REQUIRES_POINT_UNITS);
		// A linear bidirectional service with no reverse queues fails here. Any reverse queue with
		// a non-linear type fails below. A linear service that is not bidirectional may have none.
		if (reverseQueues.isEmpty()) {
			if (this.type == ServiceWLineType.SERVICE_TYPE_LINEAR && this.bidirectional) {
				throw error(Messages.BIDIRECTIONAL_REQUIRES_REVERSE_QUEUES);
			}
		}
		if (!reverseQueues.isEmpty()) {
			if (this.type != ServiceWLineType.SERVICE_TYPE_LINEAR) {
				throw error(Messages.REVERSE_QUEUES_REQUIRE_LINEAR_TYPE);
			}
		}
		// The waiting area takes this service's space and level and is initialized before the
		// queues are bound.
		if (groupWaitingArea != null) {
			groupWaitingArea.setOwner(this.getSpace());
			groupWaitingArea.setLevel(this.getLevel());
			groupWaitingArea.initializeInternal();
		}
		// From here on the forward list is a read-only view.
		this.queues = Collections.unmodifiableList(queues);
		for (QueuePath queue : queues) {
			// Each queue gets its service and reverse flag before initializeQueue runs, so that
			// step sees both.
			queue.setService(this);
			queue.setReverse(false);
			queue.initializeQueue();
		}
		// An empty reverse list becomes the shared empty list; otherwise it becomes a read-only
		// view, as the forward list does.
		this.reverseQueues =
				reverseQueues.isEmpty() ? Collections.emptyList()
						: Collections.unmodifiableList(reverseQueues);
		for (QueuePath queue : reverseQueues) {
			queue.setService(this);
			queue.setReverse(true);
			queue.initializeQueue();
		}
	}

	/**
	 * Adds forward queue.
	 */
	public void addQueue(QueuePath queue) {
		// Neither null nor duplicate queues are rejected here.
		checkNotInitialized();
		queues.add(queue);
	}

	/**
	 * Adds reverse queue.
	 */
	public void addReverseQueue(QueuePath queue) {
		checkNotInitialized();
		reverseQueues.add(queue);
	}

	@Override
	public List<QueuePath> getQueues() {
		// Callable only after initialization, when the list is the read-only one built in
		// doInitialize.
		checkInitialized();
		return queues;
	}

	public List<QueuePath> getReverseQueues() {
		checkInitialized();
		return reverseQueues;
	}

	@MireMexInternalCodegenAPI
	public QueuePath customSelectQueue(S unit) {
		// This version always throws with CUSTOM_QUEUE_SELECTION_NOT_DEFINED; a result can come
		// only from an override.
		throw LengthConversions.error(Messages.CUSTOM_QUEUE_SELECTION_NOT_DEFINED);
	}

	@MireMexInternalCodegenAPI
	public int queuePriority(QueuePath queuePath) {
		// Likewise always throws, with QUEUE_PRIORITY_NOT_DEFINED, unless overridden.
		throw LengthConversions.error(Messages.QUEUE_PRIORITY_NOT_DEFINED);
	}

	@Override
	@MireMexInternalAPI
	public void postInitialize() {
		super.postInitialize();
		// Every forward and reverse queue runs its post-initialization step after the base class
		// has run its own.
		UtilitiesCollection.streamOfElements(queues, reverseQueues).forEach(q -> q.postInitializeQueue());
	}

	public Color getQueueColor() {
		return queueColor;
	}

	public void setQueueColor(Color queueColor) {
		// An unchanged color returns early, so CHANGE_COLORS and the color attributes in the next
		// SVG output follow only real changes.
		if (Objects.equals(queueColor, this.queueColor)) {
			return;
		}
		this.queueColor = queueColor;
		addSvgFlags(DefaultStyles.CHANGE_COLORS);
	}

	public Color getReverseQueueColor() {
		return reverseQueueColor;
	}

	public void setReverseQueueColor(Color reverseQueueColor) {
		if (Objects.equals(reverseQueueColor, this.reverseQueueColor)) {
			return;
		}
		this.reverseQueueColor = reverseQueueColor;
		addSvgFlags(DefaultStyles.CHANGE_COLORS);
	}

	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle() {
		BoundingRectangle r = new BoundingRectangle();
		// Null entries are skipped, since this method has no initialization check and addQueue
		// accepts null.
		queues.stream().filter(q -> q != null).forEach(q -> r.add(q.getBoundingRectangle()));
		reverseQueues.stream().filter(q -> q != null)
				.forEach(q -> r.add(q.getBoundingRectangle()));
		units.stream().filter(u -> u != null).forEach(u -> r.add(u.getBoundingRectangle()));
		// The waiting area contributes only if it implements Bounded; the instanceof test is also
		// false for null.
		if (groupWaitingArea != null && groupWaitingArea instanceof Bounded) {
			r.add(((Bounded) groupWaitingArea).getBoundingRectangle());
		}
		return r;
	}

	public QueuePath getShortestQueue(Agent unit, boolean considerReverseQueues) {
		// The choice is delegated to dataSource; considerReverseQueues says whether reverse queues
		// are candidates too.
		return dataSource.getShortestQueue(unit, considerReverseQueues);
	}

	@Override
	protected String getSvgTagName() {
		return "MarkupServiceWithLines"; //$NON-NLS-1$
	}

	@Override
	protected void collectSvgAttributes(List<String> aNames, List<String> aValues) {
		super.collectSvgAttributes(aNames, aValues);
		// When CHANGE_COLORS is set both colors are written, even if just one changed.
		if (hasSvgFlags(DefaultStyles.CHANGE_COLORS)) {
			DefaultStyles.addAttribute(aNames, aValues, "queue-color", queueColor);
			DefaultStyles.addAttribute(aNames, aValues, "reverse-queue-color", reverseQueueColor);
		}
		if (hasSvgFlags(DefaultStyles.CHANGE_SHAPE)) {
			// clear-all-queues precedes the queue entries, and every forward and reverse queue is
			// then written again with its 2D and 3D points, so the output lists all queues rather
			// than only changes.
			DefaultStyles.addAttribute(aNames, aValues, "clear-all-queues");
			for (QueuePath q : queues) {
				DefaultStyles.addAttribute(aNames, aValues, "queue", q.getMarkupPoints());
				DefaultStyles.addAttribute(aNames, aValues, "3d-queue", q.getMarkupPoints3D());
			}
			for (QueuePath q : reverseQueues) {
				DefaultStyles.addAttribute(aNames, aValues, "reverse-queue", q.getMarkupPoints());
				DefaultStyles.addAttribute(aNames, aValues, "3d-reverse-queue", q.getMarkupPoints3D());
			}
			// The scale is the pixel length of one meter formatted as an SVG number, sent with the
			// level height from getOutsideLevelZ for the 3D points.
			DefaultStyles.addAttribute(aNames, aValues, "3d-to-pixels",
					SVGUtils.svgNumberFormat(LengthConversions.toPixels(1, LengthUnits.METER)));
			DefaultStyles.addAttribute(aNames, aValues, "3d-z", getOutsideLevelZ());
			if (groupWaitingArea != null) {
				// The waiting area appends its own attributes, and only when the shape flag is
				// set.
				groupWaitingArea.collectSvgAttributes(aNames, aValues);
			}
		}
	}

}
