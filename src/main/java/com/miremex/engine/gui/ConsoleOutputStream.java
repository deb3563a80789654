/*
 * Splits bytes written from any thread into lines and hands each line to the consumer as a
 * ConsoleItem tagged with the color in effect when its bytes were written. Every write takes the
 * shared lock, applies any pending color change, appends to the circular buffer, then emits each
 * finished line with its terminator stripped. An unfinished tail waits in the buffer until a later
 * line break, a color change or close. setColor only records the change, so text already buffered
 * keeps its old color.
 */
package com.miremex.engine.gui;

import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

/**
 * Stream which accumulates bytes and passes complete lines, together with their color,
 * to a consumer as console items.
 */
class ConsoleOutputStream extends OutputStream {

	private final String defaultColor;

    // byte buffer
	private final CircularByteBuffer buffer = new CircularByteBuffer();

    /**
     * Offset where the next delimiter search resumes, so bytes already scanned without finding a
     * line break are not scanned again; it drops to 0 whenever emitLine removes a line.
     */
    private int lineStart = 0;

	private String lastColor;
	private String pendingColor;
	private final Object lock;

    private final Consumer<ConsoleItem> consumer;

	/**
	 * Volatile so getColor can read it without the lock; it holds the raw argument, which is null
	 * when the default applies.
	 */
	private volatile Color color;

	ConsoleOutputStream( Color defaultColor, Object lock, Consumer<ConsoleItem> consumer ) {
		this.lock = lock;
        this.consumer = consumer;
        this.defaultColor = SharedUtils.svgColor( defaultColor );
		setColor( null );
	}

	/**
	 * Sets the current color for messages
 	 * @param color the color. May be null. In case of null, defaultColor is used.
	 */
	void setColor( Color color ) {
		String nextColor;
		synchronized( lock ) {
			if( color == null )
				nextColor = defaultColor;
			else
				nextColor = SharedUtils.svgColor( color );
			// Null when the color is unchanged, so setting the same color again does not cut a
			// partial line in two.
			this.pendingColor = nextColor.equals( lastColor ) ? null : nextColor;
			this.color = color;
		}
	}

    /**
     * @return current style color or null if unset
     */
	Color getColor()
	{
		return color;
	}

	@Override
	public void write( int b ) throws IOException {
		synchronized( lock ) {
			flushColorChange();
			buffer.appendByte( b );
            if( LineBreaks.isLineBreak( b ) ) {
                emitLine( buffer.size() );
            }
		}
	}

    @Override
	public void write( byte[] b ) throws IOException {
		synchronized( lock ) {
			flushColorChange();
            buffer.appendBytes( b, 0, b.length );
            flushCompletedLines();
		}
	}

    @Override
	public void write( byte[] b, int off, int len ) throws IOException {
		synchronized( lock ) {
			flushColorChange();
            buffer.appendBytes( b, off, len );
            flushCompletedLines();
		}
	}
	
	@Override
	public void flush() throws IOException {
		synchronized( lock ) {
            flushCompletedLines();
        }
	}
	
	@Override
	public void close() throws IOException {
		synchronized( lock ) {
			if( !buffer.isEmpty() ){
                emitLine( buffer.size() );
            }
		}
	}
	
	private void flushColorChange() {
		if( pendingColor != null ) {
			// Bytes buffered under the previous color go out as their own item even without a line
			// break, so each item carries exactly one color.
			if( !buffer.isEmpty() ) {
                // flush prev color
                emitLine( buffer.size() );
			}
			lastColor = pendingColor;
			pendingColor = null;
		}
	}

    // NOTE caller must take the lock!
    private void flushCompletedLines() {
        int indexOfDelimiter = buffer.indexOfDelimiter( lineStart );
        while( indexOfDelimiter >= 0 ) {
            byte ch = buffer.byteAt( indexOfDelimiter );
            if( indexOfDelimiter + 1 < buffer.size() ) {
                // check for \r\n
                byte nextCh = buffer.byteAt( indexOfDelimiter + 1 );
                // A following line-break byte that differs from the found one, such as the \n of
                // \r\n, belongs to the same terminator; two equal ones, as in \n\n, end two
                // separate lines.
                if( LineBreaks.isLineBreak( nextCh ) && ch != nextCh ) {
                    // include the next char
                    indexOfDelimiter++;
                }
            }
            emitLine( indexOfDelimiter + 1 );
            // The search restarts at 0 because emitLine removed the emitted bytes from the front
            // of the buffer.
            indexOfDelimiter = buffer.indexOfDelimiter();
        }
        lineStart = buffer.size();
    }

    // NOTE caller must take the lock!
    private void emitLine( int lineLength ) {
        int len = lineLength;
        byte last = buffer.byteAt( len - 1 );
        // Example: lineLength 4 over "ab\r\n" trims len to 2 and reads "ab", yet all 4 bytes are
        // removed.
        if( LineBreaks.isLineBreak( last ) && --len > 0 ) {
            byte prev = buffer.byteAt( len - 1 );
            if( LineBreaks.isLineBreak( prev ) && prev != last )
                len--;
        }

        String str = buffer.readString( len );
        buffer.removeBytes( lineLength );
        lineStart = 0;

        consumer.accept( new ConsoleItem( str, lastColor ) );
    }
}
