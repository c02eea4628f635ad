/*
 * Gathers counts over decoded opcode arrays and per-class figures into static tables, then renders
 * them as one HTML report. analyzeMethod is called once per method with its OpCode array and bumps
 * opcode, successor-pair, zero-first-argument and local-slot counters. addClassEntry appends one
 * row per class across five parallel vectors. printStatistics reads all of this shared static
 * state, so it belongs after the analysis calls. reset clears the 256-wide counters between runs
 * but leaves the class vectors and branch_waste as they are.
 */
package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

public class Statistics
{
  /**
   * Each counter array has 256 slots, one per unsigned byte value, so any bytecode masked with
   * 0xff indexes it directly; printTable relies on this length.
   */
  public static int[] opcode_counts = new int[256];
  /**
   * Row is the opcode, column is the next non-null opcode after it in the same method.
   */
  public static int[][] opcode_follow_counts = new int[256][256];
  static int[] zero_byte_waste = new int[256];
  /**
   * Load and store arrays are indexed by the unsigned first argument byte, tallying how often each
   * slot number appears.
   */
  static int[] iload_index = new int[256];
  static int[] lload_index = new int[256];
  static int[] fload_index = new int[256];
  static int[] dload_index = new int[256];
  static int[] aload_index = new int[256];
  static int[] istore_index = new int[256];
  static int[] lstore_index = new int[256];
  static int[] fstore_index = new int[256];
  static int[] dstore_index = new int[256];
  static int[] astore_index = new int[256];
  /**
   * Only printed, to standard output, by printStatistics; nothing in this class changes it.
   */
  public static int compound = 0;
  static int branch_waste = 0;

  public static void reset()
  {
    // New arrays are allocated rather than zeroed, so array references callers took earlier keep
    // the old counts.
    compound = 0;
    opcode_counts = new int[256];
    opcode_follow_counts = new int[256][256];
    zero_byte_waste = new int[256];
    iload_index = new int[256];
    lload_index = new int[256];
    fload_index = new int[256];
    dload_index = new int[256];
    aload_index = new int[256];
    istore_index = new int[256];
    lstore_index = new int[256];
    fstore_index = new int[256];
    dstore_index = new int[256];
    astore_index = new int[256];
  }

  public static void analyzeMethod(OpCode[] ops)
  {
    for(int i = 0; i < ops.length; i++) {

      OpCode current = ops[i];

      // Null entries are skipped, both here and when finding a successor, so gaps in the array add
      // no counts.
      if(current == null)
        continue;

      // Masking turns the signed byte into 0..255; without it, bytes above 0x7f would give
      // negative indices.
      int bytecode = current.bytecode & 0xff;

      // Each case value routes the masked first argument byte into the array its name pairs with,
      // and any other bytecode only reaches the general counts below. Each listed case reads
      // argument_bytes[0], so it needs at least one argument byte.
      switch(bytecode) {
      case 0x15: iload_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x16: lload_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x17: fload_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x18: dload_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x19: aload_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x36: istore_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x37: lstore_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x38: fstore_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x39: dstore_index[current.argument_bytes[0] & 255]++;
        break;
      case 0x3a: astore_index[current.argument_bytes[0] & 255]++;
        break;
      }

      opcode_counts[bytecode]++;
      
      // Setting j to ops.length ends the scan after the first non-null successor, so each opcode
      // adds at most one pair. For example, ops {A, null, B} adds one to [A][B], and the last
      // opcode adds none.
      for(int j = i + 1; j < ops.length; j++ ) {
        if(ops[j] == null)
          continue;
        int following = ops[j].bytecode & 0xff;
        opcode_follow_counts[bytecode][following]++;
        j = ops.length;
      }
      // Counts, per opcode, the instructions whose first argument byte is zero.
      if(current.argument_bytes.length > 0 && 
         current.argument_bytes[0] == 0)
        zero_byte_waste[bytecode]++;
    }
  }

