package symeto.planner.msppoi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Read-only OLE2 compound file held in memory. The constructor reads the whole input, then loads
 * the FAT (header + DIFAT sectors), the directory, the mini FAT and the mini stream; documents
 * are copied out by readDocument. Any inconsistency gives an IOException.
 */
public class POIFSFileSystem
{
    // largest input accepted
    private static final int MAX_FILE_SIZE   = 256 * 1024 * 1024;
    // documents smaller than this live in the mini stream
    private static final int MINI_CUTOFF     = 4096;
    private static final int MINI_BLOCK_SIZE = 64;
    // special FAT values
    private static final int END_OF_CHAIN    = -2;
    private static final int FREE_SECTOR     = -1;

    private final byte[] _file;        // the whole compound file
    private final int    _block_size;  // 512 or 4096
    private final int[]  _fat;         // next sector of each sector
    private final int[]  _mini_fat;    // next mini sector of each mini sector
    private final byte[] _mini_stream; // data of the root entry
    private final Property[] _properties;
    private final DirectoryEntry _root;

    /**
     * Reads the whole stream and closes it.
     */
    public POIFSFileSystem(InputStream in) throws IOException
    {
        try
        {
            _file = readAll( in );
        }
        finally
        {
            in.close();
        }
        if (_file.length < 512)
        {
            throw new IOException( "File too short for a header: " + _file.length + " bytes" );
        }
        // HeaderBlock sizes an array by the FAT sector count at 44: refuse a negative one first
        if (POIUtils.getInt( _file, 44 ) < 0)
        {
            throw new IOException( "Bad FAT sector count " + POIUtils.getInt( _file, 44 ) );
        }
        HeaderBlock header = new HeaderBlock( ByteBuffer.wrap( _file ) );
        _block_size = header.getBigBlockSizeInt();
        _fat        = readFat( header );

        // directory: 128-byte entries over the whole chain
        ArrayList<Integer> dirChain = chain( _fat, header.getPropertyStart(), Integer.MAX_VALUE );
        byte[] dir = readChain( _file, _block_size, _block_size, _fat, header.getPropertyStart(),
                                (long) dirChain.size() * _block_size );
        _properties = new Property[ dir.length / Property.SIZE ];
        for (int i = 0; i < _properties.length; i++)
        {
            _properties[i] = new Property( dir, i * Property.SIZE );
        }
        if (_properties.length == 0 || _properties[0].getType() != Property.TYPE_ROOT)
        {
            throw new IOException( "No root entry in the directory" );
        }
        Property root = _properties[0];

        // mini FAT and mini stream (both may be absent)
        byte[] miniFat = new byte[0];
        if (header.getSBATCount() > 0 && header.getSBATStart() != END_OF_CHAIN)
        {
            miniFat = readChain( _file, _block_size, _block_size, _fat, header.getSBATStart(),
                                 (long) header.getSBATCount() * _block_size );
        }
        _mini_fat = toInts( miniFat );
        _mini_stream = root.getSize() > 0
                       ? readChain( _file, _block_size, _block_size, _fat, root.getStartBlock(), root.getSize() )
                       : new byte[0];
        _root = new DirectoryEntry( root, null, this );
    }

    public DirectoryEntry getRoot()
    {
        return _root;
    }

    Property getProperty(int index) throws IOException
    {
        if (index < 0 || index >= _properties.length || _properties[index].getType() == Property.TYPE_EMPTY)
        {
            throw new IOException( "Bad directory entry index " + index );
        }
        return _properties[index];
    }

