/*
 * Implements one end of a link from an owning agent to other agents. Connect, disconnect and
 * message delivery go through the other agent's matching link end when getBidirectionalPeer_xjal
 * finds one, and through that agent's incoming-link list otherwise. The animation settings start
 * out shared and are copied on the first change, so a setter edits only this link and then calls
 * the subclass hook onSettingsChanged.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.presentation.LineArrowStyle;
import com.miremex.engine.presentation.LineStyle;

import java.awt.Color;

abstract class AgentLinkBase<T extends Agent, A extends Agent>
    implements AbstractLinkToAgent<T, A>, AgentDestroyListener, LinkToAgentAnimationSettings {

  private static final long serialVersionUID = 5314856543691967861L;

  /**
   * Holds either the shared settings passed to the constructor or, after the first setter call, a
   * private copy made by ensureCopy; every getter reads through it.
   */
  LinkToAgentAnimationSettings settings;


  /**
   * @param styleSettings shared animation settings
   */
  AgentLinkBase(LinkToAgentAnimationSettings styleSettings) {
    settings = styleSettings;
  }

  @Override
  public LinkToAgentAnimationSettings getLinkToAgentCommonAnimationSettings() {
    return settings.getLinkToAgentCommonAnimationSettings();
  }

  @Override
  public LinkToAgentAnimationSettings getLinkToAgentMyAnimationSettings() {
    return this;
  }

  final void connect(T newPeer) {
    // If the target agent has a link end pointing back, that end connects itself to this link's
    // owner; otherwise this link is recorded as incoming on the target.
    AbstractLinkToAgent<A, T> peer = getBidirectionalPeer_xjal(newPeer);
    if (peer != null) { // Do bidirectional
      peer.doConnect_xjal(getOwner());
    } else {
      newPeer.addIncomingLink(this);
    }
  }


  final void disconnect(T peer) {
    // Mirrors connect: it undoes the connection through the matching link end if there is one, and
    // otherwise removes this link from the target's incoming links.
    AbstractLinkToAgent<A, T> otherEnd = getBidirectionalPeer_xjal(peer);
    if (otherEnd != null) {
      otherEnd.doDisconnect_xjal(getOwner());
    } else {
      peer.removeIncomingLink(this);
    }
  }

  // A note: sending a message from inside peer's onMessage could trigger infinite recursion.
  // up to user to avoid receive->send->receive->...  Eh.
  final void deliver2(Object msg, T peer) {
    boolean sendMessage = true;
    // If there is a matching link end, it sees the message first, and its isDeliverToAgent_xjal
    // decides whether the agent also receives the message; when that returns false, the agent only
    // gets onChange. Without a matching end, the agent always receives the message.
    AbstractLinkToAgent<A, T> otherEnd = getBidirectionalPeer_xjal(peer);
    if (otherEnd != null) {
      otherEnd.onReceive(msg, getOwner());
      sendMessage = otherEnd.isDeliverToAgent_xjal();
    }
    if (sendMessage) {
      peer.receiveFromLink(msg, getOwner());
    } else {
      peer.onChange();
    }
  }

  @Override
  @MireMexInternalCodegenAPI
  public boolean isDeliverToAgent_xjal() {
    // This is the default that deliver2 reads on the receiving side: a message that arrives
    // through this link end is not passed on to its agent.
    return false;
  }

  private void ensureCopy() {
    // Copy-on-write: take a private copy of shared settings before changing them
    if (EngineUtilities.isCommonAnimationSettings(settings)) {
      settings = new LinkToAgentAnimationSettingsImpl(settings);
    }
  }

  @Override
  @MireMexInternalAPI
  public boolean isVisible() {
    return settings.isVisible();
  }

  @Override
  @MireMexInternalAPI
  public void setVisible(boolean iconVisible) {
    // The copy must come before the write, so the change stays with this link and does not reach
    // other links that share the settings; the subclass is told afterwards.
    ensureCopy();
    settings.setVisible(iconVisible);
    onSettingsChanged();
  }

  abstract void onSettingsChanged();

  @Override
  @MireMexInternalAPI
  public Color getLineColor() {
    return settings.getLineColor();
  }

  @Override
  @MireMexInternalAPI
  public void setLineColor(Color lineColor) {
    ensureCopy();
    settings.setLineColor(lineColor);
    onSettingsChanged();
  }

  @Override
  @MireMexInternalAPI
  public double getLineWidth() {
    return settings.getLineWidth();
  }

  @Override
  @MireMexInternalAPI
  public void setLineWidth(double lineWidth) {
    ensureCopy();
    settings.setLineWidth(lineWidth);
    onSettingsChanged();
  }

  @Override
  @MireMexInternalAPI
  public LineStyle getLineStyle() {
    return settings.getLineStyle();
  }

  @Override
  @MireMexInternalAPI
  public void setLineStyle(LineStyle style) {
    ensureCopy();
    settings.setLineStyle(style);
    onSettingsChanged();
  }

  @Override
  @MireMexInternalAPI
  public LineArrowStyle getArrowStyle() {
    return settings.getArrowStyle();
  }

  @Override
  @MireMexInternalAPI
  public void setArrowStyle(LineArrowStyle arrowStyle) {
    ensureCopy();
    settings.setArrowStyle(arrowStyle);
    onSettingsChanged();
  }

  @Override
  @MireMexInternalAPI
  public double getArrowLocation() {
    return settings.getArrowLocation();
  }

  @Override
  @MireMexInternalAPI
  public void setArrowLocation(double arrowLocation) {
    ensureCopy();
    settings.setArrowLocation(arrowLocation);
    onSettingsChanged();
  }

  @Override
  @MireMexInternalAPI
  public void copyFrom_xjal(LinkToAgentAnimationSettings other) {
    ensureCopy();
    settings.copyFrom_xjal(other);
  }

  @MireMexInternalAPI
  @Override
  public void onDestroy(Agent a) {}

  void copySettingsToPeer(T linkedTo) {
    AbstractLinkToAgent<A, T> otherEnd = getBidirectionalPeer_xjal(linkedTo);
    if (otherEnd != null) {
      // Writes this link's current settings into the other end's own settings object; nothing
      // happens if there is no matching link end.
      otherEnd.getLinkToAgentMyAnimationSettings().copyFrom_xjal(this.settings);
    }
  }

}
