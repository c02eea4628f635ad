package com.fenlavan.system.classloader.disassembly.trashheap;

import com.fenlavan.system.classloader.TINIClassLoader;
import com.fenlavan.system.classloader.disassembly.Class_File;
import com.fenlavan.system.classloader.disassembly.InfoStructure;
import com.fenlavan.system.classloader.reflection.Resolver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Collects the names and descriptors referenced by the field and method
 * tables of a class into a single heap and writes those tables.
 *
 * All integers are stored in big endian format
 *
 * A field table entry is structured as:
 * (FN) field name as an index into the trash heap (2 bytes)
 * (FC) class number of the field type, or constant pool index (2 bytes)
 * (FT) field type (1 byte)
 * (FL) field number, or 1111 1111 for a constant (1 byte)
 * (FF) field access flags (1 byte)
 *
 * A method table entry is structured as:
 * (MN) method name as an index into the trash heap (2 bytes)
 * (MT) method descriptor as an index into the trash heap (2 bytes)
 * (ML) method number (2 bytes)
 * (MF) reduced method flags (1 byte)
 *
 * FT
 * 1000 0000 - primitive type if true, otherwise Object type
 * 0111 0000 - number of dimensions
 * 0000 X X X X - determines primitive type, if indicated
 *
 * If a descriptor element is not primitive, then it is stored as:
 *
 * 0  dim   0000
 * class number low byte
 * class number high byte
 */
public class TrashHeap {
	/* data members */

	// entry size in the FRT
	static public final int FRT_ENTRY_SIZE = 7;
	// entry size in the MRT
	static public final int MRT_ENTRY_SIZE = 7;

	/**
	 * The tables compare only the high byte of PRIM_TYPE_MCG.
	 */
	static public final int OBJ_TYPE_MCG = 0x3400;
	static public final int ARR_TYPE_MCG = 0xC900;
	static public final int REF_ARR_TYPE_MCG = 0xD500;
	static public final int PRIM_TYPE_MCG = 0x8B00;

	static public final boolean debug = false;

	/**
	 * This is a list of fields we want to keep in the tables if keepSmall is true.
	 */
	public static final String [] keepFields = {"serialVersionUID", "serialPersistentFields"};

	/**
	 * This is a list of private methods we want to keep in the tables if keepSmall is true.
	 */
	public static final String [] keepMethods = {"readObject", "writeObject"};

	/**
	 * Inner class used for tracking the entries inside the trash heap
	 */
	class TrashHeapNode {
		public byte[] data;
		public TrashHeapNode next;

		public boolean equals(Object O)
		{
			if (O instanceof TrashHeapNode)
			{
				TrashHeapNode other = (TrashHeapNode)O;

				if (other.data.length != data.length)
					return false;

				for (int i = 0; i < data.length; i++)
					if (data[i] != other.data[i])
						return false;

				return true;
			}
			return false;
		}

		/**
		 * Sums the bytes so that nodes equal under equals() get the same hash, as Hashtable
		 * requires.
		 */
		public int hashCode()
		{
			int sum = 0;
			for (int idx = 0; idx < data.length; idx++)
				sum += data[idx];
			return sum;
		}
	}

	TrashHeapNode head;
	TrashHeapNode tail;
	int sizeOfHeap;
	boolean keepSmall;

	Hashtable name2loc;

	/**
	 * Constructor
	 *
	 * @param windowSize initial implementation ignores this
	 * @param keepSmall true if only needed information should be kept;
	 *        identical entries are then stored only once
	 */
	public TrashHeap(int windowSize, boolean keepSmall)
	{
		this.keepSmall = keepSmall;
		head = null;
		tail = null;
		sizeOfHeap = 0;
		if (this.keepSmall)
			name2loc = new Hashtable();
		else
			name2loc = null;
	}

	/**
	 * Current is an internal pointer used along with next() to
	 * iterate through the list of entries inside the trash heap
	 *
	 * @see #next()
	 */
	TrashHeapNode current;

	/**
	 * Reset the internal current pointer of the trash heap
	 *
	 * @see #current
	 * @see #next()
	 */
	public void reset()
	{
		current = head;
	}

	/**
	 * Get what the current pointer is pointing to.  This works
	 * along with next().
	 *
	 * @return data pointed to by current
	 * @see #current
	 * @see #next()
	 */
	public byte[] getCurrent()
	{
		if (current != null)
			return current.data;
		else
			return null;
	}

