/**
 * Application whose main creates a Thread and calls run directly, not start.
 */
public class Start
{
   public static void main(String[] args)
   {
      new Thread().run();
   }
}
