/*
 * Tests CodeAttribute on a method body written by hand around Sample's constant pool. Shrinking
 * turns getstatic #5 into a two-byte form and iload 2 and aload 3 into one-byte forms. Branch
 * offsets, switch padding and targets, the exception range and the line table must then follow the
 * moved instructions. Other tests check that a switch slid back one byte reports its change of
 * padding, and that translating an index mapped to -1 throws. CodeAttribute keeps static counters
 * and a static lint stream, so the first test reads differences and searches with contains.
 */
package com.fenlavan.system.classloader.disassembly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

import com.fenlavan.system.classloader.disassembly.opcodes.LookupSwitchOpCode;
import com.fenlavan.system.classloader.disassembly.opcodes.TableSwitchOpCode;

public class CodeAttributeTest
{
   /**
    * A method's code laid out by hand; the comments give the old pc, then the new one.
    */
   static final int[] CODE =
   {
      0xb2, 0x00, 0x05,                // 0 -> 0:   getstatic #5      -> d2 05
      0x15, 0x02,                      // 3 -> 2:   iload 2           -> iload_2
      0x99, 0x00, 0x36,                // 5 -> 3:   ifeq L4
      0x00,                            // 8 -> 6:   nop
      0xaa, 0x00, 0x00,                // 9 -> 7:   tableswitch, padding 2 -> 0
      0x00, 0x00, 0x00, 0x32,          //           default L4
      0x00, 0x00, 0x00, 0x00,          //           low 0
      0x00, 0x00, 0x00, 0x01,          //           high 1
      0x00, 0x00, 0x00, 0x2b,          //           0: L1
      0x00, 0x00, 0x00, 0x2d,          //           1: L2
      0xab, 0x00, 0x00, 0x00,          // 32 -> 28: lookupswitch
      0x00, 0x00, 0x00, 0x18,          //           default L3
      0x00, 0x00, 0x00, 0x01,          //           one pair
      0x00, 0x00, 0x00, 0x05,          //           5: L4
      0x00, 0x00, 0x00, 0x1b,
      0x19, 0x03,                      // 52 -> 48: L1: aload 3       -> aload_3
      0x36, 0x05,                      // 54 -> 49: L2: istore 5
      0xa7, 0xff, 0xc8,                // 56 -> 51: L3: goto 0
      0xb1                             // 59 -> 54: L4: return
   };

   /**
    * The shrunk code, with every offset recomputed from new pcs: ifeq at 3 to return at 54 gives
    * 51 (0x33), and goto at 51 back to 0 gives -51 (0xffcd).
    */
   static final int[] EXPECTED =
   {
      0xd2, 0x05,
      0x1c,
      0x99, 0x00, 0x33,
      0x00,
      0xaa,
      0x00, 0x00, 0x00, 0x2f,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x01,
      0x00, 0x00, 0x00, 0x29,
      0x00, 0x00, 0x00, 0x2a,
      0xab, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x17,
      0x00, 0x00, 0x00, 0x01,
      0x00, 0x00, 0x00, 0x05,
      0x00, 0x00, 0x00, 0x1a,
      0x2d,
      0x36, 0x05,
      0xa7, 0xff, 0xcd,
      0xb1
   };

   @Test
   public void shrinkingKeepsEveryTargetOnItsInstruction() throws Throwable
   {
      Class_File parent = sampleClass();
      CodeAttribute code = new CodeAttribute(attribute(parent), 0, parent, "probe:()V");
      // These are static totals that every conversion adds to, so only the change made by this
      // call is asserted.
      int savings = CodeAttribute.savings;
      int locals = CodeAttribute.local_optimizations;

      code.eliminateConstantPoolWaste();

      assertArrayEquals(bytes(EXPECTED), code.code);
      assertEquals(EXPECTED.length, code.code_length);
      assertEquals(1, CodeAttribute.savings - savings);
      assertEquals(2, CodeAttribute.local_optimizations - locals);

      // the exception range 3..56, handled at 59, moves with its instructions
      assertArrayEquals(new byte[] { 0, 2, 0, 51, 0, 54, 0, 0 }, code.exception_table);
      assertEquals(null, code.exception_names[0]);
      // EXPECTED holds 55 bytes, so the size is 5 + 55 + 1 + 8 = 69.
      assertEquals(5 + EXPECTED.length + 1 + 8, code.getTINIEntrySize());

      // The old pcs 0, 52 and 59 show up as the new pcs 0000, 0030 and 0036; removing \r lets the
      // check pass with either line separator.
      ByteArrayOutputStream lint = new ByteArrayOutputStream();
      CodeAttribute.lint.write(lint);
      assertTrue(lint.toString(), lint.toString().replace("\r", "").contains(
         "samples/Sample.probe:()V\n0000:10\n0030:20\n0036:30\n"));
   }

