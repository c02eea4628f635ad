/*
 * Declares java.lang.Thread as a Runnable whose run increments a static counter.
 */
package java.lang;

public class Thread implements Runnable
{
   ThreadGroup group;
   static int count;

   public void run()
   {
      count++;
   }
}
