/*
 * Holds the settings of a spot light (position, two rotation angles, cutoff angle, drop-off rate
 * and three attenuation factors) as floats, and tracks which groups of them have changed so that
 * only those are written out. Each setter narrows its double argument to float and returns early
 * when the stored value is equal; otherwise it stores the value and marks one change category:
 * POSITION, POSITION_Z, ROTATION_X or LIGHT_PARAMETERS. addProperties later turns each marked
 * category into attribute key and value entries, after the base light has added its own.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.util.List;

/**
 * Spot 3D light.
 */
public class Light3DSpot extends Light3D {

    private static final long serialVersionUID = -634412677447178062L;

    /**
     * x and y are sent together with angleZ under the POSITION category, while z is sent alone
     * under POSITION_Z.
     */
    private float x;

    private float y;

    private float z;

    private float constantAttenuation;

    private float linearAttenuation;

    private float quadraticAttenuation;

    /**
     * angleZ is sent with the position, not with angleX, so changing it marks POSITION.
     */
    private float angleZ;

    private float angleX;

    private float cutOffAngle;

    private float dropOffRate;


    /**
     * Narrows every double argument to float and stores it directly without marking any change
     * category; the colours and the specular flag go to the base light.
     */
    public Light3DSpot(boolean isEnabled,
                       double posX,
                       double posY,
                       double posZ,
                       double rotX,
                       double rotZ,
                       double cutOffAngle,
                       double dropoffRate,
                       double constantAttenuation,
                       double linearAttenuation,
                       double quadraticAttenuation,
                       Color diffuseColor,
                       Color specularColor,
                       Color ambientColor,
                       boolean specularEnabled) {
        super(isEnabled, diffuseColor, specularColor, ambientColor, specularEnabled);
        this.x = (float) posX;
        this.y = (float) posY;
        this.z = (float) posZ;

        this.angleX = (float) rotX;
        this.angleZ = (float) rotZ;
        this.cutOffAngle = (float) cutOffAngle;
        this.dropOffRate = (float) dropoffRate;

        this.constantAttenuation = (float) constantAttenuation;
        this.linearAttenuation = (float) linearAttenuation;
        this.quadraticAttenuation = (float) quadraticAttenuation;
    }


    public float getX() {
        return x;
    }

    /**
     * The equality test runs after narrowing, so a double that rounds to the stored float counts
     * as no change: with x at 1.0f, setX(1.00000001) returns without marking anything.
     */
    public void setX(double x) {
        float value = (float) x;
        if (value == this.x) {
            return;
        }
        this.x = value;
        markChanged(DefaultStyles.POSITION);
    }


    public float getY() {
        return y;
    }

    public void setY(double y) {
        float value = (float) y;
        if (value == this.y) {
            return;
        }
        this.y = value;
        markChanged(DefaultStyles.POSITION);
    }


    public float getZ() {
        return z;
    }

    /**
     * Unlike x and y, z marks POSITION_Z, so a change of height alone sends only the 3d-z
     * attribute and not the x, y and angleZ position entry.
     */
    public void setZ(double z) {
        float value = (float) z;
        if (value == this.z) {
            return;
        }
        this.z = value;
        markChanged(DefaultStyles.POSITION_Z);
    }

    /**
     * Returns only when all three narrowed values match; if any one differs, all three are stored
     * and both POSITION and POSITION_Z are marked, even when z itself is unchanged.
     */
    public void setPos(double x, double y, double z){
        float xValue = (float)x;
        float yValue = (float)y;
        float zValue = (float)z;
        if(xValue == this.x && yValue == this.y && zValue == this.z){
            return;
        }
        this.x = xValue;
        this.y = yValue;
        this.z = zValue;

        markChanged(DefaultStyles.POSITION);
        markChanged(DefaultStyles.POSITION_Z);
    }

    public float getConstantAttenuation() {
        return constantAttenuation;
    }


    /**
     * All five light parameter setters share LIGHT_PARAMETERS, so changing any one of them resends
     * the attenuation triple, the cutoff angle and the drop-off rate together.
     */
    public void setConstantAttenuation(double constantAttenuation) {
        float value = (float) constantAttenuation;
        if (value == this.constantAttenuation) {
            return;
        }
        this.constantAttenuation = value;
        markChanged(DefaultStyles.LIGHT_PARAMETERS);
    }


    public float getLinearAttenuation() {
        return linearAttenuation;
    }


    public void setLinearAttenuation(double linearAttenuation) {
        float value = (float) linearAttenuation;
        if (value == this.linearAttenuation) {
            return;
        }
        this.linearAttenuation = value;
        markChanged(DefaultStyles.LIGHT_PARAMETERS);
    }


    public float getQuadraticAttenuation() {
        return quadraticAttenuation;
    }

