package samples;

/**
 * Uses Sample's class: found as a dependency, or read from Sample's name database.
 */
public class User
{
   public int use()
   {
      // Uses both an instance method and a static field of Sample.
      return new Sample().twice(Sample.counter);
   }
}
