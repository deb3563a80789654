package com.miremex.engine.presentation;

import com.miremex.engine.internal.Messages;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Objects;

/**
 * 3D specific preferences, e.g. background color, grid color, skybox.
 * <p>
 * An instance of this class is associated with 3D aggregation group and is editable in runtime.
 */
public class Configuration3D implements Serializable {
	private static final long serialVersionUID = -58493464655540774L;

	private Color gridColor = null;
	private Color backgroundColor = Color.lightGray;
	private SkyboxType skybox = null;

	private final ShapeTopLevelPresentationGroup owner;

	/**
	 * Both flags start true so the first animation cycle renders everything. They are transient,
	 * so readObject must set them again.
	 */
	transient private boolean dirty = true;
	transient private boolean backgroundDirty = true;

	Configuration3D(ShapeTopLevelPresentationGroup owner) {
		this.owner = owner;
	}

	/**
	 * Returns color of experiment animation ground markup.
	 *
	 * @return {@link Color} of the ground markup
	 */
	public Color getGridColor() {
		return gridColor;
	}

	/**
	 * Sets color of experiment animation ground markup.
	 *
	 * @param gridColor color of ground
	 */
	public void setGridColor(Color gridColor) {
		// An equal value returns early so the dirty flag is not raised. Null is accepted for the
		// grid color.
		if (Objects.equals(gridColor, this.gridColor)) {
			return;
		}
		this.gridColor = gridColor;
		dirty = true;
	}

	/**
	 * Returns color of experiment animation background.
	 *
	 * @return {@link Color} of the background
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Sets color of experiment animation background.
	 *
	 * @param backgroundColor color of background
	 */
	public void setBackgroundColor(Color backgroundColor) {
		// Unlike the grid color and the skybox, the background color may never be null.
		if(backgroundColor == null) throw new IllegalArgumentException(Messages.nullBackgroundColor);
		if (Objects.equals(backgroundColor, this.backgroundColor)) {
			return;
		}
		this.backgroundColor = backgroundColor;
		// A background change raises both the general and the background flag.
		dirty = true;
		backgroundDirty = true;
	}

	/**
	 * Returns experiment animation skybox
	 *
	 * @return {@link SkyboxType skybox}
	 */
	public SkyboxType getSkybox() {
		return skybox;
	}

	/**
	 * Sets experiment 3D animation skybox
	 *
	 * @param skybox skybox to set
	 */
	public void setSkybox(SkyboxType skybox) {
		this.skybox = skybox;
		dirty = true;
	}

	/**
	 * Force Presentation engine to refresh rendering of this 3D Configuration during next animation cycle
	 */
	@Deprecated
	void markAllDirty() {
		dirty = true;
		backgroundDirty = true;
	}

	/**
	 * Deserialization leaves transient booleans false and skips field initializers, so both flags
	 * are forced true here.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		markAllDirty();
	}
}
