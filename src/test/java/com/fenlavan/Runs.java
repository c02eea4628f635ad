package com.fenlavan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the built programs as users do: a child java process on target/classes, in a working
 * directory of the test's own, since the converter keeps its state in statics and writes some
 * files under fixed names.
 */
public class Runs
{
   /**
    * Absolute, because the child process runs in its own directory, where relative paths would
    * miss these.
    */
   public static final File CLASSES = new File("target/classes").getAbsoluteFile();
   public static final File TEST_CLASSES = new File("target/test-classes").getAbsoluteFile();
   public static final String DB = new File("stubs/tini.db").getAbsolutePath();

   /** exit code of the last run */
   public static int exitCode;

   /**
    * A fresh directory on every call, so statics and fixed file names never carry over between
    * runs; nothing here deletes it.
    */
   public static File newDir() throws IOException
   {
      return Files.createTempDirectory("tini").toFile();
   }

   /**
    * Copies target/test-classes/samples/NAME.class to DIR/samples/NAME.class and returns that
    * path relative to DIR.
    */
   public static String sample(File dir, String name) throws IOException
   {
      File to = new File(dir, "samples/" + name + ".class");
      to.getParentFile().mkdirs();
      write(to, read(new File(TEST_CLASSES, "samples/" + name + ".class")));
      // Relative to DIR, which is the child's working directory.
      return "samples/" + name + ".class";
   }

   /** Copies each of the NAMES samples into DIR, as sample does. */
   public static void samples(File dir, String[] names) throws IOException
   {
      for (int i = 0; i < names.length; i++)
         sample(dir, names[i]);
   }

   /**
    * Runs MAIN with ARGS in DIR on the built classes, with EXTRA on the class path, and returns
    * what it printed.
    */
   public static String run(File dir, String extra, String main, String[] args) throws Exception
   {
      List command = new ArrayList();
      command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
      command.add("-cp");
      // A null EXTRA leaves only the built classes on the class path.
      command.add(CLASSES.getPath() + (extra == null ? "" : File.pathSeparator + extra));
      command.add(main);
      for (int i = 0; i < args.length; i++)
         command.add(args[i]);

      ProcessBuilder pb = new ProcessBuilder(command);
      pb.directory(dir);
      // Merging stderr into stdout lets one read drain both, so the child cannot block on a full,
      // unread stderr pipe.
      pb.redirectErrorStream(true);
      Process p = pb.start();
      // Read all output before waiting; waiting first could block a child that has filled its
      // pipe.
      String out = new String(readAll(p.getInputStream()));
      exitCode = p.waitFor();
      return out;
   }

   /** Runs the converter with ARGS in DIR. */
   public static String convert(File dir, String[] args) throws Exception
   {
      return run(dir, null, "com.fenlavan.TINIConvertor", args);
   }

   public static byte[] read(File f) throws IOException
   {
      InputStream in = new FileInputStream(f);
      byte[] b = readAll(in);
      in.close();
      return b;
   }

   public static void write(File f, byte[] b) throws IOException
   {
      FileOutputStream out = new FileOutputStream(f);
      out.write(b);
      out.close();
   }

   private static byte[] readAll(InputStream in) throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) != -1)
         baos.write(buf, 0, n);
      return baos.toByteArray();
   }

   /** CRC-16 (polynomial 0x8005, reflected, start 0), worked out bit by bit. */
   public static int crc16(byte[] b, int offset, int length)
   {
      // 0xA001 is 0x8005 bit-reversed. An empty range returns 0, and the single byte 0x01 gives
      // 0xC0C1.
      int crc = 0;
      for (int i = offset; i < offset + length; i++)
      {
         crc ^= b[i] & 0xff;
         for (int k = 0; k < 8; k++)
            crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
      }
      return crc;
   }

   public static int u16le(byte[] b, int at)
   {
      // Masking stops sign extension: bytes 0x34, 0x12 give 0x1234, not a negative value.
      return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
   }

   public static int u32le(byte[] b, int at)
   {
      // The top bit lands in the sign, so bytes ff ff ff ff give -1.
      return u16le(b, at) | u16le(b, at + 2) << 16;
   }

   public static int u16be(byte[] b, int at)
   {
      return (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
   }
}
