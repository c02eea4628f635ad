package com.fenlavan.system.classloader.disassembly;

import com.fenlavan.system.classloader.disassembly.opcodes.LookupSwitchOpCode;
import com.fenlavan.system.classloader.disassembly.opcodes.OpCode;
import com.fenlavan.system.classloader.disassembly.opcodes.OpCode1;
import com.fenlavan.system.classloader.disassembly.opcodes.OpCode2;
import com.fenlavan.system.classloader.disassembly.opcodes.OpCode3;
import com.fenlavan.system.classloader.disassembly.opcodes.OpCode4;
import com.fenlavan.system.classloader.disassembly.opcodes.SingleOpCode;
import com.fenlavan.system.classloader.disassembly.opcodes.Statistics;
import com.fenlavan.system.classloader.disassembly.opcodes.TableSwitchOpCode;
import com.fenlavan.system.classloader.disassembly.opcodes.WideOpCode;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The Code attribute of one method: its byte code, its exception table and the rewrites that
 * prepare the code for TINI.
 */
public class CodeAttribute
{
	/**
	 * Line numbers of every method read, keyed by "class.name:descriptor".
	 */
	public static LineNumberTable lint = new LineNumberTable();

	/**
	 * Bytes saved by get/put/invoke instructions that lost the zero high byte of their index.
	 */
	public static int savings = 0;

	/**
	 * Bytes saved by local variable loads and stores turned into their one-byte forms.
	 */
	public static int local_optimizations = 0;

	public int max_stack;
	public int max_locals;
	public int code_length;
	public byte[] code;
	public int exception_table_length;
	public byte[] exception_table;
	public String[] exception_names;

	String class_name;
	String method_name;
	String lint_name;

	/**
	 * offset points at the attribute's 2-byte name index; name is the method's name:descriptor.
	 */
	public CodeAttribute(byte[] file, int offset, Class_File parent, String name)
	{
		method_name = name;
		class_name = parent.getClassNameFromClassEntry(parent.this_class);
		lint_name = class_name + "." + name;

		// Skips the 2-byte name index and the 4-byte attribute length.
		offset += 6;
		max_stack = Class_File.readU2(file, offset);
		max_locals = Class_File.readU2(file, offset + 2);
		code_length = Class_File.readU4(file, offset + 4);
		// Past max_stack, max_locals and the 4-byte code_length.
		offset += 8;

		code = new byte[code_length];
		System.arraycopy(file, offset, code, 0, code_length);
		offset += code_length;

		exception_table_length = Class_File.readU2(file, offset);
		offset += 2;

		// Each entry is start_pc, end_pc, handler_pc and catch_type, 2 bytes each.
		exception_table = new byte[exception_table_length * 8];
		System.arraycopy(file, offset, exception_table, 0, exception_table.length);
		offset += exception_table.length;

		exception_names = new String[exception_table_length];
		for (int i = 0; i < exception_table_length; i++)
		{
			int catch_type = Class_File.readU2(exception_table, i * 8 + 6);

			// A catch_type of 0 catches everything, so its name stays null.
			if (catch_type != 0)
			{
				exception_names[i] = parent.getClassNameFromClassEntry(catch_type);
			}
		}

		int attribute_count = Class_File.readU2(file, offset);
		offset += 2;

		for (int i = 0; i < attribute_count; i++)
		{
			String attribute = parent.readUTF8(Class_File.readU2(file, offset));

			if (attribute.equals("LineNumberTable"))
			{
				// The entry count follows the 2-byte name index and the 4-byte length.
				int entries = Class_File.readU2(file, offset + 6);

				for (int k = 0; k < entries; k++)
				{
					// Each entry is 4 bytes: start_pc, then the source line number.
					int entry = offset + 8 + k * 4;
					lint.addLineMap(lint_name, Class_File.readU2(file, entry),
									Class_File.readU2(file, entry + 2));
				}
			}

			// Every attribute, LineNumberTable included, is stepped over the same way, so offset
			// reaches the next one.
			offset += Class_File.skipAttribute(file, offset);
		}
	}

