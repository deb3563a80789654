/*
 * Static helpers that switch Swing input components between a normal look and an error look. Text
 * fields change background, combo boxes change foreground, and other components get a red border.
 * The private constructor throws, so the class is never instantiated.
 */
package com.miremex.engine.presentation;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * A somewhat universal way to highlight invalid values in input
 * fields.
 */
@Deprecated
class FieldValidationStyle
{
  private FieldValidationStyle()
  {
    throw new UnsupportedOperationException();
  }

  private static final Color normalBackground = SystemColor.text;
  private static final Color normalForeground = SystemColor.textText;
  private static final Color errorBackground = UtilitiesColor.lightCoral;
  /**
   * One pixel on each side, the same width as errorBorder, so switching between the two keeps the
   * component's size and layout unchanged.
   */
  private static final Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
  private static final Border errorBorder = BorderFactory.createLineBorder(java.awt.Color.RED, 1);

  static void setTextFieldValid(JTextField textField, boolean valid)
  {
    textField.setBackground(valid ? normalBackground : errorBackground);
  }

  static void setComboBoxValid(JComboBox comboBox, boolean valid)
  {
    comboBox.setForeground(valid ? normalForeground : java.awt.Color.RED);
    // The combo box's editor is a separate component, so its text colour has to be set as well.
    comboBox.getEditor().getEditorComponent().setForeground(valid ? normalForeground : java.awt.Color.RED);
  }

  static void setComponentValid(JComponent component, boolean valid)
  {
    component.setBorder(valid ? emptyBorder : errorBorder);
  }
}
