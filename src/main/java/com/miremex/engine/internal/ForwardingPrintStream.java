package com.miremex.engine.internal;

import java.io.PrintStream;

/**
 * A print stream that passes all output on to a delegate stream. Subclasses override the calls
 * they want to change and call {@code super} to pass the rest on.
 */
public class ForwardingPrintStream extends PrintStream
{
  private final PrintStream delegate;

  public ForwardingPrintStream(PrintStream delegate)
  {
    super(delegate, true);
    this.delegate = delegate;
  }

  /**
   * @return the stream all output goes to
   */
  public PrintStream getDelegate()
  {
    return delegate;
  }

  @Override
  public void println(String s)
  {
    delegate.println(s);
  }

  @Override
  public void println(Object x)
  {
    println(String.valueOf(x));
  }

  @Override
  public void print(String s)
  {
    delegate.print(s);
  }

  @Override
  public void write(int b)
  {
    delegate.write(b);
  }

  @Override
  public void write(byte[] buf, int off, int len)
  {
    delegate.write(buf, off, len);
  }

  @Override
  public void flush()
  {
    delegate.flush();
  }

  @Override
  public boolean checkError()
  {
    return delegate.checkError();
  }
}
