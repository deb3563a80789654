/*
 * A 4x4 double matrix held as sixteen public fields mRC (row R, column C) and edited in place.
 * Scaling and the three rotations left-multiply the current matrix, so each new call acts on the
 * result of the transforms already accumulated. None of the methods writes the bottom row; only
 * reset does.
 */
package com.miremex.engine.presentation;

class Matrix4x4
{
  public double m00;
  public double m01;
  public double m02;
  public double m03;
  public double m10;
  public double m11;
  public double m12;
  public double m13;
  public double m20;
  public double m21;
  public double m22;
  public double m23;
  public double m30;
  public double m31;
  public double m32;
  public double m33;

  public Matrix4x4(boolean initAsIdentity)
  {
    reset(initAsIdentity);
  }

  public void reset(boolean initAsIdentity)
  {
    // With false every entry is zero, including m33. With true the matrix is the identity.
    m00 = m11 = m22 = m33 = (initAsIdentity) ? 1 : 0;
    m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    m30 = m31 = m32 = 0;
  }

  public final void translate(double x, double y, double z)
  {
    // Adds to the last column only. This equals left-multiplying by a translation while the bottom
    // row is 0,0,0,1, as reset(true) leaves it.
    m03 += x;
    m13 += y;
    m23 += z;
  }

  public final void scale(double x, double y, double z)
  {
    // Each factor multiplies a whole row, columns 0 to 3, including its translation entry. A
    // factor of exactly 1.0 skips that row.
    if (x != 1.0)
    {
      m00 *= x;
      m03 *= x;
      m01 *= x;
      m02 *= x;
    }

    if (y != 1.0)
    {
      m11 *= y;
      m13 *= y;
      m10 *= y;
      m12 *= y;
    }

    if (z != 1.0)
    {
      m22 *= z;
      m23 *= z;
      m20 *= z;
      m21 *= z;
    }
  }

  public final void rotateX(double angle)
  {
    if (angle == 0.0)
    {
      return;
    }

    double zs = Math.sin(angle);
    double zc = Math.cos(angle);

    // Row 0 is overwritten first, so its old values are saved for computing row 1. Example with
    // the identity and angle pi/2: m00 becomes 0, m01 becomes -1, m10 becomes 1 and m11 becomes 0.
    double m00_ = m00;
    double m01_ = m01;
    double m02_ = m02;
    double m03_ = m03;

    m00 = zc * m00 + -zs * m10;
    m01 = zc * m01 + -zs * m11;
    m02 = zc * m02 + -zs * m12;
    m03 = zc * m03 + -zs * m13;

    m10 = zs * m00_ + zc * m10;
    m11 = zs * m01_ + zc * m11;
    m12 = zs * m02_ + zc * m12;
    m13 = zs * m03_ + zc * m13;
  }

  public final void rotateY(double angle)
  {
    if (angle == 0.0)
    {
      return;
    }
    double zs = Math.sin(angle);
    double zc = Math.cos(angle);

    // Same pattern on rows 1 and 2; row 1's old values are saved before it is overwritten.
    double m10_ = m10;
    double m11_ = m11;
    double m12_ = m12;
    double m13_ = m13;

    m10 = zc * m10 + -zs * m20;
    m11 = zc * m11 + -zs * m21;
    m12 = zc * m12 + -zs * m22;
    m13 = zc * m13 + -zs * m23;

    m20 = zs * m10_ + zc * m20;
    m21 = zs * m11_ + zc * m21;
    m22 = zs * m12_ + zc * m22;
    m23 = zs * m13_ + zc * m23;
  }

  public final void rotateZ(double angle)
  {
    if (angle == 0.0)
    {
      return;
    }
    double zs = Math.sin(angle);
    double zc = Math.cos(angle);

    // Mixes rows 0 and 2 with the sine sign reversed relative to the other two methods. Row 0
    // gains +sin times row 2, and row 2 gains -sin times the saved row 0.
    double m00_ = m00;
    double m01_ = m01;
    double m02_ = m02;
    double m03_ = m03;

    m00 = zc * m00 + zs * m20;
    m01 = zc * m01 + zs * m21;
    m02 = zc * m02 + zs * m22;
    m03 = zc * m03 + zs * m23;

    m20 = -zs * m00_ + zc * m20;
    m21 = -zs * m01_ + zc * m21;
    m22 = -zs * m02_ + zc * m22;
    m23 = -zs * m03_ + zc * m23;
  }
}
