package com.fenlavan;

import com.fenlavan.host.KrackTable;
import com.fenlavan.host.MainMaker;
import com.fenlavan.onewire.utils.CRC16;
import com.fenlavan.system.classloader.TINIClassLoader;
import com.fenlavan.system.classloader.disassembly.Class_File;
import com.fenlavan.system.classloader.disassembly.CodeAttribute;
import com.fenlavan.system.classloader.disassembly.InfoStructure;
import com.fenlavan.system.classloader.disassembly.opcodes.Statistics;
import com.fenlavan.system.classloader.disassembly.trashheap.TrashHeap;
import com.fenlavan.system.classloader.output.DBOutputStream;
import com.fenlavan.system.classloader.reflection.DatabaseResolver;
import com.fenlavan.system.classloader.reflection.Resolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This is the main application which converts .class files into a TINI
 * binary image and, optionally, database files.
 */
public class TINIConvertor
{
	private static final String TINIConvertorVersion = "1.37 for TINI 1.1";
	private static final String TINIConvertorDate = "September 26, 2005";
	private static final String TINIConvertorCopyright = "Copyright (C) 1996 - 2005 Example Devices Inc.";

	/**
	 * Largest trash heap size accepted.
	 */
	private static final int MAX_TRASH_HEAP_SIZE = 65535;

	/**
	 * The application is divided up into sections via tags in a binary file.
	 * Each tag is followed by a 4 byte little endian length and its data.
	 */

	// top level block
	private static final int TAG_TOPLEVELBLOCK = 0x01;

	// crc16 data
	private static final int TAG_CRC16 = 0x02;

	// build time
	private static final int TAG_BUILDTIME = 0x03;

	// build version
	private static final int TAG_BUILDVERSION = 0x04;

	// 2 byte api version
	private static final int TAG_APIVERSION = 0x05;

	// main method offset
	private static final int TAG_MAINOFFSET = 0x06;

	// class blob
	private static final int TAG_CLASSBLOB = 0x07;

	// native method blob
	private static final int TAG_USERNATIVEMETHODS = 0x08;

	// native library block, containing the two tags below
	private static final int TAG_NATIVELIBRARY = 0x09;

	// native library file name
	private static final int TAG_NATIVELIBRARYFILENAME = 0x0A;

	// native library image itself
	private static final int TAG_NATIVELIBRARYIMAGE = 0x0B;

	// main class resolved number (short)
	private static final int TAG_MAINCLASSTAG = 0x0C;

	// KrackTable (hash of class name to CNUM)
	private static final int TAG_CNAME_KRACKTABLE = 0x0D;

	// the contents of the trash heap
	private static final int TAG_TRASH_HEAP = 0x0E;

	// Stop condition
	private static final int TAG_STOP = 0xFF;

	/**
	 * Application major API version...
	 *
	 * @see #MDT_OFFSET
	 */
	private static int apiversion = -1;

	/**
	 * byte offset (from top of a class) where the MDT table is located
	 *
	 * @see #apiversion
	 */
	private static final int MDT_OFFSET = 0x0010;

	/**
	 * This is the default target address the application starts at. It is
	 * used for the flash image.
	 */
	private static int target = 0x70100;

	/**
	 * Verbose output
	 */
	private static boolean DEBUG = false;

	/**
	 * Name of class containing main method, if null then we'll just search for one
	 */
	private static String mainClass = null;

	/**
	 * A file we'll write the database to if the coder desires
	 */
	private static String output_database = null;

	/**
	 * Reflection lint...
	 */
	private static String output_lint = null;

	/**
	 * If true then optimize the byte codes
	 */
	public static boolean optimizeBytes = true;

	/**
	 * An array of bytes representing the header at the top of all flash
	 * images
	 */
	private static final byte[] FLASH_INTRO_BLOCK =
	{
		0x54, 0x49, 0x4e, 0x49,    //    0   TINI
		0x00, 0x00, 0x01,          //    4   header bytes
		0x00, 0x00, 0x00, 0x00,    //    7   application length (filled in later)
	};

	/**
	 * An array of bytes representing the bytes which start the application
	 * block.  The data fields are filled in after the classes are written.
	 */
	private static final byte[] APP_INTRO_BLOCK =
	{
		0x05,                      //    0   TAG_APIVERSION
		0x02, 0x00, 0x00, 0x00,    //    1   length
		0x00, 0x00,                //    5   API version
		0x06,                      //    7   TAG_MAINOFFSET
		0x04, 0x00, 0x00, 0x00,    //    8   length
		0x00, 0x00, 0x00, 0x00,    //   12   main method offset
		0x0C,                      //   16   TAG_MAINCLASSTAG
		0x02, 0x00, 0x00, 0x00,    //   17   length
		0x00, 0x00,                //   21   main class number
	};

	static final int POKE_TABLE = 263;

	public static void main(String args[]) throws Throwable {
		// the generated fake maker class, deleted when we're done
		String skeletonFilename = null;
		String classPath = null;
		int i;
		boolean makeSkeleton = false;

		// look for the -fake switch and the database it needs
		for (i = 0; i < args.length; i++)
		{
			// -fake is swapped for -null so that the second go() run, which reuses these args,
			// skips it without an error.
			if (args[i].equals("-fake"))
			{
				makeSkeleton = true;
				args[i] = "-null";
			}
			else if (args[i].equals("-d"))
			{
				classPath = args[++i];
			}
		}

		if (makeSkeleton)
		{
			if (classPath == null)
				throw new RuntimeException("You must specify a database with the '-d' switch");

			// build our main file into a .tini
			String mainFilename = MainMaker.writeClassFile();

			String tiniFile = mainFilename.substring(0, mainFilename.indexOf('.')) + ".tini";

			File finder = new File(tiniFile);

			// An "x" is prefixed until the name is unused, so no existing .tini file is
			// overwritten and then deleted.
			while (finder.exists())
			{
				tiniFile = "x" + tiniFile;
				finder = new File(tiniFile);
			}

			// The first pass compiles the generated main against the -d database so that
			// writeFakeMaker can read the resulting .tini.
			String[] fakeMainArgs = {"-f", mainFilename, "-o", tiniFile, "-d", classPath};

			go(fakeMainArgs);

			System.out.println("Fake main succesfully built for TINI");

			// reset the converter state before the second run
			TINIClassLoader.nextAvailableApplicationClassNumber = 0x8000;
			TINIClassLoader.classlist = null;
			Class_File.num_strings = 0;
			Class_File.class_hashtable = new Hashtable();
			CodeAttribute.savings = 0;
			CodeAttribute.local_optimizations = 0;
			Statistics.reset();

			// auto-generate the fake Maker dependencies
			skeletonFilename = MainMaker.writeFakeMaker(new File(tiniFile));

			// make our new args
			String[] tmpargs = new String[args.length+2];
			System.arraycopy(args, 0, tmpargs, 0, args.length);
			tmpargs[tmpargs.length-2] = "-f";
			tmpargs[tmpargs.length-1] = skeletonFilename;

			args = tmpargs;

			// delete our temporary files
			(new File(tiniFile)).delete();
			(new File(mainFilename)).delete();
		}

		try
		{
			go(args);
		}
		catch(Throwable t)
		{
			System.out.println("Exception caught: " + t);
			t.printStackTrace();
			throw(t);
		}

		// cleanup our stuff
		if (skeletonFilename != null)
			{(new File(skeletonFilename)).delete();}
	}