	/**
	 * Keeps every CONSTANT_Class entry that an instruction names in the TINI constant pool.
	 */
	public void markUsefulClassEntries(Class_File parent)
	{
		OpCode[] ops = decode();

		for (int pc = 0; pc < ops.length; pc++)
		{
			if (ops[pc] == null)
				continue;

			int pool_index;

			switch (ops[pc].bytecode & 0xff)
			{
			case 0x12: // ldc
				// ldc has a single unsigned byte index; the others below carry a 2-byte index.
				pool_index = ops[pc].argument_bytes[0] & 0xff;
				break;
			case 0x13: // ldc_w
			case 0xbb: // new
			case 0xbd: // anewarray
			case 0xc0: // checkcast
			case 0xc1: // instanceof
			case 0xc5: // multianewarray
				pool_index = Class_File.readU2(ops[pc].argument_bytes, 0);
				break;
			default:
				continue;
			}

			// Pool indexes start at 1 and these arrays at 0, hence pool_index - 1.
			if ((parent.classfile[parent.constant_pool_indexes[pool_index - 1]] == ConstantPoolEntry.CONSTANT_Class)
				&& parent.pool_entry_useless[pool_index - 1])
			{
				parent.pool_entry_useless[pool_index - 1] = false;
				// The flag is cleared here, so an entry named by many instructions is counted only
				// once.
				parent.tini_constant_pool_count++;
			}
		}
	}

	/**
	 * Rewrites every constant pool index in the code through the table from
	 * Class_File.cleanseConstantPoolForTINI.
	 */
	public void translateConstantPoolReferences(int[] table)
	{
		OpCode[] ops = decode();

		for (int pc = 0; pc < ops.length; pc++)
		{
			if (ops[pc] == null)
				continue;

			byte[] args = ops[pc].argument_bytes;

			switch (ops[pc].bytecode & 0xff)
			{
			case 0x12: // ldc
				args[0] = (byte)translate(table, args[0] & 0xff);
				break;
			case 0x13: // ldc_w
			case 0x14: // ldc2_w
			case 0xb2: // getstatic
			case 0xb3: // putstatic
			case 0xb4: // getfield
			case 0xb5: // putfield
			case 0xb6: // invokevirtual
			case 0xb7: // invokespecial
			case 0xb8: // invokestatic
			case 0xb9: // invokeinterface
			case 0xbb: // new
			case 0xbd: // anewarray
			case 0xc0: // checkcast
			case 0xc1: // instanceof
			case 0xc5: // multianewarray
				Class_File.setU2(args, 0, translate(table, Class_File.readU2(args, 0)));
				break;
			default:
				continue;
			}

			// Index widths are unchanged, so copying back at pc + 1, just after the opcode byte,
			// leaves the layout as it was.
			System.arraycopy(args, 0, code, pc + 1, args.length);
		}

		Statistics.analyzeMethod(ops);
	}

	private int translate(int[] table, int pool_index)
	{
		int translated = table[pool_index];

		// -1 marks a pool entry with no place in the TINI pool.
		if (translated == -1)
		{
			throw new RuntimeException("Constant pool index " + pool_index + " in " + class_name +
									   "." + method_name + " has no TINI constant pool entry");
		}

		return translated;
	}

