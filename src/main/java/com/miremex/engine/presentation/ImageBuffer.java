package com.miremex.engine.presentation;

import com.miremex.engine.internal.EngineUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe page flipping image buffer.  This class encapsulates three
 * instances of {@code BufferedImage}.  {@link #drawingImage} is available for
 * drawing into and performing other operations which potentially modify the
 * image.  The {@link #beginDrawing(int, int, Color)} method prepares the
 * drawing image and returns an instance of {@code Graphics2D} for rendering
 * into.  {@link #endDrawing()} performs the page flip and allows rendering to
 * begin again.  {@link #displayImage} is set during the page flip and at that
 * time becomes available to anyone holding a read lock on this instance.
 * Reading threads within blocks performed on {@link #displayImage} should call
 * {@link #acquireImage()} as the first step, and {@link #releaseImage()} as
 * the last step.  A page flip waits until all such readers have released
 * the image.  {@link #backgroundImage} is used internally to hold the
 * background which is copied onto the drawing image at the start of each
 * drawing and is not intended to be accessed directly.
 *
 * <p>The instances of {@code BufferedImage} managed by this instance are not
 * intended to be held any longer than is absolutely necessary.  Rather, callers
 * that are using these images should access them through this instance at
 * every entry point.
 *
 */
class ImageBuffer {

    /**
     * A page flipping pair of images for double buffering.
     * <p/>
     * The {@link #displayImage} instance is the image which is available for
     * read access to threads which have acquired a read lock on this instance
     * (see {@link #acquireImage()}).
     * <p/>
     * The {@link #drawingImage} instance is swapped with the {@link #displayImage}
     * instance on every successful completion of
     * {@link #endDrawing()}.  Rendering into the {@link #drawingImage}
     * instance can occur from the time that
     * {@link #beginDrawing(int, int, Color)} is successfully called
     * until the matching call to {@link #endDrawing()} is performed.
     * <p/>
     * The {@link #backgroundImage} instance is filled with the background color
     * and copied onto the drawing image when drawing begins.
     */
    private BufferedImage drawingImage, displayImage, backgroundImage;

    /**
     * The color that {@link #backgroundImage} was last filled with
     */
    private Color backgroundColor;

    /**
     * The lock used to prohibit reading threads from accessing the
     * {@link #displayImage}
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Used to determine whether or not there is a "current drawing"
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Handle to the graphics object returned during the current call to
     * {@link #beginDrawing(int, int, Color)}
     */
    private volatile Graphics2D activeGraphics = null;

    /**
     * Returns the currently drawing image if it is not locked, otherwise,
     * {@code null}.
     *
     * @return the currently drawing image or {@code null}
     *         if the image buffer is busy
     */
    @Deprecated
    BufferedImage peekDrawingImage() {
        // Returns null only while endDrawing holds the write lock for the page flip.
        return !lock.isWriteLocked() ? drawingImage : null;
    }

    /**
     * Initializes the display image if necessary and causes rendering to
     * enter a drawing block.  This method should be matched with exactly one
     * call to {@link #endDrawing()} whether or not any drawing or exceptions
     * occur within the block.  This method should not be matched against
     * a call to {@link #acquireImage()} on the current instance.
     *
     * @param width  the desired width of the final display image
     * @param height the desired height of the final display image
     * @param bg     the desired background color of the final display image
     * @return a reference to a {@code Graphics2D} instance which can be used
     *         to perform drawing operations
     * @throws IllegalArgumentException if {@code bg} is {@code null}
     * @throws IllegalStateException    if this method is called while a drawing block
     *                                  is already in progress
     */
    public Graphics2D beginDrawing(int width, int height, Color bg) {
        if (bg == null) {
            throw new IllegalArgumentException();
        }

        // Claims the drawing block atomically. A second beginDrawing before endDrawing throws,
        // even when it comes from another thread.
        if (!busy.compareAndSet(false, true)) {
            throw new IllegalStateException();
        }
        /*
         * If the size or background color changed, recreate the drawing and
         * background images and fill the background with the given color.
         * Then copy the background onto the drawing image.
         */
        if (drawingImage == null ||
                width != drawingImage.getWidth() ||
                height != drawingImage.getHeight() ||
                !bg.equals(backgroundColor)) {
            // Also runs on the second call: the first flip moves the still-null displayImage into
            // drawingImage. From the third frame on, the two images alternate until the size
            // changes.
            drawingImage		= EngineUtilities.createImage(width,
                height,
                false);
            backgroundImage	= EngineUtilities.createImage(width,
                height,
                false);
            Graphics2D gfx	= backgroundImage.createGraphics();
            try {
                gfx.setColor(bg);
                gfx.fillRect(0, // Want to include horizontal pixel indices from 0 to width-1
                    0, // Want to include vertical pixel indices from 0 to height-1
                    width,
                    height);
            } finally {
                gfx.dispose();
            }
            backgroundImage.flush();
            backgroundColor	= bg;
        }
        Graphics2D gfx		= drawingImage.createGraphics();
        // The drawing image holds the frame from two flips ago. Copying the background over it
        // first keeps that old content from showing through.
        gfx.drawImage(backgroundImage, null, 0, 0);
        // Kept so that endDrawing can dispose of it.
        activeGraphics		= gfx;
        return gfx;
    }

    /**
     * Completes the rendering into the {@code drawingImage} instance
     * returned from {@link #beginDrawing(int, int, Color)} and performs
     * a page flip between the {@code drawingImage} and the
     * {@code displayImage}.  The flip waits until no thread holds read
     * access acquired through {@link #acquireImage()}.
     * This method can only be called from within a matching set of calls to
     * {@link #beginDrawing(int, int, Color)}
     *
     * @throws IllegalStateException if a drawing block is not in progress
     */
    public void endDrawing() {
        // Quick check before blocking on the write lock. It is repeated once the lock is held.
        if (!busy.get()) {
            throw new IllegalStateException();
        }
        // The write lock waits until every reader between acquireImage and releaseImage has
        // released, so no reader sees the swap half done.
        lock.writeLock().lock();
        try {
            if (!busy.get()) {
                throw new IllegalStateException();
            }
            if (activeGraphics != null) {
                activeGraphics.dispose();
                activeGraphics	= null;
            }
            drawingImage.flush();
            // The old display image becomes the next drawing target. The next beginDrawing either
            // overwrites it with the background or recreates it.
            BufferedImage tmp	= displayImage;
            displayImage		= drawingImage;
            drawingImage		= tmp;
        } finally {
            try {
                // Runs in finally so the drawing block is cleared even if the flip throws, letting
                // beginDrawing succeed again. The nested finally releases the write lock even if
                // this reset throws.
                if (!busy.compareAndSet(true, false)) {
                    throw new IllegalStateException();
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Blocks until no thread is able to write to the current
     * instance, then acquires the lock and returns the current
     * {@link #displayImage}.  After the caller of this method is done
     * interacting with the newly returned {@link BufferedImage},
     * {@link #releaseImage()} should be called.
     *
     * @return the currently available {@link #displayImage}
     */
    public BufferedImage acquireImage() {
        // The read lock is shared, so many readers may hold it at once. It blocks only while a
        // flip holds the write lock. Returns null until the first endDrawing.
        lock.readLock().lock();
        return displayImage;
    }

    /**
     * Releases the read lock acquired by the current thread in a previous
     * call to {@link #acquireImage()}.
     * If this method is called by a thread which has not previously acquired
     * a lock within the current instance, then subsequent behavior is
     * undefined
     *
     */
    public void releaseImage() {
        // Each acquireImage must be matched by exactly one releaseImage. A read lock left held
        // makes every later endDrawing block.
        lock.readLock().unlock();
    }
}
