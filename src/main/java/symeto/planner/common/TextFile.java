/*
 * Wraps one File and adds static helpers that find the app's folders on external storage, delete
 * files and copy a file into a stream. Writing goes through the private wrt field: openWrite or
 * openDefaultWrite create it, writeLine uses it, and endWrite flushes, closes and clears it.
 * fillFromList and fillFromStream each run that whole sequence in a single call. Reading is left
 * to the caller, who must call openRead, then readLine until it returns null, then endRead, all
 * sharing the rdr field. Failures are logged through Debug and reported as false or null rather
 * than thrown.
 */
package symeto.planner.common;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class TextFile
{
 
    /**
     * Target of every instance operation. The instance deleteFile sets it to null, after which
     * opening or creating a stream on this object fails and returns false or null.
     */
    private File file;

    public TextFile(File dir, String name )
    {
        this.file = new File(dir, name);
    }

    public TextFile( File file )
    {
        this.file = file;
    }

    public static File getExtPrivateDirectory(Context ctx)
    {
        File ret = null;
        // Returns null when storage is not mounted or when getExternalFilesDir gives no folder,
        // and the null case is logged.
        if (checkMounted())
        {
            ret = ctx.getExternalFilesDir( "ProjectPlanning" );
        }
        if ( ret == null )
            Debug.error("TextFile getExtPrivateDirectory Echec création directory ");
        return ret;
    }

    /**
     * renvoie la référence du répertoire du répertoire public "Download" de l'unité de stockage externe
     * avec le répertoire "ProjectPlanningReserved"
     */
    public static File getExtPublicDirectory(Context context)
    {
        File ret = null;
        try
        {
            if (checkMounted())
            {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if ( downloads != null )
                {
                    // Creates Download itself if it is absent. The mkdir result below is not
                    // checked, so the same File is returned whether the subfolder was just created
                    // or already existed.
                    downloads.mkdirs();

                    ret = new File(downloads, "ProjectPlanningReserved");
                    ret.mkdir(); //prévu pour créer ProjectPlanningReserved
                }
            }

            if ( ret == null )
                Debug.error("TextFile getEXtPublicDirectory Echec création directory ");
        }
        catch ( Exception ex )
        {
            Debug.error("TextFile getExtPublicDirectory Exception " + ex.getLocalizedMessage());
            ret = null;
        }

        return ret;
    }


    /**
     * accès au répertoire ProjectPlanning du répertoire public "Download"
     * @return null si jusqu'à présent il n'avait jamais créé de répertoire
     */
    public static File getOldExtPublicDirectory(Context context)
    {
        // Passes true, so this overload only looks up an existing folder and never creates one.
        return getOldExtPublicDirectory(context, true);
    }

    /**
     * @param mustExist si vrai ne fait qu'accéder au répertoire existant sans création du répertoire
     */
    public static File getOldExtPublicDirectory(Context context, boolean mustExist)
    {
        File ret = null;
        if ( checkMounted() )
        {
            try
            {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (downloads != null)
                {
                    // With mustExist, the Download listing is searched for the exact,
                    // case-sensitive name "ProjectPlanning". No match leaves ret null, and an
                    // unreadable listing returns null at once with no log entry.
                    if (mustExist)
                    {
                        String[] list = downloads.list();
                        if (list == null) return null;

                        ret = null;
                        for ( String name : list )
                        {
                            if ("ProjectPlanning".equals(name))
                            {
                                ret = new File(downloads, "ProjectPlanning");
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Otherwise the folder is created when missing and returned, as
                        // getExtPublicDirectory does for its own folder.
                        downloads.mkdirs();
                        ret = new File(downloads, "ProjectPlanning");
                        ret.mkdir(); //prévu pour créer ProjectPlanning
                    }
                }
            }
            catch ( Exception ex )
            {
                Debug.error("TextFile getOldExtPublicDirectory Exception " + ex.getLocalizedMessage());
                ret = null;
            }
        }
        return ret;
    }

    private static boolean checkMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only or removed storage makes every directory helper
        // here return null.
        boolean ret = state.equals(Environment.MEDIA_MOUNTED);
        if ( ! ret )
        {
            Debug.trace( "external memory unavailable");
        }
        return ret;
    }

    public static boolean deleteFile(File file)
    {
        // Returns false for a null file, a failed delete or an exception, so callers cannot tell
        // these cases apart.
        boolean ret = false;
        try
        {
            if ( file != null )
            {
                if (file.delete())
                    ret = true;
            }
        }
        catch ( Exception ex )
        {
            Debug.error("TextFile deleteFile Exception " + ex.getLocalizedMessage());
        }
        return ret;
    }

    public FileOutputStream createOutputStream()
    {
        // The caller owns the returned stream and must close it. Null comes back when the file
        // cannot be opened, including after deleteFile has cleared the file.
        FileOutputStream ret = null;
        try
        {
            ret = new FileOutputStream(file);

        }
        catch ( Exception ex )
        {
            Debug.error("TextFile getOutputStream Exception " + ex.getLocalizedMessage());
            ret = null;
        }
        return ret;
    }

    private PrintWriter wrt = null;

    private boolean openWrite()
    {
        boolean ret = false;
        try
        {
            // Encodes in ISO-8859-1, the same charset openRead decodes with, so files written by
            // fillFromList are read back with matching characters.
            wrt = new PrintWriter(file, "ISO-8859-1" );
            ret = true;
        }
        catch (FileNotFoundException e)
        {
            Debug.error("TextFile openWrite échec " + e.getLocalizedMessage());
        }
        catch (Exception ex)
        {
            Debug.error("TextFile openWrite Exception " + ex.getLocalizedMessage());
        }

        return ret;
    }

    private boolean openDefaultWrite()
    {
        boolean ret = true;
        try
        {
            // Uses the platform default charset, matching the default-charset InputStreamReader in
            // fillFromStream.
            wrt = new PrintWriter(file);
        }
        catch (Exception ex)
        {
            Debug.error("TextFile openDefaultWrite Exception " + ex.getLocalizedMessage());
            ret = false;
        }
        return ret;
    }

    private void writeLine( String line)
    {
        // Needs a prior successful open. println appends the system line separator after each
        // line, including lines that already end in a carriage return.
        wrt.println(line);
    }

    private void endWrite()
    {
        if ( wrt != null )
        {
            // Flushes before closing, and clears the field so a second call does nothing.
            wrt.flush();
            wrt.close();
            wrt = null;
        }
    }

    private BufferedReader rdr = null;

    public boolean openRead()
    {
        boolean ret = false;
        try
        {
            // The reader is kept in rdr for readLine, and endRead must be called to close it.
            InputStreamReader streamReader =
                    new InputStreamReader(new FileInputStream(file), "ISO-8859-1");

            rdr = new BufferedReader(streamReader);
            ret = true;
        }
        catch (FileNotFoundException e)
        {
            Debug.error("TextFile openRead échec " + e.getLocalizedMessage());
        }
        catch (Exception ex)
        {
            Debug.error("TextFile openRead Excerption " + ex.getLocalizedMessage());
        }
        return ret;
    }

    public String readLine()
    {
        String ret = null;
        try
        {
            // Returns null both at end of file and after a read error, so a caller's loop stops
            // either way. Without a prior openRead, rdr is null; the resulting exception is logged
            // and null is returned.
            ret = rdr.readLine();
        }
        catch ( Exception ex)
        {
            Debug.error("TextFile readLine Exception " + ex.getLocalizedMessage());
            ret = null;
        }
        return ret;
    }

    public void endRead()
    {
        if ( rdr != null )
        {
            try
            {
                rdr.close();
            }
            catch ( Exception ex)
            {
                Debug.error("TextFile close Exception " + ex.getLocalizedMessage());
            }
        }
        // Cleared even when close throws, so openRead can be called again on this object.
        rdr = null;
    }

    public boolean deleteFile()
    {
        boolean ret = false;
        // On success file becomes null, so this object cannot be used for any further file
        // operation.
        if ( deleteFile ( file ) )
        {
            file = null;
            ret = true;
        }
        return ret;
    }

    /**
     * Characters are decoded and re-encoded with the default charset. The caller's stream is
     * closed once the file opens, on success or on a read or write error.
     */
    public boolean fillFromStream(InputStream inputStream )
    {
        boolean ret = false;

        if ( openDefaultWrite() )
        {
            // Copies 100 characters at a time. The local rdr shadows the field, so a read session
            // opened with openRead is left untouched.
            char[] buffer = new char[100];
            InputStreamReader streamReader = new InputStreamReader( inputStream);
            BufferedReader rdr = new BufferedReader(streamReader);
            try
            {
                int readCount;
                do
                {
                    // read returns -1 only at end of stream, which ends the loop; a zero-length
                    // read just repeats it.
                    readCount = rdr.read(buffer);
                    Debug.trace("TextFile fillFromStream compte lu %d", readCount);
                    if (readCount > 0) //attention readCount peut être nul sur résultat vide
                    {
                        wrt.write(buffer, 0, readCount);
                    }
                }
                while (readCount >= 0);
                rdr.close();
                endWrite();
                ret = readCount >= -1;
                if (! ret )
                {
                    Debug.error("ExportDataActivity onOkExport echec de la lecture du fichier");
                }
            }
            catch (Exception ex )
            {
                Debug.error("TextFile fillFromStream Exception " + ex.getLocalizedMessage());
                // On an exception both the writer and the reader are still closed and false is
                // returned, leaving whatever was already written in the file.
                endWrite();
                try { rdr.close(); } catch (Exception e) { Debug.error("TextFile fillFromStream close " + e.getLocalizedMessage()); }
            }
        }
        else
        {
            Debug.error("TextFile fillFromStream impossible d'ouvrir le fichier");
        }
        return ret;
    }

    public boolean fillFromList(ArrayList<String> lines )
    {
        boolean ret = false;

        if ( openWrite() )
        {
            // An empty list still opens and truncates the file, leaving it empty.
            for ( String line : lines )
            {
                writeLine(line);
            }
            endWrite();
            ret = true;
        }
        else
        {
            Debug.error("TextFile fillFromList impossible d'ouvrir le fichier");
        }
        return ret;
    }

    // copie le fichier dans le flux, qui est fermé à la fin
    public static boolean copyToStream(String path, OutputStream output)
    {
        boolean ret = false;
        try (InputStream input = new FileInputStream(path); OutputStream out = output)
        {
            // A raw byte copy in 2048-byte blocks, so the file's encoding passes through
            // unchanged. The try-with-resources closes both streams on success and on failure,
            // including when the path does not exist.
            byte[] buffer = new byte[2048];
            int readCount;
            while ((readCount = input.read(buffer)) != -1)
            {
                out.write(buffer, 0, readCount);
            }
            out.flush();
            ret = true;
        }
        catch ( Exception ex)
        {
            Debug.error("TextFile copyToStream path " + path+ " Exception " + ex.getLocalizedMessage());
        }
         return ret;
    }
}
