/*
 * Runs the converter with one option or error case at a time against the sample classes and reads
 * back what it writes: .tini, .tbin and .dyn images, databases, the line table, the statistics
 * page and the console text. The helpers walk the .tini layout of an image with no native library
 * block. The class count sits at 45, a 4-byte length at 41 leads to the KrackTable tag, and the
 * trash heap block follows that.
 */
package com.fenlavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * The converter's build options, each run as a user runs it.
 */
public class OptionsTest
{
   private static String[] args(String line)
   {
      // Every space starts a new argument, and DB is replaced wherever it appears, so "-d
      // DB,sample.db" becomes Runs.DB followed by ",sample.db".
      return line.replace("DB", Runs.DB).split(" ");
   }

   /** the class count of a .tini image with no native libraries */
   private static int classCount(byte[] tini)
   {
      return Runs.u16be(tini, 45);
   }

   /** offset of the KrackTable tag in a .tini image with no native libraries */
   private static int krackTable(byte[] tini)
   {
      // The little-endian length at 41 counts the bytes from 45 on, so adding it lands on the tag
      // after the class blob.
      return 45 + Runs.u32le(tini, 41);
   }

   /** the length of the trash heap block that follows the KrackTable */
   private static int trashHeapSize(byte[] tini)
   {
      int at = krackTable(tini);
      // Skips the KrackTable's tag, its 4-byte length and its body, then checks for the 0x0E tag
      // and returns that block's length.
      at += 5 + Runs.u32le(tini, at + 1);
      assertEquals(0x0E, tini[at]);
      return Runs.u32le(tini, at + 1);
   }

   private static boolean contains(byte[] image, int[] sequence)
   {
      // On a mismatch, the labelled continue moves the search to the next start. Values in
      // sequence are 0 to 255 and are compared with masked bytes. An empty sequence always
      // matches.
      search:
      for (int i = 0; i + sequence.length <= image.length; i++)
      {
         for (int k = 0; k < sequence.length; k++)
            if ((image[i + k] & 0xff) != sequence[k])
               continue search;
         return true;
      }
      return false;
   }

   @Test
   public void flashFormatIsCutAtBankBoundaries() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      Runs.convert(dir, args("-f " + sample + " -o app.tini -d DB"));
      byte[] tini = Runs.read(new File(dir, "app.tini"));
      // -l with -t 6FF80 builds a loadable image that starts 0x80 bytes below a 64 KB bank
      // boundary.
      Runs.convert(dir, args("-f " + sample + " -o app.tbin -d DB -l -t 6FF80"));
      byte[] tbin = Runs.read(new File(dir, "app.tbin"));

