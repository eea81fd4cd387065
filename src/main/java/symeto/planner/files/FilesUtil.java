/*
 * Helpers for naming, classifying and storing the planner's files. Names are classified by their
 * last four characters, lowercased, into data, project and result kinds. Those kinds drive both
 * the MIME type chosen and which files a listing keeps. When a file must land in an area whose
 * names are already taken, getSuffixedFileName splits off any "(n)" count and the extension, then
 * probes increasing counts against a set of lowercased names such as the one
 * getLoweredPrivateFileNames builds. The rest builds display and sort texts from a project name
 * and edition, and opens output streams or directory listings, logging failures and returning null
 * instead of throwing.
 */
package symeto.planner.files;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeSet;

import symeto.planner.common.Debug;
import symeto.planner.common.Shared;
import symeto.planner.common.TextFile;
import symeto.planner.ppxml.XmlSwitcher;

public class FilesUtil {

    /**
     * The extension is compared with the last four characters of s lowercased, so ext must be
     * given in lowercase with its dot: "Plan.XML" matches ".xml". Null and names shorter than four
     * characters never match.
     */
    static private boolean has3CharsExtension (String s, String ext)
    {
        if ((s == null) || (s.length() < 4))
           return false;

        return ext.equals (s.substring(s.length() - 4).toLowerCase());
    }

    static private boolean has3CharsExtension (String s, String ext1, String ext2)
    {
        if ((s == null) || (s.length() < 4))
          return false;

        String ext = s.substring(s.length() - 4).toLowerCase();

        return ext1.equals(ext) || ext2.equals(ext);
    }

    static boolean isXmlFile (String s) { return has3CharsExtension (s, ".xml"); }
    static boolean isMppFile (String s) { return has3CharsExtension (s, ".mpp"); }
    static boolean isResultFile (String s) { return has3CharsExtension (s, ".pdf", ".csv"); }
    static boolean isPdfFile (String s) { return has3CharsExtension(s, ".pdf"); }
    static boolean isPdfFile (File f) { return isPdfFile (f.getName()); }

    static String getMimeType (String s)
    {
      if (s != null)
      {
        if (isXmlFile(s))
          return "application/xml";
        else
        if (isPdfFile(s))
          return "application/pdf";
        else
        if (has3CharsExtension (s, ".csv"))
          return "text/csv";
        else
        if (isMppFile(s))
          return "application/vnd.ms-project";
      }

      return "*/*";
    }

    static String [] getDataMimes (boolean withXml)
    {
      String s1, s2;

      if (withXml)
      {
        s1 = "application/xml";
        s2 = "text/xml";
      }
      else
      {
        s1 = "application/vnd.ms-project";
        s2 = "application/octet-stream";
      }

      return new String [] {s1, s2};
    }

    /**
     * Accepts exactly the pair that getDataMimes returns when withXml is false.
     */
    static boolean isMppMime (String s)
    {
      return (s != null) &&
      (s.equals("application/vnd.ms-project") ||
       s.equals("application/octet-stream") );
    }

    /**
     * Returns a description only for names the given display mode keeps, and null otherwise. XML
     * names are further checked by XmlSwitcher, whose result is returned as is, null included.
     */
    static FileDesc checkForRetain (File file, int displayMode)
    {
      String name = file.getName();

      switch (displayMode)
      {
        case 7: if (isMppFile(name))
                  return new FileDesc(name, 1, FileDesc.MPP);
                else
                if (isXmlFile(name))
                  return XmlSwitcher.checkForDataFile(file, false);
                break;

        // An XML name returns here whatever the check yields, so only other names fall through to
        // the result-file test below. A PDF or CSV is therefore kept in both mode 9 and mode 8.
        case 9: if (isXmlFile(name))
                  return XmlSwitcher.checkForDataFile (file, true);

                // pas de break volontairement
        case 8: if (isResultFile(name))
                  return new FileDesc(name, 0, FileDesc.RESULT);
                break;

        // Unexpected modes are logged and give null.
        default: Debug.warning("FileSwitcher checkForRetain categories inattendu " + displayMode);
      }

      return null;
    }

    /**
     * For "plan(2).xml" the last '(' is at index 4 and "(2).xml" carries count 2, so "plan" comes
     * back with count and extension dropped. Without a positive count, as in "plan.xml" or
     * "(2).xml" whose '(' sits at index 0, only the extension is removed.
     */
    static public String getFileNameWithoutSuffix (String s)
    {
        int i0 = s.lastIndexOf('(');
        if (i0 > 0)
          if (extractSuffixCount(s.substring(i0)) > 0)
             return s.substring(0, i0);

        return getFileNameWithoutExtension(s);
    }

