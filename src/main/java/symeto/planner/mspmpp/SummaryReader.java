package symeto.planner.mspmpp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import symeto.planner.mspcommon.BuildUtil;
import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;
import symeto.planner.msppoi.DirectoryEntry;

/*
 * this class reads the "\05SummaryInformation" summary
 * data and sets the appropriate values into the ProjectData structure.
 */
public class SummaryReader extends DocumentReader {
    // property ids handled by setStringField/processId, sorted for binarySearch
    private static final int[] SORTED_SUMMARY_KEYS = {2, 3, 6, 9, 13};
    private final Logger LOG = new Logger(this);
    // codepage read from property 1, -1 when none was found
    private int codepage = -1;
    
    private SummaryReader(DirectoryEntry de) throws IOException {
        super(de, "\u0005SummaryInformation");
    }

    static int processSummary(DirectoryEntry de, ProjectData pd) {
        try {
            return (new SummaryReader(de)).processSummary(pd);
        } catch (IOException ioe) {
            new Logger("SummaryReader").warning("IOException "+ioe.getLocalizedMessage());
            return -2;
        } catch (IndexOutOfBoundsException iex) {
            new Logger("SummaryReader").warning("IndexOutOfBoundsException "+iex.getLocalizedMessage());
            return -5;
        }
    }
    
    private int processSummary(ProjectData pd) throws IOException, IndexOutOfBoundsException {
        int remaining=available();
        LOG.log("processSummary ProjectSummary available "+remaining);        
        if(remaining<0x30 || !isSummary())
            return -5;
        skip(16); // guid
        int startOffset=readInt(); // offset of the property section within this entry
        remaining-= startOffset;
        LOG.log("processSummary startOffset "+startOffset+" new length "+remaining);
        int pass1Offset=8; // next offset within properties search
        if(remaining<8) // sanity: no room for size & property count
            return -5; // return an error since summary is not useful if there's no property list
        int dataLength=Math.min(remaining,4000);
        if(startOffset!=48) // values not right after the header
            goToOffset(startOffset);
        byte[] data=readByteArray(dataLength);
        int propertyListLength=ReaderUtils.getInt(data,0);
        int propertyCount=ReaderUtils.getInt(data, 4); // number of properties
        LOG.log("processSummary size "+propertyListLength+" propertyCount "+propertyCount);
        // cap the property count
        propertyCount=Math.min(propertyCount, 100);
        final TreeMap<Integer,Integer> propMap=new TreeMap<>();
        /*
         * 1st pass: read the codepage and collect the offsets of the wanted
         * properties, so strings are decoded once the codepage is known
         */
        for(int i=0;i<propertyCount;i++) {
            if(pass1Offset>dataLength-8) {
                LOG.warning("processSummary pass1Offset trop grand "+pass1Offset+" length "+dataLength);
                return -5;
            }
            int id=ReaderUtils.getInt(data,pass1Offset); // read next 2 ints:
            int offset=ReaderUtils.getInt(data, pass1Offset+4); // first is id, second is startOffset
            pass1Offset+=8;
            if(id==0x1) { // codepage
                processCodePage(data,offset);
            } else { //  save other values for lookup in map
                if(Arrays.binarySearch(SORTED_SUMMARY_KEYS, id)>=0)
                    propMap.put(id, offset);
            }
        }
        for(Map.Entry<Integer, Integer> e:propMap.entrySet()) { // roam through it in natural id order, not file order
            Integer offset=e.getValue();            
            processId(e.getKey(),data,offset,pd);
        }
        close();
        return 0;
    }    
    
    private boolean isSummary() throws IOException, IndexOutOfBoundsException {
        int summaryMagic=readUShort(); // byte order
        int summaryVersion=readUShort(); // format, must be 0
        skip(20);
        int sectionCount=readInt(); // UInt32: anything but 0
        LOG.log("isSummary byteOrder "+summaryMagic+" format "+summaryVersion+" sectionCount "+sectionCount);
        return summaryMagic==65534 && summaryVersion==0 && sectionCount>0;        
    }
    
    private void processCodePage(byte[] data,int offset) throws IndexOutOfBoundsException {
        if(offset<data.length-6) {
            int type=ReaderUtils.getInt(data,offset);
            if(type==0x2) // VT_I2
                codepage=ReaderUtils.getShort(data, offset+4);
            LOG.log("processCodepage codePage "+codepage+" type "+type+" offset "+offset);
        } else // invalid properyList probably
            LOG.warning("processCodePage offset<buffer length-6 offset "+offset+" length "+data.length);
    }
    
