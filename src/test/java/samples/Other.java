package samples;

/**
 * A second application with a static main, for choosing the main class with -m.
 */
public class Other
{
   public static void main(String[] args)
   {
      // The printed word shows which main actually ran.
      System.out.println("other");
   }
}
