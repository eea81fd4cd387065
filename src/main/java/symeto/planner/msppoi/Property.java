package symeto.planner.msppoi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One 128-byte directory entry of the compound file: name, object type, the three tree links and
 * the location of the data. Every field is final after construction.
 */
class Property
{
    static final int SIZE         = 128;
    static final int TYPE_EMPTY   = 0;
    static final int TYPE_STORAGE = 1;
    static final int TYPE_STREAM  = 2;
    static final int TYPE_ROOT    = 5;
    // "no entry" in the left, right and child links
    static final int NO_STREAM    = -1;

    private final String _name;
    private final int _type;
    private final int _left;          // left sibling index
    private final int _right;         // right sibling index
    private final int _child;         // root of the children tree (storages only)
    private final int _start_block;   // first sector (or mini sector) of the data
    private final int _size;          // data size in bytes

    Property(byte[] data, int offset) throws IOException
    {
        _type = data[offset + 0x42] & 0xff;
        if (_type != TYPE_EMPTY && _type != TYPE_STORAGE && _type != TYPE_STREAM && _type != TYPE_ROOT)
        {
            throw new IOException( "Bad directory entry type " + _type + " at offset " + offset );
        }
        // The name length is in bytes and counts the terminating NUL: 64 bytes at most.
        int nameBytes = POIUtils.getShort( data, offset + 0x40 ) & 0xffff;
        if (nameBytes > 64)
        {
            throw new IOException( "Bad directory entry name length " + nameBytes );
        }
        int chars = Math.max( 0, nameBytes / 2 - 1 );
        _name        = new String( data, offset, chars * 2, StandardCharsets.UTF_16LE );
        _left        = POIUtils.getInt( data, offset + 0x44 );
        _right       = POIUtils.getInt( data, offset + 0x48 );
        _child       = POIUtils.getInt( data, offset + 0x4C );
        _start_block = POIUtils.getInt( data, offset + 0x74 );
        // Only the low 32 bits are used: version 3 files may hold garbage in the high ones.
        _size        = POIUtils.getInt( data, offset + 0x78 );
        if (_size < 0 && _type != TYPE_EMPTY)
        {
            throw new IOException( "Bad size " + (_size & 0xffffffffL) + " for entry " + _name );
        }
    }

    String getName()
    {
        return _name;
    }

    int getSize()
    {
        return _size;
    }

    int getType()
    {
        return _type;
    }

    boolean isDirectory()
    {
        return _type == TYPE_STORAGE || _type == TYPE_ROOT;
    }

    int getLeft()
    {
        return _left;
    }

    int getRight()
    {
        return _right;
    }

    int getChild()
    {
        return _child;
    }

    int getStartBlock()
    {
        return _start_block;
    }
}
