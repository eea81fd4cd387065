/*
 * Reads the two property documents of an MPP file, "Props14" at the root and "Props" inside the
 * project directory. A static entry point builds a PropsReader over one of them, and readEntry
 * walks the blocks that follow a 16-byte header. For Props14, processProp14 stops the walk at the
 * password block and yields -4 when its flag byte is nonzero. For Props, processPropsFields sends
 * the field-map blocks to the three KeysServer objects and the start date, finish date and default
 * calendar name to the shared ProjectData. Read failures become -2 for IOException and -5 for
 * bounds or block-length errors.
 */
package symeto.planner.mspmpp;

import java.io.IOException;

import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;
import symeto.planner.msppoi.DirectoryEntry;

/*
 * Lecture des entrées document "Props14" (à la racine) et "Props" (dans "   114").
 * Après un en-tête de 16 octets, l'entrée est une suite de blocs
 * {dataLength(4), dataType(4), 4 octets, data}, chaque bloc étant complété à une longueur paire.
 * Props14 : seul le bloc mot de passe est exploité.
 * Props : maps des champs fixes des tâches, ressources et affectations,
 * dates de début et de fin et nom du calendrier par défaut du projet.
 * Les données sont codées en little endian.
 */

public class PropsReader extends DocumentReader  {
    
    private final Logger LOG = new Logger(this);
    
    private final ProjectData builder;
    private final boolean isProp14;
    // data
    private boolean passwordFound;
    
    /**
     * Returns 0 both when no password block exists and when its flag is zero. The key servers are
     * null because the Props14 branch never touches them.
     */
    static int readProps14(DirectoryEntry dir, ProjectData builder) {
        int returnCode;
        try {
          PropsReader propsReader = new PropsReader(dir, builder, true);
          // lecture passe pass à tout les entries
          returnCode = propsReader.readEntry(null, null, null);
            if (returnCode != 0) {
                return returnCode;
            } 
            return 0; // OK 
        } catch (IOException ie) {
            new Logger("readProp14").warning("IOException " + ie.getLocalizedMessage());
            return -2;
        } catch (IndexOutOfBoundsException e) {
            new  Logger("readProp14").warning("IndexOutOfBoundsException " + e.getLocalizedMessage());
            return -5;
        }
    }

    /**
     * Passes readEntry's code straight through; MPPReader logs this code and carries on
     * regardless.
     */
    static int readProjectProps(DirectoryEntry dir, ProjectData builder, KeysServer taskKeys, KeysServer resourceKeys, KeysServer assignmentKeys) {
        try {
            PropsReader propsReader = new PropsReader(dir, builder, false);
            return propsReader.readEntry(taskKeys, resourceKeys, assignmentKeys);
         } catch (IOException ie) {
            new Logger("readProjectProps").warning("IOException " + ie.getLocalizedMessage());
            return -2;
        } catch (IndexOutOfBoundsException e) {
            new Logger("readProjectProps").warning("sIndexOutOfBoundsException " + e.getLocalizedMessage());
            return -5;
        }
    }

    
    private PropsReader(DirectoryEntry dir, ProjectData builder, boolean isProp14) 
            throws IOException {
        super(dir, isProp14 ? "Props14" : "Props");
        this.isProp14 = isProp14;
        this.builder = builder;     
    }
    
    private int readEntry(KeysServer taskKeys, KeysServer resourceKeys, KeysServer assignmentKeys) 
            throws IOException, IndexOutOfBoundsException {
        
        /* lecture passe pass à tout les entries */
        int avail, itemLen, itemTyp, headerCount;    
        // Header is 12 skipped bytes, an unsigned short count that is only logged, and 2 more
        // skipped bytes, 16 bytes in all.
        skip(12);
        headerCount = readUShort();
        skip(2);

        // longueur restant à lire
        avail = available();
        
        LOG.log("readEntry headerCount " + headerCount + " available " + avail);

        // lecture de propEtries 
        passwordFound = false;     
        // Each block needs 12 header bytes, so a trailing remainder shorter than that is left
        // unread.
        while (avail >= 12) {
            itemLen = readInt();
            itemTyp = readInt();
            skip(4);
            avail -= 12;
            // Rejects blocks that overrun the stream or have no data; for example, avail 40 with
            // itemLen 50 gives -5. A negative length from readInt is also caught here.
            if (avail < itemLen || itemLen < 1) {
                LOG.warning("readEntry pb available " + avail + " dataLength " + itemLen);
                return -5;
            }         
            if (isProp14) {
                int returnCode = processProp14(itemTyp, itemLen);
                // Ends the walk right after the password block, so later Props14 blocks are never
                // read.
                if (passwordFound) return returnCode;
            } else {
                processPropsFields(itemTyp, itemLen, taskKeys, resourceKeys, assignmentKeys);   
            }
            // Keeping avail in step with the stream relies on every handler consuming exactly
            // itemLen bytes.
            avail -= itemLen;
            // les blocs de longueur impaire sont suivis d'un octet de remplissage
            if ((itemLen % 2) != 0) {
                skip(1);
                avail--;
            }
        }
        return 0; // OK
    }
    
