/**
 * Passes its arguments on to com.fenlavan.TINIConvertor.
 */
public class TINIConvertor
{
   /**
    * Forwards all arguments unchanged, and anything the delegate throws leaves main.
    */
   public static void main(String[] args) throws Throwable
   {
      com.fenlavan.TINIConvertor.main(args);
   }   
}