    static private String getFileSuffix (int n, String ext)
    {
      // A count of 3 with ".xml" gives "(3).xml"; zero or less gives the bare extension.
      return (n > 0 ? "(" + Integer.toString(n) + ")" : "") + ext;
    }

    /**
     * Reads the text between the first character and the last ')', e.g. "12" from "(12).xml".
     * Strings under three characters, or with no ')' past the first position, give 0.
     */
    static private int extractSuffixCount (String s)
    {
       if ((s == null) || (s.length() < 3))
         return 0;

       int i = s.lastIndexOf(')');
       if (i < 1)
         return 0;

       return Shared.positiveNumber(s.substring(1, i));
    }

    /**
     * When no count must be kept and the name with its bare extension is free, the old count is
     * dropped and only the extension is returned. Otherwise a new count is searched, starting
     * above the old count if canKeepCount, else at 2.
     */
    static private String getSuffixForFileName (String na, String s, boolean canKeepCount, TreeSet<String> excl)
    {
       Debug.trace ("FilesUtil getSuffixForFileName fileNameWithoutSuffix " + na +
                    " suffix " + s + " excl count " + excl.size());

       String ext = getExtension(s);

       if (canKeepCount || lowerContains(na + ext, excl))
       {
         int n = suffixCountIncreased(canKeepCount ? extractSuffixCount(s) : 1, na, ext, excl);
         s = getFileSuffix (n, ext);
         Debug.trace("FilesUtil getSuffixForFileName fileNameWithoutSuffix " + na +
                     " suffixNb " + n + " fileSuffix " + s);
       }
       else
       {
         s = ext;
       }

       return s;
    }

    static public String getSuffixForFileName (String na, String s, TreeSet<String> excl)
    {
       return getSuffixForFileName (na, s, false, excl);
    }

    // Nouveau nom si uniquePrefixMode la chaine est déjà uniquement préfixée

    static public String getSuffixedFileName (String oldFileName, boolean uniquePrefixMode, TreeSet<String> excl)
    {
       // Example: "plan.xml" with "plan.xml" in excl splits into "plan" and ".xml". Because
       // "plan.xml" is taken, counts are probed from 2, and "plan(2).xml" is returned if free.
       if (uniquePrefixMode || lowerContains(oldFileName, excl))
       {
           String na = getFileNameWithoutSuffix(oldFileName);
           String oldSuffixCount = oldFileName.substring(na.length());
           String newSuffix = getSuffixForFileName(na, oldSuffixCount, uniquePrefixMode, excl);

           Debug.trace ("FilesUtil getSuffixedFileName oldFileName " + oldFileName + " name " + na +
                        " oldSuffixCount " + oldSuffixCount + " new Suffix " + newSuffix);

           return na + newSuffix;
       }

       Debug.trace ("FilesUtil getSuffixedFileName fileName non modifiée " + oldFileName);
       return oldFileName;
    }

    /**
     * Probes from one above the start, and never below 2, until name + "(n)" + ext is absent from
     * excl. With "plan.xml" and "plan(2).xml" taken and a start of 1, it tests "plan(2).xml", then
     * "plan(3).xml", and returns 3.
     */
    static private int suffixCountIncreased (int lastCountTried, String name, String ext, TreeSet<String> excl)
    {
      for (int i = Math.max(lastCountTried, 1) ;; i++)
      {
        if (!lowerContains(name + getFileSuffix(i+1, ext), excl))
          return i + 1;
      }
    }

    static public boolean lowerEquals (String s1, String s2)
    {
      return s1.toLowerCase().equals(s2.toLowerCase());
    }

    /**
     * Only the probe is lowercased, so the set must already hold lowercase names; a null set
     * contains nothing.
     */
    static public boolean lowerContains (String s, TreeSet<String> coll)
    {
      if (coll == null)
        return false;
      else
        return coll.contains(s.toLowerCase());
    }

    /**
     * A name with no dot, or ending in a dot, is returned whole; null gives "???".
     */
    static private String getFileNameWithoutExtension (String s)
    {
      if (s != null)
      {
        int i = s.lastIndexOf(".");
        if ((i < 0) || (i >= s.length() - 1))
          return s;

         return s.substring(0, i);
      }

      return "???";
    }