	/**
	 * Move the current pointer to the next entry in the
	 * trash heap
	 *
	 * @see #current
	 * @see #getCurrent()
	 */
	public void next()
	{
		// Call only while getCurrent() is non-null, since it dereferences current.
		current = current.next;
	}

	/**
	 * How big is the trash heap
	 *
	 * @return the trash heap size
	 */
	public int getSize()
	{
		return sizeOfHeap;
	}

	/**
	 * Add the given name to the trash heap
	 *
	 * @param name name to add
	 * @return offset of entry in array
	 */
	public int addName(String name)
	{
		return addEntry(name.getBytes());
	}

	/**
	 * Add the given descriptor to the trash heap
	 *
	 * @param descriptor the descriptor to add
	 * @return offset of entry in array
	 */
	public int addDescriptor(String descriptor)
	{
		// Descriptors are packed into at most 256 bytes, and each object element takes 3 of them.
		int packedLength = 0;
		byte[] packed = new byte[256];

		char[] chars = descriptor.toCharArray();

		// the dimensionality of the current element
		int dim = 0;
		// the type of the current element
		int type;

		int dIdx;

		for (int idx = 0; idx < chars.length; idx++)
		{
			char b = chars[idx];
			// Each '[' adds one dimension to the next element. dim is reset after every element,
			// and only its low 3 bits are stored.
			if (b == '[')
			{
				dim++;
			}
			else if (b == 'L')
			{
				// Skips to the ';' ending the class name. The descriptor must contain it, or
				// indexing runs past the end.
				for (dIdx = ++idx; chars[idx] != ';'; idx++)
				{}

				type = Resolver.getResolver(new String(chars,dIdx,idx - dIdx)).getClassNumber();
				packed[packedLength] = (byte)((dim & 0x07) << 4);
				packedLength++;
				packed[packedLength] = (byte)(type & 0x00FF);
				packedLength++;
				packed[packedLength] = (byte)((type & 0xFF00) >> 8);
				packedLength++;
				dim = 0;
			}
			else
			{
				type = primType(b);
				if (type != -1)
				{
					packed[packedLength] = (byte)(0x80 | (dim & 0x07) << 4 | type-3);
					packedLength++;
				}
				dim = 0;
			}
		}
		byte[] ret = new byte[packedLength];
		System.arraycopy(packed,0,ret,0,packedLength);
		return addEntry(ret);
	}

	/**
	 * Returns the offset this entry starts at, which is the heap size before it is appended. With
	 * keepSmall, an entry whose bytes match an earlier one returns that earlier offset and adds
	 * nothing.
	 */
	private int addEntry(byte[] st)
	{
		TrashHeapNode node = new TrashHeapNode();
		node.data = st;
		node.next = null;

		int ret = sizeOfHeap;

		if (keepSmall)
		{
			// The lookup is keyed on node content through TrashHeapNode.equals and hashCode, so
			// two different arrays with the same bytes find the same offset.
			Integer offset = (Integer)name2loc.get(node);

			if (offset != null)
				return offset.intValue();
		}

		if (head == null)
		{
			head = node;
			tail = head;
		}
		else
		{
			tail.next = node;
			tail = tail.next;
		}

		// Each entry takes its length plus one byte in the heap. For example "foo" added first is
		// at offset 0, and the next entry then starts at offset 4.
		sizeOfHeap += st.length + 1;

		if (keepSmall)
			name2loc.put(node, new Integer(ret));

		return ret;
	}

