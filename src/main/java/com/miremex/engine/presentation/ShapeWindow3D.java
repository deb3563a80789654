/*
 * Describes a 3D view control and writes its state out as SVG attributes. The view keeps its own
 * default camera. It can also follow another camera, whose pose is pulled into the default camera
 * each time attributes are collected. Following restricts navigation to rotation-only or none, and
 * the limited mode keeps the default camera at or above zero height. Navigation mode, far clipping
 * distance, camera pose and a one-time transition timeout are emitted only when the matching dirty
 * flags or a camera change call for them.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.UtilitiesError;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class ShapeWindow3D extends ShapeControl {

    private static final long serialVersionUID = 5155198611064814913L;

    public static final Navigation3DType
            NAVIGATION_NONE = Navigation3DType.WINDOW_3D_NAVIGATION_NONE,
            NAVIGATION_FULL = Navigation3DType.WINDOW_3D_NAVIGATION_FULL,
            NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO = Navigation3DType.WINDOW_3D_NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO,
            NAVIGATION_ROTATION_ONLY = Navigation3DType.WINDOW_3D_NAVIGATION_ROTATION_ONLY;

    /**
     * The pose that is actually rendered; a followed camera's pose is copied into it through
     * refreshPose.
     */
    private final Camera3D defaultCamera = new Camera3D();
    /**
     * Non-null only while a camera is being followed.
     */
    private Camera3D camera;
    /**
     * set when the camera settings have been changed
     */
    private boolean dirty = false;

    /**
     * Milliseconds of transition to send with the next navigation update; set to -1 once emitted
     * so it is sent only once.
     */
    private long transitionTimeout = 0;

    /**
     * @param presentable owner element
     * @param visible default visibility
     * @param xLoc     the x coordinate of the top-left corner of the bounding rectangle
     * @param yLoc     the y coordinate of the top-left corner of the bounding rectangle
     * @param width    width of the bounding rectangle
     * @param height   height of the bounding rectangle
     * @param mode     navigation mode
     * @param farClippingDistance far clipping distance
     */
    public ShapeWindow3D(
            Presentable presentable,
            final boolean visible,
            final double xLoc, final double yLoc, final double width, final double height,
            final Navigation3DType mode,
            final double farClippingDistance
    ) {
        // resetTransientState must run here because field initializers do not cover the transient
        // navigation matrix, which readObject rebuilds the same way.
        super(presentable, visible, xLoc, yLoc, width, height, true);
        resetTransientState();
        requireNavigationType(mode);
        navigationMode = mode;
        this.farClippingDistance = farClippingDistance;
    }

    /**
     * Default value that the constructor always overwrites.
     */
    private double farClippingDistance = 2 * 1_000;

    @MireMexInternalAPI
    public double getFarClippingDistance() {
        return farClippingDistance;
    }

    private Navigation3DType navigationMode;
    /**
     * While a camera is followed, any mode except rotation-only is forced to NAVIGATION_NONE. For
     * example, asking for FULL while following stores NONE. Only a real change re-checks the
     * height limit and marks navigation dirty.
     */
    public void setNavigationMode(Navigation3DType value) {
        requireNavigationType(value);
        if (camera != null && value != NAVIGATION_ROTATION_ONLY)
            value = NAVIGATION_NONE;
        if (value == navigationMode)
            return;
        navigationMode = value;
        keepCameraAboveZero();
        markDirty(DefaultStyles.navigationFlag);
    }

    private static void requireNavigationType(Navigation3DType mode) {
        if (mode == null) {
            IllegalArgumentException iae = new IllegalArgumentException(Messages.navigationTypeNull);
            throw UtilitiesError.dropLastFromStack(iae);
        }
    }

    public void setCamera(Camera3D camera) {
        setCamera(camera, false);
    }

    public void setCamera(Camera3D camera, boolean follow) {
        setCamera(camera, follow, 0);
    }

    /**
     * Negative timeouts are clamped to 0, so no timeout attribute is emitted. With follow set, the
     * camera is kept and navigation is reduced to none unless it is rotation-only. Without follow,
     * following stops and the given camera's pose is applied once to the default camera, so the
     * camera must be non-null in that branch. Both paths mark navigation dirty.
     */
    public void setCamera(Camera3D camera, boolean follow, long transitionTimeout) {
        this.transitionTimeout = Math.max(0, transitionTimeout);
        if (follow) {
            this.camera = camera;
            if (navigationMode != NAVIGATION_ROTATION_ONLY) {
                setNavigationMode(NAVIGATION_NONE);
            }
        } else {
            this.camera = null;
            applyCameraTo(camera, null);
            keepCameraAboveZero();
            dirty = true;
        }
        markDirty(DefaultStyles.navigationFlag);
    }

    private void keepCameraAboveZero() {
        // Mirrors the view back above the ground only in the limited mode and only for the default
        // camera. For example, posZ -50 and rotationX -0.3 become 50 and 0.3.
        if (navigationMode == NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO && camera == null && defaultCamera.posZ < 0) {
            defaultCamera.posZ = -defaultCamera.posZ;
            if (defaultCamera.rotationX < 0)
                defaultCamera.rotationX = -defaultCamera.rotationX;
            dirty = true;
        }
    }

    @MireMexLegacyAPI
    public Camera3D createCamera() {
        // Returns a copy, so changes to it do not affect the view until it is passed to setCamera.
        return new Camera3D(defaultCamera);
    }

    private boolean applyCameraTo(Camera3D result, Matrix4x4 transitionTmp) {
        // The returned flag is what collectSVGAttributes treats as a camera change.
        return result.refreshPose(defaultCamera, transitionTmp);
    }

    @Override @MireMexInternalAPI
    public void executeAction() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getSVGTag() {
        return "Window3D";
    }

    private transient Matrix4x4 navigationState;

    private void resetTransientState() {
        navigationState = new Matrix4x4(true);
    }

    /**
     * The navigation matrix is transient, so it is recreated after default deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        resetTransientState();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Pulls the followed camera's latest pose into the default camera so the serialized
        // default camera matches what was last shown.
        if (camera != null) {
            applyCameraTo(camera, null);
        }
        out.defaultWriteObject();
    }

    @Override
    protected void collectSVGAttributes(List<String> attributeNames, List<String> attributeValues, boolean isRun) {
        super.collectSVGAttributes(attributeNames, attributeValues, isRun);

        if (isDirty(DefaultStyles.visibilityFlag)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "visibility", isDisplayed() ? "inherit" : "hidden");
        }

        if (isDirty(DefaultStyles.navigationFlag)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-navigation-mode", navigationMode);
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-far-clipping-distance", farClippingDistance);
        }

        boolean cameraSmooth = false;
        Camera3D viewSettings = null;
        boolean cameraChanged = false;

        // When following, the default camera is refreshed from the followed one and used for
        // output. The move is marked smooth only when both cameras sit under the same top-level
        // group.
        if (camera != null) {
            cameraChanged = applyCameraTo(camera, navigationState);
            viewSettings = defaultCamera;
            ShapeGroup thisGroup = findTopLevelGroup(getGroup());
            ShapeGroup cameraGroup = findTopLevelGroup(camera.group);
            cameraSmooth = cameraGroup == thisGroup;
        }

        if (cameraChanged || isDirty(DefaultStyles.navigationFlag) || isDirty(DefaultStyles.cameraFlag)) {
            // Without a followed camera, a fresh Camera3D is built from the default camera's
            // group, position and rotation.
            if (viewSettings == null)
                viewSettings = new Camera3D(
                        defaultCamera.group, defaultCamera.posX, defaultCamera.posY,
                        defaultCamera.posZ, defaultCamera.rotationX, defaultCamera.rotationZ);
            StringBuilder builder = new StringBuilder("");
            builder.append(SVGUtils.svgNumberFormat(viewSettings.posX)).append(",");
            builder.append(SVGUtils.svgNumberFormat(viewSettings.posY)).append(",");
            builder.append(SVGUtils.svgNumberFormat(viewSettings.posZ)).append(",");
            builder.append(viewSettings.rotationX).append(",");
            // The Z rotation is shifted by a quarter turn before output. For example, rotationZ =
            // PI/2 is written as 0.
            builder.append(viewSettings.rotationZ - Math.PI / 2);
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-camera", builder.toString());
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-camera-smooth", cameraSmooth);
        }

        if (isDirty(DefaultStyles.navigationFlag)) {
            // A positive timeout is attached to the next navigation update only; the -1 stops it
            // being repeated until setCamera stores a new value.
            if (transitionTimeout > 0) {
                DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-transition-timeout", transitionTimeout);
                transitionTimeout = -1;
            }
        }
    }

    private ShapeGroup findTopLevelGroup(ShapeGroup g) {
        // Walks up the group chain until it reaches a top-level presentation group, or returns
        // null when the chain ends without one.
        while (!(g instanceof ShapeTopLevelPresentationGroup) && g != null) {
            g = g.getGroup();
        }
        return g;
    }
}
