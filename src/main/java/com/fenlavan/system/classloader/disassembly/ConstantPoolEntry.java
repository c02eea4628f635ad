/*
 * Measures, reads and rewrites single constant pool entries in a raw class file byte array, each
 * addressed by the byte offset recorded in Class_File.constant_pool_indexes. tinify turns one
 * entry into a 5-byte packed slot in tini_pool, or ten bytes for Long and Double. Along the way it
 * resolves class, field, method and interface references to numbers through Resolver.
 * Class_File.cleanseConstantPoolForTINI calls it for each kept entry. countNargs and
 * getNativeMethodReturnType derive the argument count and return-type bits packed into method
 * entries.
 */
package com.fenlavan.system.classloader.disassembly;

import com.fenlavan.system.classloader.reflection.Resolver;

public class ConstantPoolEntry
{
	/**
	 * One tag byte followed by four data bytes.
	 */
	public final static int TINI_POOL_ENTRY_SIZE = 5;

	public static final byte CONSTANT_Class = 7;
	public static final byte CONSTANT_Fieldref = 9;
	public static final byte CONSTANT_Methodref = 10;
	public static final byte CONSTANT_InterfaceMethodref = 11;
	public static final byte CONSTANT_String = 8;
	public static final byte CONSTANT_Integer = 3;
	public static final byte CONSTANT_Float = 4;
	public static final byte CONSTANT_Long = 5;
	public static final byte CONSTANT_Double = 6;
	public static final byte CONSTANT_NameAndType = 12;
	public static final byte CONSTANT_Utf8 = 1;

	/**
	 * Returns an entry's size in bytes, including its tag. Example: a Utf8 entry of length 4 takes
	 * 3 + 4 = 7 bytes, and unknown tags throw.
	 */
	public static int getLength(byte[] file, int offset)
	{
		switch (file[offset])
		{
		case CONSTANT_Fieldref:
		case CONSTANT_Methodref:
		case CONSTANT_InterfaceMethodref:
		case CONSTANT_Integer:
		case CONSTANT_Float:
		case CONSTANT_NameAndType:
			return 5;

		case CONSTANT_String:
		case CONSTANT_Class:
			return 3;

		case CONSTANT_Long:
		case CONSTANT_Double:
			return 9;

		case CONSTANT_Utf8:
			return Class_File.readU2(file, offset + 1) + 3;
		}
		throw new RuntimeException(
			"This is not a valid constant pool type: 0x" +
			Integer.toHexString(file[offset] &0xff));
	}

	/**
	 * Reads the two bytes after the tag. This is a pool index for Class, String and ref entries,
	 * or a string table offset once Class_File.initialize has rewritten a String entry.
	 */
	public static int getFirstIndex(byte[] file, int offset)
	{
		return Class_File.readU2(file, offset + 1);
	}

	/**
	 * Reads bytes 3 and 4: the descriptor index of a NameAndType entry, or the NameAndType index
	 * of a field, method or interface method ref.
	 */
	public static int getNextIndex(byte[] file, int offset) //2nd one if name + type
	{
		return Class_File.readU2(file, offset + 3);
	}

	/**
	 * offset must point at a Utf8 entry. The method copies the raw bytes that follow its tag and
	 * 2-byte length.
	 */
	public static byte[] getUTF8Bytes(byte[] file, int offset)
	{
		int len = Class_File.readU2(file, offset + 1);
		byte[] bytes = new byte[len];
		System.arraycopy(file, offset + 3, bytes, 0, len);

		return bytes;
	}

	/**
	 * Overwrites the same two bytes getFirstIndex reads, keeping only the low 16 bits of index.
	 */
	public static void putIndexInIndexEntry(byte[] file, int offset, int index)
	{
		file[(offset + 1)] = (byte)(index >> 8);

		file[(offset + 2)] = (byte)index;

	}

