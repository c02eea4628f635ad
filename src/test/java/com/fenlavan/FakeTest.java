/*
 * Builds an image with -fake and checks three things: the sample and FakeMainMaker both ride in
 * it, FakeMainMaker's string constant decodes to a whole wrapper image that names refl_main, and
 * no work files are left behind. A second test shows that without -d the build stops before
 * writing any output.
 */
package com.fenlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class FakeTest
{
   @Test
   public void fakeAddsTheWrapperImageMaker() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      String out = Runs.convert(dir, new String[] { "-fake", "-f", sample, "-o", "out.tini", "-d", Runs.DB });
      assertEquals(out, 0, Runs.exitCode);

      byte[] tini = Runs.read(new File(dir, "out.tini"));
      String text = new String(tini, "ISO-8859-1");
      assertEquals(2, Runs.u16be(tini, 45));
      assertTrue(text.contains("samples.Sample"));
      assertTrue(text.contains("com.fenlavan.slush.util.FakeMainMaker"));

      // the wrapper image is a string of FakeMainMaker's, one character a byte
      int at = text.indexOf("TINI", 4);
      // Searching from 4 skips the outer image's own TINI magic, so this finds the wrapper image
      // inside FakeMainMaker's constant. The two bytes before it give the constant's encoded
      // length, which counts bytes, not characters.
      int length = Runs.u16be(tini, at - 2);
      ByteArrayOutputStream image = new ByteArrayOutputStream();
      for (int i = at; i < at + length; i++)
      {
         int b = tini[i] & 0xff;
         // A byte of 0x80 or more starts a two-byte form: 5 bits come from the lead byte and 6
         // from the next, so C3 BF decodes to 0xFF.
         if (b >= 0x80)
            b = (b & 0x1f) << 6 | (tini[++i] & 0x3f);
         image.write(b);
      }
      byte[] wrapper = image.toByteArray();
      int appLength = Runs.u32le(wrapper, 7);
      // The wrapper is 11 header bytes, then the application, then the 8-byte CRC block.
      assertEquals(wrapper.length, 11 + appLength + 8);
      assertEquals(Runs.crc16(wrapper, 11, appLength), Runs.u16le(wrapper, wrapper.length - 3));
      assertTrue(new String(wrapper, "ISO-8859-1").contains("com.fenlavan.slush.util.refl_main"));

      assertFalse(new File(dir, "fmcf.class").exists());
      assertFalse(new File(dir, "fmcf.tini").exists());
      assertFalse(new File(dir, "slush_fmmkr.class_ext").exists());
   }

   @Test
   public void fakeNeedsADatabase() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      String out = Runs.convert(dir, new String[] { "-fake", "-f", sample, "-o", "out.tini" });

      assertTrue(out, out.contains("You must specify a database with the '-d' switch"));
      assertFalse(new File(dir, "out.tini").exists());
   }
}
