package com.miremex.engine.internal.math;

import com.miremex.engine.internal.Messages;

/**
 * A dense matrix of doubles, stored by rows.
 */
public class Matrix
{
  private final double[][] a;
  private final int rows;
  private final int columns;

  /**
   * Creates a matrix from rows of equal length; the array is kept, not copied.
   */
  public Matrix(double[][] a)
  {
    this.rows = a.length;
    this.columns = rows == 0 ? 0 : a[0].length;
    for (double[] row : a)
    {
      if (row.length != columns)
        throw new IllegalArgumentException(Messages.MATRIX_ROW_LENGTH_MISMATCH);
    }
    this.a = a;
  }

  /**
   * Creates a matrix of zeros.
   */
  public Matrix(int rows, int columns)
  {
    this.rows = rows;
    this.columns = columns;
    this.a = new double[rows][columns];
  }

  public int getRowCount()
  {
    return rows;
  }

  public int getColumnCount()
  {
    return columns;
  }

  public double get(int i, int j)
  {
    return a[i][j];
  }

  public void set(int i, int j, double value)
  {
    a[i][j] = value;
  }

  /**
   * @return the array of rows this matrix keeps its values in
   */
  public double[][] getArray()
  {
    return a;
  }

  /**
   * @return the matrix product this * other
   */
  public Matrix times(Matrix other)
  {
    if (other.rows != columns)
      throw new IllegalArgumentException(Messages.MATRIX_DIMENSION_MISMATCH);
    Matrix result = new Matrix(rows, other.columns);
    double[][] c = result.a;
    for (int i = 0; i < rows; i++)
    {
      double[] ai = a[i];
      double[] ci = c[i];
      for (int k = 0; k < columns; k++)
      {
        double aik = ai[k];
        if (aik == 0)
          continue;
        double[] bk = other.a[k];
        for (int j = 0; j < other.columns; j++)
          ci[j] += aik * bk[j];
      }
    }
    return result;
  }

  /**
   * @return the transposed matrix
   */
  public Matrix transpose()
  {
    Matrix result = new Matrix(columns, rows);
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < columns; j++)
        result.a[j][i] = a[i][j];
    return result;
  }
}
