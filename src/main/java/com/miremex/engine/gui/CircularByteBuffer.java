package com.miremex.engine.gui;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A growable circular byte buffer.
 * <p/>
 * Bytes are stored in a byte[] that wraps around. Strings are read from it as UTF8.
 */
@SuppressWarnings( "WeakerAccess" )
class CircularByteBuffer {

    /**
     * Byte counts given to readString are UTF-8 bytes; a multi-byte sequence cut at either end
     * decodes to replacement characters.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Starts at 32 bytes and at least doubles on each growth.
     */
    private byte[] buffer = new byte[32];

    // this is equals to -1 if the buffer is empty
    private int start = -1;

    // this means exclusive
    private int end = 0;

    // largest array size requested unless a bigger one is really needed
    private static final int MAX_ARRAY_SIZE = 2147483639;

    /**
     * @return index of first occurrence of a delimiter in the buffer, or -1 if there is none.
     */
    int indexOfDelimiter() {
        return indexOfDelimiter( 0 );
    }

    /**
     * @return index of first occurrence of a delimiter in the buffer starting from {@code from},
     * or -1 if there is none.
     */
    int indexOfDelimiter( int from ) {
        if( from < 0 ) {
            from = 0;
        }
        if( start == -1 ) {
            // the buffer is empty
            return -1;
        }
        // With data, end > start means the bytes are contiguous in [start, end); otherwise they
        // wrap as [start, length) then [0, end). A full buffer has end == start and takes the
        // wrapped branch.
        int firstPartEnd;
        int secondPartEnd;
        if( end > start ) {
            firstPartEnd = end;
            secondPartEnd = 0;
        } else {
            firstPartEnd = buffer.length;
            secondPartEnd = end;
        }
        // look for a delimiter in the first part of the buffer
        for( int i = start + from; i < firstPartEnd; i++ ) {
            if( LineBreaks.isLineBreak( buffer[i] ) ) {
                return i - start;
            }
        }
        // look for a delimiter in the second part of the buffer
        int iFrom = Math.max( start + from, buffer.length ) - buffer.length;
        // iFrom is how far the search start lies past the array end, or 0 if it lies in the first
        // part. Example: length 32, start 30, from 5 gives 35 - 32 = 3.
        for( int i = iFrom; i < secondPartEnd; i++ ) {
            if( LineBreaks.isLineBreak( buffer[i] ) ) {
                // Returned indices are relative to start. Example: length 32, start 30, i = 1
                // gives 2 + 1 = 3.
                return i + firstPartEnd - start;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        if( start == -1 ) {
            return true;
        } else {
            return false;
        }
    }

    public int size() {
        // Wrapped example: length 32, start 30, end 4 gives 4 + 32 - 30 = 6; a full buffer (end ==
        // start) gives length.
        return start == -1 ? 0 : start < end ? end - start : end + buffer.length - start;
    }

    /**
     * index is relative to start, not a position in the array.
     */
    public byte byteAt( int index ) {
        if( index < 0 || start == -1 ) {
            throw new IndexOutOfBoundsException();
        }
        int idx = start + index;

        // Wrapped layout: indices past the array end continue at 0 and are checked against end.
        if( end <= start ) {
            if( idx < buffer.length ) {
                return buffer[idx];
            } else {
                idx -= buffer.length;
            }
        }
        if( idx >= end ) {
            throw new IndexOutOfBoundsException();
        } else {
            return buffer[idx];
        }
    }

    /**
     * Capacity is ensured before start is reset, so grow sees the current layout.
     */
    public void appendByte( int value ) {
        ensureCapacity( size() + 1 );
        if( start == -1 ) {
            start = end = 0;
        }
        // end points to the next write position
        buffer[end] = (byte) value;
        // end wraps to 0; if it then equals start, the buffer is full.
        if( ++end == buffer.length ) {
            end = 0;
        }
    }

    public void appendBytes( byte[] bytes ) {
        appendBytes( bytes, 0, bytes.length );
    }

    public void appendBytes( byte[] bytes, int offset, int length ) {
        // Accepts length 0 and offset == bytes.length; rejects any range reaching past the array.
        if( offset < 0 || offset > bytes.length || length < 0 || offset + length - bytes.length > 0 ) {
            throw new IndexOutOfBoundsException();
        }
        // After a growth the data is contiguous from index 0, so the branches below see the new
        // layout.
        ensureCapacity( size() + length );
        if( start == -1 ) {
            // empty buffer - no index arithmetic required
            System.arraycopy( bytes, offset, buffer, 0, length );
            start = 0;
            end = length;
        } else {
            if( end > start ) {
                // the buffer looks like [---S****E-------] (it may be [E---Sxxxxx----] as well)
                int copied = Math.min( length, buffer.length - end );
                // Fills up to the array end first; the rest, if any, wraps to the front.
                System.arraycopy( bytes, offset, buffer, end, copied );
                end += copied;
                if( end == buffer.length ) {
                    // the buffer looks like [**---S****E] (it may be [E---Sxxx----**] as well)
                    end = length - copied;
                    // The remaining length - copied bytes go at the front and end becomes their
                    // count. ensureCapacity keeps this from passing start.
                    System.arraycopy( bytes, offset + copied, buffer, 0, end );
                }
            } else {
                // the buffer looks like [****E-----S***] or [E-----S***]
                System.arraycopy( bytes, offset, buffer, end, length );
                // Free space here is the single gap from end to start, which ensureCapacity made
                // large enough.
                end += length;
            }
        }
    }

    /**
     * Drops count bytes from the front; removing exactly all of them marks the buffer empty.
     */
    public void removeBytes( int count ) {
        if( start == -1 ) {
            throw new IndexOutOfBoundsException( "Couldn't delete from empty buffer" );
        }
        boolean wrapped = end <= start;
        int size = size();
        start += count;
        // Only a wrapped buffer can legitimately move start past the array end.
        if( wrapped && start >= buffer.length ) {
            // wrap around if necessary
            start -= buffer.length;
        }
        // start == -1 is the only empty marker; start == end with data means full.
        if( start == end ) {
            start = -1;
        } else if( count > size ) {
            throw new IndexOutOfBoundsException( "Trying to remove more items than the buffer contains" );
        }
    }

    /**
     * Reads from the front without removing anything; pair with removeBytes to consume.
     */
    public String readString( int length ) {
        if( length < 0 ) {
            throw new IllegalArgumentException();
        }
        if( length > size() ) {
            throw new IndexOutOfBoundsException();
        }
        // Only reachable with length 0, since size() is 0 when empty.
        if( start == -1 ) {
            return "";
        }
        // Contiguous case decodes in place without a copy.
        if( start + length <= buffer.length ) {
            return new String( buffer, start, length, CHARSET );
        } else {
            // the characters we want to read from the buffer are in two parts
            byte[] result = new byte[length];
            int firstLen = buffer.length - start;
            System.arraycopy( buffer, start, result, 0, firstLen );
            System.arraycopy( buffer, 0, result, firstLen, length - firstLen );
            return new String( result, CHARSET );
        }
    }

    /**
     * Comparisons are written as differences so an int-overflowed minCapacity still reaches grow
     * and newCapacity.
     */
    private void ensureCapacity( int minCapacity ) {
        // overflow-conscious code
        if( minCapacity - buffer.length > 0 ) {
            grow( minCapacity );
        }
    }

    private void grow( int minCapacity ) {
        // overflow-conscious code
        int newSize = buffer.length << 1;
        // Doubling, e.g. 32 to 64; if even that is short, exactly minCapacity is used.
        if( newSize - minCapacity < 0 ) {
            newSize = minCapacity;
        }
        // Past MAX_ARRAY_SIZE the size is capped, or OutOfMemoryError is thrown for an overflowed
        // request.
        if( newSize - MAX_ARRAY_SIZE > 0 ) {
            newSize = newCapacity( minCapacity );
        }

        // size must be taken before the array is replaced
        int size = size();
        // Growth also compacts: data is re-laid from index 0, which unwraps it.
        byte[] old = buffer;
        buffer = new byte[newSize];

        // check if we already have some data in the buffer
        if( start != -1 ) {

            if( end > start ) {
                // the buffer looks like [---S****E---------] (it may be [E---Sxxxxx----] as well)

                System.arraycopy( old, start, buffer, 0, end - start );
            } else {
                // the buffer looks like [****E-----S***] or [E------S****]

                int firstLen = old.length - start;
                // Example: old length 32, start 30, end 4 copies 2 bytes, then 4 bytes at offset
                // 2.
                System.arraycopy( old, start, buffer, 0, firstLen );
                System.arraycopy( old, 0, buffer, firstLen, end );
            }
            // the data now starts at the beginning of the new array
            start = 0;
            // After the example above start is 0 and end is 6.
            end = size;
        }
    }

    private static int newCapacity( int minCapacity ) {
        // overflow-conscious code
        if( minCapacity < 0 ) {
            throw new OutOfMemoryError();
        }
        // A negative minCapacity means the requested size overflowed int.
        return minCapacity > MAX_ARRAY_SIZE ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
    }
}