	public static void go(String args[]) throws Exception
	{
		// Filenames and such...
		String buildFile_databaseName;
		String buildFile_api;
		String buildFile_natoffs;
		String buildFile_exception;
		String buildFile_bytes;
		String buildFile_offs;
		String buildFile_output;
		String postTINI = null;
		String postSlush = null;

		int index;
		String val;
		boolean recurse = true;   // search branches of our directory tree
		boolean buildROM = false; // handle differently a ROM build
		boolean buildFLASH = false; // flash image?
		int loaderType;			// type of TINIClassLoader to use
		boolean optTrashHeap = false; // are we optimizing the trash heap?
		boolean dynamicApp = false; // make a dynamically loadable application
		boolean buildDB = false; // build a databse

		// process command line arguments
		Vector inputs = new Vector();
		Vector resolvedDatabases = new Vector();
		Vector nativeLibraries = new Vector();
		Hashtable nativeLibsToNames = new Hashtable();

		// default a couple of local strings
		buildFile_databaseName = "widget.tinidb";
		buildFile_api = "apiequ.inc";
		buildFile_exception = "etrans.inc";
		buildFile_natoffs = "natoffs.inc";
		buildFile_bytes = "apibytes.inc";
		buildFile_offs = "apioffs.inc";
		buildFile_output = "foo.tini";
		String buildFile_trash_heap = "trashheap.inc";

		System.out.println("TINIConvertor (KLA)");
		System.out.println("Version " + TINIConvertorVersion);
		System.out.println("Built on or around " + TINIConvertorDate);
		System.out.println(TINIConvertorCopyright);

		// Check to make sure the user put in a filename parameter
		// or asked for help
		if (args.length == 0)
		{
			printUsage(false);
			return;
		}

		if (args[0].equalsIgnoreCase("dallas"))
		{
			printUsage(true);
			return;
		}

		// A trailing switch with no value ends parsing with a usage message, but the build then
		// goes on with whatever was already parsed.
		try {
			for (index = 0; index < args.length; ++index)
			{
				val = args[index];
				if (val.equals("-f"))
				{
					// -f incoming.filename(s).class
					++index;
					val = args[index];
					inputs.addElement(val);
				}
				else if (val.equals("-o"))
				{
					// -o output.filename.bin
					++index;
					buildFile_output = args[index];
				}
				else if (val.equals("-d"))
				{
					// -d database.name(s)
					++index;
					val = args[index];

					// the database name can be a comma delimited list of databases...
					StringTokenizer tokens = new StringTokenizer(val, ";,");

					while (tokens.hasMoreTokens())
					{
						resolvedDatabases.addElement(tokens.nextToken());
					}
				}
				else if (val.equals("-r"))
				{
					// -r for building a ROM image output
					buildROM = true;
				}
				else if (val.equals("-t"))
				{
					// -t set target address
					++index;
					val = args[index];
					// -t is always read as hex, with or without the 0x prefix.
					if (val.startsWith("0x"))
						{val = val.substring(2);}
					target = Integer.parseInt(val, 16);
				}
				else if (val.equals("-v"))
				{
					// -v for verbose
					DEBUG = true;
				}
				else if (val.equals("-m"))
				{
					// -m set main class
					++index;
					mainClass = args[index];
				}
				else if (val.equals("-i"))
				{
					// -i find .class files in classpath
					TINIClassLoader.CLASSPATHFIND = true;
				}
				else if (val.equals("-path"))
				{
					TINIClassLoader.PATHFIND = true;
					++index;
					TINIClassLoader.SEARCHPATH = args[index];
				}
				else if (val.equals("-b"))
				{
					// -b tell which file we should put a databse in
					++index;
					output_database = args[index];
					buildDB = true;
				}
				else if (val.equals("-dyn"))
				{
					// -dyn build a totally dynamic app
					dynamicApp = true;
					buildDB = true;
				}
				else if (val.equals("-ver"))
				{
					// -ver version number hex
					++index;

					try {
						apiversion = Integer.parseInt(args[index], 16);
					}
					catch(NumberFormatException nfe)
					{
						System.out.println("This is an invalid number for the API version : " + args[index]);
						return;
					}

					// the version must fit in 16 bits
					if (apiversion > 0xFFFF)
					{
						System.out.println("API versions should be less than 0xFFFF");
						return;
					}
				}
				else if (val.equals("-l"))
				{
					// build in flash file format
					buildFLASH = true;
				}
				else if (val.equals("-nooptimize"))
				{
					// we don't want to optimize the byte codes
					optimizeBytes = false;
				}
				else if (val.equals("-n"))
				{
					// -n set the native library name, optionally as file#name
					++index;
					val = args[index];

					String natName = val;
					int k = val.indexOf('#');

					if (k != -1)
					{
						// A '#' at the very start or end would leave an empty file name or stored
						// name.
						if ((k == 0) || (k == val.length() - 1))
						{
							System.out.println("Invalid native file name: " + val);
							return;
						}

						natName = val.substring(k+1);
						val = val.substring(0, k);

						System.out.println("Adding native library stored in file " + val +
										   " as " + natName);
					}

					// The file path is the key, so naming the same file twice keeps only the last
					// stored name in the map while listing the file twice.
					nativeLibsToNames.put(val, natName);
					nativeLibraries.addElement(val);
				}
				else if (val.equals("-db"))
				{
					// set the database file name
					++index;
					buildFile_databaseName = args[index];
				}
				else if (val.equals("-exc"))
				{
					// set the etrans.inc file name
					++index;
					buildFile_exception = args[index];
				}
				else if (val.equals("-api"))
				{
					// set the apiequ.inc file name
					++index;
					buildFile_api = args[index];
				}
				else if (val.equals("-nat"))
				{
					// set the natoffs.inc file name
					++index;
					buildFile_natoffs = args[index];
				}
				else if (val.equals("-bytes"))
				{
					// set the apibytes.inc file name
					++index;
					buildFile_bytes = args[index];
				}
				else if (val.equals("-offs"))
				{
					// set the apioffs.inc file name
					++index;
					buildFile_offs = args[index];
				}
				else if (val.equals("-noreflect"))
				{
					// allow for removing reflection info
					TINIClassLoader.REFLECT = false;
				}
				else if (val.equals("-ref"))
				{
					// get a specific class we would like to have reflection information
					// on
					++index;
					val = args[index].replace('.','/');

					TINIClassLoader.classesToReflect.put(val, val);
				}
				else if (val.equals("-null"))
				{
					// placeholder left by -fake, ignored
				}
				else if (val.equals("-lint"))
				{
					++index;
					output_lint = args[index];
				}
				else if (val.equals("-post"))
				{
					++index;
					postTINI = args[index];
					++index;
					postSlush = args[index];
				}
				else if (val.equals("-opttrashheap"))
				{
					optTrashHeap = true;
				}
				else
				{
					System.out.println("Unknown command line argument: " + val);
					throw new IllegalArgumentException("Unknown command line argument: " + val);
				}
			}
		} catch(ArrayIndexOutOfBoundsException ex) {
			System.out.println("Invalid command line parameters.");
			printUsage(false);
		}

		// -post bypasses the whole conversion and only patches the two given images into the -o
		// file.
		if (postTINI != null)
		{
			do400Operations(postTINI, postSlush, buildFile_output);
			return;
		}

		// A dynamic build always writes a database and refuses to overwrite the default one.
		if (dynamicApp && output_database == null)
		{
			output_database = buildFile_output + ".db";

			if (new File(output_database).exists())
			{
				throw new RuntimeException("The default file for the output database already exists, please specify an output database filename with the '-b' tag");
			}
		}

		// complain if we found an error
		if (buildROM && dynamicApp)
		{
			System.out.println("Huh?  You can't build the ROM as dynamic, pre-chewed classes to load!!!");
			throw new IllegalArgumentException("Huh?  You can't build the ROM as dynamic, pre-chewed classes to load!!!");
		}

		if (buildROM && resolvedDatabases.size() != 0)
		{
			System.out.println("You cannot build a ROM image and depend on classes from a database!");
			throw new IllegalArgumentException("You cannot build a ROM image and depend on classes from a database!");
		}

		if (buildFLASH && buildROM)
		{
			System.out.println("Sorry bucko, but you can't specify a file to be loadable as the ROM " +
							   "API and as the flash application!");
			printUsage(false);
			throw new IllegalArgumentException("Sorry bucko, but you can't specify a file to be loadable as the ROM " +
							   "API and as the flash application!");
		}

		// complain if no input files were specified
		if (inputs.size() == 0)
		{
			System.out.println("No input files/directories specified!");
			printUsage(false);
			throw new IllegalArgumentException("No input files/directories specified!");
		}

		if (DEBUG)
		{
			System.out.println("Using target address " + Integer.toHexString(target));
		}

		if (nativeLibraries.size() != 0) {
			System.out.println("Native binaries to add:");
			for (int l=0; l < nativeLibraries.size(); l++)
			{
				val = (String)nativeLibraries.elementAt(l);
				String functionalName = (String)nativeLibsToNames.get(val);
				System.out.println(val + " (as " + functionalName + ")");
			}
		}

		// lets start looking at how long it takes to do everything
		long time1 = System.currentTimeMillis();
		long time2;

		// fill up the database!  Unless like the ROM, it isn't available yet...
		for (index = 0; index < resolvedDatabases.size(); index++)
		{
			val = (String)resolvedDatabases.elementAt(index);

			if (DEBUG)
			{
				System.out.println("Reading this database file..." + val);
			}

			// A database that fails to load is reported and skipped; apiversion is taken from the
			// last database that loaded.
			try {
				DatabaseResolver.loadDatabase(val);
				// we need the api version from this guy
				apiversion = DatabaseResolver.getAPIVersion();
			}
			catch (Exception dbe)
			{
				System.out.println("Could not load from database: " + dbe);
				dbe.printStackTrace();
				// gracious but not fatal...
			}
		}

		// finish timing database reading
		time2 = System.currentTimeMillis();

		// 1 = ROM build, 2 = application, 3 = dynamic application
		loaderType = 2;

		// The ROM build always optimizes the trash heap and the dynamic build never does, whatever
		// -opttrashheap says.
		if (buildROM)
		{
			loaderType = 1;
			optTrashHeap = true;
		}
		else if (dynamicApp)
		{
			loaderType = 3;
			optTrashHeap = false;
		}

		// pre-load the .class files from the files...
		TINIClassLoader acl = new TINIClassLoader(loaderType, optTrashHeap);

		for (int k = 0; k < inputs.size(); k++)
		{
			String fn = (String)inputs.elementAt(k);
			File fn2 = new File(fn);

			// if file is a directory then search below it
			if (fn2.isDirectory())
			{
				// Recursive list
				loadAllClassesInDirectory(acl, fn2, recurse);
			}
			else
			{
				// single file
				if (fn.endsWith(".jar"))
				{
					// add the class from a jar file
	                loadClassesFromJARFile(acl, fn);
				}
				else
				{
					// add the file one by one
					try {
						InputStream classToLoad = TINIClassLoader.findFile(fn, fn);

						if (classToLoad == null)
							throw new FileNotFoundException(fn);

						acl.preLoad(classToLoad);
					}
					catch(FileNotFoundException fnfe)
					{
						System.out.println("Could not find the file: " + fn2);
						throw fnfe;
					}
					catch(ClassNotFoundException cnfe)
					{
						System.out.println("Failed to create a class from file " + fn2);
						throw cnfe;
					}
				}
			}
		}

		// put all the files together now
		acl.beginLoading();

		long time3 = System.currentTimeMillis();

		if (buildROM)
		{
			// create the additive streams dump everything into these...
			FileOutputStream dbFile = new FileOutputStream(buildFile_databaseName);
			PrintWriter dp = new PrintWriter(dbFile);
			FileOutputStream natOffsStream = new FileOutputStream(buildFile_natoffs);
			PrintWriter nativeOffsets = new PrintWriter(natOffsStream);

			// write it
			printDatabase(time2 - time1, time3 - time2, dp, nativeOffsets);

			// flush it all out
			dp.flush();
			nativeOffsets.flush();

			// close it all out
			dp.close();
			nativeOffsets.close();

			FileOutputStream apiFile = new FileOutputStream(buildFile_api);
			PrintWriter ap = new PrintWriter(apiFile);
			FileOutputStream excStream = new FileOutputStream(buildFile_exception);
			PrintWriter ep = new PrintWriter(excStream);

			printAPIAndExceptionTable(ap, ep);

			if (output_lint != null)
			{
				printLiNT(new FileOutputStream(output_lint));
			}

			ep.flush();
			excStream.close();

			// print out the byte streams
			FileOutputStream bytesStream = new FileOutputStream(buildFile_bytes);
			DBOutputStream result = new DBOutputStream(bytesStream);

			result.print("\r\nROM_API_Start:\r\n\r\n");

			int sizes[] = acl.writeClasses(result);

			// print out stats on how many banks...
			int apiLength = 0;
			for (int k = 0; k < sizes.length; k++)
				apiLength += sizes[k];
			System.out.println("Total length of the API: " + apiLength);

			int bankNum = 0;
			// Bank statistics: a 0x18000-byte API prints bank[0] as 65536 bytes and bank[1] as
			// 32768.
			while (apiLength > 0x10000)
			{
				apiLength -= 0x10000;
				System.out.println("bank[" + bankNum + "] " + (0x10000) + " bytes");
				bankNum++;
			}
			System.out.println("bank[" + bankNum + "] " + (apiLength) + " bytes");
			bankNum++;

			// all done
			result.flush();

			// close up the bytes stream
			bytesStream.close();

			// now the offset definitions...
			FileOutputStream offsStream = new FileOutputStream(buildFile_offs);
			result = new DBOutputStream(offsStream);

			result.print("\r\nROM_API_Offset_Table:\r\n\r\n");

			// write the count...
			result.write(sizes.length >> 8);
			result.write(sizes.length);

			result.flush();

			// run them out out...
			int offsetTo = 0;
			for (int k = 0; k < sizes.length; k++)
			{
				result.write(offsetTo >> 16);
				result.write(offsetTo >> 8);
				result.write(offsetTo);
				offsetTo += sizes[k];
			}

			// all done
			result.flush();

			// close up the offsets stuff
			offsStream.close();

			// the trash heap stuff...
			FileOutputStream trashStream = new FileOutputStream(buildFile_trash_heap);
			result = new DBOutputStream(trashStream);

			// run them out out...
			int totalTrashSize = 0;
			TrashHeap theTrash = acl.getTheTrash();

			// check for error...
			int neuSize = theTrash.getSize();

			// Each heap is limited to MAX_TRASH_HEAP_SIZE bytes before anything is written.
			if (neuSize > MAX_TRASH_HEAP_SIZE)
				throw new RuntimeException("Trash Heap 64K maximum size exceeded: " + neuSize);

			result.print("; API Trash Heap - Reflection\r\n\r\n");
			result.flush();

			theTrash.reset();
			while(theTrash.getCurrent() != null)
			{
				byte[] aByte = theTrash.getCurrent();
				result.write(aByte.length & 0x00FF); // length prefix
				for (int k = 0; k < aByte.length; k++)
				{
					result.write(aByte[k]);
				}
				totalTrashSize += aByte.length + 1;
				theTrash.next(); // Bump the loop
			}

			// all done
			result.flush();
			result.print("; Trash Heap Size = " + totalTrashSize);
			result.flush();

			// close up the trash heap stuff
			trashStream.close();

			// done!  print stats...
			System.out.println("Total savings in 0-bytes in invokes, gets, puts: " + CodeAttribute.savings);
			System.out.println("Total savings from local variable optimizations: " + CodeAttribute.local_optimizations);
			Statistics.printStatistics(new FileOutputStream("stats.html"));
			System.out.println("Number of string table entries: " + Class_File.num_strings);
		}
		else if (dynamicApp)
		{
			// create and write out the database
			FileOutputStream dbFile = new FileOutputStream(output_database);
			PrintWriter dp = new PrintWriter(dbFile);

			printDatabase(time2 - time1, time3 - time2, dp, null);

			dp.flush();
			dp.close();

			// serialize the classes into memory
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			int classSizes[] = acl.writeClasses(boas);
			byte[] tini_array = boas.toByteArray();

			// get the output stream to write the thing
			FileOutputStream output = new FileOutputStream(buildFile_output);
			DataOutputStream dos = new DataOutputStream(output);

			// write the class sizes and the classes
			dos.writeInt(classSizes.length);
			for (int k = 0; k < classSizes.length; k++)
			dos.writeInt(classSizes[k]);
			dos.write(tini_array);

			// now we need the trash heaps
			Vector trashHeaps = acl.getTrashHeaps();

			// Trash heaps and dependency lists are matched to classes by position, so their counts
			// have to equal the class count.
			if (trashHeaps.size() != classSizes.length)
				throw new RuntimeException("PROBLEM!!! there should be as many t-heaps as classes!!!");

			// write the sizes of each t-heap and make sure they are 64K or less
			for (int k = 0; k < trashHeaps.size(); k++)
			{
				TrashHeap th = (TrashHeap)trashHeaps.elementAt(k);
				int neuSize = th.getSize();

				if (neuSize > MAX_TRASH_HEAP_SIZE)
					throw new RuntimeException("Trash Heap 64K maximum size exceeded: " + neuSize);

				dos.writeInt(neuSize);
			}

			// now write the trash heaps themselves
			for (int k = 0; k < trashHeaps.size(); k++)
			{
				TrashHeap th = (TrashHeap)trashHeaps.elementAt(k);
				// write the trash heap
				th.reset();
				while(th.getCurrent() != null)
				{
					byte[] aByte = th.getCurrent();

					// DataOutputStream.write(int) keeps only the low 8 bits of the entry length.
					dos.write(aByte.length);
					dos.write(aByte);

					th.next();
				}
			}

			// load up the dependencies!
			int dependencies[][] = Class_File.getDependentClasses();

			if (dependencies.length != classSizes.length)
				throw new RuntimeException("PROBLEM!!! there should be as many dependency lists" +
											" as classes!!!");

			// write the sizes of the dependencies...
			for (int k = 0; k < dependencies.length; k++)
			{
				dos.writeInt(dependencies[k].length);
				for (int y = 0; y < dependencies[k].length; y++)
				{
					dos.writeShort(dependencies[k][y]);
				}
			}
			dos.flush();
			dos.close();
		}
		else
		{
			// make the database if they desire
			if (buildDB)
			{
				// create and write out the database
				FileOutputStream dbFile = new FileOutputStream(output_database);
				PrintWriter dp = new PrintWriter(dbFile);

				printDatabase(time2 - time1, time3 - time2, dp, null);

				dp.flush();
				dp.close();
			}

			// writing out the binary bits
			long timeA = System.currentTimeMillis();

			ByteArrayOutputStream memBuffer = new ByteArrayOutputStream();
			int nativeLibLength = 0;
			int userNativeLength = 0;

			// going to be keeping track of where the fields patched later are
			int cared_application_start = 0;
			int cared_API_Version = 0;
			int cared_Main_Offset = 0;
			int cared_Main_Class = 0;
			int cared_App_Blob_Start = 0;

			// write out the introductory block
			memBuffer.write(FLASH_INTRO_BLOCK);
			cared_API_Version += FLASH_INTRO_BLOCK.length;
			cared_Main_Offset += FLASH_INTRO_BLOCK.length;
			cared_Main_Class += FLASH_INTRO_BLOCK.length;
			cared_App_Blob_Start += FLASH_INTRO_BLOCK.length;

			// the application (and its CRC) starts here
			cared_application_start = memBuffer.size();

			// Write out the native library stuff if necessary...
			if (nativeLibraries.size() != 0)
			{
				byte[] nativeTables = buildNativeLibraryBlocks(nativeLibraries, nativeLibsToNames);

				memBuffer.write(nativeTables);
				nativeLibLength = nativeTables.length;
			}

			// put on the application stuff
			memBuffer.write(APP_INTRO_BLOCK);
			// These offsets point into APP_INTRO_BLOCK (version at 5, main offset at 12, main
			// class at 21) and are shifted by any native library blocks written ahead of it.
			cared_API_Version += 5 + nativeLibLength;
			cared_Main_Offset += 12 + nativeLibLength;
			cared_Main_Class += 21 + nativeLibLength;

			// write the user native method table, if any
			byte[] nativeTables = Resolver.getUserNativeMethodTable();

			if (nativeTables.length > 0)
			{
				int length = nativeTables.length;

				if (DEBUG)
				{
					System.out.println("Writing user native method table. Size = "+length);
				}

				memBuffer.write(TAG_USERNATIVEMETHODS);
				memBuffer.write(length);
				memBuffer.write(length >>> 8);
				memBuffer.write(length >>> 16);
				memBuffer.write(length >>> 24);
				memBuffer.write(nativeTables);
				userNativeLength = nativeTables.length + 5;
			}

			// now write the blob type...
			memBuffer.write(TAG_CLASSBLOB);

			// position of the class blob length
			cared_App_Blob_Start += 24 + userNativeLength + nativeLibLength;
			int classBlobStart = memBuffer.size();

			// this length will be the length of the toplevel and classes...
			// don't write it out yet, cause we don't know where stuff is yet...
			memBuffer.write(0);
			memBuffer.write(0);
			memBuffer.write(0);
			memBuffer.write(0);

			// and then the number of classes...
			int nclasses = acl.getNumberOfClasses();

			if (DEBUG)
			{
				System.out.println("Number of classes: " + nclasses);
			}

			// The class count is big-endian and 16 bits wide; 3 zero bytes per class reserve the
			// offset table, which is patched once the class sizes are known.
			memBuffer.write(nclasses >> 8);
			memBuffer.write(nclasses);

			// these entries will be written after the classes have been written
			for (int k = 0; k < nclasses; k++)
			{
				memBuffer.write(0);
				memBuffer.write(0);
				memBuffer.write(0);
			}

			// only need the classnumber of main
			int mainClassNumber = -1;
			int mainMethodNumber = -1;
			boolean mainNonStatic = false;

			Hashtable class_hashtable = Class_File.getAllClasses();
			Enumeration keys = class_hashtable.keys();
			Class_File cs;
			String key;
			boolean foundTheClass = false;

			// search all classes for the main method
			while (keys.hasMoreElements())
			{
				key = (String)keys.nextElement();
				cs = (Class_File)class_hashtable.get(key);
				String dottedName = cs.class_name.replace('/', '.');

				// With -m given, every class except the named one (compared in dotted form) is
				// skipped; otherwise any class with a static main can win, and the last one
				// enumerated is kept.
				if ((mainClass != null) && !mainClass.equals(dottedName))
					continue;

				foundTheClass = true;

				InfoStructure infos[] = cs.methods;

				for (int k = 0; k < infos.length; k++)
				{
					if (infos[k].name.equals("main:([Ljava/lang/String;)V"))
					{
						if ((cs.methods[k].access_flags & InfoStructure.STATIC) != 0)
						{
							Resolver aResolver = Resolver.getResolver(key);
							mainClassNumber = aResolver.getClassNumber();
							mainMethodNumber = aResolver.getMethodNumber("main:([Ljava/lang/String;)V");
						}
						else
						{
							mainNonStatic = true;
						}
					}
				}
			}

			if (DEBUG)
			{
				System.out.println("Main class is " +
					Integer.toHexString(mainClassNumber));
			}

			// we could not find the correct main method
			if (mainClassNumber == -1)
			{
				if (mainNonStatic)
				{
					System.out.println("Could not find 'public static void main' anywhere, but I found a 'public void main'.  Please check this.");
					throw new RuntimeException("Could not find 'public static void main' anywhere, but I found a 'public void main'.  Please check this.");
				}
				if (mainClass == null)
				{
					System.out.println("Could not find a class with a 'main' entry point.");
					throw new RuntimeException("Could not find a class with a 'main' entry point.");
				}

				if (foundTheClass)
					throw new RuntimeException("Could not find 'public static void main' in class " +
						mainClass);

				if (mainClass.indexOf('.') == -1)
					throw new RuntimeException("Could not find the class with main: " +
						mainClass + ".  Make sure to use a full class name");

				throw new RuntimeException("Could not find the class with main: " +
					mainClass);
			}

			// save this for later writing...
			int classOffsetsOffset = memBuffer.size();

			// now write all the actual classes
			System.out.println();

			int classSizes[] = acl.writeClasses(memBuffer);

			System.out.println();

			// now locate the application entry point...
			int offsetForMain = 0;

			// add up the sizes of all classes before the main class
			int locator = mainClassNumber & 0x3fff;
			for (int k = 0; k < locator; k++)
				offsetForMain += classSizes[k];

			locator = 0;

			// getting the length of the entire program
			for (int k = 0; k < classSizes.length; k++)
				locator += classSizes[k];

			System.out.println("Initial length of the application: " + locator);

			// print out stats on how many banks...
			if (DEBUG)
			{
				int bankNum = 0;
				while (locator > 0x10000)
				{
					locator -= 0x10000;

					System.out.println("bank[" + bankNum + "] " + (0x10000) + " bytes");
					bankNum++;
				}

				System.out.println("bank[" + bankNum + "] " + (locator) + " bytes");
				bankNum++;
			}

			memBuffer.flush();

			// now to recheck the number of classes...
			if (classSizes.length != nclasses)
			{
				System.out.println("Serious problem!!! Unequal number of classes in application!");
				throw new InternalError("Serious problem!!! Unequal number of classes in application!");
			}

			// The class blob ends here; the KrackTable and the trash heap that follow are not
			// counted in its length.
			int toplevelEndsHere = memBuffer.size();

			// okay, now write the end stuff, CNAME-KrackTable, TRASHHEAP...

			memBuffer.write(TAG_CNAME_KRACKTABLE);
			String classList[] = TINIClassLoader.makeClassList();
			KrackTable krackTable = new KrackTable(classList);
			// Length = 1 collision size byte + 256 jump bytes + 2 bytes for each class number slot
			// in the table.
			int size = 1 + 256 + 2 * krackTable.collisionSize * krackTable.crackTable.length;

			memBuffer.write(size);			// length
			memBuffer.write(size >> 8);
			memBuffer.write(size >> 16);
			memBuffer.write(size >> 24);

			if (DEBUG)
				{System.out.println("KrackTable length " + size);}
			
			memBuffer.write(krackTable.collisionSize); // collision size

			// write the jumps
			for (int k = 0; k < 256; k++)
			{
				memBuffer.write(krackTable.crackJumps[k]);
			}
			
			// write the classnumbers
			for (int k = 0; k < krackTable.crackTable.length; k++)
			{
				for (int k2 = 0; k2 < krackTable.collisionSize; k2++)
				{
					// Class numbers in the KrackTable are written big-endian, unlike the
					// little-endian tag lengths.
					memBuffer.write(krackTable.crackTable[k][k2] >> 8);
					memBuffer.write(krackTable.crackTable[k][k2]);
				}
			}
			
			// write out the possible trash heap
			if (TINIClassLoader.TRASH_HEAP_EXISTS)
			{
				TrashHeap theTrash = acl.getTheTrash();
				int neuSize = theTrash.getSize();

				if (neuSize > MAX_TRASH_HEAP_SIZE)
					throw new RuntimeException("Trash Heap 64K maximum size exceeded: " + neuSize);

				// trash heap tag...
				memBuffer.write(TAG_TRASH_HEAP); // opcode, trash heap

				// length
				memBuffer.write(neuSize);
				memBuffer.write(neuSize >>> 8);
				memBuffer.write(neuSize >>> 16);
				memBuffer.write(neuSize >>> 24);

				theTrash.reset();
				while(theTrash.getCurrent() != null)
				{
					byte[] that = theTrash.getCurrent();

					// Each trash heap entry gets a one-byte length prefix, so only the low 8 bits
					// of longer entries are recorded.
					memBuffer.write(that.length & 0x00FF); // length prefix
					memBuffer.write(that);

					theTrash.next(); // Bump the loop
				}
			}

			// 0xFF, STOP, end of application stuff...
			memBuffer.write(TAG_STOP);

			// Everything after this point is the CRC block, which the application length and the
			// CRC leave out.
			int getTheCRCHere = memBuffer.size();

			// CRC tag and length
			memBuffer.write(TAG_CRC16);
			memBuffer.write(0x02);
			memBuffer.write(0x00);
			memBuffer.write(0x00);
			memBuffer.write(0x00);

			// CRC placeholder
			memBuffer.write(0x00);
			memBuffer.write(0x00);

			memBuffer.write(TAG_STOP);

			// all done for now...
			byte[] tini_array = memBuffer.toByteArray();

			// start of the main class
			int mainBlockOffset = classOffsetsOffset + offsetForMain;

			// The first two bytes of the main class block are read big-endian as the offset of its
			// code area; 2 is then added to skip that size field itself.
			int b1 = (tini_array[mainBlockOffset] & 0xFF);
			int b2 = (tini_array[mainBlockOffset + 1] & 0xFF);
			int mainOffset = (b1 << 8)|b2;

			mainOffset += 2; // make the jump past the size

			// look up the main method's entry in the MDT
			int mdtEntry = MDT_OFFSET + mainMethodNumber * 2;
			mainBlockOffset += mdtEntry;

			int b3 = (tini_array[mainBlockOffset] & 0xFF);
			int b4 = (tini_array[mainBlockOffset+1] & 0xFF);
			// The value stored as the main offset is the MDT entry minus the adjusted code offset,
			// taken relative to the start of the main class block.
			int mainMethodLength = ((b3 << 8)|b4) - mainOffset;

			// okay, write the APIVersion in the TOP_LEVEL_BLOCK
			tini_array[cared_API_Version] = (byte)(apiversion >> 8);
			tini_array[cared_API_Version + 1] = (byte)apiversion;

			// application length in the flash header
			putInt(tini_array, 7, getTheCRCHere - cared_application_start);

			putInt(tini_array, cared_Main_Offset, mainMethodLength);

			putShort(tini_array, cared_Main_Class, mainClassNumber);

			// now write the class blob length
			putInt(tini_array, cared_App_Blob_Start, toplevelEndsHere - classBlobStart - 4);

			// now actually write the class offsets
			int offsetEntry = cared_App_Blob_Start + 6;
			int classOffset = 0;

			// Each offset is big-endian, 24 bits, and measured from the first class; for sizes
			// {100, 50} the entries are 0, 100.
			for(int k = 0; k < classSizes.length; k++)
			{
				tini_array[offsetEntry++] = (byte)(classOffset >> 16);
				tini_array[offsetEntry++] = (byte)(classOffset >> 8);
				tini_array[offsetEntry++] = (byte)(classOffset);

				classOffset += classSizes[k];
			}

			// get the CRC of the all the data...
			int crc16 = CRC16.compute(tini_array, cared_application_start,
				getTheCRCHere - cared_application_start, 0x0000);

			// The CRC block ends with the 0xFF stop byte, so the low and high CRC bytes sit 3 and
			// 2 bytes from the end, little-endian.
			tini_array[tini_array.length - 3] = (byte)crc16;
			tini_array[tini_array.length - 2] = (byte)(crc16 >> 8);

			// Profiling line
			long time8 = System.currentTimeMillis();

			FileOutputStream output = new FileOutputStream(buildFile_output);

			if (!buildFLASH)
			{
				output.write(tini_array, 0, tini_array.length);
				output.close();
			}
			else
			{
				writeFlashFormat(tini_array, output, target);
				output.close();
			}

			long time9 = System.currentTimeMillis();

			if (DEBUG){System.out.println("Databases loaded in " + (time2 - time1) + " milliseconds.");}

			System.out.println("Output file created in " + (time8 - timeA) + " milliseconds.");
			System.out.println("Output file written in " + (time9 - time8) + " milliseconds.");
			System.out.println("Output file size : " + tini_array.length);

			if (DEBUG)
			{
				// done!  print stats...
				System.out.println("Total savings in 0-bytes in invokes, gets, puts: " + CodeAttribute.savings);
				System.out.println("Total savings from local variable optimizations: " + CodeAttribute.local_optimizations);
				Statistics.printStatistics(new FileOutputStream("stats.html"));
			}

			System.out.println("Number of string table entries: " + Class_File.num_strings);

			if (output_lint != null)
			{
				printLiNT(new FileOutputStream(output_lint));
			}
		}

		// clear all classes from memory!  (careful these might have references to other classes!!)
		Class_File.clearAllClasses();
		TINIClassLoader.clearClassList();
	}

