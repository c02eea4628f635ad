/*
 * Command-line entry point that takes an input hex file and an output path, builds the whole TBIN
 * image in memory through TbinInputStream, then copies it to the output file.
 */
import java.io.FileOutputStream;

/**
 * Convert a hex file into a TBIN
 */
public class Hex2TBIN
{
      public static void main(String[] argv)
      throws Exception
   {
      if (argv.length != 2)
      {
         System.out.println("USAGE: java Hex2TBIN INPUTFILENAME OUTPUTFILENAME\r\n");
         System.out.println("Converts a hex file into a tbin for loading through");
         System.out.println("TINI's bootloader.");
         return;
      }
      
      TbinInputStream tis = new TbinInputStream(argv[0]);
      
      FileOutputStream fos = new FileOutputStream(argv[1]);

      byte[] buf = new byte[1024];
      // read returns -1 once the in-memory image is used up, which ends the copy.
      int rc = tis.read(buf);
      while (rc != -1)
      {
         fos.write(buf, 0, rc);
         rc = tis.read(buf);       
      }
      
      fos.close();
      tis.close();
         
   }
}
