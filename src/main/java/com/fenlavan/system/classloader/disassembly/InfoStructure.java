/*
 * Parses one field or method record at an offset, keeping its access flags, a name:descriptor
 * string, any Code attribute and any ConstantValue pool index. It returns the bytes consumed so
 * Class_File.initialize can step to the next record.
 */
package com.fenlavan.system.classloader.disassembly;

public class InfoStructure
{

	//TINI Specific, declaration
	public final static int NATIVE = 0x0100;
	public final static int STATIC = 0x0008;
	public final static int PRIVATE = 0x0002;
	public final static int SYNCHRONIZED = 0x0020;

	public int access_flags;
	public int constant = -1; //ConstantValue index, fields only

	//used for methods only
	public CodeAttribute code;

	public String name;

	public int initialize(byte[] file, int offset, Class_File parent)
	{
		int start = offset;
		this.access_flags = Class_File.readU2(file, offset);
		offset += 2;

		int namei = Class_File.readU2(file, offset);
		offset += 2;

		int descriptor = Class_File.readU2(file, offset);
		offset += 2;

		// Same name:descriptor form that Class_File.getNameAndTypeStrings builds.
		this.name = parent.readUTF8(namei) + ":" + parent.readUTF8(descriptor);

		int attribute_count = Class_File.readU2(file, offset);
		offset += 2;

		for (int i = 0; i < attribute_count; i++)
		{
			String name = parent.readUTF8(Class_File.readU2(file, offset));

			if (name.equals("Code"))
			{
				this.code = new CodeAttribute(file, offset, parent, this.name);
				this.code.markUsefulClassEntries(parent);

			}
			else if (name.equals("ConstantValue"))
			{
				// Skips the attribute's 2-byte name index and 4-byte length. The pool index is
				// 1-based, so its flag sits one slot lower.
				this.constant = Class_File.readU2(file, offset + 6); //relative pointer
				parent.pool_entry_useless[this.constant - 1] = false; //marks entry as useful
			}

			offset += Class_File.skipAttribute(file, offset);
		}

		// Example: a member with no attributes consumes 8 bytes.
		return offset - start;
	}
}
