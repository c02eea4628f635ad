package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

/**
 * Opcode followed by exactly three operand bytes; raw_bytes must extend to offset + 3.
 */
public class OpCode3 extends OpCode
{
  public OpCode3(byte[] raw_bytes, int offset)
  {
    original_index = offset;
    bytecode = raw_bytes[offset];
    index = offset;
    argument_bytes = new byte[3];
    argument_bytes[0] = raw_bytes[offset + 1]; 
    argument_bytes[1] = raw_bytes[offset + 2]; 
    argument_bytes[2] = raw_bytes[offset + 3]; 
  }


 /**
  * Writes this opcode instruction to output stream
  * and returns the number of bytes written.
  */
  public int writeBytes(ByteArrayOutputStream baos)
  {
    baos.write(bytecode);
    baos.write(argument_bytes, 0, argument_bytes.length);
    return 1 + argument_bytes.length;
  }

  /**
   * Get the length of this bytecode instruction
   */
  public int getLength()
  {
    return 1 + argument_bytes.length;
  }
  
  /**
   * Moves the instruction back one byte. With no alignment padding, its length stays 4.
   */
  public int slideByOne()
  {
    index--;
    return 0;
  }
}
