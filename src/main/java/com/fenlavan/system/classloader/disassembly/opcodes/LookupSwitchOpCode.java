package com.fenlavan.system.classloader.disassembly.opcodes;

import com.fenlavan.system.classloader.disassembly.Class_File;

import java.io.ByteArrayOutputStream;

/**
 * lookupswitch is the opcode, then 0 to 3 zero bytes up to a 4-byte boundary, then default, npairs
 * and npairs match/offset pairs.
 */
public class LookupSwitchOpCode extends OpCode
{
  public LookupSwitchOpCode(byte[] raw_bytes, int offset)
  {
    original_index = offset;
    bytecode = raw_bytes[offset];
    // index keeps the opcode position, while offset moves past the opcode to start the padding
    // scan.
    index = offset++;

    // skip to boundary of word
    while((offset & 0003) != 0) offset++;

    // get default & count fields
    int count = Class_File.readU4(raw_bytes, offset + 4);
    // Default and npairs take 4 bytes each and each pair takes 8, so npairs 3 gives 32 bytes.
    int table_size = 8 + count * 8;

    // read arguments
    argument_bytes = new byte[table_size];
    System.arraycopy(raw_bytes, offset, argument_bytes, 0, table_size);
  }


  /**
   * Get the length of this bytecode instruction w/ alignment
   * padding
   */
  public int getLength()
  {
    // Padding follows the current index, not original_index, so moving the instruction can change
    // its length. pad starts at 1 for the opcode byte.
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
    // Must emit the same number of padding bytes that getLength counts.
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

  public int slideByOne()
  {
    // the padding follows the index, so the length changes by +1 or -3
    int length = getLength();
    index--;
    return getLength() - length;
  }
}