      ByteArrayOutputStream data = new ByteArrayOutputStream();
      int at = 0;
      int expectedAddress = 0x6FF80;
      int segments = 0;
      while (at < tbin.length)
      {
         // The address is the 16-bit word at 0, with the third byte as bits 16 to 23.
         int address = Runs.u16le(tbin, at) | (tbin[at + 2] & 0xff) << 16;
         int length = Runs.u16le(tbin, at + 3) + 1;
         assertEquals(expectedAddress, address);
         // No segment may run past the end of its 64 KB bank, and each must start where the one
         // before ended.
         assertTrue((address & 0xffff) + length <= 0x10000);
         assertEquals(Runs.crc16(tbin, at + 5, length), Runs.u16le(tbin, at + 5 + length));
         data.write(tbin, at + 5, length);
         expectedAddress += length;
         at += 5 + length + 2;
         segments++;
      }
      // 0x6FF80 leaves 0x80 bytes before 0x70000, so the first segment is 0x80 long and the rest
      // fits in a second one.
      assertEquals(2, segments);
      assertEquals(0x80, Runs.u16le(tbin, 3) + 1);
      // Joined together, the segments' data equals the .tini image byte for byte.
      assertArrayEquals(tini, data.toByteArray());
   }

   @Test
   public void databaseIsReadBackByADynamicBuild() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      // -b writes the class, field and method numbers given to the sample into sample.db.
      Runs.convert(dir, args("-f " + sample + " -o app.tini -d DB -b sample.db"));
      String db = new String(Runs.read(new File(dir, "sample.db")));
      // The sample is class 8000, its static field counter is 0000 and its method twice is 0001.
      assertTrue(db, db.contains("Class\n samples/Sample:java/lang/Object:8000\n"));
      assertTrue(db, db.contains("StaticFields\n counter:I:0000\n"));
      assertTrue(db, db.contains(" twice:(I)I:0001:00\n"));

      // With the class file deleted, User's build can learn Sample only from sample.db, which is
      // listed after Runs.DB with a comma. -dyn numbers User from C000.
      new File(dir, sample).delete();
      String user = Runs.sample(dir, "User");
      String out = Runs.convert(dir, args("-f " + user + " -o user.dyn -d DB," + "sample.db -dyn -b user.db"));
      assertEquals(out, 0, Runs.exitCode);
      assertTrue(out, out.contains("Class samples/User, size 108, CNUM c000"));
      String userDb = new String(Runs.read(new File(dir, "user.db")));
      assertTrue(userDb, userDb.contains(" samples/User:java/lang/Object:C000\n"));
   }

   @Test
   public void aMethodNamedLikeAGrandparentsPrivateOneGetsASlotOfItsOwn() throws Exception
   {
      File dir = Runs.newDir();
      Runs.samples(dir, new String[] { "Slots", "Slots$Grand", "Slots$Parent", "Slots$Child" });
      Runs.convert(dir, args("-f samples -o app.tini -d DB -b slots.db"));
      String db = new String(Runs.read(new File(dir, "slots.db")));
      // a and m end up with different method numbers, 0001 and 0002.
      assertTrue(db, db.contains(" a:()V:0001:00\n"));
      assertTrue(db, db.contains(" m:()V:0002:00\n"));
   }

   @Test
   public void dynamicImageAndItsDefaultDatabase() throws Exception
   {
      File dir = Runs.newDir();
      File classes = new File(dir, "classes");
      Runs.sample(classes, "Sample");
      Runs.sample(classes, "User");
      // Without -b, a dynamic build writes its database beside the image as app.dyn.db. User is
      // numbered C000 and Sample C001.
      String out = Runs.convert(dir, args("-f classes -o app.dyn -d DB -dyn"));
      assertEquals(out, 0, Runs.exitCode);
      String db = new String(Runs.read(new File(dir, "app.dyn.db")));
      assertTrue(db, db.contains(" samples/User:java/lang/Object:C000\n"));
      assertTrue(db, db.contains(" samples/Sample:java/lang/Object:C001\n"));

      // class count, sizes and classes; trash heap sizes and heaps; dependency lists
      byte[] dyn = Runs.read(new File(dir, "app.dyn"));
      // The class count is the big-endian word at 2, and the two classes' sizes are the words at 6
      // and 10. The first class's number sits at 14.
      assertEquals(2, Runs.u16be(dyn, 2));
      int[] sizes = { Runs.u16be(dyn, 6), Runs.u16be(dyn, 10) };
      assertEquals(0xC000, Runs.u16be(dyn, 12 + 2));
      // After the 12-byte header and both classes comes an 8-byte block; its words at 2 and 6 give
      // the two trash heaps' sizes.
      int at = 12 + sizes[0] + sizes[1];
      int heaps = Runs.u16be(dyn, at + 2) + Runs.u16be(dyn, at + 6);
      at += 8;
      // Each heap entry is a length byte followed by that many bytes. Stepping over them must land
      // exactly at the end of both heaps, and from there the dependency lists run to the end of
      // the file.
      for (int end = at + heaps; at < end; at += (dyn[at] & 0xff) + 1)
         ;
      assertEquals(12 + sizes[0] + sizes[1] + 8 + heaps, at);
      // User depends on Sample; Sample on no dynamic class
      assertArrayEquals(new byte[] { 0, 0, 0, 1, (byte)0xC0, 1, 0, 0, 0, 0 },
                        java.util.Arrays.copyOfRange(dyn, at, dyn.length));

      // Rerunning fails with exit code 1 because app.dyn.db from the first run is still there.
      out = Runs.convert(dir, args("-f classes -o app.dyn -d DB -dyn"));
      assertEquals(1, Runs.exitCode);
      assertTrue(out, out.contains("The default file for the output database already exists"));
   }

   @Test
   public void lineTableOfTheConvertedMethods() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      Runs.convert(dir, args("-f " + sample + " -o app.tini -d DB -lint lines.txt"));

      // Carriage returns are dropped so the check holds whatever line end the file uses. Each
      // method's name line is followed by its pairs of code offset and source line.
      String lint = new String(Runs.read(new File(dir, "lines.txt"))).replace("\r", "");
      assertTrue(lint, lint.startsWith("samples/Sample.<init>:()V\n0000:7\nsamples/Sample.main:([Ljava/lang/String;)V\n0000:18\n0007:20\n000E:22\n"));
      assertTrue(lint, lint.endsWith("samples/Sample.twice:(I)I\n0000:13\n"));
   }

   @Test
   public void nativeLibraryBlock() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      new File(dir, "libs").mkdir();
      Runs.write(new File(dir, "libs/x.lib"), "NATIVECODE".getBytes());
      // -n takes source#name, so x.lib is packed under the name native.tlib.
      Runs.convert(dir, args("-f " + sample + " -o app.tini -d DB -n libs/x.lib#lib/native.tlib"));

      byte[] tini = Runs.read(new File(dir, "app.tini"));
      ByteArrayOutputStream block = new ByteArrayOutputStream();
      // The 32 after tag 0x09 counts what follows its 5-byte header: 5 + 11 for the name, 5 + 10
      // for the code, and the closing 0xFF. The 11 and 10 are the lengths of native.tlib and
      // NATIVECODE.
      block.write(new byte[] { 0x09, 32, 0, 0, 0, 0x0A, 11, 0, 0, 0 });
      block.write("native.tlib".getBytes());
      block.write(new byte[] { 0x0B, 10, 0, 0, 0 });
      block.write("NATIVECODE".getBytes());
      block.write(0xFF);
      assertArrayEquals(block.toByteArray(), java.util.Arrays.copyOfRange(tini, 11, 11 + block.size()));
      assertEquals(0x05, tini[11 + block.size()]);

      // An empty name on either side of # is refused, and neither bad build leaves bad.tini
      // behind.
      String out = Runs.convert(dir, args("-f " + sample + " -o bad.tini -d DB -n #x.lib"));
      assertTrue(out, out.contains("Invalid native file name: #x.lib"));
      out = Runs.convert(dir, args("-f " + sample + " -o bad.tini -d DB -n x.lib#"));
      assertTrue(out, out.contains("Invalid native file name: x.lib#"));
      assertFalse(new File(dir, "bad.tini").exists());
   }

   @Test
   public void directoryJarAndDependencySearch() throws Exception
   {
      File dir = Runs.newDir();
      Runs.sample(new File(dir, "tree"), "Sample");
      Runs.sample(new File(dir, "tree/sub"), "Other");
      // Other sits in tree/sub, so a count of two shows the directory is searched below its top
      // level.
      String out = Runs.convert(dir, args("-f tree -o dir.tini -d DB -m samples.Sample"));
      assertEquals(out, 2, classCount(Runs.read(new File(dir, "dir.tini"))));

      File jar = new File(dir, "app.jar");
      JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
      String[] names = { "Sample", "User" };
      for (int i = 0; i < names.length; i++)
      {
         jos.putNextEntry(new ZipEntry("samples/" + names[i] + ".class"));
         jos.write(Runs.read(new File(Runs.TEST_CLASSES, "samples/" + names[i] + ".class")));
      }
      jos.close();
      // A jar with two class entries yields two classes.
      out = Runs.convert(dir, args("-f app.jar -o jar.tini -d DB"));
      assertEquals(out, 2, classCount(Runs.read(new File(dir, "jar.tini"))));

      // User needs Sample, which is neither named nor in the working directory
      File deps = new File(dir, "deps");
      Runs.sample(deps, "Sample");
      File work = new File(dir, "work");
      String user = Runs.sample(work, "User");
      // -path ../deps finds Sample, which is numbered 8001 after User's 8000.
      out = Runs.convert(work, args("-f " + user + " -o path.tini -d DB -path ../deps"));
      assertTrue(out, out.contains("Class samples/Sample, size 294, CNUM 8001"));
      // With -i, Sample is found again when deps is passed as the second argument of Runs.run.
      out = Runs.run(work, deps.getPath(), "com.fenlavan.TINIConvertor", args("-f " + user + " -o cp.tini -d DB -i"));
      assertTrue(out, out.contains("Class samples/Sample, size 294, CNUM 8001"));
      // Without -path or -i, the build cannot find Sample and says so.
      out = Runs.convert(work, args("-f " + user + " -o none.tini -d DB"));
      assertTrue(out, out.contains("Could not find the class samples/Sample"));
   }

   @Test
   public void mainClassIsChosenWithM() throws Exception
   {
      File dir = Runs.newDir();
      Runs.sample(dir, "Sample");
      Runs.sample(dir, "Other");
      Runs.convert(dir, args("-f samples -o other.tini -d DB -m samples.Other"));
      byte[] tini = Runs.read(new File(dir, "other.tini"));
      // The main class number sits little-endian at 32. Class numbers stay 8000 and 8001 whichever
      // class -m picks.
      assertEquals(0x8001, Runs.u16le(tini, 32));
      Runs.convert(dir, args("-f samples -o sample.tini -d DB -m samples.Sample"));
      assertEquals(0x8000, Runs.u16le(Runs.read(new File(dir, "sample.tini")), 32));
   }

   @Test
   public void lessReflectionMakesSmallerImages() throws Exception
   {
      File dir = Runs.newDir();
      Runs.sample(dir, "Sample");
      Runs.sample(dir, "Other");
      Runs.convert(dir, args("-f samples -o full.tini -d DB -m samples.Other"));
      // -noreflect with -ref samples.Other and -opttrashheap each give a smaller image and trash
      // heap than the full build. The -noreflect trash heap is still not empty.
      Runs.convert(dir, args("-f samples -o some.tini -d DB -m samples.Other -noreflect -ref samples.Other"));
      Runs.convert(dir, args("-f samples -o opt.tini -d DB -m samples.Other -opttrashheap"));
      byte[] full = Runs.read(new File(dir, "full.tini"));
      byte[] some = Runs.read(new File(dir, "some.tini"));
      byte[] opt = Runs.read(new File(dir, "opt.tini"));

      assertTrue(some.length < full.length);
      assertTrue(trashHeapSize(some) < trashHeapSize(full));
      assertTrue(trashHeapSize(some) > 0);
      assertTrue(opt.length < full.length);
      assertTrue(trashHeapSize(opt) < trashHeapSize(full));
   }

   @Test
   public void noOptimizeKeepsTheCodeAsWritten() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      Runs.convert(dir, args("-f " + sample + " -o short.tini -d DB"));
      Runs.convert(dir, args("-f " + sample + " -o long.tini -d DB -nooptimize"));
      byte[] shortForms = Runs.read(new File(dir, "short.tini"));
      byte[] asWritten = Runs.read(new File(dir, "long.tini"));

      // new #2; dup; invokespecial #3 (pool indexes translated)
      assertTrue(contains(asWritten, new int[] { 0xbb, 0, 2, 0x59, 0xb7, 0, 3 }));
      // invokespecial is 0xb7. The default build turns it into 0xd7 (0xb7 + 0x20) with a one-byte
      // index because its high index byte is 0. new (0xbb) keeps both index bytes in both builds,
      // since only 0xb2 to 0xb8 are shortened.
      assertTrue(contains(shortForms, new int[] { 0xbb, 0, 2, 0x59, 0xd7, 3 }));
      assertFalse(contains(asWritten, new int[] { 0xbb, 0, 2, 0x59, 0xd7, 3 }));
      // The -nooptimize image is longer by the bytes those rewrites save.
      assertTrue(asWritten.length > shortForms.length);
   }

   @Test
   public void verboseOutputAndStatistics() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      String out = Runs.convert(dir, args("-f " + sample + " -o app.tini -d DB -v"));
      assertTrue(out, out.contains("Using target address 70100"));
      assertTrue(out, out.contains("Main class is 8000"));
      // 18 counts the get, put and invoke instructions that dropped a zero high index byte.
      assertTrue(out, out.contains("Total savings in 0-bytes in invokes, gets, puts: 18"));

      // -v also writes stats.html. The raw opcode table must hold a nonzero count, and the class
      // size 294 agrees with the size the converter prints.
      String stats = new String(Runs.read(new File(dir, "stats.html")));
      String counts = stats.substring(stats.indexOf("<h1>Raw OpCode Counts</h1>"), stats.indexOf("<h1>Class Sizes</h1>"));
      assertTrue(counts, counts.matches("(?s).*<td>[1-9][0-9]*</td>.*"));
      assertTrue(stats, stats.contains("<tr><td>samples/Sample</td><td>294</td>"));
   }

   @Test
   public void argumentErrors() throws Exception
   {
      File dir = Runs.newDir();
      String sample = Runs.sample(dir, "Sample");
      String out = Runs.convert(dir, args("-ver 12G4 -f " + sample + " -d DB"));
      assertTrue(out, out.contains("This is an invalid number for the API version : 12G4"));
      out = Runs.convert(dir, args("-o app.tini -d DB"));
      assertTrue(out, out.contains("No input files/directories specified!"));
      out = Runs.convert(dir, args("-f " + sample + " -d DB -bogus"));
      assertTrue(out, out.contains("Unknown command line argument: -bogus"));
      // a trailing switch stops the parsing, and the build goes on with the default output
      out = Runs.convert(dir, args("-f " + sample + " -d DB -o"));
      assertTrue(out, out.contains("Invalid command line parameters."));
      assertTrue(new File(dir, "foo.tini").exists());
      out = Runs.convert(dir, args("-f " + sample + " -r -dyn"));
      assertTrue(out, out.contains("You can't build the ROM as dynamic"));
      out = Runs.convert(dir, args("-f " + sample + " -r -d DB"));
      assertTrue(out, out.contains("You cannot build a ROM image and depend on classes from a database!"));
      out = Runs.convert(dir, args("-f " + sample + " -l -r"));
      assertTrue(out, out.contains("you can't specify a file to be loadable as the ROM API and as the flash application!"));
      // Only the last run's exit code is checked.
      assertEquals(1, Runs.exitCode);
   }

   @Test
   public void mainClassErrors() throws Exception
   {
      File dir = Runs.newDir();
      String plain = Runs.sample(dir, "Plain");
      String notStatic = Runs.sample(dir, "NotStatic");
      // Plain has no main and NotStatic has only an instance main. With -m the class must be named
      // in full, so "Plain" is not found, and none of these runs leaves app.tini.
      String out = Runs.convert(dir, args("-f " + plain + " -o app.tini -d DB"));
      assertTrue(out, out.contains("Could not find a class with a 'main' entry point."));
      out = Runs.convert(dir, args("-f " + notStatic + " -o app.tini -d DB"));
      assertTrue(out, out.contains("Could not find 'public static void main' anywhere, but I found a 'public void main'."));
      out = Runs.convert(dir, args("-f " + plain + " -o app.tini -d DB -m samples.Plain"));
      assertTrue(out, out.contains("Could not find 'public static void main' in class samples.Plain"));
      out = Runs.convert(dir, args("-f " + plain + " -o app.tini -d DB -m Plain"));
      assertTrue(out, out.contains("Could not find the class with main: Plain.  Make sure to use a full class name"));
      assertEquals(1, Runs.exitCode);
      assertFalse(new File(dir, "app.tini").exists());
   }

   @Test
   public void krackTableFindsEveryClassByItsNameHash() throws Exception
   {
      File dir = Runs.newDir();
      String[] names = { "Sample", "Other", "User", "Plain" };
      Runs.samples(dir, names);
      String out = Runs.convert(dir, args("-f samples -o app.tini -d DB -m samples.Sample"));

      byte[] tini = Runs.read(new File(dir, "app.tini"));
      int at = krackTable(tini);
      assertEquals(0x0D, tini[at]);
      // The byte after the tag and its 4-byte length gives how many class numbers each row holds.
      // A 256-byte index by hash follows, then the rows.
      int collisionSize = tini[at + 5];
      int rows = at + 6 + 256;
      boolean[] used = new boolean[256];
      for (int i = 0; i < names.length; i++)
      {
         String line = out.substring(out.indexOf("Class samples/" + names[i] + ","));
         // The CNUM is read from the console output between "CNUM " and ", TH".
         int number = Integer.parseInt(line.substring(line.indexOf("CNUM ") + 5, line.indexOf(", TH")), 16);
         // The hash is h * 33 + byte over the dotted name, kept to 8 bits: for "ab", 97 * 33 + 98
         // = 3299, and 3299 & 0xff = 227.
         int hash = 0;
         byte[] name = ("samples." + names[i]).getBytes();
         for (int k = 0; k < name.length; k++)
            hash = hash * 33 + (name[k] & 0xff);
         hash &= 0xff;
         used[hash] = true;

         int row = tini[at + 6 + hash] & 0xff;
         boolean found = false;
         // The class number must appear somewhere in its hash's row of 2-byte big-endian slots.
         for (int k = 0; k < collisionSize; k++)
            found |= Runs.u16be(tini, rows + (row * collisionSize + k) * 2) == number;
         assertTrue(names[i], found);
      }
      // A hash that no class uses must index -1, which is 0xFF read as a signed byte.
      for (int hash = 0; hash < 256; hash++)
         if (!used[hash])
            assertEquals(-1, tini[at + 6 + hash]);
   }

   @Test
   public void usagePages() throws Exception
   {
      File dir = Runs.newDir();
      // With no arguments, the short usage page prints without the -ver line. The argument dallas
      // prints the page with the firmware switches.
      String out = Runs.convert(dir, new String[0]);
      assertTrue(out, out.contains("USAGE: TINIConvetor -f <filename/directory/zipname>"));
      assertTrue(out, out.contains("-opttrashheap  Remove duplicate strings"));
      assertFalse(out, out.contains("-ver   [ARG]"));

      out = Runs.convert(dir, new String[] { "dallas" });
      assertTrue(out, out.contains("-r             Build files needed to make firmware"));
      assertTrue(out, out.contains("-offs  [ARG]   Rename output file 'apioffs.inc'"));
   }
}