	/**
	 * Writes i little-endian into 4 bytes starting at offset; 0x00012345 becomes 45 23 01 00.
	 */
	private static void putInt(byte[] bytes, int offset, int i)
	{
		bytes[offset++] = (byte)i;
		bytes[offset++] = (byte)(i >> 8);
		bytes[offset++] = (byte)(i >> 16);
		bytes[offset] = (byte)(i >> 24);
	}

	/**
	 * Writes the low 16 bits of i little-endian; any higher bits are dropped.
	 */
	private static void putShort(byte[] bytes, int offset, int i)
	{
		bytes[offset++] = (byte)i;
		bytes[offset] = (byte)(i >> 8);
	}

	/**
	 * This method will preload all of the classes that are within a directory.
	 *
	 * @param acl Loader that will load the class files.
	 * @param directory The current directory
	 * @param withSubDirs If true, this method will load class files
	 * in all subdirectories of the current directory as well.
	 */
	private static void loadAllClassesInDirectory(TINIClassLoader acl, File directory, boolean withSubDirs) throws Exception
	{
		// Load in the directory all the files and subdirectories
		String[] javaFiles = directory.list();

		// Loop through all the files and subdirectories
		for (int y = 0; y < javaFiles.length; y++)
		{
			String current = directory.getPath() + File.separator + javaFiles[y];
			File currentFile = new File(current);

			if (currentFile.isDirectory())
			{
				if (withSubDirs)
				{
					loadAllClassesInDirectory(acl, currentFile, true);
				}
			}
			else if (current.endsWith(".class"))
			{
				try {
					acl.preLoad(new FileInputStream(currentFile));
				}
				catch(FileNotFoundException fnfe)
				{
					System.out.println("Could not find the file: " + currentFile);
					throw fnfe;
				}
				catch(ClassNotFoundException cnfe)
				{
					System.out.println("Failed to create a class from file " + currentFile);
					throw cnfe;
				}
			}
		}
	}

