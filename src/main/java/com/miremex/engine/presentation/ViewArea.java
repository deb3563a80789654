/*
 * Holds a titled rectangle, given by a position and a strictly positive width and height, that an
 * owning Presentable can ask its experiment host to bring into view. The owner is transient, so
 * after deserialization it has to be reattached through restoreOwner before navigateTo
 * dereferences it.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.OwnerRestorable;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.Serializable;

/**
 * A rectangular area in the model's coordinate system,
 * to be located in view during simulation experiments.
 */
public final class ViewArea implements OwnerRestorable, Serializable
{
  private static final long serialVersionUID = -5423071780574563664L;

  @MireMexCustomSerialization
  transient Presentable owner;

  String title;
  double x, y, width, height;

  public ViewArea(Presentable owner, String title, double x, double y, double width, double height)
  {
    this.owner = owner;
    this.title = title;
    this.x = x;
    this.y = y;
    // Width and height go through their setters, so the constructor applies the same positivity
    // checks; x, y and title are stored without checks.
    setWidth(width);
    setHeight(height);
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public double getX()
  {
    return x;
  }

  public void setX(double x)
  {
    this.x = x;
  }

  public double getY()
  {
    return y;
  }

  public void setY(double y)
  {
    this.y = y;
  }

  public double getWidth()
  {
    return width;
  }

  public void setWidth(double width)
  {
    // Written as !(width > 0) so that NaN is rejected along with zero and negatives. When the
    // exception is thrown, the field keeps its previous value.
    if (!(width > 0))
    {
      throw new IllegalArgumentException(SharedUtils.formatSafe(Messages.widthMustBePositive, width));
    }

    this.width = width;
  }

  public double getHeight()
  {
    return height;
  }

  public void setHeight(double height)
  {
    // Same rule as setWidth: zero, negatives and NaN are rejected.
    if (!(height > 0))
    {
      throw new IllegalArgumentException(SharedUtils.formatSafe(Messages.heightMustBePositive, height));
    }

    this.height = height;
  }

  public Presentable getOwner() {
    return owner;
  }

  @Override
  @Deprecated
  @MireMexInternalCodegenAPI
  public void restoreOwner(Object owner)
  {
    // Non-Presentable owners, including null, are ignored and leave the current owner in place.
    if (owner instanceof Presentable)
    {
      this.owner = (Presentable) owner;
    }
  }

  /**
   * Asks the owner's experiment host to navigate to this view area.
   * No action is taken if there is no experiment host.
   */
  public void navigateTo()
  {
    // A null host means no navigation happens; owner itself must be non-null here.
    if (owner.getExperimentHost() != null)
    {
      owner.getExperimentHost().navigateTo(this);
    }
  }
}
