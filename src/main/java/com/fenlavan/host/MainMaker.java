/*
 * Holds two class file templates loaded once from classpath resources in the static initializer.
 * One is written out unchanged. The other is split around a placeholder string constant so that a
 * user's file can be spliced in as that constant. Each writer picks an unused file name in the
 * working directory by prefixing x, writes the bytes and returns the name it chose. The static
 * fields are filled only if the resources are found and readable; otherwise they stay null and the
 * problem is only printed.
 */
package com.fenlavan.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainMaker
{
   // the fake main class file, read from the resources
   static byte[] fakemain_classfile = null;
   
   // the fake main maker before the data section
   static byte[] mainmaker_class_p1 = null;
   
   // the fake main maker after the data section
   static byte[] mainmaker_class_p2 = null;
   
   static
   {
      try
      {
         InputStream    is;   // the input stream
         
         // grab the fake main class file
         is  = ClassLoader.getSystemResourceAsStream("com/fenlavan/slush/util/refl_main.class");
         System.out.println("Got the fake main...");
         if (is != null)
         {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int rc;
            while ((rc = is.read(buf)) != -1)
               baos.write(buf, 0, rc);
               
            // get the real class file
            fakemain_classfile = baos.toByteArray();            
            is.close();
            
         }
         else  // is null
            System.out.println("Resource is null!");
            

         is  = ClassLoader.getSystemResourceAsStream("com/fenlavan/slush/util/FakeMainMaker.class");
         System.out.println("Got the fake main maker...");
         if (is != null)
         {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int rc;
            while ((rc = is.read(buf)) != -1)
               baos.write(buf, 0, rc);
            is.close();
            
            byte[] ba = baos.toByteArray();
            
            // split around the length-prefixed placeholder "KLA"
            for (int i = 0; i < (ba.length-5); i++)
               if ((ba[i+0] == (byte)0) &&      
                   (ba[i+1] == (byte)3) &&     
                   (ba[i+2] == (byte)75) &&    // K
                   (ba[i+3] == (byte)76) &&    // L
                   (ba[i+4] == (byte)65))      // A
               {
                  // The bytes 0x00 0x03 are the big-endian length in front of the three-character
                  // constant. So p1 ends just before that length and p2 starts just after the A,
                  // and writeFakeMaker puts a new length and content between them.
                  mainmaker_class_p1 = new byte[i];
                  System.arraycopy(ba, 0, mainmaker_class_p1, 0, i);
                  
                  mainmaker_class_p2 = new byte[ba.length - 5 - i];
                  System.arraycopy(ba, i+5, mainmaker_class_p2, 0, (ba.length - 5 - i));
                  
                  System.out.println("part 1 length = "+mainmaker_class_p1.length+"  part 2 length = "+mainmaker_class_p2.length);
                  // Setting i past the loop bound stops the scan, so only the first match is used.
                  i = ba.length;               // break out
               }
                  
         }
         else  // is null
            System.out.println("Resource is null!");
               
      }
      catch(IOException ioe)
      {
         System.out.println("Could not read classes in MainMaker.<CLINIT>");
      }
   }
   
   public static String writeClassFile()
   throws IOException
   {
      String fname = "fmcf.class";
      
      File f = new File(fname);
      // Prefixes x until the name is free: fmcf.class, then xfmcf.class, then xxfmcf.class and so
      // on.
      while (f.exists())
      {
         fname = "x"+fname;
         f = new File(fname);
      }
      
      // save fake main class file
      FileOutputStream fos = new FileOutputStream(fname);
      
      fos.write(fakemain_classfile, 0, fakemain_classfile.length);
      
      fos.flush();
      fos.close(); 
      
      return fname;
   }


   public static String writeFakeMaker(File f)
   throws IOException
   {
      String fname = "slush_fmmkr.class_ext";
      
      File fm = new File(fname);
      while (fm.exists())
      {
         fname = "x"+fname;
         fm = new File(fname);
      }
      
      // save fake main maker class file
      FileOutputStream fos = new FileOutputStream(fname);
      
      fos.write(mainmaker_class_p1, 0, mainmaker_class_p1.length);

      // read in their file
      FileInputStream fis = new FileInputStream(f);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      
      int rc = fis.read(buf);
      while (rc != -1)
      {
         baos.write(buf, 0, rc);
         rc = fis.read(buf);
      }
      
      fis.close();
      
      byte[] ba = baos.toByteArray();
      
      ba = toUTF8Bytes(ba);
      
      int len = ba.length;
      
      // The spliced constant gets a two-byte big-endian length taken after conversion, because
      // encoding can make the data longer. A file holding abc yields 00 03 61 62 63.
      fos.write( (len >> 8) & 0xff );
      fos.write( len & 0xff );
      
      fos.write(ba);
      
      
      fos.write(mainmaker_class_p2, 0 ,mainmaker_class_p2.length);

      fos.flush();
      fos.close();
      
      return fname;
   }
   
   /**
    * Encodes each byte as one character in the class file form of UTF-8. Values 1 to 127 stay
    * single bytes, while 0 and 128 to 255 take two bytes each, so the output never contains a zero
    * byte.
    */
   static byte[] toUTF8Bytes(byte[] b)
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      for (int i = 0; i < b.length; i++)
      {
         int c = b[i] & 0xff;

         // 1..127 fit in a single byte
         if ((c != 0) && (c <= 127))
            baos.write(c);
         else                       // in the high end so need 2 bytes
         {
            // For example, for 0xE9 the top two bits give 0xC0|3 = 0xC3 and the low six bits give
            // 0x80|0x29 = 0xA9; 0 becomes 0xC0 0x80.
            baos.write( 0xC0 | ((c >> 6) & 0x1f) );        // compose the first part
            baos.write( 0x80 | (c & 0x3f) );               // now the second part
         }
      }   
  
      return baos.toByteArray();
   }   
}
