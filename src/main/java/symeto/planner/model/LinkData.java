/*
 * Holds an immutable key and two values, ordered by key, then value1, then value2. equals and
 * hashCode use the same three fields, so a LinkData works in sorted and hashed collections alike.
 */
package symeto.planner.model;

import java.io.Serializable;

/* Donnees d'un lien: une cle et deux valeurs,
   ordonnees par cle puis par valeurs
*/
public class LinkData implements Comparable<LinkData>, Serializable, Cloneable
{
   public final int key;
   final int value1;
   final int value2;

   /**
    * The constructor is package-private, so only code in the model package can create instances.
    */
   LinkData(int k, int v1, int v2)
   {
      key = k;
      value1 = v1;
      value2 = v2;
   }

   @Override
   public boolean equals(Object o)
   {
      if ((o instanceof LinkData))
      {
         LinkData autre = (LinkData) o;
         return (key == autre.key && value1 == autre.value1 && value2 == autre.value2);
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      // Equal triples always give equal hashes.
      return (key * 31 + value1) * 31 + value2;
   }

   @Override
   public int compareTo(LinkData autre)
   {
      // Compares key first and falls back to the values only on ties. For example, (1,5,0) against
      // (1,3,9) ties on key, then value1 gives 2, so it sorts after.
      int diff = key - autre.key;
      if (diff == 0)
         diff = value1 - autre.value1;
      if (diff == 0)
         diff = value2 - autre.value2;
      return diff;
   }

}
