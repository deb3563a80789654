/*
 * Duplicates every print, write, format and append call onto two PrintStreams, out first and
 * secondary second. Each call to a target runs in its own try block catching Throwable, so a
 * failure in one target never stops the other and never reaches the caller. The failure's stack
 * trace goes to errorStream unless that is null or is the very stream that failed. flush and close
 * are forwarded the same way, while checkError consults out alone.
 */
package com.miremex.engine.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Objects;

class TeePrintStream extends PrintStream {

	/**
	 * errorStream may be null or one of the two targets; a target that is also errorStream has its
	 * own failures dropped instead of printed into itself.
	 */
	@SuppressWarnings( "FieldCanBeLocal" )
    private final PrintStream out, secondary, errorStream;

    TeePrintStream( PrintStream out, PrintStream secondary, PrintStream errorStream ){
        // The base class gets a private in-memory sink; the overrides below forward to the
        // targets, so output lands there only through a PrintStream method not overridden here,
        // and this class never reads it.
        super( new ByteArrayOutputStream() );
        // out and secondary must be non-null, so a missing target fails at construction rather
        // than on every call; errorStream is not checked.
        this.out = Objects.requireNonNull( out );
        this.secondary = Objects.requireNonNull( secondary );
        this.errorStream = errorStream;
    }

    //OutputStream override
    @Override
    public void flush() {
        // Each target is flushed separately, so a failing flush of out still lets secondary flush.
        try{ out.flush(); }
        catch( Throwable t ) {
            // The trace is not sent to the stream that just failed, since that stream may be
            // unusable.
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }

        try{ secondary.flush(); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    //OutputStream override
    @Override
    public void close() {
        // Both targets are closed, but errorStream and the in-memory base sink are not; if out and
        // secondary are the same object it is closed twice.
        try{ out.close(); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }

        // secondary is closed even when closing out threw.
        try{ secondary.close(); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public boolean checkError(){
        // Only out's error flag is reported; trouble on secondary, which PrintStream records in
        // its own flag instead of throwing, stays invisible here.
        return out.checkError();
    }

    //OutputStream override
    @Override
    public void write( int b ) {
        try{ out.write( b ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        // secondary receives the byte even when out threw on it.
        try{ secondary.write( b ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    //OutputStream override
    @Override
    public void write( byte[] buf, int off, int len ) {
        // The offset and length pass through unchecked; a bad range makes each target throw
        // IndexOutOfBoundsException, which is reported to errorStream while the caller sees
        // nothing.
        try{ out.write( buf, off, len ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.write( buf, off, len ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( boolean b ) {
        // Each target converts the boolean itself, so both receive the same "true" or "false"
        // text.
        try{ out.print( b ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( b ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( char c ) {
        try{ out.print( c ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( c ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( int i ) {
        // The int is turned into digits inside each target, once per target.
        try{ out.print( i ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( i ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( long l ) {
        try{ out.print( l ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( l ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( float f ) {
        try{ out.print( f ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( f ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( double d ) {
        try{ out.print( d ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( d ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( char[] s ) {
        // print(char[]) with a null array throws NullPointerException in each target; here both
        // are reported and the call returns normally.
        try{ out.print( s ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( s ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( String s ) {
        // No lock covers both calls, so text from concurrent threads may interleave in a different
        // order on out than on secondary.
        try{ out.print( s ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( s ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void print( Object obj ) {
        // The object's toString runs once per target, so any side effect happens twice and a
        // throwing toString is reported twice.
        try{ out.print( obj ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.print( obj ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println() {
        // Each target writes its own line separator.
        try{ out.println(); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println(); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( boolean b ) {
        // Value and line separator go to each target in one call, so a failure in out cannot leave
        // secondary without its newline.
        try{ out.println( b ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( b ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( char c ) {
        try{ out.println( c ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( c ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( int i ) {
        try{ out.println( i ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( i ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( long l ) {
        try{ out.println( l ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( l ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( float f ) {
        try{ out.println( f ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( f ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( double d ) {
        try{ out.println( d ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( d ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( char[] s ) {
        try{ out.println( s ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( s ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( String s ) {
        // A null string prints as "null" followed by the line separator on each target.
        try{ out.println( s ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( s ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public void println( Object obj ) {
        // obj is converted separately for each target, so the two may print different text if its
        // toString depends on state that changes between the calls.
        try{ out.println( obj ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.println( obj ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

    @Override
    public PrintStream printf( String format, Object... args ) {
        // The format string is parsed and args are formatted separately by each target; an invalid
        // format throws IllegalFormatException in both, each is reported, and the caller gets no
        // exception.
        try{ out.printf( format, args ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.printf( format, args ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
        // Returning this keeps a chained call on the tee, so the rest of the chain also reaches
        // both targets.
        return this;
    }

    @Override
    public PrintStream printf( Locale l, String format, Object... args ) {
        try{ out.printf( l, format, args ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.printf( l, format, args ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
        return this;
    }

    @Override
    public PrintStream format( String format, Object... args ) {
        // format is forwarded as format rather than through printf, so each target's own format
        // method runs.
        try{ out.format( format, args ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.format( format, args ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
        return this;
    }

    @Override
    public PrintStream format( Locale l, String format, Object... args ) {
        try{ out.format( l, format, args ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.format( l, format, args ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
        return this;
    }

    @Override
    public PrintStream append( CharSequence csq ) {
        // A null csq is written as "null" by each target.
        try{ out.append( csq ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.append( csq ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
        return this;
    }

    @Override
    public PrintStream append( CharSequence csq, int start, int end ) {
        // The subsequence bounds are checked by each target; an out-of-range start or end throws
        // there and is only reported, never rethrown.
        try{ out.append( csq, start, end ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.append( csq, start, end ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
        return this;        
    }

    @Override
    public PrintStream append( char c ) {
        // append(char) is forwarded directly instead of through print, so each target's own append
        // runs.
        try{ out.append( c ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        try{ secondary.append( c ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
        return this;
    }

    @Override
    public void write( byte[] buf ) throws IOException {
        // IOException is declared, but every failure, checked or not, is caught per target, so
        // none reaches the caller.
        try{ out.write( buf ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != out ) {
                t.printStackTrace( errorStream );
            }
        }
        // secondary receives the whole array even when out already failed partway through it.
        try{ secondary.write( buf ); }
        catch( Throwable t ) {
            if( errorStream != null && errorStream != secondary ) {
                t.printStackTrace( errorStream );
            }
        }
    }

}
