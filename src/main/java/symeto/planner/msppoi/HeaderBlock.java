package symeto.planner.msppoi;

import java.io.IOException;
import java.nio.ByteBuffer;

import symeto.planner.mspcommon.Logger;

/**
 * Parses the fixed 512 byte header once, and every field is final after construction.
 */
public final class HeaderBlock
{
    // big block size in bytes (512 or 4096)
    private final int    bigBlockSizeInt;

    private final int _bat_count;
    private final int _property_start;      // property start block
    private final int _sbat_start;          // small bat data start location
    private final int _sbat_count;          // small bat blocks count
    private final int _xbat_start;          // extended bat data start location
    private final int _xbat_count;          // extended bat data blocks count

    // big block allocation table (list of sector locations)
    private final int[] batArray;

    HeaderBlock(ByteBuffer data) throws IOException, IndexOutOfBoundsException
    {
        // read the 512 byte header
        byte[] arr = POIUtils.toByteArray(data, 512);
        checkMagic(arr);            // check for MAGIC in signature (at start)
        // Offset 30 holds the block size as a power of two: 2^9 = 512 and 2^12 = 4096. Any other
        // exponent is rejected.
        byte bb = arr[30];          // block size exponent, should be 9 or 12
        if (bb == 0x0C)
        {
            bigBlockSizeInt =  4096;
        }
        else if (bb == 0x09) 
        {
            bigBlockSizeInt =   512;
        }
        else
        {   
            // block size exponent must be 9 or 12
            throw new IOException( "Unsupported blocksize  (2^" + arr[30] + "). Expected 2^9 or 2^12." );
        }
        _bat_count       = POIUtils.getInt( arr,  44 ); // bat blocks count
        _property_start  = POIUtils.getInt( arr,  48 ); // property start
        _sbat_start      = POIUtils.getInt( arr,  60 ); // small bat start
        _sbat_count      = POIUtils.getInt( arr,  64 ); // small bat blocks count
        _xbat_start      = POIUtils.getInt( arr,  68 ); // extended bat start
        _xbat_count      = POIUtils.getInt( arr,  72 ); // extended bat blocks count
        // Must run after _bat_count is assigned, because getBATArray reads it to size the returned
        // array.
        batArray = getBATArray( arr ); // bat sector locations stored in the header
    }

    // MS magic number D0CF11E0A1B11AE1, read as a little endian long
    private void checkMagic(final byte[] data)
    throws IOException
    {
        Logger logger = new Logger( "Magic" );
        if (data.length < 8) {
            logger.log("checkMagic data length <8 " + data.length );
            throw new IOException( "checkMagic bad header too short size " + data.length );
        }
        long storedval = POIUtils.getLong(data, 0);
        logger.log("checkMagic hex signature " + Logger.hexString(data,0,8) + " expected [D0,CF,11,E0,A1,B1,1A,E1]");
        // Reading bytes D0,CF,11,E0,A1,B1,1A,E1 little endian puts D0 in the lowest byte, so a
        // valid signature equals this constant.
        if (storedval != 0xE11AB1A1E011CFD0L) {
            throw new IOException( "Bad header signature expected [D0,CF,11,E0,A1,B1,1A,E1] found " +
                                            Logger.hexString( data, 0, 8 ) );
        }
    }

    // reads at most 109 bat sector locations stored in the header, starting at offset 76
    private int[] getBATArray(byte[] header)
    throws IndexOutOfBoundsException
    {
        final int arrSz = 109;
        // The header has room for 109 entries: 76 + 109 * 4 = 512, the end of the header. Larger
        // counts are cut to 109 here.
        int      bats = Math.min( _bat_count, arrSz ); // limit arr to 109 or less
        int[] arr = new int [ bats ];

        int offset = 76;                                   // offset into buffer
        for (int i = 0; i < bats; i++) {
            arr[i] = POIUtils.getInt( header, offset );
            offset += 4;
        }
        return arr;
    }

    /**
     * retrieves the 0 based index of the property storage start block
     */
    int getPropertyStart()
    {
        return _property_start;
    }

    int getSBATStart()
    {
        return _sbat_start;
    }
    int getSBATCount()
    {
        return _sbat_count;
    }
    int getBATCount()
    {
        return _bat_count;
    }
    /**
     * Returns the internal array itself, so callers share it with this header.
     */
    int[] getBATArray()
    {
        return batArray;
    }
    int getXBATCount()
    {
        return _xbat_count;
    }
    int getXBATIndex()
    {
        return _xbat_start;
    }
    int getBigBlockSizeInt()
    {
        return bigBlockSizeInt;
    }
}
