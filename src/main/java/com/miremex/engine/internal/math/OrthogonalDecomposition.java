package com.miremex.engine.internal.math;

/**
 * Decomposes a matrix A (m x n) as A = Q R where Q (m x n) has mutually orthogonal, not
 * normalized columns, R (n x n) is unit upper triangular, and D = Q^T Q is the diagonal matrix of
 * the squared column norms of Q. The least-squares solution of A x = b is then
 * x = R^-1 D^-1 Q^T b. Computed by modified Gram-Schmidt.
 */
public class OrthogonalDecomposition
{
  private final Matrix q;
  private final Matrix d;
  private final Matrix r;

  public OrthogonalDecomposition(Matrix a)
  {
    int m = a.getRowCount();
    int n = a.getColumnCount();
    double[][] qa = new double[m][n];
    for (int i = 0; i < m; i++)
      for (int j = 0; j < n; j++)
        qa[i][j] = a.get(i, j);
    double[][] ra = new double[n][n];
    double[] norms = new double[n];
    for (int j = 0; j < n; j++)
    {
      ra[j][j] = 1;
      for (int p = 0; p < j; p++)
      {
        if (norms[p] == 0)
          continue; // a zero column takes no part in the later ones
        double dot = 0;
        for (int i = 0; i < m; i++)
          dot += qa[i][p] * qa[i][j];
        double rpj = dot / norms[p];
        ra[p][j] = rpj;
        for (int i = 0; i < m; i++)
          qa[i][j] -= rpj * qa[i][p];
      }
      double norm = 0;
      for (int i = 0; i < m; i++)
        norm += qa[i][j] * qa[i][j];
      norms[j] = norm;
    }
    q = new Matrix(qa);
    r = new Matrix(ra);
    d = new Matrix(n, n);
    for (int j = 0; j < n; j++)
      d.set(j, j, norms[j]);
  }

  /**
   * @return Q, whose columns are mutually orthogonal
   */
  public Matrix getQ()
  {
    return q;
  }

  /**
   * @return D = Q^T Q, diagonal
   */
  public Matrix getD()
  {
    return d;
  }

  /**
   * @return R, unit upper triangular
   */
  public Matrix getR()
  {
    return r;
  }

  /**
   * @return the inverse of R, found by back substitution
   */
  public Matrix getInverseR()
  {
    int n = r.getRowCount();
    Matrix inv = new Matrix(n, n);
    for (int j = n - 1; j >= 0; j--)
    {
      inv.set(j, j, 1);
      for (int i = j - 1; i >= 0; i--)
      {
        double s = 0;
        for (int k = i + 1; k <= j; k++)
          s += r.get(i, k) * inv.get(k, j);
        inv.set(i, j, -s);
      }
    }
    return inv;
  }
}