	/**
	 * Preloads every class file found in a JAR archive.
	 */
	private static void loadClassesFromJARFile(TINIClassLoader tcl, String jarfile) throws Exception
	{
		ZipFile zipfile = new ZipFile(jarfile);

		for(Enumeration e = zipfile.entries();
			e.hasMoreElements();)
		{
			ZipEntry entry = (ZipEntry)e.nextElement();
			String entryName = entry.getName();

			if (entryName.endsWith(".class"))
			{
				InputStream iis = zipfile.getInputStream(entry);
				// preload all classes into the loader
				try
				{
					tcl.preLoad(iis);
				}
				catch(ClassNotFoundException cnfe)
				{
					System.out.println("Failed to load class " + entryName + " in archive " + jarfile);
					throw cnfe;
				}
			}
		}
		zipfile.close();
	}

	/**
	 * Writes the image in the segmented flash format: each segment holds a
	 * 3 byte address, a 2 byte (length - 1), the data and a 16-bit CRC.
	 * Segments never cross a 64K bank boundary.
	 */
	private static void writeFlashFormat(byte[] original_thing, OutputStream to_this_one, int addr_begin)
	{
		System.out.println("Converting to flash format. (" + original_thing.length + " bytes)");
		try
		{
			// which byte we're working with
			int byte_location = 0;

			// amount of bytes left to read in the thing
			int amount_left = original_thing.length;

			// the current address
			int current_address = addr_begin;

			// while we got more to process
			while (amount_left > 0)
			{
				// check overflow on flash!
				if (addr_begin + byte_location > 0x7FFFF)
				{
					System.out.println("*******************************************************************************");
					System.out.println("*******************************************************************************");
					System.out.println("Warning, address exceeds normal TINI flash memory boundaries! (0x" + Integer.toHexString(addr_begin + byte_location) + ")");
					System.out.println("*******************************************************************************");
					System.out.println("*******************************************************************************");
				}

				// Beginning address of the segment
				to_this_one.write(addr_begin + byte_location);
				to_this_one.write((addr_begin + byte_location) >>> 8);
				to_this_one.write((addr_begin + byte_location) >>> 16);

				int segment_length = 0;
				// A segment is cut at the next 64K boundary, so an image starting at 0x70100 gets
				// a first segment of at most 0x10000 - 0x0100 = 0xFF00 bytes.
				if (amount_left > 0x10000 - (current_address & 0x0000FFFF))
				{
					segment_length = 0x10000 - (current_address & 0x0000FFFF);
				}
				else
				{
					segment_length = amount_left;
				}

				// Number of bytes in segment - 1
				to_this_one.write(segment_length - 1);
				to_this_one.write((segment_length - 1) >>> 8);

				// compute the 16-bit CRC of the segment
				int crc16 = CRC16.compute(original_thing, byte_location, segment_length, 0x0000);

				// actually write out the segment data now...
				to_this_one.write(original_thing, byte_location, segment_length);

				// plus the CRC to end them all
				to_this_one.write(crc16);
				to_this_one.write(crc16 >>> 8);

				// say what we did to the console...
				System.out.println("Segment start address: " + Integer.toHexString(addr_begin + byte_location));
				System.out.println("               length: " + segment_length);
				System.out.println("                  CRC: " + Integer.toHexString(crc16 & 0x0000FFFF));

				// adjust the amount left
				amount_left -= segment_length;
				byte_location += segment_length;
				current_address += segment_length;
			}
		}
		catch(IOException io)
		{
			System.out.println("Converting to flash: " + io);
			io.printStackTrace();
			throw new RuntimeException("Fatal I/O Error in convertTINIToFlash()");
		}
	}