	/**
	 * Create the field table for the trash heap
	 *
	 * @param cf the class file for which the table is built
	 * @param r the current resolver
	 * @param cpm map the internal entries to the constant pool
	 * @param os output stream where the FRT is spooled
	 * @exception IOException usual possible exception during file
	 *            writing
	 * @see #createMethodEntryTable
	 */
	public void createFieldEntryTable(Class_File cf, Resolver r, int[] cpm, DataOutputStream os)
		throws IOException
	{
		int fieldCnt = 0;
		int colon = 0;
		// Fields are copied before sorting so that the order of cf.fields stays untouched.
		InfoStructure[] fis = new InfoStructure[cf.fields.length];
		System.arraycopy(cf.fields, 0, fis, 0, cf.fields.length);

		fis = sort(fis,true);

		int dim, type, mcg;
		String fType, fName;

		for (int i = 0; i < fis.length; i++)
		{
			if (keepSmall && (!keepField(fis[i])))
				continue;

			// Field names have the form name:type and are split at the first ':'.
			fName = fis[i].name;

			colon = fName.indexOf(':');
			fType = fName.substring(colon+1, fName.length());
			fName = fName.substring(0, colon);

			// stamp in the field name
			os.writeShort(addName(fName));

			// not only do we want to find the base type, but we
			// want to distinguish the number of dimensions
			int checker = fType.lastIndexOf('[');
			// checker is one past the last '[', so it equals the number of leading dimensions. For
			// example "[[I" gives lastIndexOf 1, so checker and dim are 2.
			checker++;
			if (fType.charAt(checker) == 'L')
			{
				dim = checker;
				type = Resolver.getResolver(fType.substring(checker+1,fType.lastIndexOf(';'))).getClassNumber();
				mcg = TrashHeap.OBJ_TYPE_MCG;
			}
			else
			{
				dim = checker;
				type = primType(fType.charAt(checker));
				mcg  = TrashHeap.PRIM_TYPE_MCG;
			}

			int fFlags = fis[i].access_flags;

			int fTypeByte;
			// Only the high byte of mcg tells primitive from object. Primitive field codes are
			// offset by 4, so 'I' (10) becomes 0x80|6 with no dimensions.
			if ((mcg & 0xFF00) == TrashHeap.PRIM_TYPE_MCG)
				fTypeByte = (0x80 | 0x00F0 & ((dim & 0x07) << 4) | (type-4 & 0x0F));
			else
				fTypeByte = ((dim & 0x07) << 4);

			int fConst = fis[i].constant;
			int fLoc;
			// reverse map constant index
			if (fConst != -1)
			{
				// cpm maps an original constant pool index to its new index plus one. A stored 0
				// means the constant was not mapped and is rejected.
				fConst = cpm[fConst]-1;
				if (fConst == -1)
					throw new IllegalArgumentException("Danger! Constant pool index "+fConst+
													   " maps to illegal constant pool value!");
				if (fType.indexOf("java.lang.String") != -1)
					fTypeByte = 8;
				// a constant is referenced through its constant pool index
				type = fConst;
				// 0xFF marks a constant, and the type column then holds the constant pool index
				// instead of a class number.
				fLoc = 0xFF;
			}
			else if ((fis[i].access_flags & Modifier.STATIC) != 0)
			{
				// gets static field number
				fLoc = r.getStaticFieldNumber(fis[i].name);
			}
			else
			{
				// gets instance field number
				fLoc = r.getInstanceFieldNumber(fis[i].name);
			}

			// writing the class number or the constant pool index
			os.writeShort(type);
			// writing the field description
			os.write(fTypeByte);
			// writing the field number
			os.write(fLoc);
			// writing the access flags
			os.write(fFlags);

			fieldCnt += FRT_ENTRY_SIZE;
		}
		// The number of entries written must equal the count that sizing code computed through
		// keepField, or the table layout disagrees with its declared size.
		if ((fieldCnt/FRT_ENTRY_SIZE) != calculateFieldTableSize(cf))
			throw new IllegalArgumentException("Fieldcount is "+(fieldCnt/FRT_ENTRY_SIZE)+" instead of "+calculateFieldTableSize(cf));
	}