    /**
     * Data of a stream entry: from the mini stream under 4096 bytes, from sectors otherwise.
     */
    byte[] readDocument(Property property) throws IOException
    {
        if (property.getSize() == 0)
        {
            return new byte[0];
        }
        if (property.getSize() < MINI_CUTOFF)
        {
            return readChain( _mini_stream, 0, MINI_BLOCK_SIZE, _mini_fat, property.getStartBlock(), property.getSize() );
        }
        return readChain( _file, _block_size, _block_size, _fat, property.getStartBlock(), property.getSize() );
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read( buffer )) > 0)
        {
            out.write( buffer, 0, n );
            if (out.size() > MAX_FILE_SIZE)
            {
                throw new IOException( "File larger than " + MAX_FILE_SIZE + " bytes" );
            }
        }
        return out.toByteArray();
    }

    // FAT sectors: up to 109 listed in the header, the rest in the DIFAT chain
    private int[] readFat(HeaderBlock header) throws IOException
    {
        int batCount = header.getBATCount();
        int sectorCount = (_file.length - 1) / _block_size;   // sectors after the header
        if (batCount < 1 || batCount > sectorCount)
        {
            throw new IOException( "Bad FAT sector count " + batCount );
        }
        int[] batSectors = new int[batCount];
        int[] inHeader = header.getBATArray();
        System.arraycopy( inHeader, 0, batSectors, 0, inHeader.length );
        int found = inHeader.length;

        // each DIFAT sector lists (size/4 - 1) FAT sectors, its last int is the next DIFAT sector
        int perSector = _block_size / 4 - 1;
        int xbat = header.getXBATIndex();
        for (int n = 0; found < batCount; n++)
        {
            if (n >= header.getXBATCount() || !isWholeSector( xbat ))
            {
                throw new IOException( "DIFAT ends after " + found + " of " + batCount + " FAT sectors" );
            }
            long offset = (long) (xbat + 1) * _block_size;
            for (int i = 0; i < perSector && found < batCount; i++)
            {
                batSectors[found++] = POIUtils.getInt( _file, (int) offset + 4 * i );
            }
            xbat = POIUtils.getInt( _file, (int) offset + 4 * perSector );
        }

        byte[] fatBytes = POIUtils.safelyAllocate( (long) batCount * _block_size, MAX_FILE_SIZE );
        for (int i = 0; i < batCount; i++)
        {
            int sector = batSectors[i];
            if (!isWholeSector( sector ))
            {
                throw new IOException( "Bad FAT sector " + sector );
            }
            System.arraycopy( _file, (sector + 1) * _block_size, fatBytes, i * _block_size, _block_size );
        }
        return toInts( fatBytes );
    }

    // true when the sector lies whole inside the file
    private boolean isWholeSector(int sector)
    {
        return sector >= 0 && (long) (sector + 2) * _block_size <= _file.length;
    }

    private static int[] toInts(byte[] bytes)
    {
        int[] ints = new int[bytes.length / 4];
        for (int i = 0; i < ints.length; i++)
        {
            ints[i] = POIUtils.getInt( bytes, 4 * i );
        }
        return ints;
    }

    // sectors of the chain from start, at most max of them; a chain longer than the FAT loops
    private static ArrayList<Integer> chain(int[] fat, int start, int max) throws IOException
    {
        ArrayList<Integer> sectors = new ArrayList<>();
        int sector = start;
        while (sector != END_OF_CHAIN && sectors.size() < max)
        {
            if (sector < 0 || sector >= fat.length || sector == FREE_SECTOR)
            {
                throw new IOException( "Bad sector " + sector + " in the chain from " + start );
            }
            if (sectors.size() >= fat.length)
            {
                throw new IOException( "Loop in the chain from " + start );
            }
            sectors.add( sector );
            sector = fat[sector];
        }
        return sectors;
    }

    /**
     * Copies size bytes from the chain starting at start; sector s lies at base + s * unit in src.
     */
    private static byte[] readChain(byte[] src, int base, int unit, int[] fat, int start, long size)
    throws IOException
    {
        int count = (int) ((size + unit - 1) / unit);
        ArrayList<Integer> sectors = chain( fat, start, count );
        if (sectors.size() < count)
        {
            throw new IOException( "Chain from " + start + " has " + sectors.size() + " sectors, " + count + " needed" );
        }
        byte[] out = POIUtils.safelyAllocate( size, MAX_FILE_SIZE );
        for (int i = 0; i < count; i++)
        {
            long from = base + (long) sectors.get( i ) * unit;
            int length = (int) Math.min( unit, size - (long) i * unit );
            if (from + length > src.length)
            {
                throw new IOException( "Sector " + sectors.get( i ) + " lies beyond the end of the data" );
            }
            System.arraycopy( src, (int) from, out, i * unit, length );
        }
        return out;
    }
}