	/**
	 * Shortens get/put/invoke instructions whose pool index fits in one byte and local variable
	 * loads and stores of locals 0 to 3, then lays the code out again with every branch, switch,
	 * exception range and line number moved to the new positions.
	 */
	public void eliminateConstantPoolWaste()
	{
		OpCode[] byPc = decode();
		Vector ops = new Vector();

		for (int pc = 0; pc < byPc.length; pc++)
		{
			if (byPc[pc] == null)
				continue;

			OpCode op = byPc[pc];
			int bytecode = op.bytecode & 0xff;

			// argument_bytes[0] is the high byte of the 2-byte index, so zero means it fits in one
			// byte. Example: getstatic #5 (b2 00 05) becomes d2 05. invokeinterface, 0xb9, is
			// outside the range.
			if ((bytecode >= 0xb2) && (bytecode <= 0xb8) && (op.argument_bytes[0] == 0))
			{
				// getstatic..invokestatic become 0xd2..0xd8 with a one-byte index
				op.bytecode = (byte)(bytecode + 0x20);
				op.argument_bytes = new byte[] { op.argument_bytes[1] };
				savings++;
			}
			else if ((bytecode >= 0x15) && (bytecode <= 0x19) && ((op.argument_bytes[0] & 0xff) < 4))
			{
				// iload..aload become iload_0..aload_3
				op.bytecode = (byte)(0x1a + (bytecode - 0x15) * 4 + op.argument_bytes[0]);
				// Example: aload 2 (0x19) gives 0x1a + 4 * 4 + 2 = 0x2a, aload_2; dropping the
				// operand saves one byte.
				op.argument_bytes = new byte[0];
				local_optimizations++;
			}
			else if ((bytecode >= 0x36) && (bytecode <= 0x3a) && ((op.argument_bytes[0] & 0xff) < 4))
			{
				// istore..astore become istore_0..astore_3
				op.bytecode = (byte)(0x3b + (bytecode - 0x36) * 4 + op.argument_bytes[0]);
				// Example: istore 1 (0x36) gives 0x3b + 0 + 1 = 0x3c, istore_1.
				op.argument_bytes = new byte[0];
				local_optimizations++;
			}

			ops.addElement(op);
		}

		// lay the instructions out again; switch padding follows the new index
		int[] newPc = new int[code_length + 1];
		int position = 0;

		for (int i = 0; i < ops.size(); i++)
		{
			OpCode op = (OpCode)ops.elementAt(i);
			op.index = position;
			newPc[op.original_index] = position;
			position += op.getLength();
		}
		// Holds the new code length, so an end_pc equal to code_length moves too.
		newPc[code_length] = position;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		for (int i = 0; i < ops.size(); i++)
		{
			OpCode op = (OpCode)ops.elementAt(i);
			int bytecode = op.bytecode & 0xff;

			if (((bytecode >= 0x99) && (bytecode <= 0xa8)) || (bytecode == 0xc6) || (bytecode == 0xc7))
			{
				// if*, goto, jsr, ifnull, ifnonnull: 2-byte offset
				int target = op.original_index + (short)Class_File.readU2(op.argument_bytes, 0);
				// Offsets are relative to the branch's own start, so both ends move; the (short)
				// keeps backward offsets negative. Example: a goto at 10 with +6 reaches 16; if it
				// moves to 8 and 16 moves to 13, the new offset is 5.
				Class_File.setU2(op.argument_bytes, 0, newPc[target] - op.index);
			}
			else if ((bytecode == 0xc8) || (bytecode == 0xc9))
			{
				// goto_w, jsr_w: 4-byte offset
				relocate(op, 0, newPc);
			}
			else if (bytecode == 0xaa)
			{
				// tableswitch: default, low, high, then the offsets
				relocate(op, 0, newPc);
				for (int k = 12; k < op.argument_bytes.length; k += 4)
					relocate(op, k, newPc);
			}
			else if (bytecode == 0xab)
			{
				// lookupswitch: default, npairs, then match/offset pairs
				relocate(op, 0, newPc);
				// Default is at 0 and npairs at 4; each 8-byte pair has its offset in the second
				// half, so the offsets are at 12, 20 and so on.
				for (int k = 12; k < op.argument_bytes.length; k += 8)
					relocate(op, k, newPc);
			}

			// shift is how much farther this instruction moved than the one before; the method's
			// line table is adjusted from previous.index by it.
			if (i > 0)
			{
				OpCode previous = (OpCode)ops.elementAt(i - 1);
				int shift = (op.index - op.original_index) - (previous.index - previous.original_index);

				if (shift != 0)
					lint.reOffset(lint_name, previous.index, shift);
			}

			op.writeBytes(baos);
		}

		for (int i = 0; i < exception_table_length; i++)
		{
			// start_pc, end_pc and handler_pc are code positions; catch_type at 6 is a pool index
			// and is left alone.
			for (int k = 0; k < 6; k += 2)
			{
				int at = i * 8 + k;
				Class_File.setU2(exception_table, at, newPc[Class_File.readU2(exception_table, at)]);
			}
		}

		code = baos.toByteArray();
		code_length = code.length;
	}

