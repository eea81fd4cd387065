/*
 * Holds a CSV file's name and lines so they can travel in a Bundle, where CsvCommand reads them
 * under "Key map". The File constructor reads the file line by line, and a failed open marks the
 * container as erroneous with no lines. The parcel holds the name, then a flag of 0 for erroneous
 * or 1 for readable, then the lines only when readable.
 */
package symeto.planner.commands;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import symeto.planner.common.Debug;
import symeto.planner.common.TextFile;

/**
 * Transfert d'un fichier CSV
 */
public class CsvContainer implements Parcelable
{
    final String csvFileName;
    final String [] csvLines;
    private final boolean isErroneous;

    /**
     * Lecture ligne par ligne d'un fichier CSV dans une liste
     */
    public CsvContainer(File src)
    {
        TextFile csv = new TextFile(src);
        csvFileName = src.getName();
        ArrayList<String> lines = new ArrayList<>();
        if(csv.openRead())
        {
            // Reads until readLine returns null, then closes the file with endRead.
            for(;;)
            {
                String line = csv.readLine();
                if(line != null)
                   lines.add(line);
                else break;
            }
            csv.endRead();
            // An empty file gives an empty array, not null, and is not marked as erroneous.
            csvLines = lines.toArray(new String[0]);
            isErroneous = false;
        }
        else
        {
            Debug.error("CsvContainer impossible d'ouvrir le fichier " + src.getName());
            isErroneous = true;
            csvLines = null;
        }
    }
    
    public boolean isErroneous()
    {
    	return isErroneous;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CsvContainer> CREATOR
            = new Parcelable.Creator<CsvContainer>()
    {
        public CsvContainer createFromParcel(Parcel in)
        {
            return new CsvContainer(in);
        }

        public CsvContainer[] newArray(int size)
        {
            return new CsvContainer[size];
        }
    };
    
    private CsvContainer(Parcel in)
    {
        csvFileName = in.readString();

        // The flag must mirror writeToParcel, where 0 means erroneous and no line array follows.
        isErroneous = in.readInt() == 0;
        if (!isErroneous)
            csvLines = in.createStringArray();
        else
            csvLines = null;
    }
    

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(csvFileName);
        dest.writeInt(isErroneous?0:1);
        if (!isErroneous)
            dest.writeStringArray(csvLines);
    }
}
