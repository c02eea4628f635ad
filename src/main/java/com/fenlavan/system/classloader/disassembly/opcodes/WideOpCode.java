package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

/**
 * The wide prefix together with the instruction it widens, kept in argument_bytes.
 */
public class WideOpCode extends OpCode
{
  public WideOpCode(byte[] raw_bytes, int offset)
  {
    original_index = offset;
    bytecode = raw_bytes[offset];
    index = offset;
    
    int args = 0;

    // After wide, iinc (0x84) carries a 2-byte index and a 2-byte constant, while other opcodes
    // carry only a 2-byte index. Counting the modified opcode, that gives 5 or 3 argument bytes.
    if((raw_bytes[offset + 1] & 0xff) == 0x84)
      args = 5;
    else
      args = 3;

    argument_bytes = new byte[args];
    System.arraycopy(raw_bytes, offset + 1, argument_bytes, 0, args);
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
  
  public int slideByOne()
  {
    index--;
    return 0;
  }
}
