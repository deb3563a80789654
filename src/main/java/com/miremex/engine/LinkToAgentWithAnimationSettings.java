package com.miremex.engine;

/**
 * Base of link ends that keep their own drawing settings, copied from the common settings on
 * the first change.
 *
 * @param <T> type of the connected agents
 * @param <A> type of the owner agent
 */
public abstract class LinkToAgentWithAnimationSettings<T extends Agent, A extends Agent> extends AgentLinkBase<T, A> {

	private static final long serialVersionUID = -2694823185014813263L;

	/**
	 * @param settings the common drawing settings this link end starts with
	 */
	protected LinkToAgentWithAnimationSettings(LinkToAgentAnimationSettings settings) {
		super(settings);
	}
}
