/*
 * Keeps a raster canvas and the client in sync: each drawing call paints at once onto a lazily
 * sized ARGB image and also records a command name and argument string in two parallel lists. When
 * the image is dirty, collectSVGAttributes sends the pending commands followed by an update
 * marker. If more than maxCommands pile up, the lists are dropped and the whole image goes out as
 * a PNG data URL instead. postSVGShapeSpecificAttributes sends the full state. Drawing works only
 * while the experiment is an ExperimentSimulation, and Java serialization carries the image as PNG
 * bytes.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.ExperimentSimulation;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Canvas on which commands for drawing simple figures can be executed. If there are too many commands, an image
 * with the final state is saved and displayed instead of the commands.
 */
public class ShapeCanvas extends Shape {

    private static final long serialVersionUID = -7423186041887925954L;

    /**
     * Pending-command limit shared by every canvas; adding command number 25001 since the last
     * flush switches that canvas to sending its whole image.
     */
    private static int maxCommands = 25000;

    /**
     * Gets or sets the width of this canvas. Accepts non-negative values. Negative values are snapped to 0.
     */
    protected double width = 50;

    public double getWidth() {
        return width;
    }

    /**
     * Equal values return early so an unchanged size does not mark the shape dirty.
     */
    public void setWidth(double newWidth) {
        double w = Math.max(0, newWidth);
        if (w == width) {
            return;
        }
        width = w;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    /**
     * Gets / sets the height of this canvas. See also {@link #setWidth(double)}
     */
    protected double height = 50;

    public double getHeight() {
        return height;
    }

    public void setHeight(double newHeight) {
        double h = Math.max(0, newHeight);
        if (h == height) {
            return;
        }
        height = h;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    /**
     * Clamps both sides, then marks DIRTY_SIZE at most once even when both change.
     */
    public void setSize(double newWidth, double newHeight) {
        double w = Math.max(0, newWidth);
        double h = Math.max(0, newHeight);
        if (w == width && h == height) {
            return;
        }
        width = w;
        height = h;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    /**
     * Parallel lists: entry i of values is the argument string for command i, and null for
     * "clear". Both are transient, so the constructor and readObject must rebuild them through
     * initCommands.
     */
    private transient List<String> commands;
    private transient List<String> values;
    /**
     * Set when the command limit is exceeded; while true, addCommand drops new commands, and the
     * next dirty collectSVGAttributes sends the image and resets the flag.
     */
    private boolean overflowed = false;

    public ShapeCanvas(double width, double height) {
        this(true, 0, 0, 0, width, height);
    }

    public ShapeCanvas(boolean publicAccess, double x, double y, double rotation, double width, double height) {
        this.publicAccess = publicAccess;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);

        // Required before any drawing call, because addCommand appends to these lists without a
        // null check.
        initCommands();
    }

    private transient BufferedImage image;
    /**
     * True while the image is known to be empty, so the full-state output can skip embedding it;
     * every drawing call except clear sets it to false.
     */
    private boolean cleared = true;

    @Override
    public boolean contains(double pixelX, double pixelY) {
        // Converts the pixel to local coordinates, undoing position, rotation and scale, then
        // tests it against the width by height rectangle.
        return DefaultStyles.isInsideRectangle(
                DefaultStyles.toLocalX(pixelX, pixelY, x, y, rotation, scaleX),
                DefaultStyles.toLocalY(pixelX, pixelY, x, y, rotation, scaleY), width, height);
    }

    private String compositeOperation;
    /**
     * Applied by the fill calls only; each drawWith call creates a new Graphics2D, so the
     * composite has to be set again inside every task.
     */
    private AlphaComposite composite;

    /**
     * Sets the compositing mode.
     *
     * @param operation mode of compositing
     */
    public void setGlobalCompositeOperation(String operation) {
        // Outside a simulation experiment every drawing method returns silently without recording
        // or painting anything.
        if (!checkEngineState()) return;
        addCommand("global-composite-operation", operation);
        compositeOperation = operation;

        // An operation name not listed here is still recorded and sent, but the composite used for
        // local painting stays as it was.
        switch (operation) {
            case "source-over":
                composite = AlphaComposite.SrcOver;
                break;
            case "source-in":
                composite = AlphaComposite.SrcIn;
                break;
            case "source-out":
                composite = AlphaComposite.SrcOut;
                break;
            case "source-atop":
                composite = AlphaComposite.SrcAtop;
                break;
            case "destination-over":
                composite = AlphaComposite.DstOver;
                break;
            case "destination-in":
                composite = AlphaComposite.DstIn;
                break;
            case "destination-out":
                composite = AlphaComposite.DstOut;
                break;
            case "destination-atop":
                composite = AlphaComposite.DstAtop;
                break;
        }

        markDirty(DefaultStyles.DIRTY_IMAGE);
    }

    /**
     * Draws a filled rectangle on this canvas.
     *
     * @param x      x-coordinate of the upper-left corner of the rectangle
     * @param y      y-coordinate of the upper-left corner of the rectangle
     * @param width  width of the rectangle
     * @param height height of the rectangle
     * @param paint  color or paint of rectangle fill
     */
    public void fillRectangle(double x, double y, double width, double height, Paint paint) {
        if (!checkEngineState()) return;

        String color = SharedUtils.svgColor(paint);
        // The argument is space-separated, for example "10 20 30 40 " followed by the SVG color
        // text.
        addCommand("fill-rect",
                SVGUtils.svgNumberFormat(x) + " " +
                SVGUtils.svgNumberFormat(y) + " " +
                SVGUtils.svgNumberFormat(width) + " " +
                SVGUtils.svgNumberFormat(height) + " " + color
        );

        drawWith(g -> {
            if (composite != null)
                g.setComposite(composite);
            g.setPaint(paint);
            // Coordinates are rounded to whole pixels, so x = 2.5 paints from column 3.
            g.fillRect((int) Math.round(x), (int) Math.round(y), (int) Math.round(width), (int) Math.round(height));
        });
        cleared = false;
        markDirty(DefaultStyles.DIRTY_IMAGE);
    }

    /**
     * Draws a filled circle on this canvas.
     *
     * @param xCenter x-coordinate of circle center
     * @param yCenter y-coordinate of circle center
     * @param radius  radius of circle
     * @param paint   color or paint of circle fill
     */
    public void fillCircle(double xCenter, double yCenter, double radius, Paint paint) {
        if (!checkEngineState()) return;

        String color = SharedUtils.svgColor(paint);

        addCommand("fill-circle",
                SVGUtils.svgNumberFormat(xCenter) + " " +
                SVGUtils.svgNumberFormat(yCenter) + " " +
                SVGUtils.svgNumberFormat(radius) + " " +
                color
        );

        drawWith(g -> {
            if (composite != null)
                g.setComposite(composite);
            g.setPaint(paint);
            double diameter = radius * 2;
            // The bounding box starts at the center minus the radius; center (10, 10) with radius
            // 4.6 gives corner (5, 5) and diameter 9.2, which rounds to 9.
            g.fillOval((int) Math.round(xCenter - radius), (int) Math.round(yCenter - radius),
                    (int) Math.round(diameter), (int) Math.round(diameter));
        });
        cleared = false;
        markDirty(DefaultStyles.DIRTY_IMAGE);
    }

    /**
     * Clears a filled rectangular area of the canvas.
     *
     * @param x      x-coordinate of the upper-left corner of the rectangle
     * @param y      y-coordinate of the upper-left corner of the rectangle
     * @param width  width of the rectangle
     * @param height height of the rectangle
     */
    public void clearRectangle(double x, double y, double width, double height) {
        if (!checkEngineState()) return;

        addCommand("clear-rect",
                SVGUtils.svgNumberFormat(x) + " " +
                SVGUtils.svgNumberFormat(y) + " " +
                SVGUtils.svgNumberFormat(width) + " " +
                SVGUtils.svgNumberFormat(height)
        );

        drawWith(g -> {
            // The Src rule with a transparent paint replaces the pixels instead of blending over
            // them, so the area becomes fully transparent.
            g.setComposite(AlphaComposite.Src);
            g.setPaint(UtilitiesColor.TRANSPARENT);
            g.fillRect((int) Math.round(x), (int) Math.round(y), (int) Math.round(width), (int) Math.round(height));
        });
        // The rest of the canvas may still hold drawings, so the image is not treated as empty.
        cleared = false;
        markDirty(DefaultStyles.DIRTY_IMAGE);
    }

    /**
     * Removes all the previously drawn shapes from the canvas.
     */
    public void clear() {
        if (!checkEngineState()) return;

        // Earlier commands no longer matter once everything is wiped, so only the clear command
        // remains to be sent.
        clearCommands();
        addCommand("clear", null);

        drawWith(g -> {
            g.setComposite(AlphaComposite.Src);
            g.setPaint(UtilitiesColor.TRANSPARENT);
            // The size is truncated to ints, matching how getImage sizes the image.
            g.fillRect(0, 0, (int) width, (int) height);
        });
        cleared = true;
        markDirty(DefaultStyles.DIRTY_IMAGE);
    }

    @Override
    protected String getSVGTag() {
        return "ShapeCanvas";
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> attributeNames, List<String> attributeValues, boolean isRun) {
        super.postSVGShapeSpecificAttributes(attributeNames, attributeValues, isRun);

        DefaultStyles.addAttribute(attributeNames, attributeValues, "width", width);
        DefaultStyles.addAttribute(attributeNames, attributeValues, "height", height);

        // A non-empty image is embedded as a data URL. Pending commands are dropped because the
        // image already shows their effect.
        if (!cleared) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "image", getImageDataUrl());
            clearCommands();
        }
        if (compositeOperation != null) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "global-composite-operation", compositeOperation);
        }
    }

    @Override
    protected void collectSVGAttributes(List<String> attributeNames, List<String> attributeValues, boolean isRun) {
        super.collectSVGAttributes(attributeNames, attributeValues, isRun);
        // Only image changes lead to canvas output here; size and other dirty flags are handled by
        // the superclass.
        if (!isDirty(DefaultStyles.DIRTY_IMAGE)) {
            return;
        }

        if (overflowed) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "image", getImageDataUrl());
            if (compositeOperation != null) {
                DefaultStyles.addAttribute(attributeNames, attributeValues, "global-composite-operation", compositeOperation);
            }
            overflowed = false;
            return;
        }

        if (commands.isEmpty()) {
            return;
        }

        for (int i = 0; i < commands.size(); i++) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, commands.get(i), values.get(i));
        }
        // A name-only attribute that follows the batch of commands.
        DefaultStyles.addAttribute(attributeNames, attributeValues, "update");

        clearCommands();
    }

    private boolean checkEngineState() {
        // Drawing is allowed only for a simulation experiment; any other experiment type blocks
        // it.
        return getPresentable().getExperiment() instanceof ExperimentSimulation;
    }

    private void addCommand(String command, String value) {
        if (overflowed) {
            return;
        }

        commands.add(command);
        values.add(value);

        // The lists are cleared rather than trimmed, because the image, not the command history,
        // becomes the source of truth until the next flush.
        if (commands.size() > maxCommands) {
            clearCommands();
            overflowed = true;
        }
    }

    private void clearCommands() {
        commands.clear();
        values.clear();
    }

    private static final RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    /**
     * The graphics context is disposed in the finally block, so it is released even if the drawing
     * task throws.
     */
    private void drawWith(Consumer<Graphics2D> task) {
        Graphics2D g = getImage().createGraphics();
        g.addRenderingHints(renderingHints);
        try {
            task.accept(g);
        } finally {
            g.dispose();
        }
    }

    private BufferedImage getImage() {
        // The image is created lazily and recreated whenever the truncated width or height
        // changes, never below one pixel. Old content is copied to the top-left corner, so shrinking crops it.
        int w = Math.max(1, (int) width);
        int h = Math.max(1, (int) height);
        if (this.image == null || this.image.getWidth() != w || this.image.getHeight() != h) {
            BufferedImage oldimage = this.image;
            // Reports a pixel count above Integer.MAX_VALUE through the experiment's error,
            // passing that limit.
            if (width * height > Integer.MAX_VALUE) {
                getPresentable().getExperiment().error(Messages.hlj, Integer.MAX_VALUE);
            }
            try {
                image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            } catch (NegativeArraySizeException e) {
                // The exception is rethrown unless the area exceeds a quarter of
                // Integer.MAX_VALUE; otherwise it is reported with that smaller limit.
                if (!(width * height > Integer.MAX_VALUE / 4)) {
                    throw e;
                }
                getPresentable().getExperiment().error(Messages.hlj, Integer.MAX_VALUE / 4);
            }
            // The new image is already stored in the field, so the nested getImage call made by
            // drawWith returns it instead of creating it again.
            drawImage(oldimage); // copy from old image
        }
        return image;
    }

    private void drawImage(BufferedImage image) {
        if (image != null)
            drawWith(g -> g.drawImage(image, null, 0, 0));
    }

    /**
     * Any encoding exception prints its stack trace and makes the data URL null.
     */
    private String getImageDataUrl() {
        try {
            byte[] b64 = encodePng();
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(b64);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] encodePng() throws IOException {
        // Returns null when no drawing call has ever created the image; otherwise getImage may
        // first resize it to the current width and height.
        if (image == null) {
            return null;
        }
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            ImageIO.write(getImage(), "png", stream);
            stream.flush();
            return stream.toByteArray();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Non-transient fields are written first, then the PNG bytes or null; readObject must read
        // them back in the same order.
        out.defaultWriteObject();

        byte[] image;
        try {
            image = encodePng();
        } catch (Exception e) {
            image = null;
        }
        out.writeObject(image);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        initCommands();

        // The decoded image is drawn onto a fresh image sized from the restored width and height;
        // an unreadable image is ignored, so the canvas starts blank.
        byte[] image = (byte[]) in.readObject();
        if (image != null) {
            try (ByteArrayInputStream byteStream = new ByteArrayInputStream(image)) {
                drawImage(ImageIO.read(byteStream));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void initCommands() {
        commands = new ArrayList<>();
        values = new ArrayList<>();
    }
}
