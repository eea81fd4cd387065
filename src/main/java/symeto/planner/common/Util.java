/*
 * Gathers shared helpers: string-resource lookups through Global, character checks for project
 * names, item names and labels, a storage-permission test, and, per instance, the export of the
 * current project as semicolon-separated lines. getCsvLines rebuilds the lines field on each call,
 * and its private add methods append to that same list, so they only make sense during that call.
 * Each date is written twice, as a short text form and as a day number shifted by deltaDate.
 */
package symeto.planner.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.files.ProjectUtil;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.root.Global;

public class Util
{
    public static String tr( int res)
    {
        String ret ;

        Resources r = Global.getResources();
        // A missing Resources object or a non-positive id yields the placeholder "?-?-?" instead
        // of throwing.
        if ( r != null && res > 0)
            ret = r.getString(res);
        else
        {
            ret = "?-?-?";
        }

        return ret;
    }

    //rajoute un blanc à la fin
    public static String trSp( int res)
    {
        return tr(res) + " ";
    }

    public static String trMin( int res)
    {
        String s = tr(res);
        // Only the first character is lowercased and the rest keeps its case, so "Project Plan"
        // becomes "project Plan".
        char [] ret = new char[]{ Character.toLowerCase( s.charAt(0))} ;
        return new String(ret) + s.substring(1);
    }

    public static boolean checkProjectName ( String name)
    {
        boolean ret = true;
        if ( Shared.isNullOrEmpty(name))
            ret = false;
        else
        {
            //caractères valides : limite très forte pour la compatibilité avec Windows pour accès fichier
            // à valider : pas " \ / * ? < > | : ; et aucun  < 0x20
            ret = name.matches("[^\"\\\\/*?<>|:;\\x00-\\x1F]*");
        }
        return ret;
    }

    public static String correctProjectName ( String name, String def)
    {
        if ( name == null )
            name = def;
        else
        {
            if ( ! checkProjectName(name) )
            {
                StringBuilder ret = new StringBuilder(name);
                final char replace = '*';
                // Each character is tested alone and replaced in place, so "a:b/c" becomes "a*b*c"
                // with its length kept. A null name takes the default without any check.
                for ( int i = 0; i < name.length(); i++ )
                {
                    if ( ! checkProjectName(name.substring(i, i + 1)) )
                    {
                        ret.setCharAt(i, replace);
                    }
                }
                name = ret.toString();
            }
        }
        return name;
    }

    //null accepté ; refuse ; < > et les caractères < 0x20
    public static boolean checkLabel ( String label)
    {
        boolean ret = true;
        if ( label != null )
        {
            // Null and empty labels pass. Any semicolon, angle bracket or control character fails,
            // since a semicolon would split a field in the lines built by getCsvLines.
            ret = label.matches("[^;<>\\x00-\\x1F]*");
        }
        return ret;
    }

    public static boolean checkItemName ( String name)
    {
        boolean ret = true;
        if ( Shared.isNullOrEmpty(name))
            ret = false;
        else
        {
            // Same as checkLabel, except that null or empty names are refused.
            ret = checkLabel(name);
        }
        return ret;
    }

