package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

/**
 * Opcode followed by exactly one operand byte; raw_bytes must extend to offset + 1.
 */
public class OpCode1 extends OpCode
{
  public OpCode1(byte[] raw_bytes, int offset)
  {
    original_index = offset;
    bytecode = raw_bytes[offset];
    index = offset;
    argument_bytes = new byte[1];
    argument_bytes[0] = raw_bytes[offset + 1]; 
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
   * Moves the instruction back one byte. With no alignment padding, its length stays 2.
   */
  public int slideByOne()
  {
    index--;
    return 0;
  }
}
