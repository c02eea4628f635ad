/*
 * Parses a Java class file read from a stream into its header, constant pool entry offsets,
 * interfaces, fields and methods. It then builds a length-prefixed string table and registers the
 * instance in the static class_hashtable under its slash-separated name. initialize must run
 * first, because it fills classfile and constant_pool_indexes, which every name lookup reads.
 * InfoStructure.initialize and ConstantPoolEntry.tinify read back into the same instance, and
 * InfoStructure.initialize can clear pool_entry_useless flags. cleanseConstantPoolForTINI then
 * packs the kept entries into tini_pool and returns the map from old pool indexes to new ones.
 */
package com.fenlavan.system.classloader.disassembly;

import com.fenlavan.system.classloader.TINIClassLoader;
import com.fenlavan.system.classloader.reflection.Resolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class Class_File
{
	public static final int PUBLIC		= 0x0001;
	public static final int FINAL		= 0x0010;
	public static final int SUPER		= 0x0020;
	public static final int INTERFACE 	= 0x0200;
	public static final int ABSTRACT 	= 0x0400;

	public int magic;
	public int major;
	public int minor;
	public int constant_pool_count;
	/**
	 * Byte offset in classfile of each constant pool entry. Slot i holds pool entry i + 1, and the
	 * slot after a Long or Double is left 0 because that entry takes two pool indexes.
	 */
	public int[] constant_pool_indexes;
	public boolean[] pool_entry_useless; //TRUE if there exist no references to this entry once TINIfied
	public int access_flags;
	public int this_class;
	public int super_class;
	public int[] interfaces;
	public InfoStructure[] fields;
	public InfoStructure[] methods;

	/**
	 * Starts as constant_pool_count and drops by one for each Class, NameAndType and Utf8 entry.
	 * cleanseConstantPoolForTINI sizes tini_pool from this value less one.
	 */
	public int tini_constant_pool_count;
	public byte[] tini_pool;
	public byte[] string_table;
	public byte[] classfile;
	public String class_name = null;
	public String super_class_name = null;
	public static Hashtable class_hashtable = new Hashtable();

	/**
	 * Shared by every instance. initialize resets it and reads the whole stream through the
	 * 1024-byte reader buffer, so two initialize calls must not overlap.
	 */
	static ByteArrayOutputStream baos = new ByteArrayOutputStream();

	static byte[] reader = new byte[1024];

	boolean CONVERTING = true;

	/**
	 * Names passed to addDependentClass, which are resolved to class numbers only when
	 * getDependentClasses runs.
	 */
	Vector dependentClasses = new Vector();

	/**
	 * Register dependentClass with this Class_File.
	 *
	 * @param	dependentClass	the class name to records as an interdependency
	 */
	public void addDependentClass(String dependentClass)
	{
		dependentClasses.addElement(dependentClass);
	}

	/**
	 * Return an array that lists dependencies for each class
	 *
	 * @return interdependency array
	 */
	public static int[][] getDependentClasses()
	{
		// The result is aligned with this list, so tree[i] holds the dependencies of assoc[i]. The
		// method throws if a listed class has no registered Class_File.
		String[] assoc = TINIClassLoader.makeClassList();

		int[][] tree = new int[assoc.length][];
		// Scratch buffer reused across classes and grown when a class has more dependents than it
		// holds. l counts the entries kept and is reset in the loop step.
		int[] depList = new int[100];
		int l = 0;

		for (int i = 0; i < assoc.length; l = 0,i++)
		{
			Resolver u;
			Class_File cf = (Class_File)class_hashtable.get(assoc[i]);

			if (cf == null)
			{
				throw new RuntimeException("Can't find class file for " +
					assoc[i]);
			}

			Vector v = cf.dependentClasses;

			if (v.size() > depList.length)
				depList = new int[v.size()];

			for (int j = 0; j < v.size(); j++)
			{
				u = Resolver.getResolver((String)v.elementAt(j));

				// Only class numbers of 0xC000 or above are kept, so tree[i] may be shorter than
				// the dependent list.
				if (u.getClassNumber() >= 0xC000)
					depList[l++] = u.getClassNumber();
			}

			// Copies exactly l entries, so stale values left in the reused scratch buffer are not
			// included.
			tree[i] = new int[l];
			System.arraycopy(depList, 0, tree[i], 0, l);
		}

		return tree;
	}

	private InputStream source = null;

	public Class_File(InputStream in)
	{
		this.source = in;
	}

	public Class_File(InputStream in, boolean converting)
	{
		CONVERTING = converting;
		this.source = in;
	}

	public static Hashtable getAllClasses()
	{
		return( class_hashtable );
	}

	public static void clearAllClasses()
	{
		class_hashtable = new Hashtable();
	}

	public boolean extendsThrowable()
	{
		// Walks up the superclass chain through class_hashtable, recursing once per level. Every
		// ancestor up to java/lang/Object or java/lang/Throwable must already be registered.
		if( this.getClassName().equals( "java/lang/Throwable" ) )
		{
			return( true );
		}
		else if( this.getClassName().equals( "java/lang/Object" ) )
		{
			return( false );
		}
		else
		{
			Class_File superClass =
					(Class_File) class_hashtable.get( getSuperClassName() );
			return( superClass.extendsThrowable() );
		}
	}

	public void initialize()
		throws Throwable
	{
		// Resets the shared buffer so bytes from a previously parsed class are not prepended.
		baos.reset();
		int rc = this.source.read(reader, 0, reader.length);

		while (rc != -1)
		{
			baos.write(reader, 0, rc);
			rc = this.source.read(reader, 0, reader.length);
		}

		byte[] hdr = baos.toByteArray();
		this.classfile = hdr;

		this.source.close();

		this.magic = readU4(hdr, 0);

		// A Java class file starts with this four-byte value, and anything else is rejected before
		// the pool is read.
		if (this.magic != 0xCAFEBABE)
		{
			throw new RuntimeException("This is not a valid Java Class File: Bad Magic Number");
		}

		this.minor = readU2(hdr, 4);
		this.major = readU2(hdr, 6);

		this.constant_pool_count = readU2(hdr, 8);
		this.tini_constant_pool_count = this.constant_pool_count;

		int offset = 10;
		int strings_found = 0;

		// Pool indexes run from 1 to count - 1, so both arrays have count - 1 slots.
		this.constant_pool_indexes = new int[this.constant_pool_count - 1];
		this.pool_entry_useless = new boolean[this.constant_pool_count - 1];

		for (int i = 0; i < this.constant_pool_indexes.length; i++)
		{
			this.constant_pool_indexes[i] = offset;

			// Class, NameAndType and Utf8 entries start out marked as dropped from the packed
			// pool. InfoStructure.initialize can later mark entries useful again.
			if ((hdr[offset] == ConstantPoolEntry.CONSTANT_Class)
				|| (hdr[offset] == ConstantPoolEntry.CONSTANT_NameAndType)
				|| (hdr[offset] == ConstantPoolEntry.CONSTANT_Utf8))
			{
				this.pool_entry_useless[i] = true;

				this.tini_constant_pool_count--;
			}
			else if (hdr[offset] == ConstantPoolEntry.CONSTANT_String)
			{
				strings_found++;
			}

			// Long and Double take two pool indexes, so the next slot is skipped and keeps offset
			// 0 and useless false.
			if ((hdr[offset] == ConstantPoolEntry.CONSTANT_Double)
				|| (hdr[offset] == ConstantPoolEntry.CONSTANT_Long))
			{
				i++;
			}

			// Advances by the entry's size from ConstantPoolEntry.getLength, which throws on an
			// unknown tag.
			offset += ConstantPoolEntry.getLength(hdr, offset);
		}

		this.access_flags = readU2(hdr, offset);
		offset += 2;
		this.this_class = readU2(hdr, offset);
		offset += 2;
		this.super_class = readU2(hdr, offset);
		offset += 2;

		int interfaces_count = readU2(hdr, offset);
		offset += 2;
		this.interfaces = new int[interfaces_count];

		for (int i = 0; i < this.interfaces.length; i++)
		{
			this.interfaces[i] = readU2(hdr, offset);
			offset += 2;
		}

		int fields_count = readU2(hdr, offset);
		offset += 2;
		this.fields = new InfoStructure[fields_count];

		for (int i = 0; i < this.fields.length; i++)
		{
			this.fields[i] = new InfoStructure();
			// InfoStructure.initialize returns the bytes it consumed, including attributes, so
			// offset lands on the next member.
			offset += this.fields[i].initialize(hdr, offset, this);
		}

		int methods_count = readU2(hdr, offset);
		offset += 2;
		this.methods = new InfoStructure[methods_count];

		for (int i = 0; i < this.methods.length; i++)
		{
			this.methods[i] = new InfoStructure();
			offset += this.methods[i].initialize(hdr, offset, this);

		}

		// A super_class of 0 leaves super_class_name null.
		this.class_name = getClassNameFromClassEntry(this.this_class);

		if (this.super_class != 0)
		{
			this.super_class_name = getClassNameFromClassEntry(this.super_class);
		}

		//string table starts with the dotted class name
		ByteArrayOutputStream strbaos = new ByteArrayOutputStream();
		// Example: a/B becomes a.B and is written as 00 03 followed by three bytes, so the next
		// string appended starts at table offset 5.
		byte[] dotted = this.class_name.replace('/', '.').getBytes();
		strbaos.write(dotted.length >> 8);
		strbaos.write(dotted.length);
		strbaos.write(dotted);

		// Utf8 index that the class's own Class entry names. A String constant using the same
		// index is pointed at table offset 0, the dotted name, though its bytes are still
		// appended.
		int thisClassOffset = ConstantPoolEntry.getFirstIndex(this.classfile,
															  this.constant_pool_indexes[this.this_class
															  - 1]);

		for (int i = 0; i < this.constant_pool_count - 1; i++)
		{
			int cur = this.constant_pool_indexes[i];

			if (this.classfile[cur] == ConstantPoolEntry.CONSTANT_String)
			{
				int stringOffset = ConstantPoolEntry.getFirstIndex(this.classfile, cur);

				// When converting, the String entry's index inside classfile is overwritten with
				// its byte offset in the string table, which tinify later copies. stringOffset was
				// read beforehand, so the Utf8 data is still found.
				if (CONVERTING)
				{
					if (stringOffset == thisClassOffset)
					{
						ConstantPoolEntry.putIndexInIndexEntry(this.classfile,
															   cur, 0);
					}
					else
					{
						ConstantPoolEntry.putIndexInIndexEntry(this.classfile,
															   cur,
															   strbaos.size());
					}
				}

				byte[] data = readUTF8Bytes(stringOffset);

				// Static, so it counts strings across every class parsed in this run.
				num_strings++;

				strbaos.write(data.length >> 8);
				strbaos.write(data.length);
				strbaos.write(data);
			}
			else if ((this.classfile[cur] == ConstantPoolEntry.CONSTANT_Double) ||
						 (this.classfile[cur] == ConstantPoolEntry.CONSTANT_Long))
			{
				// Skips the second pool index taken by a Long or Double.
				i++;
			}
		}

		this.string_table = strbaos.toByteArray();

		// Keyed by the slash-form name, so a later class with the same name replaces the earlier
		// one.
		class_hashtable.put(this.class_name, this);
	}

	public static int num_strings = 0;

	/**
	 * Big-endian read. For example, bytes CA FE BA BE give 0xCAFEBABE, which is negative as an int
	 * but still equals the int literal it is compared with.
	 */
	public static int readU4(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xFF) << 24) |
			((buffer[offset + 1] & 0xFF) << 16) |
			((buffer[(offset + 2)] & 0xFF) << 8) | (buffer[(offset + 3)] & 0xFF);
	}

	/**
	 * Stores value big-endian, the reverse of readU4.
	 */
	public static void setU4(byte[] buffer, int offset, int value)
	{
		buffer[offset] = ((byte)(value >> 24));
		buffer[(offset + 1)] = ((byte)(value >> 16));
		buffer[(offset + 2)] = ((byte)(value >> 8));
		buffer[(offset + 3)] = ((byte)value);
	}

	public static int readU2(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xFF) << 8) |
			(buffer[(offset + 1)] & 0xFF);
	}

	/**
	 * Keeps only the low 16 bits, so 0x12345 is stored as 23 45.
	 */
	public static void setU2(byte[] buffer, int offset, int value)
	{
		buffer[offset] = ((byte)(value >> 8));
		buffer[(offset + 1)] = ((byte)value);
	}

	public String getSuperClassName()
	{
		if (this.super_class == 0)
		{
			return null;
		}

		return getClassNameFromClassEntry(this.super_class);
	}

	public String getClassName()
	{
		return this.class_name;
	}

	/**
	 * index is the 1-based pool index of a Class entry, whose first index names the Utf8 entry
	 * holding the slash-form name.
	 */
	public String getClassNameFromClassEntry(int index)
	{
		return readUTF8(
			ConstantPoolEntry.getFirstIndex(this.classfile,
				this.constant_pool_indexes[index - 1]));
	}

	/**
	 * index names a NameAndType entry, and the result has the form name:descriptor, which tinify
	 * passes to Resolver lookups.
	 */
	public String getNameAndTypeStrings(int index)
	{
		int one = ConstantPoolEntry.getFirstIndex(this.classfile,
			this.constant_pool_indexes[index - 1]);
		int two = ConstantPoolEntry.getNextIndex(this.classfile,
			this.constant_pool_indexes[index - 1]);

		return readUTF8(one) + ":" + readUTF8(two);
	}

	public String readUTF8(int index)
	{
		try
		{
			return new String(readUTF8Bytes(index), "UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("UTF8 Error");
		}
	}

	private byte[] readUTF8Bytes(int index)
	{

		return ConstantPoolEntry.getUTF8Bytes(this.classfile,
											  this.constant_pool_indexes[index -
											  1]);
	}

	/**
	 * An attribute is a 2-byte name index, a 4-byte length and that many bytes, so a 10-byte body
	 * gives 16.
	 */
	public static int skipAttribute(byte[] file, int offset)
	{
		int attribute_size = readU4(file, offset + 2);

		return 2 + 4 + attribute_size;
	}

	public int[] cleanseConstantPoolForTINI()
	{
		// One 5-byte slot for each kept pool index, with Long and Double filling two slots.
		this.tini_pool = new byte[(this.tini_constant_pool_count - 1) *
									ConstantPoolEntry.TINI_POOL_ENTRY_SIZE];

		// Indexed by original 1-based pool index. Entries left at -1, including index 0 and every
		// dropped entry, have no place in tini_pool.
		int[] remap_array = new int[this.constant_pool_count];

		for (int i = 0; i < remap_array.length; i++)
		{
			remap_array[i] = -1;
		}

		int offset = 0;

		for (int i = 0; i < this.constant_pool_count - 1; i++)
		{
			if (!this.pool_entry_useless[i])
			{
				ConstantPoolEntry.tinify(this.tini_pool,
					offset * ConstantPoolEntry.TINI_POOL_ENTRY_SIZE, this, i);

				offset++;
				// New indexes are 1-based like the original ones. Example: Utf8, Integer, Long and
				// String at 1, 2, 3 and 5 map to -1, 1, 2 and 4, because the Long uses new slots 2
				// and 3.
				remap_array[(i + 1)] = offset;

				// tinify wrote ten bytes for this entry, so one more slot is taken and the unused
				// second pool index is skipped.
				if ((this.classfile[this.constant_pool_indexes[i]] == ConstantPoolEntry.CONSTANT_Double) ||
						(this.classfile[this.constant_pool_indexes[i]] == ConstantPoolEntry.CONSTANT_Long))
				{
					offset++;
					i++;
				}
			}
		}

		return remap_array;
	}
}
