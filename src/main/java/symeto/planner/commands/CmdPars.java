/*
 * Immutable triple of index, number and text that can be stored in a Bundle through Parcelable.
 */
package symeto.planner.commands;

import android.os.Parcel;
import android.os.Parcelable;

import symeto.planner.common.Shared;

/*
* Paramètres d'une commande : index, nombre et texte.
*/
public class CmdPars implements Parcelable
{
   public final int index;
   public final int number;
   public final String text;

   CmdPars(int index, int number, String text)
   {
      this.index = index;
      this.number = number;
      this.text = text;
   }

   @Override
   public boolean equals(Object o)
   {
      if(o instanceof CmdPars)
      {
         CmdPars dl = (CmdPars)o;
         // Equal only when all three fields match, with text compared through Shared.equals.
         return (index == dl.index) && (number == dl.number) && Shared.equals(text, dl.text);
      }
      return false;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      // The write order must match the read order in CmdPars(Parcel): index, number, then text.
      out.writeInt(index);
      out.writeInt(number);
      out.writeString(text);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   private CmdPars(Parcel in)
   {
      index = in.readInt();
      number = in.readInt();
      text = in.readString();
   }

   /**
    * Used by Parcel to rebuild single instances and arrays.
    */
   public static final Parcelable.Creator<CmdPars> CREATOR
           = new Parcelable.Creator<CmdPars>()
   {
      public CmdPars createFromParcel(Parcel in)
      {
         return new CmdPars(in);
      }

      public CmdPars[] newArray(int size)
      {
         return new CmdPars[size];
      }
   };
}
