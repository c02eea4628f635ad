package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

/**
 * Opcode with no operands. argument_bytes is empty, so the length is always 1.
 */
public class SingleOpCode extends OpCode
{
  public SingleOpCode(byte[] raw_bytes, int offset)
  {
    original_index = offset;
    bytecode = raw_bytes[offset];
    index = offset;
    argument_bytes = new byte[0];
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
   * Moves the instruction back one byte. Its length does not change.
   */
  public int slideByOne()
  {
    index--;
    return 0;
  }
}