  public static void printStatistics(OutputStream os)
  {
    // This line goes to standard output, not to os.
    System.out.println("Compound Statements I made (at a 1-byte savings each): " + compound);
    try {
      // The writer wraps os and is flushed but never closed, so the caller keeps ownership of the
      // stream. Any exception in the sections below is caught after a message on standard output,
      // so the output may stop partway.
      PrintWriter writer = new PrintWriter(os);
      writer.println("<a href=\"#classsize\">Sort By: Class Sizes</a><br>");
    writer.println("<a href=\"#static\">Sort By: Static Variable Count</a><br>");
    writer.println("<a href=\"#instance\">Sort By: Instance Variable Count</a><br>");
    writer.println("<a href=\"#method\">Sort By: Method Count</a><br>");
    writer.println("<a href=\"#load\">LOAD/STORE usage</a><br>");
    writer.println("<a href=\"#bc\">Byte Code Craziness</a><br>");

    writer.println("<h1>Zero Byte Wastage</h1>");
      printTable(writer,zero_byte_waste);

      writer.println("<h1>Raw OpCode Counts</h1>");
      printTable(writer,opcode_counts);
      writer.println("<a name=\"classsize\"></a>");
      writer.println("<h1>Class Sizes</h1>");
      printClassList(writer,sortBy(classSizes));
      writer.println("<a name=\"static\"></a>");
      writer.println("<h1>Static Variable Counts</h1>");
      printClassList(writer,sortBy(staticCounts));
      writer.println("<a name=\"instance\"></a>");
      writer.println("<h1>Instance Variable Counts</h1>");
      printClassList(writer,sortBy(instanceCounts));
      writer.println("<a name=\"method\"></a>");
      writer.println("<h1>Method Counts</h1>");
      printClassList(writer,sortBy(methodCounts));
      writer.println("<a name=\"load\"></a>");

      writer.println("<h1>ILOAD Usage</h1>");
      printTable(writer,iload_index);

      writer.println("<h1>LLOAD Usage</h1>");
      printTable(writer,lload_index);

      writer.println("<h1>FLOAD Usage</h1>");
      printTable(writer,fload_index);

      writer.println("<h1>DLOAD Usage</h1>");
      printTable(writer,dload_index);

      writer.println("<h1>ALOAD Usage</h1>");
      printTable(writer,aload_index);

      writer.println("<h1>Istore Usage</h1>");
      printTable(writer,istore_index);

      writer.println("<h1>Lstore Usage</h1>");
      printTable(writer,lstore_index);

      writer.println("<h1>Fstore Usage</h1>");
      printTable(writer,fstore_index);

      writer.println("<h1>Dstore Usage</h1>");
      printTable(writer,dstore_index);

      writer.println("<h1>Astore Usage</h1>");
      printTable(writer,astore_index);

      writer.println("<a name=\"bc\"></a>");

      // Only opcodes with some successor count over 100 get a section, which keeps the report to
      // frequent pairs.
      for(int i = 0; i < 256; i++) {
        if(tableHasLargeValue(opcode_follow_counts[i])) {
          writer.println("<h1>ByteCode 0x" + Integer.toHexString(i) + " Followed by...</h1>");
          printTable(writer,opcode_follow_counts[i]);
        }
      }
      writer.flush();
    } catch(Exception e) {
      System.out.println("Could not print statistics");
    }
  }
  public static boolean tableHasLargeValue(int[] table)
  {
    for(int i = 0; i < table.length; i++) {
      if(table[i] > 100)
        return true;
    }
    return false;
  }
  static void printTable(PrintWriter os, int[] counts) throws Exception
  {
    // Lays counts out as 16 rows by 16 columns, with row i holding indices i*16 to i*16+15, so the
    // array needs at least 256 entries. A value of 300 at index 0x2A lands in row 2x, column xA,
    // and is shown in bold since it is over 100.
    os.println("<table border=1><tr>" +
               "<td> Address </td><td> x0 </td><td> x1 </td><td> x2 </td><td> x3 </td><td> x4 </td><td> x5 </td>" +
               "<td> x6 </td><td> x7 </td><td> x8 </td><td> x9 </td><td> xA </td><td> xB </td><td> xC </td>" +
               "<td> xD </td><td> xE </td><td> xF </td></tr>");
    for(int i = 0; i < 16; i++) {
      os.print("<tr><td>" + Integer.toHexString(i) + "x</td>");
      for(int j = 0; j < 16; j++) {
        os.print("<td>");
        int value = counts[i * 16 + j];
        if(value > 100)
          os.print("<b>");
        os.print(value);
        if(value > 100)
          os.print("</b>");
        os.print("</td>");
      }
      os.println("</tr>");
    }
    os.print("</table>");
  }
  /**
   * Five parallel vectors: position k in each holds one class's name and figures, added together
   * by addClassEntry. printClassList reads all five at the same index.
   */
  static Vector classNames = new Vector();
  static Vector classSizes = new Vector();
  static Vector staticCounts = new Vector();
  static Vector instanceCounts = new Vector();
  static Vector methodCounts = new Vector();
  
  static void printClassList(PrintWriter os, int[] indices)
  {
    os.println("<table border=1><tr><td> Class Name </td><td> Class Size </td><td> Static Count </td>" +
               "<td> Instance Count </td><td> Method Count </td></tr>");
    for(int i = 0; i < indices.length; i++) {
      String name = (String)classNames.elementAt(indices[i]);
      int size = ((Integer)classSizes.elementAt(indices[i])).intValue();
      int sc = ((Integer)staticCounts.elementAt(indices[i])).intValue();
      int ic = ((Integer)instanceCounts.elementAt(indices[i])).intValue();
      int mc = ((Integer)methodCounts.elementAt(indices[i])).intValue();
      os.println("<tr><td>" + name + "</td><td>" + size + "</td><td>" + sc +
                 "</td><td>" + ic +"</td><td>" + mc + "</td></tr>");
    }
    os.println("</table>");
  }
    
  public static void addClassEntry(String name, int size, int sc, int ic, int mc)
  {
    classNames.addElement(name);
    classSizes.addElement(new Integer(size));
    staticCounts.addElement(new Integer(sc));
    instanceCounts.addElement(new Integer(ic));
    methodCounts.addElement(new Integer(mc));
  }
  private static int[] sortBy(Vector v)
  {
    // Selection by repeated maximum: each pass picks the largest unused value, giving indices in
    // descending order, and the strict greater-than keeps the lowest index on ties. Values [5, 9,
    // 5] give [1, 0, 2]. Cost grows with the square of the class count.
    int[] retmap = new int[classNames.size()];
    boolean[] used = new boolean[retmap.length];
    for(int i = 0; i < retmap.length; i++) {
      // max starts at -1, so only values of 0 or more can be picked.
      int max = -1;
      int maxindex = -1;
      for(int j = 0; j < retmap.length; j++) {
        if(used[j])
          continue;
        int value = ((Integer)v.elementAt(j)).intValue();
        if(value > max) {
          max = value;
          maxindex = j;
        }
      }
      if(max == -1 || maxindex == -1) {
        System.out.println("Problem with the sort!");
      }
      retmap[i] = maxindex;
      used[maxindex] = true;
    }
    return retmap;
  }
}
