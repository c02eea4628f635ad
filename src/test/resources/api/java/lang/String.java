/*
 * Declares a final java.lang.String whose length is its char array's length.
 */
package java.lang;

public final class String
{
   char[] value;

   public int length()
   {
      return value.length;
   }
}
