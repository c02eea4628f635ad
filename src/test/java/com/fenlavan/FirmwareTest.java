/*
 * Compiles a small java.lang with javac and builds firmware files from it with -r. It checks the
 * equates, the native method table, the ROM bytes and the name database, then uses that database
 * for an application build. A second test patches two flash images at different target addresses
 * with -post and checks the patch bytes, the recomputed CRCs and the table of original bytes.
 */
package com.fenlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * -r, the firmware build over a whole API, and -post, the patched pair of flash images.
 */
public class FirmwareTest
{
   @Test
   public void firmwareFilesFromATinyApi() throws Exception
   {
      File dir = Runs.newDir();
      File api = new File(Runs.TEST_CLASSES, "api");
      List args = new ArrayList();
      // --patch-module lets the test's java/lang sources compile as part of java.base.
      // -XDstringConcat=inline keeps string concatenation as plain method calls instead of
      // invokedynamic.
      args.add("--patch-module");
      args.add("java.base=" + api);
      args.add("-XDstringConcat=inline");
      args.add("-d");
      args.add(dir.getPath());
      File[] sources = new File(api, "java/lang").listFiles();
      for (int i = 0; i < sources.length; i++)
         args.add(sources[i].getPath());
      args.add(new File(Runs.TEST_CLASSES, "app/Start.java").getPath());
      JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
      assertEquals(0, javac.run(null, null, null, (String[])args.toArray(new String[0])));

      // -ver 0102 shows up in three places: as the two ROMAPIVersion equates, as the word at 16 of
      // the later application image, and in the database's first line.
      String out = Runs.convert(dir, new String[] { "-r", "-f", "java", "-ver", "0102" });
      assertEquals(out, 0, Runs.exitCode);

      String apiequ = text(dir, "apiequ.inc");
      assertTrue(apiequ, apiequ.contains("ROMAPIVersion1 equ 001H\nROMAPIVersion2 equ 002H\n"));
      assertTrue(apiequ, apiequ.matches("(?s).*\njava_lang_Throwable +equ    001H\njava_lang_Error +equ    002H\n.*"));
      assertTrue(apiequ, apiequ.contains("ThrowableCount equ 2\n"));
      String[] classes = { "Object", "String", "Throwable", "Error", "Thread", "Runnable", "ThreadGroup" };
      for (int i = 0; i < classes.length; i++)
      {
         // Each class's CNUM in the console output must equal its _CLASSNUM equate. substring(1,
         // 5) skips the value's first character and reads four hex digits, so a value written
         // 08001H gives 0x8001.
         Matcher m = Pattern.compile("Class java/lang/" + classes[i] + ", size \\d+, CNUM (\\w+),").matcher(out);
         assertTrue(out, m.find());
         String number = equate(apiequ, "java_lang_" + classes[i] + "_CLASSNUM");
         assertEquals(Integer.parseInt(m.group(1), 16), Integer.parseInt(number.substring(1, 5), 16));
      }
      assertEquals("002H", equate(apiequ, "THREAD_RUN_METHODNUMBER"));
      assertEquals("002H", equate(apiequ, "THREADGROUP_UNCAUGHTEXCEPTION_METHODNUMBER"));
      assertEquals("000H", equate(apiequ, "THREAD_THREADGROUP_FIELDNUMBER"));

      assertEquals("; Native Method table externs\nextrn code (Native_hashCode)\n\n"
                   + "; Native Method Jump Table\nNM_ADDRS:\nDT Native_hashCode\n", text(dir, "natoffs.inc"));

      // Object's method table and code as DB lines: <init> is a lone return
      String bytes = text(dir, "apibytes.inc");
      assertTrue(bytes, bytes.startsWith("\r\n\r\nROM_API_Start:\r\n\r\n"));
      assertTrue(bytes, bytes.contains("; java/lang/Object.<init>:()V\r\nDB 000H, 000H, 001H, 000H, 001H, 0B1H, 000H\r\n"));
      String db = text(dir, "widget.tinidb");
      assertTrue(db, db.startsWith("TINI ROM API Name Database Version:0102\nNativeMethods\n hashCode:()I:0000\r\n"));

      // the database serves an application build over the same classes
      out = Runs.convert(dir, new String[] { "-f", "Start.class", "-o", "start.tini", "-d", "widget.tinidb" });
      assertEquals(out, 0, Runs.exitCode);
      byte[] tini = Runs.read(new File(dir, "start.tini"));
      assertEquals(0x0102, Runs.u16be(tini, 16));
      assertEquals(0x8000, Runs.u16le(tini, 32));
   }

