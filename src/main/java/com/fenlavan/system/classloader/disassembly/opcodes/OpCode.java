package com.fenlavan.system.classloader.disassembly.opcodes;

import java.io.ByteArrayOutputStream;

/**
 * One bytecode instruction: the opcode, its operand bytes, and its position in the method's code
 * before and after the code is laid out again.
 */
public abstract class OpCode
{
  /**
   * A signed byte: callers mask it with 0xff before comparing it to opcode values.
   */
  public byte bytecode;
  public byte[] argument_bytes;
  /**
   * index is the position after the code is laid out again; original_index is the pc in the code
   * as read.
   */
  public int index;
  public int original_index;

  /**
   * Writes this opcode instruction to output stream
   * and returns the number of bytes written.
   */
  public abstract int writeBytes(ByteArrayOutputStream baos);

  /**
   * Get the length of this bytecode instruction
   */
  public abstract int getLength();

  /**
   * Moves the instruction back one byte and returns how many bytes its length changed by.
   */
  public abstract int slideByOne();
}