    public static boolean canReadWritePublic ( Context context )
    {
        boolean ret;
        // Below Android M and from Tiramisu on, true is returned without any check. Between those
        // versions, the runtime grant of WRITE_EXTERNAL_STORAGE decides.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            ret = true;
        }
        else
        {
            ret =  ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;
        }
        return ret;
    }

    private ArrayList< String> lines;

    /**
     * Adding it turns a day count from the 1970 base into the day serial Excel uses; for example,
     * day 0 gives 25569.
     */
    private final int deltaDate = 25569; //différence avec les numéros en 1900 pris comme base par Excel

    private final Context ctx;

    public Util(Context ctx)
    {
        this.ctx = ctx;
    }

    public ArrayList< String> getCsvLines ()
    {
        lines = new ArrayList<>();
        // Reads the current project through static Projet and Global state, so the result reflects
        // whichever project is loaded.
        ArrayList<Item> sortedItems =  Projet.getSortedItems();

        addLine(ctx.getResources().getString(R.string.project) + " " + Projet.getProjetNom());
        addLine( ProjectUtil.getProjectEditionTitle( false, true, true));
        addProjectDate(R.string.beginDate, Projet.getProjetBegin());
        // Parameters 4 and 5 of the project item fill the ess_end and total_end rows. These are
        // the same indexes that items use below for the ess and total columns.
        addProjectDate(R.string.ess_end, Global.getProjetItem().getIntPar(4) );
        addProjectDate(R.string.total_end, Global.getProjetItem().getIntPar(5) );
        String items = ctx.getResources().getString(R.string.items_number,sortedItems.size());
        // Each line ends with a carriage return only.
        lines.add(items + "\r" );
        lines.add("\r");
        String colonnes =  ctx.getResources().getString(R.string.results_columns);
        lines.add(colonnes + "\r");
        for ( Item item : sortedItems )
        {
            int end1970 = item.getEndDate1970();
            if ( item.isEssential())
            {
                int total = item.getIntPar(5);
                int ess = item.getIntPar(4);
                if (item.isTache())
                {
                    // Type codes are built from flags. For an essential task, a total of 0 gives
                    // CT and any other total gives ET. A fixed end date then prefixes T, or else a
                    // fixed begin date prefixes F, so an essential fixed-end task with total 0
                    // becomes TCT.
                    String type = total == 0 ? "CT" : "ET";
                    if ( item.isFixedEndDate())
                        type = 'T' + type;
                    else
                    {
                        if ( item.isFixedBeginDate())
                            type = 'F' + type;
                    }
                    addItemLine(item, end1970, total, ess ,type);
                }
                else if (item.isEvent())
                {
                    // Events pass -1 as the end, leaving both end columns empty.
                    addItemLine(item, -1, total, ess ,item.isFixedBeginDate() ? "FEE" : "EE");
                }
                else //groupe
                {
                    addItemLine(item, end1970, total, ess , "EG");
                }
            }
            else //pas un item essentiel
            {
                if ( item.isTache() )
                {
                    // Non-essential tasks start from AT or FAT, and a fixed end date overrides
                    // both with TAT. The -1 totals leave the total and essential columns empty.
                    String type = item.isFixedBeginDate() ? "FAT" : "AT";
                    if ( item.isFixedEndDate() )
                        type = "TAT";
                    addItemLine(item, end1970, -1, -1 , type);
                }
                else if (item.isEvent())
                {
                    addItemLine(item, -1, -1, -1 ,"AE");
                }
                else //groupe
                {
                    addItemLine(item, end1970, -1, -1 , "AG");
                }
            }
        }
        return lines;
    }

    private void addLine(String line)
    {
        lines.add(line + "\r" );
    }

    private void addProjectDate(int msg, int date1970)
    {
        String info = ctx.getResources().getString(msg);
        // For example, a date1970 of 0 writes the label, the short date, then 25569.
        lines.add(info + ";" + MyDateFormat.shortStringDate(date1970) + ";" + (date1970 + deltaDate) + "\r");
    }

    private void addItemLine(Item item, int end1970, int total, int ess , String info)
    {
        String nom = item.getNom();
        if (item.hasGroup())
        {
            // Items that belong to a group get a "» " prefix on their name.
            nom = "» " + nom;
        }
        int begin1970 = item.getBeginDate1970();
        String simpleBegin = MyDateFormat.shortStringDate(begin1970);
        String begin = Integer.toString(begin1970 + deltaDate);
        String end = end1970 < 0 ? "" : Integer.toString(end1970 + deltaDate);
        String simpleEnd = end1970 < 0 ? "" : MyDateFormat.shortStringDate(end1970);
        String essentiel = ess < 0 ? "" : Integer.toString(ess);
        String total_s = total < 0 ? "" : Integer.toString(total);
        // Column order is name, short begin, begin serial, short end, end serial, total,
        // essential, type code. Negative end, total or essential values give empty fields.
        lines.add(nom + ";" + simpleBegin + ";" + begin + ";" + simpleEnd + ";" + end + ";" + total_s + ";" + essentiel + ";" + info + "\r");
    }
}
