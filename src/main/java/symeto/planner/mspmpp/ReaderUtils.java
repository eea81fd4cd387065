package symeto.planner.mspmpp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** 
 * Recuperation des données si possible par n'importe quel type
 **/
public class ReaderUtils {
    
    public static final Charset UTF16LE = StandardCharsets.UTF_16LE;

    public static int getByte(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
         return (data[offset] & 0xff);
    }
    
    /**
     * Utility method to extract a short from the input data. The MS Project data appears
     * to use Intel-endian byte ordering, so no translation is needed in this routine.
     *
     * @param data input data
     * @param offset offset into the data where the short starts
     * @return short value
     * @throws ArrayIndexOutOfBoundsException if data outside bounds of array
     */
    public static int getShort(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
        int value = 0;
        // The first byte is the least significant: bytes 0x01 0x02 give 513. The result is never
        // negative.
        for (int loop = 0; loop < 16; loop+=8) {
          value |= ((data[offset] & 0xffL) << loop);
          ++offset;
        }
        return value;
    }
    
    /**
     * Utility method to extract an int from the input data. The MS Project data appears
     * to use Intel-endian byte ordering, so no translation is needed in this routine.
     *
     * @param data input data
     * @param offset offset into the data where the int starts
     * @return int value
     * @throws ArrayIndexOutOfBoundsException if data outside bounds of array
     */
    public static int getInt(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
        int value = 0;
        for (int loop = 0; loop < 32; loop+=8) {
          value |= ((data[offset] & 0xffL) << loop);
          ++offset;
        }
        return value;
    }
    
    /**
     * Utility method to extract a long from the input data. The MS Project data appears
     * to use Intel-endian byte ordering, so no translation is needed in this routine.
     *
     * @param data input data
     * @param offset offset into the data where the long starts
     * @return long value
     * @throws ArrayIndexOutOfBoundsException if data outside bounds of array
     */
    public static long getLong(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
        long value = 0;
        for (int i = 0; i < 64; i += 8)
        {
          // Widening to long before the shift keeps the bits of shifts of 32 and more.
          value |= ((long) (data[offset] & 0xff)) << i;
          ++offset;
        }
        return value;
    }
    
    public static double getDouble(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
        double d = Double.longBitsToDouble(getLong(data, offset));
        return (Double.isNaN(d) ? 0 : d);
    }
    
    public static String getUnicodeString(byte[] data, int offset) {
        int length_in_bytes = getUnicodeStringLengthInBytes(data, offset);
        if (length_in_bytes == 0) return "";
        return new String(data,offset, length_in_bytes, UTF16LE);
    }
    private static int getUnicodeStringLengthInBytes(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
        int ret = 0;
        if (data != null && offset < data.length) {
            int max = data.length - offset;
            ret = max;
            // la chaine se termine au premier caractère nul (2 octets nuls)
            for (int i = offset; i < data.length - 1; i += 2) {
                if (data[i] == 0 && data[i + 1] == 0) {
                    ret = i - offset;
                    break;
                }
            }
        }
        return ret;
    }
    
    public static String getString(byte[] data, int offset) {
        StringBuilder sb = new StringBuilder();
        int loop = 0;
        while (offset + loop < data.length) {
            char c = (char) (data[offset + loop] & 0xFF);
            if (c == 0) break;
            sb.append(c);
            ++loop;            
        }
        return sb.toString();
    }
    	
	/**
	 * Returns a number of days based on a project date value read from the data.
	 *
	 * @param data input data
	 * @param offset offset into the data where the date starts
	 * @return days, or -1 if the date is not set
	 */
    public static int getDateInDays(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
        int dateDays;
        int days =  getShort(data, offset);
    	// Since getShort is never negative, 65535 is the only no-date marker; 100 gives 5212.
    	if (days == 65535) dateDays = -1;
    	else dateDays = days + 5112;
    	return dateDays;
    }
    
    /**
     * Returns a duration as minutes, the conversion factor depending on the duration type.
     *
     * @param type duration type
     * @param duration raw duration value
     * @return duration in minutes
     */
    public static int getDurationMn(int type, int duration) {
        // Only the low 5 bits of type choose the factor: type 0x21 acts as 1, so duration 10 gives
        // 60. Unlisted types divide by 10, so 25 gives 2.
        switch (type & 0x1f)
        {
                   case 1:
                   case 8:
                       return duration * 6;
                   case 2:
                   case 9:
                       return duration * 48;
                   default:
                       return duration / 10;
        }
    }
    
    public static int getTimeMn(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
        int days, timeMn, ret;
        int time = getShort(data, offset);	
        // Raw time above 14399 becomes 0, so after dividing by 10 the largest value is 1439, one
        // below the 1440 minutes of a day.
        if (time > 14399) time = 0;
        time /= 10;
        days = getShort(data, offset + 2);
        // Days of 65535 or below 100 give -1. Otherwise the result is minutes: days 100 and raw
        // time 6000 give (100 + 5112) * 1440 + 600 = 7505880.
        if (days == 65535 || days < 100) ret = -1;
        else {
            days += 5112;
            timeMn = days*24*60;
            timeMn += time;         
            ret = timeMn;
        }
        return ret;
    }
    
    public static int getTenthMnData(byte[] data, int offset) 
            throws IndexOutOfBoundsException {
        return (getShort(data, offset) / 10);
    }
}
