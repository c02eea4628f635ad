package samples;

/**
 * An application for the converter's tests: a static field, an instance method, a loop, a switch,
 * a try/catch and a println.
 */
public class Sample
{
   static int counter;

   int twice(int value)
   {
      return value * 2;
   }

   public static void main(String[] args)
   {
      Sample sample = new Sample();

      // Starting from 0, counter becomes 0, -1, 4, then 5.
      for (int i = 0; i < 4; i++)
      {
         switch (i)
         {
            case 0: counter += sample.twice(i); break;
            case 1: counter -= 1; break;
            case 2: counter += 5; break;
            default: counter++;
         }
      }

      try
      {
         // With counter at 5 this always throws, so the output is "big" then "done".
         if (counter > 1)
            throw new RuntimeException("big");
      }
      catch (RuntimeException e)
      {
         System.out.println(e.getMessage());
      }

      System.out.println("done");
   }
}
