/*
 * Declares java.lang.Error as an empty subclass of Throwable.
 */
package java.lang;

public class Error extends Throwable
{
}
