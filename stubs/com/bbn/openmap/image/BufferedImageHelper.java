/*
 * Stand-in for OpenMap's com.bbn.openmap.image.BufferedImageHelper (OpenMap is not served by Maven
 * Central).
 */
package com.bbn.openmap.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Makes BufferedImages from images.
 */
public class BufferedImageHelper {

	private BufferedImageHelper() {
	}

	/**
	 * The part (x, y, width, height) of the image copied into a new BufferedImage of the given
	 * type, or null for a null image.
	 */
	public static BufferedImage getBufferedImage(Image image, int x, int y, int width, int height, int imageType) throws InterruptedException {
		if (image == null) return null;
		if (Thread.interrupted()) throw new InterruptedException();
		BufferedImage result = new BufferedImage(width, height, imageType);
		Graphics2D g = result.createGraphics();
		try {
			g.drawImage(image, 0, 0, width, height, x, y, x + width, y + height, null);
		} finally {
			g.dispose();
		}
		return result;
	}
}
