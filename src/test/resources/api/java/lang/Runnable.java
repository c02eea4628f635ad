/*
 * Declares java.lang.Runnable with its single abstract run method.
 */
package java.lang;

public interface Runnable
{
   void run();
}
