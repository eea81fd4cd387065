package symeto.planner.msppoi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one stream entry. The whole document is loaded on construction; reset always goes back
 * to the document start, and skip moves exactly n bytes or throws EOFException.
 */
public class DocumentInputStream extends InputStream
{
    private byte[] _data;      // null once closed
    private int _pos;

    public DocumentInputStream(Entry document) throws IOException
    {
        if (document.getProperty().getType() != Property.TYPE_STREAM)
        {
            throw new IOException( "\"" + document.getName() + "\" is not a document" );
        }
        _data = document.getParent().getFileSystem().readDocument( document.getProperty() );
        _pos  = 0;
    }

    private byte[] data() throws IOException
    {
        if (_data == null)
        {
            throw new IOException( "stream closed" );
        }
        return _data;
    }

    /**
     * Bytes left to read; before any read this is the document size.
     */
    @Override
    public int available() throws IOException
    {
        return data().length - _pos;
    }

    @Override
    public int read() throws IOException
    {
        byte[] data = data();
        return _pos < data.length ? data[_pos++] & 0xff : -1;
    }

    /**
     * Reads the full count unless the document ends first; -1 at the end.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        byte[] data = data();
        if (off < 0 || len < 0 || len > b.length - off)
        {
            throw new IndexOutOfBoundsException( "read off " + off + " len " + len + " buffer " + b.length );
        }
        if (len == 0)
        {
            return 0;
        }
        if (_pos >= data.length)
        {
            return -1;
        }
        int count = Math.min( len, data.length - _pos );
        System.arraycopy( data, _pos, b, off, count );
        _pos += count;
        return count;
    }

    /**
     * Moves exactly n bytes, never 0 for n > 0: beyond the end throws EOFException.
     */
    @Override
    public long skip(long n) throws IOException
    {
        byte[] data = data();
        if (n <= 0)
        {
            return 0;
        }
        if (n > data.length - _pos)
        {
            throw new EOFException( "skip " + n + " with " + (data.length - _pos) + " bytes left" );
        }
        _pos += (int) n;
        return n;
    }

    /**
     * Back to the document start (there is no other mark).
     */
    @Override
    public void reset() throws IOException
    {
        data();
        _pos = 0;
    }

    @Override
    public void close()
    {
        _data = null;
    }
}
