package com.miremex.engine.internal.math;

/**
 * Fits polynomial coefficients to strictly increasing samples using an orthogonal decomposition of
 * the matrix of powers of x.
 */
public class PolynomialFit
{

  private int k;
  private double[] xs_=null;
  private double[] ys_=null;

  private double[][] powers_=null;
  private double[] a_=null; // coefficients
  private double[][] Y_=null;     // ordinates as a matrix
  private double[][] X_=null;     // solution as a matrix


  public PolynomialFit(int order,double[] x,double[] y)
  {
    k=x.length;

    m=order;

    // At least order+1 samples are needed; order 2 needs 3 points.
    if(k<=m)
      throw new IllegalArgumentException("Order of the polinomial is too high");

    powers_=new double[k][m+1];

    // Arrays are kept by reference, so later changes by the caller affect fit.
    xs_=x;
    ys_=y;
    // Strictly increasing x also rejects duplicate samples.
    checkIncreasing(xs_);

    // powers of every sample: powers_[i][j] = x[i]^j

    for(int i=0;i<k;i++)
      powers_[i][0]=1.0;

    for(int i=0;i<k;i++)
      for(int j=1;j<=m;j++) {
        // Each power builds on the previous one: x=3 with order 3 gives the row 1, 3, 9, 27.
        powers_[i][j]=powers_[i][j-1]*xs_[i];
      }
  }

  private void checkIncreasing(double[] a)
  {
    for(int i=1;i<k;i++)
      if(a[i-1]>=a[i])
        throw new IllegalArgumentException("Data samples must be in the increasing order");
  }

  /**
   * Returns coefficients where a_[j] multiplies x^j; the array is also kept for evaluate.
   */
  public double[] fit(int order)
  {
    int i=0;
    int j=0;
    double d=0.0;
    Matrix powersMatrix=new Matrix(powers_);
    Y_=new double[k][1];
    a_=new double[order+1];
    for(i=0;i<k;i++)Y_[i][0]=ys_[i];

    Matrix b=new Matrix(Y_);

    OrthogonalDecomposition currentAMatrix= new OrthogonalDecomposition(powersMatrix);

    // inverse of the diagonal factor of the decomposition
    Matrix ATA=new Matrix(order+1,order+1);

    for(j=0;j<=order;j++){
      d=currentAMatrix.getD().get(j, j);

      // A zero diagonal entry cannot be inverted, so the fit stops here.
      if(d==0)
        throw new IllegalArgumentException("The matrix of normal system is singular.");
      ATA.set(j,j,1/d);
    }

    // solve the normal system using the decomposition factors
    X_=currentAMatrix.getInverseR().times(ATA.times(
            currentAMatrix.getQ().transpose().times(b))).getArray();

    for(i=0;i<=order;i++)
      a_[i]=X_[i][0];
    return a_;
  }

  /* evaluates the fited polynomial on a value
   x value of x
   preconditions: polynomial is already fitted
   */
  public double evaluate(double x)
  {
    int i=0;
    double Pk=0;
    if(m!=0){
      // Horner's scheme from the highest coefficient: a=[1,2,3], x=2 gives (3*2+2)*2+1 = 17.
      Pk=a_[m]*x+a_[m-1];
      for(i=2;i<=m;i++)Pk=Pk*x+a_[m-i];
    }else
      Pk=a_[0];
    return Pk;
  }


  private int m;

}