    private int processProp14(int itemTyp, int itemLen) 
            throws IOException, IndexOutOfBoundsException {
        switch (itemTyp) {             
            case 0x35400000:
                passwordFound = true;
                int flag = readByte();
                LOG.log("processProp14 PASSWORD  flag " + flag + " dataLength " + itemLen);
                // Skips the rest of the block after the flag byte so that exactly itemLen bytes
                // are consumed.
                if (itemLen > 1) skip(itemLen - 1);
                if (flag != 0) return -4;
                break;
            default:
                LOG.log("processProp14 type " + itemTyp + " dataLength " + itemLen);
                skip(itemLen);
                break;
        }
        return 0;
    }

    private void processPropsFields(int itemTyp, int itemLen, KeysServer taskKeys, KeysServer resourceKeys, KeysServer assignmentKeys) 
            throws IOException, IndexOutOfBoundsException {
        switch (itemTyp) {
            case 0x00020014:   // task mapItems
                LOG.log("processPropsFields TASK FIELD MAP length " + itemLen);
                processFixedFields(itemLen, taskKeys);
                break;
            case 0x00020015:   // resource mapItems  
                LOG.log("processPropsFields RESOURCE FIELD MAP length " + itemLen);
                processFixedFields(itemLen, resourceKeys);
                break;
            case 0x00020017:   // assignment mapItems 
                LOG.log("processPropsFields ASSIGNMENT FIELD MAP length " + itemLen);
                processFixedFields(itemLen, assignmentKeys);
                break;
            case 0x02400002:
                // A result of -1 means the block was too short or the day value was unset, so only
                // positive minute counts reach the builder.
                int miStartDate = getTimeStampTime(itemLen);
                if (miStartDate > 0) builder.setStartDate(miStartDate);
                LOG.info("processPropsFields PROJECT START DATE " + miStartDate + " " +Logger.timeString(miStartDate));
                break; 
            case 0x02400003:
                int miFinishDate = getTimeStampTime(itemLen);
                if (miFinishDate > 0) builder.setFinishDate(miFinishDate);
                LOG.info("processPropsFields PROJECT FINISH DATE " + miFinishDate + " " +Logger.timeString(miFinishDate));
                break;
            case 0x0240000E: 
                // The name is decoded as UTF-16LE up to the first character made of two zero
                // bytes.
                byte[] byteName = readByteArray(itemLen);
                String calendarName = ReaderUtils.getUnicodeString(byteName, 0);
                LOG.info("processPropsFields DEFAULT CALENDAR NAME " + calendarName);
                builder.setCalendarName(calendarName);
                break; 
            default:
                skip(itemLen);
        }
    }
    
    protected int getTimeStampTime(int itemLen) 
            throws IOException, IndexOutOfBoundsException  {
        // le bloc est lu en entier, seuls les 4 premiers octets sont utilisés
        byte[] timeStamp = readByteArray(itemLen);
        // The whole block is read before the length test so that the stream stays aligned even
        // when the block is too short.
        if (itemLen < 4) return -1;
        return ReaderUtils.getTimeMn(timeStamp, 0);
    }
    
    private void processFixedFields(int len, KeysServer keysServer) 
            throws IOException, IndexOutOfBoundsException {
        // entrées de 28 octets : skip(4) offset(4) skip(4) key(4) skip(4) affType(2) skip(6)
        int index = 0;
        // With a null server, index stays 0 and the final skip discards the whole block.
        if (keysServer != null) {
            // Only complete 28-byte records are read. With len 60, records start at 0 and 28, 56
            // fails the test against 33, and the last 4 bytes are skipped below.
            for (; index < (len - 27); index += 28) {
                skip(4);
                int offset = readInt();
                skip(4);
                // Makes the key relative by subtracting the server's type base.
                int key = readInt() - keysServer.getTypeBase();
                skip(4);
                int  affType = readUShort();     
                skip(6);
                // Offsets of 2000 or more are only logged and never recorded.
                if (offset < 2000) keysServer.updateFixedOffset(key, affType, offset);
                else LOG.log("processFixedFields offset trop grand index " + index + " key " + key + " offset " + offset);
            }
        }
        if (index < len) {
            skip(len - index);
        }
    }
}
