package samples;

/**
 * Has a main method that is not static.
 */
public class NotStatic
{
   /**
    * An instance method, so under Java's rules it cannot serve as an entry point.
    */
   public void main(String[] args)
   {
   }
}