    public void setQuadraticAttenuation(double quadraticAttenuation) {
        float value = (float) quadraticAttenuation;
        if (value == this.quadraticAttenuation) {
            return;
        }
        this.quadraticAttenuation = value;
        markChanged(DefaultStyles.LIGHT_PARAMETERS);
    }


    /**
     * Marks LIGHT_PARAMETERS once for the whole triple, and skips it only when none of the three
     * narrowed values differs from what is stored.
     */
    public void setAttenuation(double constantAttenuation,
                               double linearAttenuation,
                               double quadraticAttenuation) {
        float constValue = (float) constantAttenuation;
        float linearValue = (float) linearAttenuation;
        float quadraticValue = (float) quadraticAttenuation;
        if (constValue == this.constantAttenuation
                && linearValue == this.linearAttenuation
                && quadraticValue == this.quadraticAttenuation) {
            return;
        }
        this.constantAttenuation = constValue;
        this.linearAttenuation = linearValue;
        this.quadraticAttenuation = quadraticValue;
        markChanged(DefaultStyles.LIGHT_PARAMETERS);
    }

    public float getAngleZ() {
        return angleZ;
    }


    /**
     * Marks POSITION rather than a rotation category because the position entry carries getAngleZ
     * alongside x and y.
     */
    public void setAngleZ(double angleZ) {
        float value = (float) angleZ;
        if (this.angleZ == value) {
            return;
        }
        this.angleZ = value;
        markChanged(DefaultStyles.POSITION);
    }


    public float getAngleX() {
        return angleX;
    }


    /**
     * angleX has its own ROTATION_X category, which addProperties sends as the 3d-rot attribute.
     */
    public void setAngleX(double angleX) {
        float value = (float) angleX;
        if (this.angleX == value) {
            return;
        }
        this.angleX = value;
        markChanged(DefaultStyles.ROTATION_X);
    }

    public float getCutOffAngle() {
        return cutOffAngle;
    }


    public void setCutOffAngle(double cutOffAngle) {
        float value = (float) cutOffAngle;
        if (this.cutOffAngle == value) {
            return;
        }
        this.cutOffAngle = value;
        markChanged(DefaultStyles.LIGHT_PARAMETERS);
    }

    public float getDropOffRate() {
        return dropOffRate;
    }


    public void setDropOffRate(double dropOffRate) {
        float value = (float) dropOffRate;
        if (this.dropOffRate == value) {
            return;
        }
        this.dropOffRate = value;
        markChanged(DefaultStyles.LIGHT_PARAMETERS);
    }

    @Override
    public final Light3DSpot clone() {
        return (Light3DSpot) super.clone();
    }

    @Override
    protected void addProperties(List<String> animationKeys,
                              List<String> animationValues,
                              boolean createAnimation) {
        // The base light's entries are added first, so they come before the spot light's entries
        // in both lists.
        super.addProperties(animationKeys, animationValues, createAnimation);

        if (isChanged(DefaultStyles.POSITION)) {
            com.miremex.engine.internal.presentation.DefaultStyles.addPosition(animationKeys, animationValues, getX(), getY(), getAngleZ());
        }
        if (isChanged(DefaultStyles.POSITION_Z)) {
            // The height sent is the level z plus the light's own z. For example, a level z of 10
            // and a z of 5 send 15.
            com.miremex.engine.internal.presentation.DefaultStyles.addAttribute(animationKeys, animationValues, "3d-z", levelZ() + getZ());
        }
        if (isChanged(DefaultStyles.ROTATION_X)) {
            // The value is the formatted angleX, a colon, then a fixed 0 as the second part.
            com.miremex.engine.internal.presentation.DefaultStyles.addAttribute(animationKeys, animationValues, "3d-rot", SVGUtils.svgNumberFormat(getAngleX()) + ":0"
            );
        }

        if (isChanged(DefaultStyles.LIGHT_PARAMETERS)){
            // The three formatted factors are joined in the order constant:linear:quadratic as one
            // attribute value.
            com.miremex.engine.internal.presentation.DefaultStyles.addAttribute(animationKeys, animationValues, "3d-attenuation",
                    SVGUtils.svgNumberFormat(getConstantAttenuation()) + ":" +
                    SVGUtils.svgNumberFormat(getLinearAttenuation()) + ":" +
                    SVGUtils.svgNumberFormat(getQuadraticAttenuation()));
            // Cutoff angle and drop-off rate are passed as plain floats, not through
            // svgNumberFormat like the other values here.
            com.miremex.engine.internal.presentation.DefaultStyles.addAttribute(animationKeys, animationValues, "3d-cutoff-angle",  getCutOffAngle());
            com.miremex.engine.internal.presentation.DefaultStyles.addAttribute(animationKeys, animationValues, "3d-dropoff-rate", getDropOffRate());
        }
    }
}
