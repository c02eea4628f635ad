package com.fenlavan.system.classloader.disassembly.opcodes;

import com.fenlavan.system.classloader.disassembly.Class_File;

import java.io.ByteArrayOutputStream;

/**
 * tableswitch is the opcode, then 0 to 3 zero bytes up to a 4-byte boundary, then default, low,
 * high and high - low + 1 jump offsets.
 */
public class TableSwitchOpCode extends OpCode
{
  public TableSwitchOpCode(byte[] raw_bytes, int offset)
  {
    original_index = offset;
    bytecode = raw_bytes[offset];
    index = offset++;

    // skip to boundary of word
    while((offset & 0003) != 0) offset++;

    // get default, low, & high fields
    int low = Class_File.readU4(raw_bytes, offset + 4);
    int high = Class_File.readU4(raw_bytes, offset + 8);
    // Default, low and high take 12 bytes and each offset takes 4, so low 0 and high 2 give 24
    // bytes.
    int table_size = 12 + (high - low + 1) * 4;

    // read arguments
    argument_bytes = new byte[table_size];
    System.arraycopy(raw_bytes, offset, argument_bytes, 0, table_size);
  }


 /**
  * Writes this opcode instruction to output stream
  * and returns the number of bytes written.
  */
  public int writeBytes(ByteArrayOutputStream baos)
  {
    baos.write(bytecode);

    int offset = index;
    int pad = 1;

    // bunch of padding
    offset++;
    // Writes as many zero bytes as getLength counts, so the written length matches.
    while((offset & 0003) != 0)
    {
      offset++;
      baos.write(0);
      pad++;
    }

    // arguments
    baos.write(argument_bytes, 0, argument_bytes.length);

    return pad + argument_bytes.length;
  }


  /**
   * Get the length of this bytecode instruction w/ alignment
   * padding
   */
  public int getLength()
  {
    // Padding depends on the current index, not original_index. For example, index 5 gives 2
    // padding bytes, so pad is 3 with the opcode.
    int offset = index;
    int pad = 1;

    // adjust for alignment padding after bytecode instruction
    offset++;
    while((offset & 0003) != 0)
    {
      offset++;
      pad++;
    }

    return pad + argument_bytes.length;
  }
  
  public int slideByOne()
  {
    // the padding follows the index, so the length changes by +1 or -3
    int length = getLength();
    index--;
    return getLength() - length;
  }
}