	public static void tinify(byte[] tini_pool, int offset, Class_File cf,
		int member)
	{
		byte[] file = cf.classfile;

		// member is the 0-based slot in constant_pool_indexes, one less than the pool index.
		int file_offset = cf.constant_pool_indexes[member];
		byte type = file[file_offset];
		// offset now points past the tag, so each case below writes its four data bytes at offset
		// through offset + 3.
		tini_pool[(offset++)] = type;

		int dimension = 0;

		switch (type)
		{

		//flat out copy it
		case CONSTANT_Long:
		case CONSTANT_Double:

			//CLONE IT
			System.arraycopy(file, file_offset + 1, tini_pool, offset, 4);

			// Writes the tag again as the first byte of the second slot, then the last four value
			// bytes after it, so a Long or Double fills ten bytes.
			tini_pool[(offset + 4)] = type;

			System.arraycopy(file, file_offset + 5, tini_pool, offset + 5, 4);

			break;
		case CONSTANT_Integer:
		case CONSTANT_Float:

			//CLONE IT
			System.arraycopy(file, file_offset + 1, tini_pool, offset, 4);

			break;
		case CONSTANT_String:

			//writes pointer from class to string in same class
			int string_offset = getFirstIndex(file, file_offset);

			// With CONVERTING set in Class_File, this is the string table offset and not a pool
			// index. The last two bytes are zero.
			tini_pool[(offset++)] = (byte)(string_offset >> 8);
			tini_pool[(offset++)] = (byte)string_offset;
			tini_pool[(offset++)] = 0;
			tini_pool[offset] = 0;

			break;
		case CONSTANT_Class:

			int type_mask = 0;
			int class_number = -1;

			String classfile = cf.readUTF8(getFirstIndex(file, file_offset));

			Resolver u = Resolver.getResolver(classfile);

			if (u == null) //this is an array type
			{
				while (classfile.charAt(dimension) == '[')
				{
					dimension++;
				}
				type_mask = 0x20; //this is an array of some kind
				switch (classfile.charAt(dimension))
				{

				case 'B':
					class_number = 8;

					break;
				case 'C':
					class_number = 5;

					break;
				case 'D':
					class_number = 7;

					break;
				case 'F':
					class_number = 6;

					break;
				case 'I':
					class_number = 10;

					break;
				case 'J'://long
					class_number = 11;

					break;
				case 'L':
					// Strips the brackets, the L and the trailing ';', so [Ljava/lang/String;
					// yields java/lang/String. The mask is replaced by 0x10 plus 0x40 for
					// interfaces or 0x80 otherwise.
					String name = classfile.substring(dimension + 1, classfile.length() - 1);

					if (Resolver.isInterfaceClass(name))
					{
						type_mask = 0x10 | 0x40;
					}
					else
					{
						type_mask = 0x10 | 0x80;
					}

					class_number = Resolver.getResolver(name).getClassNumber();
					System.out.println(name + " " + Integer.toHexString(
						class_number) + " " + Integer.toHexString(type_mask) + ":" +
						Integer.toHexString(dimension));

					break;
				case 'S':
					class_number = 9;

					break;
				case 'Z':
					class_number = 4;

					break;
				default:
					throw new RuntimeException(
						"BOGUS CLASS NAME HERE: " + classfile + " in " +
						cf.class_name);
				}
			}
			else
			{
				class_number = u.getClassNumber();
				// Non-array names keep dimension 0 and take 0x40 for interfaces or 0x80 otherwise.
				if (Resolver.isInterfaceClass(classfile)) //if it's an interface
				{
					type_mask |= 0x40;
				}
				else
				{
					type_mask |= 0x80;
				}
			}

			// Layout: tag, class number high and low, type mask, dimension.
			tini_pool[(offset++)] = (byte)(class_number >> 8);
			tini_pool[(offset++)] = (byte)class_number;
			tini_pool[(offset++)] = (byte)type_mask;
			tini_pool[offset] = (byte)dimension;

			break;
		case CONSTANT_Fieldref:

			//Needs class, and number of field, and type and static
			String field_class = cf.getClassNameFromClassEntry(
				getFirstIndex(file, file_offset));

			String nameAndType = cf.getNameAndTypeStrings(getNextIndex(file,
				file_offset));

			int mask = 0;
			int field_number = -1;
			class_number = 0;

			// First character of the descriptor after ':'. D and J mark 64-bit fields with 0x40.
			char c = nameAndType.charAt(nameAndType.indexOf(':') + 1);

			if ((c == 'D') || (c == 'J')) //if it's a long or double
			{
				mask |= 0x40;
			}

			// Searches the named class, then each superclass given by getSuperClassName, checking
			// instance fields before statics. A static hit adds 0x80, and class_number ends as the
			// class where the field was found.
			while ((field_number == -1) && (field_class != null))
			{
				Resolver r = Resolver.getResolver(field_class);

				if (r == null)
				{
					throw new RuntimeException(
						"Serious problem!!! Class does not exist: " + field_class + " in " +
						cf.class_name);
				}

				class_number = r.getClassNumber();
				field_number = r.getInstanceFieldNumber(nameAndType);

				if (field_number == -1) //check statics
				{
					field_number = r.getStaticFieldNumber(nameAndType);

					if (field_number != -1)
					{
						mask |= 0x80;
					}
				}

				if (field_number == -1) //check again for super, etc
				{
					field_class = r.getSuperClassName();
				}
			}

			if (field_number == -1)
			{
				throw new RuntimeException(
					"Serious Error! Field " + nameAndType + " does not exist in this class!!! " +
					" from " + cf.class_name);
			}

			// Only the low byte of field_number is stored.
			tini_pool[(offset++)] = (byte)(class_number >> 8);
			tini_pool[(offset++)] = (byte)class_number;
			tini_pool[(offset++)] = (byte)mask;
			tini_pool[offset] = (byte)field_number;

			break;
		case CONSTANT_Methodref:

			//class, method, method/native, # args, return type
			String method_class = cf.getClassNameFromClassEntry(
				getFirstIndex(file, file_offset));
			String nameAndType1 = cf.getNameAndTypeStrings(getNextIndex(file,
				file_offset));
			int method_type = 0; //0 == method, 1 == native

			Resolver r = Resolver.getResolver(method_class);

			if (r == null)
			{
				throw new RuntimeException(
					"Serious problem!!! Class does not exist: " + method_class + " from " +
					cf.class_name);
			}

			class_number = r.getClassNumber();

			int return_type = 0;
			int mask1 = 0;
			// The class's own methods are checked first, then Resolver's native method table. A
			// native hit sets method_type to 1 and 0x80 in the mask.
			int method_number = r.getMethodNumber(nameAndType1);

			if (method_number == -1) //check native methods
			{
				method_number = Resolver.getNativeMethodNumber(nameAndType1);
				method_type = 1;
				mask1 = 0x80;
			}

			if (method_number == -1)
			{
				throw new RuntimeException(
					"Serious Error! Method does not exist in this class!!!: " + nameAndType1 + " in " +
					method_class + " from " + cf.class_name);
			}

			// The Java method's synchronized flag sets 0x40 in the mask; the low six bits hold the
			// argument count, hence the limit of 63.
			if ((method_type == 0) &&
					((r.getJavaMethodFlags(method_number) &
					InfoStructure.SYNCHRONIZED) == InfoStructure.SYNCHRONIZED))
			{
				mask1 |= 0x40;
			}

			int num_args = countNargs(nameAndType1);

			if (num_args > 0x3F)
			{
				throw new RuntimeException(
					"Only 63 arguments allowed!!! The method " + method_class + "." + nameAndType1 + " has " +
					num_args);
			}

			mask1 |= num_args;

			// Native entries store return-type bits in place of the class number, adding 0x2000
			// when the class number has bit 0x8000 set. Example: a J return from such a class
			// gives 0xC000 | 0x2000 = 0xE000.
			if (method_type == 1)
			{
				return_type = getNativeMethodReturnType(nameAndType1);

				int user_mask = 0;

				if ((class_number & 0x8000) == 0x8000)
				{
					user_mask = 0x2000;
					System.out.println(
						"Found a user native method!!! " + method_class + "." + nameAndType1 + " " + method_number);
				}

				class_number = return_type | user_mask;
			}

			// offset - 1 is the tag byte written at the start. A Methodref slot therefore holds
			// method number high, class number high and low, mask, and method number low, with no
			// tag.
			tini_pool[(offset - 1)] = (byte)(method_number >> 8);

			tini_pool[(offset++)] = (byte)(class_number >> 8);
			tini_pool[(offset++)] = (byte)class_number;
			tini_pool[(offset++)] = (byte)mask1;
			tini_pool[offset] = (byte)method_number;

			break;
		case CONSTANT_InterfaceMethodref:

			//class, method, #arguments for parsing, hashcode

			String interface_class = cf.getClassNameFromClassEntry(getFirstIndex(
				file, file_offset));

			String nameAndType2 = cf.getNameAndTypeStrings(getNextIndex(file,
				file_offset));

			// The hash is looked up on the named type, then on each type from getInterfaceList,
			// then on each from getSuperInterfaces. Setting i to the array length ends a loop at
			// the first hit.
			r = Resolver.getResolver(interface_class);

			int interface_hash = Resolver.getInterfaceMethodHash(
				interface_class, nameAndType2);

			if (interface_hash == -1)
			{
				String[] interfaces = r.getInterfaceList();
				for (int i = 0; i < interfaces.length; i++)
				{
					interface_hash = Resolver.getInterfaceMethodHash(
						interfaces[i], nameAndType2);
					if(interface_hash != -1) i = interfaces.length;
				}
			}//look for interface

			if (interface_hash == -1)//then look for super interface
			{
				String[] interfaces = r.getSuperInterfaces();
				for (int i = 0; i < interfaces.length; i++)
				{
					interface_hash = Resolver.getInterfaceMethodHash(
						interfaces[i], nameAndType2);
					if(interface_hash != -1) i = interfaces.length;
				}
			}

			if (interface_hash == -1)
			{
				throw new RuntimeException(
					"ERROR: Cannot find interface hash for " + interface_class + "." +
					nameAndType2);
			}

			int num_args2 = countNargs(nameAndType2);

			if (num_args2 > 0x3F)
			{
				throw new RuntimeException(
					"Only 63 arguments allowed!!! The method " + interface_class + "." + nameAndType2 + " has " +
					num_args2);
			}

			// Layout: tag, two zero bytes, argument count, low byte of the hash.
			tini_pool[(offset++)] = 0;
			tini_pool[(offset++)] = 0;
			tini_pool[(offset++)] = (byte)num_args2;
			tini_pool[offset] = (byte)interface_hash;

			break;
		default:
			// An unknown tag leaves only the tag byte written, and the four data bytes keep their
			// prior contents.
			System.out.println("BOGUS CONSTANT POOL TYPE: " + type);

			break;
		}
	}
	/**
	 * counts the number of parameters to a Java method
	 */
	public static int countNargs(String method)
	{
		// method has the form name:(args)ret. Long and double take two slots, and each object or
		// array reference takes one. Example: (J[DLjava/lang/String;I)V gives 2 + 1 + 1 + 1 = 5.
		int left_offset = method.indexOf('(');
		int right_offset = method.indexOf(')');

		int count = 0;

		for (int i = left_offset + 1; i < right_offset; i++)
		{
			char temp = method.charAt(i);

			// '[' adds nothing by itself, and the element type after it counts once.
			if (temp == '[') //only one array element is required for all arrays
			{
				continue;
			}
			else if (temp == 'L')
			{
				count++; //1 for first
				// Moves i to the ';' that ends the class name so letters inside the name are not
				// counted. The for step then moves past the ';'.
				while ((temp = method.charAt(i)) != ';')
				{
					i++;
				}
			}
			else if ((temp == 'J') || //long or Double
						 (temp == 'D'))
			{
				// An array of long or double is a single reference, so [J adds 1 rather than 2.
				if (method.charAt(i-1) == '[')
				{
					count++;
					continue;
				}

				count += 2;
			}
			else
			{
				count++; //1 for others
			}
		}

		return count;
	}
	/**
	 * gets the return type for a native method
	 */
	private static int getNativeMethodReturnType(String sig)
	{
		//only the most significant byte is used for return types
		int return_type = 0;
		// The last ')' is used so the next character is the return descriptor: V gives 0, J or D
		// gives 0xC000, and anything else gives 0x8000.
		int offset = sig.lastIndexOf(')');
		char c = sig.charAt(offset + 1);

		if (c != 'V')
		{
			return_type = 0x8000;
			if ((c == 'D') || (c == 'J')) //if long or Double
			{
				return_type = 0xC000;
			}
		}

		return return_type;
	}
}