	private static void do400Operations(String tiniFile, String slushFile, String outFile) throws Exception
	{
		FileInputStream fis1 = new FileInputStream(tiniFile);
		FileInputStream fis2 = new FileInputStream(slushFile);

		byte[] readBuf = new byte[2048];
		int bytesRead;
		ByteArrayOutputStream dos = new ByteArrayOutputStream();

		System.out.println("Getting input...");
		// write all the contents of the files into the array
		bytesRead = fis1.read(readBuf, 0, readBuf.length);
		while (bytesRead != -1)
		{
			dos.write(readBuf, 0, bytesRead);
			bytesRead = fis1.read(readBuf, 0, readBuf.length);
		}
		bytesRead = fis2.read(readBuf, 0, readBuf.length);
		while (bytesRead != -1)
		{
			dos.write(readBuf, 0, bytesRead);
			bytesRead = fis2.read(readBuf, 0, readBuf.length);
		}
		fis1.close();
		fis2.close();

		byte[] bb = dos.toByteArray();
		dos.close();
		byte[] peeks = new byte[16];
		FileOutputStream outv;
		int i = 0;
		int j0, j1, j2;

		System.out.println("Poking data...");
		ByteArrayInputStream fis = new ByteArrayInputStream(bb);
		dos = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];

		// Each record is read as a 3-byte address, a 2-byte length minus one, the data and a
		// 2-byte CRC, matching writeFlashFormat.
		while(fis.available() > 0)
		{
			int length;
			j0 = fis.read();
			j1 = fis.read();
			j2 = fis.read();
			length = fis.read();
			length |= fis.read() << 8;
			fis.read(buf, 0, length + 1);
			int crc16_old = 0;
			crc16_old |= fis.read();
			crc16_old |= fis.read() << 8;
			// collect the original bytes at the two poke locations (0x2AA and 0x555)
			peeks[i] = buf[682 - (j1 << 8) - j0];
			i++;
			peeks[i] = buf[1365 - (j1 << 8) - j0];
			i++;
		}
		System.out.println("Writing result...");
		// peeks holds 16 bytes, two per segment, so it is written at POKE_TABLE + 6 after setting
		// the flag byte at POKE_TABLE + 5.
		bb[POKE_TABLE + 5] = 0x01;
		System.arraycopy(peeks, 0, bb, POKE_TABLE + 6, peeks.length);

