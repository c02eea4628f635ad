package samples;

/**
 * A class with no main method at all.
 */
public class Plain
{
   /**
    * One field and no declared methods, not even main.
    */
   int value;
}