	/**
	 * Create the method table for the trash heap
	 *
	 * @param cf the class file for which the table is built
	 * @param localresolver current resolver
	 * @param os output stream where the MRT is spooled
	 * @exception IOException usual possible exception during file
	 *            writing
	 * @exception RuntimeException methods that cannot be indexed will
	 *            cause a trace dump and this exception to be thrown
	 * @see #createFieldEntryTable
	 */
	public void createMethodEntryTable(Class_File cf, Resolver localresolver, DataOutputStream os)
		throws IOException
	{
		InfoStructure[] mis = new InfoStructure[cf.methods.length];
		System.arraycopy(cf.methods, 0, mis, 0, cf.methods.length);
		mis = sort(mis,false);
		int methodCnt = 0;
		int mFlags;

		for (int i = 0; i < mis.length; i++)
		{
			if (keepSmall && (!keepMethod(mis[i])))
				continue;
			String mName = mis[i].name;

			// finding where this method maps to in the method table
			try
			{
				// method name
				int colon = mName.indexOf(':');
				String mSig = mName.substring(colon+1, mName.length());

				os.writeShort(addName(mName.substring(0,colon)));

				// method signature
				os.writeShort(addDescriptor(mSig));

				// method location in internal higher order table
				int methodLoc;
				if ((cf.access_flags & Modifier.INTERFACE) == Modifier.INTERFACE) {
					// Interface methods are located by a hash of class name and full name. Native
					// methods set bit 0x8000 on their native number. All other methods use the
					// resolver's method number.
					methodLoc = Resolver.getInterfaceMethodHash(cf.class_name, mis[i].name);
				} else if ((mis[i].access_flags & Modifier.NATIVE) != 0) {
					methodLoc = 0x8000 | Resolver.getNativeMethodNumber(mName);
				} else {
					methodLoc = localresolver.getMethodNumber(mName);
				}

				os.writeShort(methodLoc);

				mFlags = mis[i].access_flags;
				// Keeps the low four access bits, then encodes abstract as 0x40 and native as 0x80
				// in the one flag byte.
				int reducedFlags = 0x000F & mFlags;

				// this gives us our interesting modifiers
				if ((mFlags & Modifier.ABSTRACT) != 0)
					reducedFlags |= 0x0040;
				if ((mFlags & Modifier.NATIVE) != 0)
					reducedFlags |= 0x0080;

				os.write(reducedFlags);
				methodCnt += MRT_ENTRY_SIZE;
			}
			catch (Exception e) {
				// Any failure on one method is printed with its class and stops the whole table
				// through a RuntimeException.
				System.out.println("Problem creating trash heap entry for method " + mName
								   + " in class " + cf.class_name);
				e.printStackTrace();
				throw new RuntimeException();
			}
		}

		// The number of entries written must match calculateMethodTableSize, as for fields.
		if ((methodCnt/MRT_ENTRY_SIZE) != calculateMethodTableSize(cf))
			throw new IllegalArgumentException("Methodsize = "+(methodCnt/MRT_ENTRY_SIZE)+ "instead of "+ calculateMethodTableSize(cf));
	}

	// Quick-n-dirty function for converting java primitive types to MCG format
	private int primType(char c)
	{
		int type;
		switch (c)
		{
		case 'V':
			type = 3;
			break;
		case 'Z':
			type = 4;
			break;
		case 'C':
			type = 5;
			break;
		case 'F':
			type = 6;
			break;
		case 'D':
			type = 7;
			break;
		case 'B':
			type = 8;
			break;
		case 'S':
			type = 9;
			break;
		case 'I':
			type = 10;
			break;
		case 'J':
			type = 11;
			break;
		default:
			type = -1;
			break;
		}
		return type;
	}

	private boolean keepMethod(InfoStructure ii)
	{
		// With keepSmall, a private method survives only if its name starts with readObject or
		// writeObject. Non-private methods are always kept.
		if((ii.access_flags & Modifier.PRIVATE) != 0)
		{
			for (int i=0; i < keepMethods.length; i++)
				if (ii.name.startsWith(keepMethods[i]))
					return true;

			return false;
		}
		else
			return true;
	}

	private boolean keepField(InfoStructure ii)
	{
		int i;
		// Serialization fields are kept first, even if they are constants. Other constant fields
		// are then dropped.
		for (i=0; i < keepFields.length; i++)
			if (ii.name.startsWith(keepFields[i]))
				return true;

		if (ii.constant != -1)
			return false;

		// private static or transient fields of API classes are dropped
		if (TINIClassLoader.loadingAPI())
		{
			// While loading API classes, a private field that is also transient or static is
			// dropped.
			int access = ii.access_flags;
			if (((access & Modifier.PRIVATE) != 0) && ((access & (Modifier.TRANSIENT | Modifier.STATIC)) != 0))
				return false;
		}
		return true;
	}

	public int calculateFieldTableSize(Class_File cf)
	{
		// Must apply the same keepField and keepMethod filters as the table writers, since those
		// writers check their counts against these sizes.
		if (keepSmall)
		{
			InfoStructure[] infos = cf.fields;
			int ret = 0;
			for (int i = 0; i < infos.length; i++) {
				if(keepField(infos[i])) ret++;
			}
			return ret;
		}
		return cf.fields.length;
	}

