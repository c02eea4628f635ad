/*
 * Feeds small Intel hex files to Hex2TBIN and checks three things: the TBIN bytes it writes, its
 * usage message, and its refusal of segment and start address records.
 */
package com.fenlavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class Hex2TBINTest
{
   @Test
   public void convertsTwoSegmentsWithTheirCRCs() throws Exception
   {
      File dir = Runs.newDir();
      // Four bytes at 0x0010, then a type 04 record raising the upper address to 0x0001, then
      // three bytes at 0, then end of file.
      String hex = ":0400100001020304E2\n"
                 + ":020000040001F9\n"
                 + ":03000000AABBCCCC\n"
                 + ":00000001FF\n";
      Runs.write(new File(dir, "in.hex"), hex.getBytes());

      Runs.run(dir, null, "Hex2TBIN", new String[] { "in.hex", "out.tbin" });

      // Each segment header is a 3-byte address, low byte first, then a 2-byte length minus one:
      // 0x13 means 20 bytes, covering 0 to 0x13.
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      // segment 0: bytes 0 to 0x13, the first 16 of them never written
      expected.write(new byte[] { 0, 0, 0, 0x13, 0 });
      expected.write(new byte[16]);
      // Each segment ends with its CRC, low byte first. The second segment starts at 0x010000 and
      // its length field 2 means 3 bytes.
      expected.write(new byte[] { 1, 2, 3, 4, (byte)0xA1, 0x0F });
      // segment 1, after the extended linear address record
      expected.write(new byte[] { 0, 0, 1, 2, 0, (byte)0xAA, (byte)0xBB, (byte)0xCC, 0x52, (byte)0x85 });

      assertArrayEquals(expected.toByteArray(), Runs.read(new File(dir, "out.tbin")));
   }

   @Test
   public void wrongArgumentCountPrintsTheUsage() throws Exception
   {
      String out = Runs.run(Runs.newDir(), null, "Hex2TBIN", new String[] { "only.hex" });

      assertTrue(out, out.startsWith("USAGE: java Hex2TBIN INPUTFILENAME OUTPUTFILENAME"));
   }

   @Test
   public void segmentAndStartRecordsAreRefused() throws Exception
   {
      File dir = Runs.newDir();
      // Record types 02, 03 and 05, each written ahead of an end record.
      String[] records = { ":020000021000EC", ":0400000300001000E9", ":0400000500001000E7" };
      String[] messages = { "an extended segment", "a start extended segment", "a linear segment" };
      for (int i = 0; i < records.length; i++)
      {
         Runs.write(new File(dir, "in.hex"), (records[i] + "\n:00000001FF\n").getBytes());
         String out = Runs.run(dir, null, "Hex2TBIN", new String[] { "in.hex", "out.tbin" });
         assertTrue(out, out.contains("I don't know how to handle " + messages[i]));
      }
   }
}