	private static void relocate(OpCode op, int at, int[] newPc)
	{
		// The 4-byte offsets are relative to the instruction start, as with the 2-byte branches.
		int target = op.original_index + Class_File.readU4(op.argument_bytes, at);
		Class_File.setU4(op.argument_bytes, at, newPc[target] - op.index);
	}

	/**
	 * The bytes writeClasses writes for this method: argument count, max_stack, max_locals, code
	 * length, the code, the exception count and 8 bytes per exception entry.
	 */
	public int getTINIEntrySize()
	{
		// Only the code length takes two bytes; the other counts take one each.
		return 1 + 1 + 1 + 2 + code_length + 1 + exception_table_length * 8;
	}

	/**
	 * The instructions of the code, indexed by pc, null between instructions.
	 */
	private OpCode[] decode()
	{
		// One slot per code byte, so each instruction sits at its start pc.
		OpCode[] ops = new OpCode[code_length];
		int pc = 0;

		while (pc < code_length)
		{
			int bytecode = code[pc] & 0xff;
			OpCode op;

			// Grouped by operand bytes in the JVM. One: bipush, ldc, the local loads and stores,
			// ret, newarray and the shortened d2..d8 forms. Two: sipush, ldc_w, ldc2_w, iinc,
			// branches, field and method refs, class refs, ifnull and ifnonnull.
			if ((bytecode == 0x10) || (bytecode == 0x12) || ((bytecode >= 0x15) && (bytecode <= 0x19))
				|| ((bytecode >= 0x36) && (bytecode <= 0x3a)) || (bytecode == 0xa9) || (bytecode == 0xbc)
				|| ((bytecode >= 0xd2) && (bytecode <= 0xd8)))
			{
				op = new OpCode1(code, pc);
			}
			else if (((bytecode >= 0x11) && (bytecode <= 0x14)) || (bytecode == 0x84)
					 || ((bytecode >= 0x99) && (bytecode <= 0xa8)) || ((bytecode >= 0xb2) && (bytecode <= 0xb8))
					 || (bytecode == 0xbb) || (bytecode == 0xbd) || (bytecode == 0xc0) || (bytecode == 0xc1)
					 || (bytecode == 0xc6) || (bytecode == 0xc7))
			{
				op = new OpCode2(code, pc);
			}
			else if (bytecode == 0xc5)
			{
				op = new OpCode3(code, pc);
			}
			else if ((bytecode == 0xb9) || (bytecode == 0xba) || (bytecode == 0xc8) || (bytecode == 0xc9))
			{
				op = new OpCode4(code, pc);
			}
			else if (bytecode == 0xaa)
			{
				op = new TableSwitchOpCode(code, pc);
			}
			else if (bytecode == 0xab)
			{
				op = new LookupSwitchOpCode(code, pc);
			}
			else if (bytecode == 0xc4)
			{
				op = new WideOpCode(code, pc);
			}
			else
			{
				// The JVM opcodes left over have no operand bytes.
				op = new SingleOpCode(code, pc);
			}

			ops[pc] = op;
			// Stepping by getLength is what leaves the slots inside an instruction null.
			pc += op.getLength();
		}

		return ops;
	}
}