    private void processId(int id,byte [] data,int offset, ProjectData pd) throws IOException, IndexOutOfBoundsException {
        if(offset>data.length-5) {
            LOG.warning("processId id "+id+" mauvais offset "+offset);
            return;
        }
        int type=ReaderUtils.getInt(data,offset);
        LOG.log("processId propri\u00e9t\u00e9 id "+id+" type "+type+" offset "+offset);
        offset=offset+4; // advance to value
        switch(type) {
            case 0x1e: {
                String VP_LPSTR=getLPSTRString(data,offset,codepage);
                if(VP_LPSTR==null)
                    LOG.log("processId VP_LPSTR empty string ");
                else
                    setStringField(id,VP_LPSTR, pd);
                break;
            }
            case 0x1f: {
                String VP_LPWSTR=getLPWSTRString(data, offset);
                if(VP_LPWSTR==null)
                    LOG.log("processId VP_LPWSTR empty string ");
                else
                    setStringField(id,VP_LPWSTR, pd);
                break;
            }
            case 0x40: { // VT_FILETIME
                int minutesSince1601=getFileTimeTime(data,offset);
                if(id==0xD) { // LASTSAVE
                    pd.setLastSave(minutesSince1601);
                    LOG.info("processId LASTSAVE VT FILETIME minutes "+minutesSince1601+" "+Logger.timeString(minutesSince1601));
                    break;
                } else  
                    LOG.log("processId VT_FILETIME inattendu pour id "+id);
            }
            default:
                LOG.log("processId type/id non trait\u00e9 "+type+" propri\u00e9t\u00e9 id "+id);
        }
    }
    
    private void setStringField(int id, String field, ProjectData pd) {
        // .title .content .notes .revision
        LOG.info("setStringField id "+id+" field "+field);
        switch(id) {
            case 0x2:pd.setTitle(field);break;
            case 0x3:pd.setContent(field);break;
            case 0x6: pd.setNotes(field);break;
            case 0x9: pd.setRevision(BuildUtil.positiveNumber(field));break;
            default:LOG.log("setStringField id inattendu "+id);
        }
    }
    
    /*
     * converts a FILETIME (100ns units since 1601) to minutes since 1970
     */
    private int getFileTimeTime(byte[] data, int offset) throws IOException, IndexOutOfBoundsException {
        int low =ReaderUtils.getInt(data, offset);
        int high =ReaderUtils.getInt(data, offset+4);
        long modified = (((long)high) << 32) | (low & 0xffffffffL);
        modified=(modified/10000-11644473600000L)/60000; // to milliseconds, shift to 1970, to minutes
        return (int)modified;
    }
    
    /*
     * stringHeader.[UInt32 size|zeroTerminatedBytes]
     */
    private String getLPString(byte [] data,int offset,String encoding,boolean wide) throws IndexOutOfBoundsException {
        if(data.length>4) { // min to read int
            // VT_LPWSTR counts 2-byte characters, the other strings count bytes
            int charLength=ReaderUtils.getInt(data, offset)*(wide?2:1);
            if(offset>data.length-charLength-4) {// string exceeds the buffer
                LOG.log("getLPString pb de tailles offset "+offset+" dataLength "+data.length+" charsLength "+charLength);
                return null;
            } else { // normal
                String lpStr;
                try {                    
                    LOG.log("getLPString charLength "+charLength+" encoding "+encoding);
                    if(encoding!=null)
                        lpStr=new String(data,offset+4,charLength,encoding);
                    else // no known codepage: platform default
                        lpStr=new String(data,offset+4,charLength);
                } catch(UnsupportedEncodingException uee) {
                    LOG.log("getLPString UnsupportedEncoding "+encoding);
                    lpStr=new String(data,offset+4,charLength); // revert to default
                }
                /* the null terminator is not always at the end of the string,
                 * what follows it is dropped */
                int nullIndex=lpStr.indexOf(0);
                if(nullIndex==-1)
                    LOG.log("getLPSTString pas de terminaison null startOffset "+offset);
                else {
                    if(nullIndex>0 && nullIndex!=lpStr.length()-1)
                        LOG.log("getLPString null pas \u00e0 la fin mais "+nullIndex+", extras supprim\u00e9es");                    
                    lpStr=lpStr.substring(0, nullIndex); // strip out dirty extra values(ex. other metadata)
                }
                return lpStr;
            }
        } else
            LOG.log("getLPString data length<4 "+data.length);
        return null;
    }
    
    private String getLPWSTRString(byte [] data,int offset) throws IOException, IndexOutOfBoundsException {
        return getLPString(data,offset,"UTF-16LE",true);
    }
    
    /*
     * stringHeader.[UInt32 size|zeroTerminatedBytes]
     */
    private String getLPSTRString(byte [] data,int offset, int codepage) throws IndexOutOfBoundsException {
        String encoding=codepageToEncoding(codepage);
        LOG.log("getLPSTRString codepage "+codepage+" encoding "+encoding);
        return getLPString(data,offset,encoding,false);
    }
    
    // maps a Windows codepage to a Java encoding name, null when unknown
    private static String codepageToEncoding(int codepage) {
        switch(codepage) {
            case 20127:return "US-ASCII";
            case 28591:return "ISO_8859-1";
            case 65001:return "UTF-8";
            case 1251:return Charset.isSupported("windows-1251")?"windows-1251":"ISO-8859-1";
            case 1252:
                return Charset.isSupported("windows-1252")?"windows-1252":"ISO-8859-1";
            case 1200:
            case 1201:
                return codepage==1200?"UTF-16LE":"UTF-16BE";
            default:return null;
        }            
    }
}