	public int calculateMethodTableSize(Class_File cf)
	{
		if (keepSmall)
		{
			InfoStructure[] infos = cf.methods;
			int ret = 0;
			for (int i = 0; i < infos.length; i++) {
				if(keepMethod(infos[i])) ret++;
			}
			return ret;
		}
		return cf.methods.length;
	}

	protected static String makeMethodString(String name)
	{
		int length = 0;
		char[] chars = new char[name.length()];
		for (int i = 0; i < chars.length; i++) {
			char chr = name.charAt(i);
			if((chr != '(') || (chr != ')') || (chr != ':')) {
				chars[length++] = chr;
			}
		}
		return new String(chars,0,length);
	}

	/**
	 * Compare the given names by skipping the ( and ) as well
	 * as the :'s if it is a method; if it is a field, the comparison
	 * stops at the :
	 *
	 * @param o1 first string to compare
	 * @param o2 second string to compare
	 * @param onlyColon whether the strings are fields or not
	 * @return negative, zero or positive like a normal strcmp
	 */
	public static int strcmp(String o1, String o2, boolean onlyColon) {
		int last = (o1.length() < o2.length()) ? o1.length() : o2.length();
		boolean firstShorter = ( o1.length() < o2.length());
		int v1=0, v2=0;

		// methods are compared through makeMethodString
		if (!onlyColon)
		{
			o1 = makeMethodString(o1);
			o2 = makeMethodString(o2);
		}

		while (firstShorter ? (v1 < last) : (v2 < last)) {
			char c1 = o1.charAt(v1);
			char c2 = o2.charAt(v2);

			// For methods, '(', ')' and ':' are skipped on both sides. For fields the ':' is kept,
			// so the comparison stops there.
			while ((c1 == '(' || c1 == ')' || c1 == ':') &&
				   !(onlyColon && (c1 == ':'))) {
				c1 = o1.charAt(++v1);
			}

			while ((c2 == '(' || c2 == ')' || c2 == ':') &&
				   !(onlyColon && (c2 == ':'))) {
				c2 = o2.charAt(++v2);
			}

			if (onlyColon && (c1 == ':' || c2 == ':')) {
				break;
			}

			if (c1 != c2) {
				return c1 - c2;
			} else {
				v1++; v2++;
			}
		}
		if (o1.length() != o2.length() || onlyColon) {
			// For fields the shorter name part sorts first.
			if (onlyColon) return o1.indexOf(':') - o2.indexOf(':');
			else return o1.length() - o2.length();
		}
		else return 0;
	}

	/**
	 * Sorts in place and returns the same array. Fields compare by name only, and methods by name
	 * and signature.
	 */
	private InfoStructure[] sort(InfoStructure[] infos, boolean mustColon) {
		sort(infos,0,infos.length-1,mustColon);
		return infos;
	}

	private void sort(InfoStructure[] infos, int start, int end, boolean mustColon) {
		int i;
		i=start;
		if( i>=end)
			return;
		// Quicksort with the first element as pivot. Entries smaller than the pivot are swapped in
		// front of it, and i ends on the pivot's final slot.
		String pivotName = infos[start].name;
		InfoStructure temp;
		for(int k = start + 1; k <= end ; k++)
		{
			// move the smaller entries in front of the pivot
			if(TrashHeap.strcmp(pivotName, infos[k].name, mustColon) > 0)
			{
				temp = infos[i+1];
				infos[i+1] = infos[i];
				infos[i] = temp;
				if((k -i) != 1)
				{
					infos[i] = infos[k];
					infos[k] = temp;
				}
				i++;
			}
		}
		sort(infos, start, i-1, mustColon);							// sort the smaller part
		sort(infos, i+1, end, mustColon);				// sort the larger part
	}

	protected byte[] getTrashHeapArray()
	{
		byte[] ret = new byte[sizeOfHeap];
		int location = 0;

		for (TrashHeapNode i = this.head; i != null; i = i.next) {
			// each entry has a one-byte length prefix, counted in sizeOfHeap
			ret[location++] = (byte)i.data.length;
			System.arraycopy(i.data,0,ret,location,i.data.length);
			location += i.data.length;
		}

		return ret;
	}
}
