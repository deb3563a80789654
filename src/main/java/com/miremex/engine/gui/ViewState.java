package com.miremex.engine.gui;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;

import java.lang.ref.WeakReference;

/**
 * What the client shows: the presentable, the visible area of it, whether the user may zoom and
 * pan, and the title. Kept in the navigation history, so it holds the presentable weakly.
 */
@MireMexInternalAPI
public class ViewState {

	public final WeakReference<Presentable> owner;
	public final double x;
	public final double y;
	public final double width;
	public final double height;
	public final boolean zoomAndPanningEnabled;
	public final String title;

	public ViewState(Presentable owner, double x, double y, double width, double height, boolean zoomAndPanningEnabled, String title) {
		this.owner = new WeakReference<>(owner);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.zoomAndPanningEnabled = zoomAndPanningEnabled;
		this.title = title;
	}
}
