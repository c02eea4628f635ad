package com.fenlavan;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ApplicationBuildTest
{
   @Test
   public void buildsAnApplicationImage() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");

      String out = Runs.convert(dir, new String[] { "-f", sample, "-o", "app.tini", "-d", Runs.DB });
      // Passing out as the message makes a failure show the converter's output.
      assertEquals(out, 0, Runs.exitCode);

      byte[] tini = Runs.read(new File(dir, "app.tini"));
      assertEquals("TINI", new String(tini, 0, 4, "US-ASCII"));

      // the application runs from byte 11 up to the CRC block: tag 02, length 2, CRC, FF
      int length = Runs.u32le(tini, 7);
      assertEquals(tini.length - 8, 11 + length);
      assertEquals(0xFF, tini[11 + length - 1] & 0xFF);
      assertEquals(0x02, tini[11 + length]);
      // The CRC covers exactly the length bytes of the application, the FF included, and is stored
      // little-endian 3 bytes from the end.
      assertEquals(Runs.crc16(tini, 11, length), Runs.u16le(tini, tini.length - 3));

      // API version from the database, main class number, an empty user native method table,
      // then the class blob with one class
      assertEquals(0x0101, Runs.u16be(tini, 16));
      assertEquals(0x8000, Runs.u16le(tini, 32));
      assertEquals(0x08, tini[34]);
      assertEquals(1, Runs.u32le(tini, 35));
      assertEquals(0x07, tini[40]);
      assertEquals(1, Runs.u16be(tini, 45));
   }
}