		ByteArrayInputStream fis_ = new ByteArrayInputStream(bb);
		outv = new FileOutputStream(outFile);
		while(fis_.available() > 0)
		{
			j0 = fis_.read();
			j1 = fis_.read();
			j2 = fis_.read();
			int length = fis_.read();
			length |= fis_.read() << 8;
			fis_.read(buf, 0, length + 1);
			int crc16_old = 0;
			crc16_old |= fis_.read();
			crc16_old |= fis_.read() << 8;
			System.out.println("Old CRC: " + Integer.toHexString(crc16_old));
			// After the poke values are stored into each segment, the CRC has to be recomputed
			// over length + 1 bytes; the old CRC is only printed.
			buf[682 - (j1 << 8) - j0] = 0x55;
			buf[1365 - (j1 << 8) - j0] = (byte)0xA0;
			int crc16_new = CRC16.compute(buf, 0, length + 1, 0x0000);
			System.out.println("New CRC " + Integer.toHexString(crc16_new));
			outv.write(j0);
			outv.write(j1);
			outv.write(j2);
			outv.write(length);
			outv.write(length >> 8);
			outv.write(buf, 0, length + 1);
			outv.write(crc16_new);
			outv.write(crc16_new >> 8);
		}
		outv.close();
		System.out.println("Done.");
	}

	/**
	 * Writes the name database describing every loaded class, and the native
	 * method tables if a second writer is given.
	 */
	private static void printDatabase(long timeA, long timeB, PrintWriter dp, PrintWriter nativeOffsets)
	{
		long time1 = System.currentTimeMillis();
		Hashtable class_hashtable = Class_File.getAllClasses();
		Class_File cf;

		System.out.println("Time to read database : " + timeA + " milliseconds");
		System.out.println("Time to read classes  : " + timeB + " milliseconds");

		dp.println("TINI ROM API Name Database Version:" + toHex2(apiversion));

		dp.println("NativeMethods");

		Hashtable natives = Resolver.getAllNativeMethods();
		String[] nativeSpots = new String[natives.size()];

		// Native method numbers are used as array indexes, so they have to run from 0 to size-1
		// without gaps.
		for (Enumeration k = natives.keys(); k.hasMoreElements();)
		{
			String nativeMethodName = (String)k.nextElement();
			int implemented = ((Integer)natives.get(nativeMethodName)).intValue();
			nativeSpots[implemented] = " " + nativeMethodName + ":" + toHex2(implemented) + "\r\n";
		}

		// write out the table of native methods if they desire
		if (nativeOffsets != null)
		{
			// the trimming of the complete names of the methods...
			nativeOffsets.println("; Native Method table externs");

			for (int k = 0; k < nativeSpots.length; k++)
			{
				dp.print(nativeSpots[k]);
				String nativeMethodNamex = nativeSpots[k];
				nativeMethodNamex = nativeMethodNamex.substring(0, nativeMethodNamex.indexOf(':')).trim();

				// A trailing "Native" is stripped so that the extern label becomes Native_
				// followed by the shorter name.
				if (nativeMethodNamex.endsWith("Native"))
					nativeMethodNamex = nativeMethodNamex.substring(0, nativeMethodNamex.length() - 6);

				nativeOffsets.print("extrn code (Native_");
				nativeOffsets.print(nativeMethodNamex);
				nativeOffsets.println(")");

				nativeSpots[k] = nativeMethodNamex;
			}

			nativeOffsets.println();
			nativeOffsets.println("; Native Method Jump Table");
			nativeOffsets.println("NM_ADDRS:");

			for (int k = 0; k < nativeSpots.length; k++)
			{
				nativeOffsets.print("DT Native_");
				nativeOffsets.println(nativeSpots[k]);
			}

			nativeOffsets.flush();
			nativeOffsets.close();
		}

		dp.println("InterfaceMethods");

		// generate the interface method table
		listHashtable(Resolver.getAllInterfaceMethods(), dp, null);

		// get all interface classes
		dp.println("InterfaceClasses");

		listHashtable(Resolver.getInterfaceClasses(), dp, null);

		String classes[] = TINIClassLoader.makeClassList();

		// for the beginning of all classes...
		for (int idx0 = 0; idx0 < classes.length; idx0++)
		{
			dp.println("Class");

			String name = classes[idx0];
			cf = (Class_File)class_hashtable.get(name);

			// dump the class name, etc.
			Resolver r = Resolver.getResolver(name);
			int classNumber = r.getClassNumber();
			String superClassName = cf.getSuperClassName();

			dp.println( " " + name + ":" + superClassName + ":" + toHex2(classNumber));

			Hashtable theTable = null;

			dp.println("InstanceFields");

			theTable = r.getInstanceFieldsAndNumbers();
			listHashtable(theTable, dp, null);

			dp.println("StaticFields");
			theTable = r.getStaticFieldsAndNumbers();
			listHashtable(theTable, dp, null);

			dp.println("NativeMethodsC");

			dp.println("Methods");
			theTable = r.getMethodsAndNumbers();
			listHashtable(theTable, dp, r);

			dp.println("Interfaces");

			for (int k = 0; k < cf.interfaces.length; k++)
			{
				String n = cf.getClassNameFromClassEntry(cf.interfaces[k]);

				dp.println(" " + n);
			}
		}

		// bottom line
		dp.println("-------------------------------------------------");
		dp.flush();
		dp.close();

		long time2 = System.currentTimeMillis();

		System.out.println("Time to write DB file " + (time2-time1) + " millis");
	}

	private static void printLiNT(OutputStream whatTo)
	{
		CodeAttribute.lint.write(whatTo);
	}

	private static void printAPIAndExceptionTable(PrintWriter apiFile, PrintWriter transFile)
	{
		long time1 = System.currentTimeMillis();

		String[] classList = TINIClassLoader.makeClassList();
		Hashtable class_hashtable = Class_File.getAllClasses();

		// the throwable classes, in class list order
		Vector throwables = new Vector();
		int[] throwable_indexes = new int[classList.length];
		int throwable_count = 0;

		// longest class name, for aligning the equates
		int maxLength = 0;

		for (int k = 0; k < classList.length; k++)
		{
			String s = classList[k];

			if (s.length() > maxLength)
				maxLength = s.length();

			Class_File cf = (Class_File)class_hashtable.get(s);
			// Throwable classes are collected in class-list order; the equate for each is its
			// position + 1, and the translation table holds its class number.
			if (cf.extendsThrowable())
			{
				throwables.addElement(s.replace('/','_'));
				throwable_indexes[throwable_count++] = k;
			}
		}

		// append more white space here
		maxLength += 10;

		// see all the exceptions
		transFile.println("; Exception translation table");
		transFile.println("Exception_Trans:");

		for (int k = 0; k < throwable_count; k++)
		{
			if ((k % 8) == 0)
			{
				transFile.print("\r\nDB ");
			}
			transFile.print("0");
			transFile.print(toHex1(throwable_indexes[k] >> 8));
			transFile.print("H, ");
			transFile.print("0");
			transFile.print(toHex1(throwable_indexes[k]));
			transFile.print("H");

			// Eight entries go on each DB line, with no comma after the last entry of a line or of
			// the table.
			if (( (k % 8) != 7) && (k != (throwable_count - 1)))
				transFile.print(", ");
		}
		transFile.println();transFile.println();

		transFile.println("; Class name hash code to class number mapping");
		transFile.println("; aka the KrackTable");
		transFile.println("CName_KrackTable:");
		transFile.println();

		KrackTable theTable = new KrackTable(TINIClassLoader.makeClassList());

		transFile.print("DB 0");
		transFile.print(toHex1(theTable.collisionSize));
		transFile.println("H     ; collision size");
		transFile.println("; Jump table for hash codes");

		for (int k = 0; k < 256; k++)
		{
			if ((k % 16) == 0)
			{
				transFile.print("\r\nDB ");
			}
			transFile.print("0");
			transFile.print(toHex1(theTable.crackJumps[k]));
			transFile.print("H");

			if ((k % 16) != 15 && (k != 255))
				transFile.print(", ");
		}
		transFile.println("\r\n; KrackTable data (class numbers)");

		for (int k = 0; k < theTable.crackTable.length; k++)
		{
			transFile.print("DB ");
			for (int k2 = 0; k2 < theTable.crackTable[k].length; k2++)
			{
				transFile.print("0");
				transFile.print(toHex1(theTable.crackTable[k][k2] >> 8));
				transFile.print("H, ");
				transFile.print("0");
				transFile.print(toHex1(theTable.crackTable[k][k2]));
				transFile.print("H");

				if (k2 != (theTable.crackTable[k].length - 1))
					transFile.print(", ");
			}
			transFile.println();
		}
		transFile.flush();
		transFile.close();

		char chars[] = new char[100];
		for (int k = 0; k < 100; k++)
		{
			chars[k] = ' ';
		}

		String v = toHex2(apiversion);

		apiFile.println("ROMAPIVersion1 equ 0" + v.substring(0,2) + "H");
		apiFile.println("ROMAPIVersion2 equ 0" + v.substring(2,4) + "H");
		apiFile.println();

		apiFile.println("API1 equ '" + v.charAt(0) + "'");
		apiFile.println("API2 equ '" + v.charAt(1) + "'");
		apiFile.println("API3 equ '" + v.charAt(2) + "'");
		apiFile.println("API4 equ '" + v.charAt(3) + "'");
		apiFile.println();

		apiFile.println("; **** Begin Throwable Equates ****");

		for (int k = 0; k < throwables.size(); k++)
		{
			String s = (String)throwables.elementAt(k);

			apiFile.print(s);
			// Names are padded to the longest class name plus 10; a padded name longer than that
			// would make the count negative and the write would throw.
			apiFile.write(chars, 0, maxLength - s.length());
			apiFile.print( " equ    0");

			apiFile.print(toHex1(k + 1));
			apiFile.println("H");
		}

		// the exception number range
		apiFile.println("MinExceptionNum equ 00H");
		apiFile.println("MaxExceptionNum equ 0fcH");
		apiFile.println("ThrowableCount equ " + throwables.size());

		apiFile.println("; ***** End Throwable Equates *****");

		// **** Begin Class Number Equate area ****
		apiFile.println();
		apiFile.println("; Class number equate area");

		for (int k = 0; k < classList.length; k++)
		{
			String s = classList[k].replace('/','_') + "_CLASSNUM";
			apiFile.print(s);
			apiFile.write(chars, 0, maxLength - s.length());
			apiFile.print(" equ    0");

			apiFile.print(toHex2(k));
			apiFile.println("H");
		}
		// **** End Class Number Equate area ****

		// method and field numbers the firmware needs
		Resolver aResolver = Resolver.getResolver("java/lang/Thread");
		int run_MethodNumber = aResolver.getMethodNumber("run:()V");
		int threadgroup_FieldNumber = aResolver.getInstanceFieldNumber("group:Ljava/lang/ThreadGroup;");

		aResolver = Resolver.getResolver("java/lang/ThreadGroup");
		int uncaughtExcept_MethodNumber = aResolver.getMethodNumber("uncaughtException:(Ljava/lang/Thread;Ljava/lang/Throwable;)V");

		apiFile.print("THREAD_RUN_METHODNUMBER                    equ 0");
		apiFile.println(toHex1(run_MethodNumber) + "H");
		apiFile.print("THREADGROUP_UNCAUGHTEXCEPTION_METHODNUMBER equ 0");
		apiFile.println(toHex1(uncaughtExcept_MethodNumber) + "H");
		apiFile.print("THREAD_THREADGROUP_FIELDNUMBER             equ 0");
		apiFile.println(toHex1(threadgroup_FieldNumber) + "H");

		// flush and close
		apiFile.flush();
		apiFile.close();

		long time2 = System.currentTimeMillis();

		System.out.println("API file and EXC table: " + (time2-time1) + " milliseconds");
	}

	private static void listHashtable(Hashtable h, PrintWriter dp, Resolver r)
	{
		for (Enumeration k = h.keys(); k.hasMoreElements();)
		{
			String aString = (String)k.nextElement();
			int number = ((Integer)h.get(aString)).intValue();

			// only numbers that fit in 16 bits are listed
			if (number < 0x10000)
			{
				dp.print(" " + aString + ":" + toHex2(number));

				if (r != null)
				{
					// lookup the method access flags (needed for metadata)
					if ((r.getJavaMethodFlags(number) & InfoStructure.SYNCHRONIZED) == InfoStructure.SYNCHRONIZED)
						dp.print(":01");
					else
						dp.print(":00");
				}

				dp.println();
			}
		}
	}

	/**
	 * A brief useage page...
	 */
	static void printUsage(boolean extended)
	{
		System.out.println("USAGE: TINIConvetor -f <filename/directory/zipname> -o <outputfile name> -d <DB name>");
		System.out.println("\r\n  NOTE: TINIConvertor 1.18 and later must only be ");
		System.out.println("  used in conjunction with TINI 1.1 Beta2 and later.\r\n");

		System.out.println("Other options:");
		System.out.println("   -path [ARG]    Specifies path(s) to look in for class files.  The paths");
		System.out.println("                  can be separated by commas, colons,  and/or semi-colons.");
		System.out.println("                  Native libraries specified with the '-n' option can also");
		System.out.println("                  be found in the specified path.");
		System.out.println("   -t [ARG]       Specify target address (HEX) (default to 0x70100)");
		System.out.println("   -v             Verbose output");
		System.out.println("   -l             Build 'tbin' file, flash file format");
		System.out.println("   -n [ARG]       Attach native library");
		System.out.println("   -m [ARG]       Specify class containing 'static void main'");
		System.out.println("   -i             Lets TINIConvertor 'find' files it needs that weren't");
		System.out.println("                  specified on the command line by looking in the classpath");
		System.out.println("   -ref [ARG]     Used in conjunction with the 'noreflect' argument, the 'ref'");
		System.out.println("                  argument allows you to specify a class that you WOULD like");
		System.out.println("                  to maintain reflection information on.  This is useful if you");
		System.out.println("                  know there is only a few classes in your app you will need");
		System.out.println("                  reflection information on");
		System.out.println("   -nooptimize    Don't optimize the byte codes.");
		System.out.println("   -fake          Build a class that can provide a wrapper tini application");
		System.out.println("                  to load a class dynamically and run it's main method");
		System.out.println("                  (should probably only use this option for building slush)");
		System.out.println("   -b [ARG]       Build a database file for this conversion, write it");
		System.out.println("                  to a file named ARG");
		System.out.println("   -post [A1][A2] (deprecated)");
		System.out.println("                  Do modifications to tini tbin file A1 and slush tbin file A2");
		System.out.println("                  to allow loading on the 400 based TINI.  Use in conjunction");
		System.out.println("                  with the -o tag to specify the output file.");
		System.out.println("   -noreflect     Build the application without reflection information");
		System.out.println("                  **** WARNING **** WARNING **** WARNING **** WARNING ");
		System.out.println("                  * Not including reflection information in an application will");
		System.out.println("                  * cause functions like <Class.forName> and <newInstance>");
		System.out.println("                  * to fail.  This has been known to cause applications such as");
		System.out.println("                  * TINIHttpServer and any 1-Wire API applications to fail.");
		System.out.println("                  * Please see the file BuildingApplications.txt for more");
		System.out.println("                  * information.");
		System.out.println("                  **** WARNING **** WARNING **** WARNING **** WARNING ");
		System.out.println("   -opttrashheap  Remove duplicate strings from string trash heap");
		System.out.println();

		if (extended)
		{
			System.out.println("   -r             Build files needed to make firmware (run on entire API)");
			System.out.println("   -ver   [ARG]   Set version number (hex)");
			System.out.println("   -db    [ARG]   Rename output file 'widget.tinidb'");
			System.out.println("   -exc   [ARG]   Rename output file 'etrans.inc'");
			System.out.println("   -api   [ARG]   Rename output file 'apiequ.inc'");
			System.out.println("   -nat   [ARG]   Rename output file 'natoffs.inc'");
			System.out.println("   -bytes [ARG]   Rename output file 'apibytes.inc'");
			System.out.println("   -offs  [ARG]   Rename output file 'apioffs.inc'");
		}
	}

	static byte[] hex = "0123456789ABCDEF".getBytes();

	/**
	 * Convert an integer into a 4-character hexadecimal
	 */
	private static String toHex2(int i)
	{
		// Only the low 16 bits are shown; 0x12345 becomes "2345".
		byte[] array = new byte[4];

		array[0] = hex[((i >> 12) & 0x000F)];
		array[1] = hex[((i >> 8) & 0x000F)];
		array[2] = hex[((i >> 4) & 0x000F)];
		array[3] = hex[(i	& 0x000F)];

		return(new String(array));
	}

	private static String toHex1(int i)
	{
		// Only the low 8 bits are shown; 0x1AB becomes "AB".
		byte[] array = new byte[2];

		array[0] = hex[(i >> 4) & 0x000F];
		array[1] = hex[i & 0xF];

		return(new String(array));
	}

	/**
	 * Build the native library blocks for the binary from the given library
	 * files and the names they are stored under.
	 */
	private static byte[] buildNativeLibraryBlocks(Vector nativeLibraryNames, Hashtable libsToNames)
		throws Exception
	{
		String[] as = new String[nativeLibraryNames.size()];
		nativeLibraryNames.copyInto(as);

		String nativeLib = null;
		String nativeLibOrig = null;
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();

		for (int k = 0; k < as.length; k++)
		{
			InputStream inputter = null;
			nativeLib = as[k];
			nativeLibOrig = nativeLib;
			File input = new File(nativeLib);

			if (input.exists())
			{
				try {
					inputter = new FileInputStream(input);
				}
				catch(Exception e)
				{
					throw new RuntimeException("Could not read the file " + input + ": " + e);
				}
			}
			else if (TINIClassLoader.PATHFIND)
			{
				inputter = TINIClassLoader.findFile(nativeLib, nativeLib);
			}

			if (inputter == null)
			{
				throw new RuntimeException("Could not find the native library " + nativeLib);
			}

			// okay got it, now wrap it in the native library blocks
			ByteArrayOutputStream nativeLibrary = new ByteArrayOutputStream();

			// read in the native library
			try {
				byte[] buf = new byte[1024];
				int rc;
				// The whole library file is read into memory, with no limit on its size.
				while((rc = inputter.read(buf)) >= 0)
				{
					nativeLibrary.write(buf, 0, rc);
				}
				inputter.close();
			}
			catch(IOException ioe)
			{
				throw new RuntimeException("Error while reading the native library " + nativeLib + ":" + ioe.toString());
			}

			// the stored name, without any directory part
			String storedName = (String)libsToNames.get(nativeLibOrig);

			// Only the bare file name is stored; both '/' and '\' are tried so that a name from
			// either platform gets stripped.
			int slashLocation = storedName.lastIndexOf(File.separatorChar);

			if (slashLocation == -1)
			{
				slashLocation = storedName.lastIndexOf('/');

				if (slashLocation == -1)
					slashLocation = storedName.lastIndexOf('\\');
			}

			if (slashLocation >= 0)
				storedName = storedName.substring(slashLocation + 1, storedName.length());

			byte[] storedNameBytes = storedName.getBytes();

			if (DEBUG)
			{
				System.out.println("Writing native library: " + storedName);
			}

			// now write the image
			ByteArrayOutputStream libraryBlock = new ByteArrayOutputStream();

			// write the library file name
			libraryBlock.write(TAG_NATIVELIBRARYFILENAME);
			libraryBlock.write(storedNameBytes.length);
			libraryBlock.write(storedNameBytes.length >>> 8);
			libraryBlock.write(storedNameBytes.length >>> 16);
			libraryBlock.write(storedNameBytes.length >>> 24);
			libraryBlock.write(storedNameBytes);

			// write the native library itself in...
			libraryBlock.write(TAG_NATIVELIBRARYIMAGE);
			libraryBlock.write(nativeLibrary.size());
			libraryBlock.write(nativeLibrary.size() >>> 8);
			libraryBlock.write(nativeLibrary.size() >>> 16);
			libraryBlock.write(nativeLibrary.size() >>> 24);
			libraryBlock.write(nativeLibrary.toByteArray());

			libraryBlock.write(TAG_STOP);
			byte[] ret = libraryBlock.toByteArray();

			// write the library block
			blocks.write(TAG_NATIVELIBRARY);
			blocks.write(ret.length);
			blocks.write(ret.length >>> 8);
			blocks.write(ret.length >>> 16);
			blocks.write(ret.length >>> 24);
			blocks.write(ret);
		}
		return(blocks.toByteArray());
	}
}
