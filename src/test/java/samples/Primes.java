package samples;

/**
 * A larger class, so that images built with it reach past bank offset 0x555.
 */
public class Primes
{
   /**
    * Each element is stored by its own code in the static initializer, which is what makes this
    * class large.
    */
   static int[] PRIMES =
   {
      2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71,
      73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173
   };
}
