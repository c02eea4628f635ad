/*
 * Declares java.lang.Object with a constructor, a native hashCode and a toString returning null.
 */
package java.lang;

public class Object
{
   public Object()
   {
   }

   public native int hashCode();

   public String toString()
   {
      return null;
   }
}
