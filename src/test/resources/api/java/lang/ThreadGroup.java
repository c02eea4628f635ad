/*
 * Declares java.lang.ThreadGroup with an uncaughtException handler that does nothing.
 */
package java.lang;

public class ThreadGroup
{
   public void uncaughtException(Thread t, Throwable e)
   {
   }
}
