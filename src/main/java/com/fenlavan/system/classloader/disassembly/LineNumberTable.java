package com.fenlavan.system.classloader.disassembly;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tool to help generate a line number table.
 * By passing in the file as a string
 * and the line number with the pc, all that it remains to be done
 * is to have the appropriate call to write the number table into
 * an attribute after all the methods are complete.
 */
public class LineNumberTable
{

  /**
   * Maps file names to vectors pointing to all the entries in
   * the line table.
   */
  private Hashtable fileHash=new Hashtable();
  
  /**
   * Node for each line table entry.
   */
  class TableNode implements HasCompareTo
  {
    int pc;
    int lineNum;

	  /**
	   * Orders entries by pc alone, so two entries with the same pc compare equal and both are
	   * kept. This entry sorts before anything that is not a TableNode.
	   */
	  public int compareTo(Object other)
	  {
	    if (other instanceof TableNode)
	    {
	      TableNode tother=(TableNode)other;
        if (pc<tother.pc)
          return -1;
        else if (pc==tother.pc)
          return 0;
        return 1;
      }
      return -1;
    }
  }

  /**
   * Wraps a file name so it can go through the same sort as the line entries. compareTo casts its
   * argument, so both sides must be StupidString.
   */
  class StupidString implements HasCompareTo
  {
    public String stupid;

    public StupidString(String in)
    {
      stupid = in;
    }

   public String toString()
    {
      return stupid.toString();
    }

    public int compareTo(Object other)
    {
      return stupid.compareTo(((StupidString)other).stupid);
    }
  }

  /**
   * Maps pc to the line number.
   * Can be written to a PrintStream after all the methods and accompanying filename
   * have been inserted.
   */
  public LineNumberTable()
  {
  }

  /**
   * Appends without checking for duplicates, so one file may hold several entries for the same pc.
   * The put stores the vector only when it was just created; otherwise the same vector is already
   * mapped.
   */
  public void addLineMap(String filename, int pc, int line)
  {
    Vector myv=(Vector)fileHash.get(filename);
    TableNode t=new TableNode();
    if (myv==null)
      myv=new Vector();
    t.pc=pc;
    t.lineNum=line;
    myv.addElement(t);
    fileHash.put(filename,myv);
  }

  /**
   * Shifts only entries whose pc is strictly greater than startpc; the entry at startpc itself
   * stays. A negative offset moves later entries back. An unknown filename changes nothing.
   */
  public void reOffset(String filename, int startpc, int offsetinbytes)
  {
    Vector myv=(Vector)fileHash.get(filename);
    if (myv==null)
      return;//filename wasn't found
    for (int i=0;i<myv.size();i++)
    {
      TableNode myt=(TableNode)myv.elementAt(i);
      if (myt.pc>startpc)
        myt.pc+=offsetinbytes;
    }
  }
   /**
    * Prints files sorted by name. Each file name gets its own line, followed by one "PPPP:line"
    * line per entry, sorted by pc. An empty table writes nothing.
    */
   public void write(OutputStream outStream) {
     PrintStream  out = new PrintStream(outStream);
     StupidString[] files = new StupidString[fileHash.size()];
    Enumeration keys = fileHash.keys();
    if(!keys.hasMoreElements())
      return;
     // The first key is read before the loop and the last one is stored after it, so count ends
     // equal to fileHash.size().
     int count = 0;
     String next = (String)keys.nextElement();
    while(keys.hasMoreElements()) {
      files[count++] = new StupidString(next);
      next = (String)keys.nextElement();
    }
    files[count++] = new StupidString(next);
    sort(files,0,count - 1);
    for(int i = 0; i < count; i++) {
      Vector myv=(Vector)fileHash.get(files[i].stupid);
      HasCompareTo[] entries = new HasCompareTo[myv.size()];
      // Copies into the interface type so sort can take the array.
      System.arraycopy(myv.toArray(),0,entries,0,myv.size());
      sort(entries,0,entries.length - 1);
      out.println(files[i]);
      for(int j = 0; j < entries.length; j++) {
        TableNode myt = (TableNode)entries[j];
        // Only the low 16 bits are printed, e.g. pc 300 prints as "012C".
        out.print(toHex2(myt.pc));
        out.print(":");
        out.println(myt.lineNum);
      }
    }
  }
  /**
   * In-place quicksort of files[start..end] inclusive, ascending by compareTo. The first element
   * is the pivot. Each smaller element is swapped in front of it and the pivot moves one slot
   * right, ending at left. Equal elements stay on the right side.
   */
  private void sort(HasCompareTo[] files, int start, int end) {
    int left = start;
    if(left >= end)
      return;
    HasCompareTo hct = files[left];
    for(int i = start + 1; i <= end; i++) {
      if(hct.compareTo(files[i]) <= 0)
        continue;
      HasCompareTo extra = files[left + 1];
      files[left + 1] = files[left];
      files[left] = extra;
      if(i - left != 1) {
        files[left] = files[i];
        files[i] = extra;
      }
      left++;
    }
    sort(files,start,left - 1);
    sort(files,left + 1,end);
  }


  interface HasCompareTo
  {
    public int compareTo(Object other);
  }

  static byte[]hex="0123456789ABCDEF".getBytes();
 /**
  * Two uppercase hex digits of the low byte, e.g. 0xAB gives "AB".
  */
 static String toHex1(int i) {
    byte[]b=new byte[2];
    b[0]=hex[(i>>4)&0xf];
    b[1]=hex[i&0xf];
    return new String(b);
  }
  /**
   * Four uppercase hex digits of the low 16 bits; higher bits are dropped.
   */
  static String toHex2(int i) {
    byte[]b=new byte[4];
    b[0]=hex[(i>>12)&0xf];
    b[1]=hex[(i>>8)&0xf];
    b[2]=hex[(i>>4)&0xf];
    b[3]=hex[i&0xf];
    return new String(b);
  }
}