   @Test
   public void slidingASwitchBackReportsItsChangeOfPadding()
   {
      // the tableswitch at 9 has 2 padding bytes and the lookupswitch at 32 has 3
      assertEquals(1, new TableSwitchOpCode(bytes(CODE), 9).slideByOne());
      // slideByOne gives the new padding minus the old: the tableswitch moved to 8 needs 3 bytes
      // (3 - 2 = 1), and the lookupswitch moved to 31 needs none (0 - 3 = -3).
      assertEquals(-3, new LookupSwitchOpCode(bytes(CODE), 32).slideByOne());
   }

   @Test
   public void anIndexWithNoTINIEntryThrows() throws Throwable
   {
      Class_File parent = sampleClass();
      CodeAttribute code = new CodeAttribute(attribute(parent), 0, parent, "lost:()V");
      // Every index maps to 1 except 5, the one used by the getstatic at pc 0 of CODE, so
      // translation must fail there.
      int[] table = new int[16];
      java.util.Arrays.fill(table, 1);
      table[5] = -1;

      try
      {
         code.translateConstantPoolReferences(table);
         fail("translated an index that maps to -1");
      }
      catch (RuntimeException e)
      {
         // The message must name the method and show the failing index with a space on each side.
         assertTrue(e.getMessage(), e.getMessage().contains("samples/Sample.lost:()V"));
         assertTrue(e.getMessage(), e.getMessage().contains(" 5 "));
      }
   }

   private static Class_File sampleClass() throws Throwable
   {
      Class_File parent = new Class_File(new FileInputStream(new File("target/test-classes/samples/Sample.class")));
      parent.initialize();
      return parent;
   }

   /**
    * A Code attribute around CODE: one catch-all range and a LineNumberTable with lines at the
    * old pcs 0, 52 and 59.
    */
   private static byte[] attribute(Class_File parent) throws Exception
   {
      // Finds the Utf8 entry (tag 1) in Sample's pool that holds LineNumberTable;
      // constant_pool_indexes[i - 1] gives the offset of entry i, and the value stays -1 if there
      // is none.
      int lineTableName = -1;
      for (int i = 1; i < parent.constant_pool_count; i++)
         if ((parent.classfile[parent.constant_pool_indexes[i - 1]] == 1)
             && parent.readUTF8(i).equals("LineNumberTable"))
            lineTableName = i;

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Code attribute layout: name index and length left zero, max_stack 3, max_locals 6, then
      // the four-byte code length written as two u2 values.
      u2(out, 0);
      out.write(new byte[4]);
      u2(out, 3);
      u2(out, 6);
      u2(out, 0);
      u2(out, CODE.length);
      out.write(bytes(CODE));
      // One exception entry: start 3, end 56, handler 59, catch type 0.
      u2(out, 1);
      out.write(new byte[] { 0, 3, 0, 56, 0, 59, 0, 0 });
      // One attribute, a LineNumberTable of 14 bytes: 2 for the count plus 3 entries of 4.
      u2(out, 1);
      u2(out, lineTableName);
      out.write(new byte[] { 0, 0, 0, 14 });
      u2(out, 3);
      u2(out, 0);
      u2(out, 10);
      u2(out, 52);
      u2(out, 20);
      u2(out, 59);
      u2(out, 30);
      return out.toByteArray();
   }

   private static void u2(ByteArrayOutputStream out, int value)
   {
      // Big-endian, and write(int) keeps only the low byte, so 300 gives 1 then 44.
      out.write(value >> 8);
      out.write(value);
   }

   private static byte[] bytes(int[] values)
   {
      byte[] b = new byte[values.length];
      // The cast keeps the low 8 bits, so 0xff becomes -1.
      for (int i = 0; i < values.length; i++)
         b[i] = (byte)values[i];
      return b;
   }
}
