package com.fenlavan.slush.util;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the wrapper application's converted image out on the board. MainMaker.writeFakeMaker
 * puts the image, one character a byte, in place of the "KLA" placeholder.
 */
public class FakeMainMaker
{
   /**
    * Writes the image, one byte per character, to the file named.
    */
   public static void makeFakeMain(String filename) throws IOException
   {
      // MainMaker.writeFakeMaker replaces this literal, so it has to stay exactly "KLA".
      String image = "KLA";
      FileOutputStream out = new FileOutputStream(filename);

      // write(int) keeps only the low 8 bits, so each character comes through whole only below
      // 256.
      for (int i = 0; i < image.length(); i++)
         out.write(image.charAt(i));

      out.close();
   }
}