    /**
     * Returns the text from the last dot on, "" when there is no dot, and "??" for null.
     */
    static private String getExtension (String s)
    {
       if (s != null)
       {
         int i = s.lastIndexOf(".");
         if (i < 0)
           return "";

        return s.substring(i);
       }

       return "??";
    }

	/**
	 * Internal data types go to app-private internal storage. Other types pick one of three
	 * external directories, and a missing directory yields null, as does any exception after it is
	 * logged.
	 */
	static public FileOutputStream getOutputStream (Context context, int typeFile, String fileName)
	{
      try
      {
	      if (FileDesc.isInternalDataFile (typeFile))
	        return context.openFileOutput (fileName, Context.MODE_PRIVATE);
	      else
	      {
	        File dir = typeFile == 5 ?
	                       TextFile.getOldExtPublicDirectory (context) :
	                       FileDesc.isPrivateFile (typeFile) ?
	                           TextFile.getExtPrivateDirectory (context) :
	                           TextFile.getExtPublicDirectory (context);

	        return (dir == null) ? null : (new TextFile(dir, fileName)).createOutputStream();
	      }
	   }
	   catch (Exception e)
      {
	      Debug.error ("FilesUtil getOutputStream Exception " + e.getLocalizedMessage());
	   }

	   return null;
	}

	static String fileText (String nom, int taille)
	{
	   String s = Shared.setInsecable(nom);
	   // Sizes are shown in thousands of bytes rounded up, with non-breaking spaces: 1500 gives
	   // "(2 kb)" and 1 gives "(1 kb)". A negative size leaves just the name.
	   return (taille < 0) ? s : s + " (" + Integer.toString((taille+999)/1000) + "\u00a0kb)";
	}

	static String lengthText (int taille)
	{
	  return (taille <= 0) ?  null : Integer.toString((taille+999)/1000) + "\u00a0kb";
	}

	/**
	 * For "Alpha", edition 3 and "a.xml" the text is "Alpha-Ed3 (a.xml)", with the first nine
	 * characters "Alpha-Ed3" in bold.
	 */
	static CharSequence getMainFileText (String projName, int projEdition, String fileName)
	{
	  String projText = getProjectExtendedName(projName, projEdition);
	  String finalText = projText + " (" + fileName + ")";
	  SpannableString spannable = new SpannableString(finalText);
	  StyleSpan sstyle = new StyleSpan(Typeface.BOLD);
	  spannable.setSpan (sstyle, 0, projText.length(), 0);
	  return spannable;
	}

	static String getMainFileTitle (FileDesc fdesc)
	{
	  return getProjectExtendedName(fdesc.name, fdesc.edition) +
	          (fdesc.isMppFile() ? ".mpp" : ".xml");
	}

	/**
	 * "Alpha", 3 and "A.xml" give "alpha3a.xml", so comparisons on this text ignore case.
	 */
	static String getMainCompareText (String projName, int projEdition, String fileName)
	{
	  return (projName + projEdition + fileName).toLowerCase();
	}

	static public String getProjectExtendedName (String projName, int projEdition)
	{
	  return projName + "-Ed" + projEdition;
	}

	/**
	 * A null directory, a failed listing or any exception, which is logged, all give null.
	 */
	static public File [] listFiles (File dir)
	{
	   File [] list = null;

	   try
	   {
	     list = (dir == null) ? null : dir.listFiles();
	   }
	   catch (Exception e)
	   {
	      Debug.error("FilesUtil listFiles Exception " + e.getLocalizedMessage());
	      return null;
	   }

	   return list;
	}

	static public String [] listFileNames (File dir)
	{
	   String [] list = null;

	   try
	   {
	     list = (dir == null) ? null : dir.list();
	   }
	   catch (Exception e)
	   {
	      Debug.error("FilesUtil listFileNames Exception " + e.getLocalizedMessage());
	      return null;
	   }

	   return list;
	}

	/**
	 * The returned set is never null: it is empty when the directory or its listing is missing. It
	 * holds lowercase names, as lowerContains requires.
	 */
	static public TreeSet<String> getLoweredPrivateFileNames(Context context)
	{
	    File dataExtDir = TextFile.getExtPrivateDirectory (context);
	    TreeSet<String> excl = new TreeSet<String>();  // meme si dir null

	    if (dataExtDir != null)
	    {
	      String [] list = listFileNames (dataExtDir);

	      if (list != null)
	      {
	         for (String x : list)
	           excl.add(x.toLowerCase());
	      }
	    }

	    return excl;
	}
}