   private static String text(File dir, String name) throws Exception
   {
      return new String(Runs.read(new File(dir, name)));
   }

   /**
    * Appending a space means a name that is a prefix of a longer one matches only its own line.
    * The result is that line's last word, e.g. 002H, and a name that is not in the file makes
    * substring throw.
    */
   private static String equate(String file, String name)
   {
      String line = file.substring(file.indexOf(name + " "));
      line = line.substring(0, line.indexOf('\n'));
      return line.substring(line.lastIndexOf(' ') + 1);
   }

   @Test
   public void postPatchesBothImages() throws Exception
   {
      File dir = Runs.newDir();
      Runs.samples(dir, new String[] { "Sample", "Other", "User", "Plain", "Primes" });
      Runs.convert(dir, new String[] { "-f", "samples", "-o", "a.tbin", "-d", Runs.DB, "-m", "samples.Sample", "-l" });
      Runs.convert(dir, new String[] { "-f", "samples", "-o", "b.tbin", "-d", Runs.DB, "-m", "samples.Sample", "-l", "-t", "70110" });
      byte[] a = Runs.read(new File(dir, "a.tbin"));
      byte[] b = Runs.read(new File(dir, "b.tbin"));
      // Image a must reach address 0x555. Its data starts at 0x100, so that is offset 0x455 after
      // the 5-byte header, plus 2 CRC bytes.
      assertTrue(a.length > 5 + 0x455 + 2);

      String out = Runs.convert(dir, new String[] { "-post", "a.tbin", "b.tbin", "-o", "out.tbin" });
      assertEquals(out, 0, Runs.exitCode);
      byte[] post = Runs.read(new File(dir, "out.tbin"));
      // -post writes both patched images back to back, so the output is exactly as long as the two
      // inputs together.
      assertEquals(a.length + b.length, post.length);

      // each image is one segment: 0x70100 in a, 0x70110 in b
      int[] starts = { 0, a.length };
      int[] firstAddress = { 0x100, 0x110 };
      for (int k = 0; k < 2; k++)
      {
         int at = starts[k];
         assertEquals(firstAddress[k], Runs.u16le(post, at));
         // The header keeps the length minus one. The CRC after the data must match the bytes as
         // patched.
         int length = Runs.u16le(post, at + 3) + 1;
         assertEquals(Runs.crc16(post, at + 5, length), Runs.u16le(post, at + 5 + length));
         // Both segments hold 0x55 at 0x2AA and 0xA0 at 0x555; each is found by subtracting the
         // segment's first address.
         assertEquals(0x55, post[at + 5 + 0x2AA - firstAddress[k]] & 0xff);
         assertEquals(0xA0, post[at + 5 + 0x555 - firstAddress[k]] & 0xff);
      }

      // the flag, then the original bytes at 0x2AA and 0x555 of each segment
      int table = 5 + TINIConvertor.POKE_TABLE;
      // POKE_TABLE is an offset into image a's data, so the 5 skips a's segment header. The
      // original bytes are read from the unpatched a and b.
      assertEquals(1, post[table]);
      assertEquals(a[5 + 0x2AA - 0x100], post[table + 1]);
      assertEquals(a[5 + 0x555 - 0x100], post[table + 2]);
      assertEquals(b[5 + 0x2AA - 0x110], post[table + 3]);
      assertEquals(b[5 + 0x555 - 0x110], post[table + 4]);
   }
}
