/*
 * Holds a 3D camera pose as a position plus two rotation angles, and can resolve that pose into
 * top-level coordinates. refreshPose builds a matrix from the camera's own rotations and position,
 * then walks outward through the enclosing groups, embedded objects and top-level groups, applying
 * each one's scale, rotation and offset. It writes the resulting position and angles into another
 * camera and reports whether they changed. equals compares the five values within a small
 * tolerance, and toString prints them rounded to two decimals, with angles in degrees.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.Position;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;

public class Camera3D extends BaseShape {

	private static final long serialVersionUID = -8376002464674787206L;

	/**
	 * Tolerance for equals, so values that differ only by floating-point noise still compare
	 * equal.
	 */
	private static final double EPSILON = 1e-6d;

	double posX = 0;
	double posY = 300;
	double posZ = 300;
	double rotationX = Math.PI / 4d;
	double rotationZ = 0;
	
	
	public Camera3D() {
		super(true);
		group = null;
		update();
	}

	/**
	 * Copies the five pose values and shares the same group reference rather than copying the
	 * group.
	 */
	public Camera3D(Camera3D other) {
		this(other.group, other.posX, other.posY, other.posZ, other.rotationX, other.rotationZ);
	}

	public Camera3D(ShapeGroup group, double posX, double posY, double posZ, double rotationX, double rotationZ) {
		this(posX, posY, posZ, rotationX, rotationZ);
		this.group = group;
	}
	
	
	/**
	 * Leaves group as the base constructor set it; the six-argument overload assigns it
	 * afterwards.
	 */
	public Camera3D(double posX, double posY, double posZ, double rotationX, double rotationZ) {
		super(true);
		this.posX = posX;
		this.posY = posY;
		this.posZ = posZ;
		this.rotationX = rotationX;
		this.rotationZ = rotationZ;
	}
	
	public double getX() {
		return posX;
	}
	
	public void setX(double x) {
		this.posX = x;
	}
	
	public double getY() {
		return posY;
	}
	
	public void setY(double y) {
		this.posY = y;
	}
	
	public double getZ() {
		return posZ;
	}
	
	public void setZ(double z) {
		this.posZ = z;
	}
	
	/**
	 * Computes the camera pose in the top-level coordinate system by walking up the group chain
	 * and stores it into {@code out}. Returns true if the stored pose changed.
	 */
	boolean refreshPose(Camera3D out, Matrix4x4 m) {
		double fx;
		double fy;
		double fz;
		
		double rx;
		double rz;

		try {
			// A caller may pass a matrix to reuse across calls; otherwise a fresh one is made.
			// Either way it starts from the reset state.
			if (m == null) {
				m = new Matrix4x4(true);
			} else {
				m.reset(true);
			}
			
			// The camera's own rotationX is applied through rotateY and rotationZ through rotateX,
			// before its translation.
			m.rotateY(getRotationX());
			m.rotateX(getRotationZ());
			
			m.translate(getX(), getY() ,getZ());

			Shape s = group;
			
			while (s != null) {
				double scaleZ = 1;
				
				double z = 0;
				double rotY = 0;
				double rotZ = 0;
				
				// Only ShapeGroup supplies extra rotations and a z offset, and
				// ShapeEmbeddedObjectPresentation supplies z; every other shape keeps z = 0, no
				// extra rotations and scaleZ = 1.
				if (s instanceof ShapeGroup) {
					ShapeGroup grp = (ShapeGroup) s;
					
					z = grp.getZ();
					rotY = grp.getRotationX();
					rotZ = grp.getRotationY();
					scaleZ = grp.getScaleZ();
				} else if (s instanceof ShapeEmbeddedObjectPresentation) {
					ShapeEmbeddedObjectPresentation obj = (ShapeEmbeddedObjectPresentation) s;
					
					z = obj.getZ();
				
					scaleZ = obj.getScaleZ();
				}	
				
				m.scale(s.getScaleX(), s.getScaleY(), scaleZ);
				
				if (s instanceof ShapeEmbeddedObjectPresentation) {
					Position p = ((ShapeEmbeddedObjectPresentation)s).getPosition();
					
					m.rotateZ(p.verticalRotation);
					m.rotateX(p.rotation);
	 
					m.translate(p.x, p.y, p.z);
				} 

				m.rotateY(rotY);
				m.rotateZ(rotZ);
				m.rotateX(s.getRotation());

				m.translate(s.getX(), s.getY(), z);

				// The walk stops at the top-level group whose presentable is the host's own
				// presentable. Any other top-level group jumps to its owner instead of to
				// getGroup, so nested presentations are climbed too.
				if (s instanceof ShapeTopLevelPresentationGroup) {
					ShapeTopLevelPresentationGroup tlShape = (ShapeTopLevelPresentationGroup) s;
					
					Presentable it = tlShape.getPresentable();
					
					if (it.getExperimentHost() != null && it.getExperimentHost().getPresentable() == it) {
						break;
					} else {
						s = tlShape.getOwner();
					}	
				} else {
					s = s.getGroup();
				}
			}

			// The translation entries of the combined matrix give the world position.
			fx = m.m03;
			fy = m.m13;
			fz = m.m23;
			
			rx = -Math.atan2(-m.m21, Utilities.getLength(m.m01, m.m11));
			// Example: m01 = 0 and m11 = 1 give atan2(-1, -0.0) = -π/2, so rz = π - π/2 = π/2.
			rz = Math.PI + Math.atan2(-m.m11, -m.m01);	
		} catch (Exception e) {
			fx = getX();
			fy = getY();
			fz = getZ();
			
			rx = getRotationX();
			rz = getRotationZ();
		}

		// This uses exact comparison, unlike equals, so even a tiny drift counts as a change and
		// is copied into out.
		if (fx != out.posX || fy != out.posY || fz != out.posZ || rz != out.rotationZ || rx != out.rotationX) {
			out.posX = fx;
			out.posY = fy;
			out.posZ = fz;
			
			out.rotationX = rx;  
			out.rotationZ = rz;
			
			return true;
		}
		
		return false;
	}
	
	public double getRotationZ() {
		return rotationZ;
	}
	
	
	public void setRotationZ(double rotation) {
		this.rotationZ = rotation;
	}

	public double getRotationX() {
		return rotationX;
	}

	public void setRotationX(double rotationX) {
		this.rotationX = rotationX;
	}

	public void setPos(double x, double y, double z) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
	}

	@Override
	public void onAggregatorVisibilityChanged() {
	}

	@Override
	public void update() {
	}

	@Override
	void setGroup(ShapeGroup group) {
		if (group == this.group)
			return;
		
		this.group = group;
	}
	
	/**
	 * The clone is detached, because it is copied for a null group.
	 */
	@Override
	public Camera3D clone() {
		return (Camera3D) super.copyForGroup(null);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (!(obj instanceof Camera3D)) {
			return false;
		}
		
		Camera3D cam = (Camera3D) obj;
		
		// The group is not compared; only the five pose values are, each within EPSILON.
		if (!(Math.abs(this.rotationX - cam.rotationX) < EPSILON)) {
			return false;
		}
		
		if (!(Math.abs(this.rotationZ - cam.rotationZ) < EPSILON)) {
			return false;
		}
		
		if (!(Math.abs(this.posX - cam.posX) < EPSILON)) {
			return false;
		}
		
		if (!(Math.abs(this.posY - cam.posY) < EPSILON)) {
			return false;
		}
		
		if (!(Math.abs(this.posZ - cam.posZ) < EPSILON)) {
			return false;
		}
		
		return true;
	}
	
	@MireMexLegacyAPI
	public void copyToClipboard() {
		Presentable parent = this.getPresentable();
		// Nothing is copied when the camera has no presentable.
		if(parent!=null)
			parent.getExperimentHost().copyToClipboard(toString());
	}
	
	@Override
	public String toString() {
		// The output has the form "Camera:x,y,z,rotX,rotZ", with both angles normalized and
		// converted to degrees.
		StringBuilder builder = new StringBuilder("Camera:");
		builder.append(formatValue(this.posX)).append(',');
		builder.append(formatValue(this.posY)).append(',');
		builder.append(formatValue(this.posZ)).append(',');
		builder.append(formatValue(Math.toDegrees(normalizeAngle(this.rotationX)))).append(',');
		builder.append(formatValue(Math.toDegrees(normalizeAngle(this.rotationZ))));
		
		return builder.toString();
	}

	private static String formatValue(double value) {
		// Example: 1.234 becomes 123.4, which rounds to 123 and gives 1.23. A value of 2.0 prints
		// as "2" because it equals its int form.
		double rounded = (Math.round(value * 100) / 100d);
		
		int intValue = (int) rounded;
		
		return rounded == intValue ? String.valueOf(intValue) : String.valueOf(rounded);
	}

	private static double normalizeAngle(double angle) {
		// Java's % keeps the sign, so the result lies in (-π, π]. For example, 3π/2 becomes -π/2,
		// -3π/2 becomes π/2, and exactly -π becomes π.
		angle = angle % (Math.PI * 2);
		
		if (angle > Math.PI) {
			return angle - Math.PI * 2;
		} else if (angle > -Math.PI) {
			return angle;
		} else {
			return angle + Math.PI * 2;
		}
	}

}
