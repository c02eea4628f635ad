/*
 * Declares java.lang.Throwable holding only a package-private message field.
 */
package java.lang;

public class Throwable
{
   String message;
}
