package com.fenlavan.system.classloader;

import com.fenlavan.TINIConvertor;
import com.fenlavan.system.classloader.disassembly.Class_File;
import com.fenlavan.system.classloader.disassembly.ConstantPoolEntry;
import com.fenlavan.system.classloader.disassembly.InfoStructure;
import com.fenlavan.system.classloader.disassembly.opcodes.Statistics;
import com.fenlavan.system.classloader.disassembly.trashheap.TrashHeap;
import com.fenlavan.system.classloader.output.DBOutputStream;
import com.fenlavan.system.classloader.output.Limitations;
import com.fenlavan.system.classloader.reflection.DatabaseResolver;
import com.fenlavan.system.classloader.reflection.Resolver;
import com.fenlavan.system.classloader.reflection.SourceFileResolver;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipFile;

//--------------------------------------------------------------------------
/**
 * This class loads a class file for the TINI run-time environment.<p>
 */
//--------------------------------------------------------------------------
public class TINIClassLoader
{

  public static final String VERSION = "0.01";
  

  public static int  nextAvailableDynamicClassNumber = 49152;  // 48K

  public static int  nextAvailableApplicationClassNumber = 32768;  // 32K

  public static int  nextAvailableAPIClassNumber = 0;



  // classesToReflect contains the fullnames of the classes for which
  // reflection information should be saved in the trash heap
  public static Hashtable classesToReflect = new Hashtable();

  // REFLECT:  true to write reflection tables for every class
  //           false to write them only for the classes in classesToReflect
  public static boolean REFLECT = true;

  // true once a field entry table has been written to the trash heap;
  // false when there are no trash heap entries in TINI
  public static boolean TRASH_HEAP_EXISTS = false;

  public static String SEARCHPATH = null;

  // Default name of the system property for the classpath
  public static String CLASSPATH = "java.class.path";

  public static final int LOADING_API = 1;

  public static final int LOADING_APPLICATION = 2;
  
  public static final int LOADING_DYNAMIC = 3;

  private static int loading_mode;

  
  //--------------------------------------------------------------------------
  private TrashHeap th;



  public static boolean CLASSPATHFIND = false;
  public static boolean PATHFIND = false;

  //--------------------------------------------------------------------------
  /**
   * Creates a class loader for the given loading mode.
   *
   * @param loading_mode whether the loaded classes are part of the API,
   *                     an application or loaded dynamically
   * @param reflect whether or not to write reflection data
   */
  public TINIClassLoader(int loading_mode, boolean reflect)
  {
    // The mode is stored in a static field, so a new loader changes the mode for all loaders and
    // for getNextAvailableClassNumber.
    this.loading_mode = loading_mode;
    
    if ( (this.loading_mode != LOADING_API)
         && (this.loading_mode != LOADING_APPLICATION)
         && (this.loading_mode != LOADING_DYNAMIC) )
    {
      throw new RuntimeException("Invalid loading mode!");
    }
    
    if (this.loading_mode == LOADING_API)
    {
      class_start = 0;
    }
    else if (this.loading_mode == LOADING_APPLICATION)
    {
      class_start = 32768;
    }
    else if ( this.loading_mode == LOADING_DYNAMIC)
    {
      // Dynamic numbering starts at 49152 unless numbers above it have already been given out or
      // claimed.
      if (nextAvailableDynamicClassNumber > 49152)
      {
        class_start = nextAvailableDynamicClassNumber;
      }
      else
      { 
        class_start = 49152;      
      }
    }

    th = new TrashHeap(loading_mode, reflect);
  }

  //--------------------------------------------------------------------------
  public static boolean loadingAPI()
  {
    return loading_mode == TINIClassLoader.LOADING_API;
  }

  //--------------------------------------------------------------------------
  /**
   * Private constructor, never used.
   */
  private TINIClassLoader() {}

  //--------------------------------------------------------------------------
  /**
   * Returns the next free class number in the range of the current
   * loading mode.
   */
  public static int getNextAvailableClassNumber()
  {
    if (loading_mode == LOADING_API)
    {
      // Each range has its own counter: API from 0, application from 32768, dynamic from 49152.
      return nextAvailableAPIClassNumber++;
    }
    else if (loading_mode == LOADING_APPLICATION)
    {
      return nextAvailableApplicationClassNumber++;
    }
    else
    {
      return nextAvailableDynamicClassNumber++;
    }
  }

  //--------------------------------------------------------------------------
  /**
   * This is a method to call that will tell the class loader that a class
   * number in the dynamic range has been taken by another application and
   * to therefore start class loading at an offset of this value + 1
   */
  public static void claimDynamicClassNumber(int classNumber)
  {
    // Claims below the next free number are ignored so the counter never moves backwards.
    if (classNumber >= nextAvailableDynamicClassNumber)
    {
      nextAvailableDynamicClassNumber = classNumber + 1;
      // Only the dynamic claim moves class_start, keeping the class list aligned with the first
      // dynamic number.
      class_start = nextAvailableDynamicClassNumber;
    }
  }

  //--------------------------------------------------------------------------
  /**
   * This is a method to call that will tell the class loader that a class
   * number in the application range has been taken by another application and
   * to therefore start class loading at an offset of this value + 1
   */
  public static void claimApplicationClassNumber(int classNumber)
  {
    if (classNumber >= nextAvailableApplicationClassNumber)
    {
      nextAvailableApplicationClassNumber = classNumber + 1;
    }
  }

  //--------------------------------------------------------------------------
  /**
   * This is a method to call that will tell the class loader that a class
   * number in the api range has been taken by another application and
   * to therefore start class loading at an offset of this value + 1
   */
  public static void claimAPIClassNumber(int classNumber)
  {
    if (classNumber >= nextAvailableAPIClassNumber)
    {
      nextAvailableAPIClassNumber = classNumber + 1;
    }
  }

  //--------------------------------------------------------------------------
  /**
   * Method to return the current trash heap.
   */
  public TrashHeap getTheTrash()
  {
    return th;
  }

  //--------------------------------------------------------------------------
  Hashtable preloads = new Hashtable();

  //--------------------------------------------------------------------------
  /**
   * This will begin loading all preloaded classes of this ClassLoader.
   */
  public void beginLoading()
  {
    try
    {
      for (Enumeration e = preloads.elements(); e.hasMoreElements(); )
      {
        loadClass((Class_File)e.nextElement());
      }
    }
    catch (Throwable t)
    {
      System.out.println("Could not finish loading: " + t.toString());
      // Any failure while loading preloads stops the whole run.
      throw new RuntimeException("Could not finish loading: " + t.toString());
    }
  }

  //--------------------------------------------------------------------------
  /**
   * This method will allow the loading of classes.  If you preLoad a class,
   * it will not be loaded until beginLoading is called.
   */
  public void preLoad(InputStream in) throws ClassNotFoundException
  {
    try
    {
      // now load the class into a Class_File object
      Class_File toLoad = new Class_File(in);

      // initialize the class data held
      toLoad.initialize();

      // place the object in the waiting list
      preloads.put(toLoad.class_name, toLoad);
    }
    catch (Throwable t)
    {
      System.out.println("Could not create Class_File from input stream: " + t.toString());
      t.printStackTrace();
      throw new ClassNotFoundException("Could not create Class_File from input stream: " + t.toString());
    }
  }

  //--------------------------------------------------------------------------
  /**
   * This method will load a class file, and the classes it depends on,
   * if it isn't already loaded.
   *
   * @param toLoad the Class_File object for the Class to load
   *
   * @exception ClassNotFoundException if the class could not be found/created
   */
  public void loadClass(Class_File toLoad) throws ClassNotFoundException
  {

    // check to see if the class has already been defined
    Resolver alreadyMade = Resolver.getResolver(toLoad.class_name);

    // if we're trying to load a class that already exists in the firmware,
    // then we've got a problem, so throw exception
    if (alreadyMade instanceof DatabaseResolver)
    {
      System.out.println("***************************************************************");
      System.out.println("* ERROR! Trying to load " + toLoad.class_name);
      System.out.println("* Do not try to load classes from the API into your application");
      System.out.println("***************************************************************");
      throw new RuntimeException("Tried to load class " + toLoad.class_name + " which exists in the firmware");
    }

    try
    {
      // get the super class and make sure it is loaded
      String supclass = toLoad.getSuperClassName();
      // The superclass is loaded first so its resolver exists before this class's resolver is
      // created.
      if ( (supclass != null) &&
           (Resolver.getResolver(supclass) == null) )
      {
        // if we get here, then we didn't find the super class, now look in
        // the preloads
        Class_File stInfo = (Class_File)preloads.get(supclass);

        if (stInfo == null)
        {

          // check the class path if we should be doing that
          if (CLASSPATHFIND || PATHFIND)
          {
            try
            {
              InputStream in = findFile(supclass, supclass + ".class");
              stInfo = new Class_File(in);
              stInfo.initialize();
            }
            catch (Exception e)
            {
              System.out.println("Could not find/load the class " + supclass);
              stInfo = null;
            }
          }

          if (stInfo == null)
          {
            // didn't work, then we got problems
            throw new ClassNotFoundException("Could not find the superclass " + supclass);
          }
        }

        // place the super class in its dependent classes list
        toLoad.addDependentClass(supclass);

        // now load the super class
        loadClass(stInfo);
      }


      // get the class name
      String cname = toLoad.getClassName();

      // if we're here, then the superclass is loaded
      Resolver scResolver = Resolver.getResolver(cname);
      // The resolver is registered before dependencies are walked, so a class that refers back to
      // one being loaded sees it as present and the recursion ends.
      if (scResolver == null)
      {
        // this is not here yet, so put this here
        Resolver.addResolver(cname, new SourceFileResolver(toLoad));
      }
      else
      {
        // it has been already loaded
        return;
      }

      // need to find the dependent classes here
      Hashtable depList = new Hashtable();


      // need to search the constant pool for the classes that this classfile
      // depends on, and make sure each one is loaded
      for (int i = 0; i < (toLoad.constant_pool_count - 1); i++)
      {
        // get the pool entry for this index
        byte entry = toLoad.classfile[toLoad.constant_pool_indexes[i]];

        String classDepend = null;
        if (entry == ConstantPoolEntry.CONSTANT_Class)
        {
          classDepend = toLoad.readUTF8(ConstantPoolEntry.getFirstIndex(toLoad.classfile, toLoad.constant_pool_indexes[i]));

          // For an array class such as "[[Ljava/lang/String;" the element class between 'L' and
          // ';' is taken; arrays of primitives have no 'L' and add no dependency.
          if (classDepend.charAt(0) == '[')
          {
            int classname = classDepend.indexOf('L');
            classname++;
            if (classname == 0)
            {
              classDepend = null;
            }
            else
            {
              classDepend = classDepend.substring(classname,
                                                  classDepend.indexOf(';'));
            }
          }

          if (classDepend != null)
          {
            depList.put(classDepend, classDepend);
          }
        }
        else if (entry == ConstantPoolEntry.CONSTANT_NameAndType)
        {
          String desc = toLoad.readUTF8(ConstantPoolEntry.getNextIndex(toLoad.classfile, toLoad.constant_pool_indexes[i]));
          checkDescriptorForClasses(desc, depList);
        }
        else if ( (entry == ConstantPoolEntry.CONSTANT_Double) ||
                  (entry == ConstantPoolEntry.CONSTANT_Long) )
        {
          // we have to increment the index counter extra times here, since
          // a Double and a Long entry both require two entries in the
          // constant pool
          i++;
        }
      }

      // check all the method descriptors for dependent class names
      for (int i = 0; i < toLoad.methods.length; i++)
      {
        checkDescriptorForClasses(toLoad.methods[i].name, depList);
      }


      // check all the field descriptors for dependent class names
      for (int i = 0; i < toLoad.fields.length; i++)
      {
        checkDescriptorForClasses(toLoad.fields[i].name, depList);
      }


      // now we've got all the dependent classes, let's load them and the
      // dependent classes of those so on and so forth...
      for (Enumeration e = depList.keys(); e.hasMoreElements(); )
      {
        String depName = (String)e.nextElement();

        // there must be '/' instead of '.' in finding the classes
        depName = depName.replace('.', '/');

        if (Resolver.getResolver(depName) == null)
        {
          // then we dont have it yet
          // look in the preloads
          Class_File stInfo = (Class_File)preloads.get(depName);

          if (stInfo == null)
          {

            // check the class path
            if (CLASSPATHFIND || PATHFIND)
            {
              try
              {
                InputStream in = findFile(depName, depName + ".class");
                stInfo = new Class_File(in);
                stInfo.initialize();
              }
              catch (Exception e1)
              {
                System.out.println("Could not find the class " + depName);
                stInfo = null;
              }
            }

            if (stInfo == null)
            {
              // didn't work, then we got problems
              throw new ClassNotFoundException("Could not find the class " + depName);
            }
          }

          // first place the class in the classes dependent on list
          toLoad.addDependentClass(depName);

          // now go load it
          loadClass(stInfo);
        }
      }

    }
    catch (ClassNotFoundException cnfe)
    {
      throw cnfe;
    }
    catch (Throwable t)
    {
      System.out.println("Throwable: " + t.toString());
      t.printStackTrace();
      throw new ClassNotFoundException(t.toString());
    }
  }

  //--------------------------------------------------------------------------
  /**
   * This method will parse a descriptor string and add all classes
   * listed in it into the hash table of dependent classes.
   */
  private void checkDescriptorForClasses(String desc, Hashtable depends) throws ClassNotFoundException
  {
    // the descriptor starts after the ':' of the name
    int startCheck;
    int checkLimit = 0;
    startCheck = desc.indexOf(':');

    if (startCheck == -1)
    {
      startCheck = 0;
    }


    while (checkLimit != -1)
    {
      // Every 'L' after the colon starts a class name ending at the next ';'; e.g.
      // "f:(ILjava/lang/String;)V" yields java/lang/String. A descriptor with no ':' is scanned
      // from the start.
      checkLimit = desc.indexOf('L',startCheck);

      // if we have another class name to check
      if (checkLimit != -1)
      {
        startCheck = desc.indexOf(';', checkLimit);
        String depDepend = desc.substring(checkLimit + 1, startCheck);
        depends.put(depDepend, depDepend);
      }
    }
  }

  //--------------------------------------------------------------------------
  /**
   * This method will attempt to locate and load a file as an InputStream
   * for future use.
   */
  public static InputStream findFile(String classname, String file) throws IOException
  {
    File path = new File(file);
    // A file in the working directory takes precedence over the search path and the class path.
    if (path.exists())
    {
      System.out.println("Loading class "+classname+" from file "+path.getAbsolutePath());
      // just return the input stream
      return new FileInputStream(path);
    }
    else if (PATHFIND && (SEARCHPATH != null))
    {
      // then try to search the search path
      InputStream in = searchPath(SEARCHPATH, file);
      if (in != null)
      {
        return in;
      }
    }

    // The class path is tried when the search path is off, unset or had no match.
    if (CLASSPATHFIND)
    {
      InputStream in = searchPath(System.getProperty(CLASSPATH), file);
      if (in != null)
      {
        return in;
      }
    }

    return null;
  }


  //--------------------------------------------------------------------------
  /**
   * This will look for a file in the specified path string
   */
  private static InputStream searchPath(String pathString, String file) throws IOException
  {
    // Separators ';', ':' and ',' all split the path, so one string can hold path lists in any of
    // these styles.
    StringTokenizer tk = new StringTokenizer(pathString,";:,");

    while (tk.hasMoreTokens())
    {
      String path = tk.nextToken();
      File pathDir = new File(path);
      if (pathDir.isDirectory())
      {
        File f = new File(pathDir, file);
        if (f.exists())
        {
          System.out.println("Loading "+file+" from file "+f.getAbsolutePath());
          return new FileInputStream(f);
        }
      }
      else
      {
        try
        {
          // A path entry that is not a directory is tried as a ZIP archive; any failure, including
          // a missing entry, is ignored and the next entry is tried.
          ZipFile zip = new ZipFile(pathDir);
          InputStream in = zip.getInputStream(zip.getEntry(file));
          System.out.println("Loading "+file+" from ZIP archive "+pathDir.getAbsolutePath());
          return in;
        }
        catch (Exception e) {}
      }
    }

    return null;
  }

  //--------------------------------------------------------------------------
  /**
   * This gets the number of classes to be written.  This must be called
   * *after* all classes have been added to the loader.
   *
   * @return the number of classes loaded by this classloader so far,
   *         INCLUDING dependent classes
   */
  public int getNumberOfClasses()
  {
    return makeClassList(class_start).length;
  }

  //--------------------------------------------------------------------------
  static String[] interface_hash_list = new String[0];

  //--------------------------------------------------------------------------
  /**
   * This is the meat of the class loader.  This will write out everything
   * to the specified outputstream object.
   *
   * @param out    an outputstream object to write out to (i.e. a file)
   *
   * @return int[] a list of ints that dictate the class size for each
   *               class.  This is needed for creating the class catalog.
   */
  public int[] writeClasses(OutputStream out)
  {
    int[] classSizes = null;
    String cname = null;
    int classesWithStaticFields = 0;
    try
    {
      // we only want to check if it is a DBOutputStream once.
      boolean isdb = (out instanceof DBOutputStream);

      // need to make a list of all the classes to load so we can
      // assign numbers to them
      String[] classList =  makeClassList(class_start);
      Hashtable classes = Class_File.getAllClasses();

      classSizes = new int[classList.length];

      for (int i = 0; i < classList.length; i++)
      {
        // we need to know which class we're on when we get thrown exceptions
        // so that we can display the class name
        cname = classList[i];

        int thContrib = th.getSize();

        // The array is only ever grown, never shrunk, and is cleared for every class because the
        // slots from the previous class must not carry over.
        if (interface_hash_list.length < Resolver.nextAvailableInterfaceHash)
        {
          interface_hash_list = new String[Resolver.nextAvailableInterfaceHash];
        }
        for (int k = 0; k < interface_hash_list.length; k++)
        {
          interface_hash_list[k] = null;
        }

        int number_interface_hashes = 0;

        String fullName = classList[i];

        Class_File cfile = (Class_File)classes.get(fullName);
        Resolver resolver = Resolver.getResolver(fullName);
        String supName = resolver.getSuperClassName();
        Resolver superResolver = null;
        if (supName != null)
        {
          superResolver = Resolver.getResolver(supName);
        }

        // we only require a string print if it is ok to do so.
        if (isdb)
          ((DBOutputStream)out).print(";\r\n; Class " + fullName +
                                      "\r\n; Superclass " +
                                      supName+"\r\n; \r\n");

        // let's get the list of interfaces
        String[] iList = resolver.getInterfaceList();
        int numI = iList.length;
        int[] nI = new int[numI];
        for (int k = 0; k < numI; k++)
        {
          Resolver iResolver = Resolver.getResolver(iList[k]);
          nI[k] = iResolver.getClassNumber();
        }

        String[] sIList = resolver.getSuperInterfaces();
        int numsI = sIList.length;
        int[] nsI = new int[numsI];
        for (int k = 0; k < numsI; k++)
        {
          Resolver iResolver = Resolver.getResolver(sIList[k]);
          nsI[k] = iResolver.getClassNumber();
        }


        String[] allIList = new String[numsI + numI];
        if (numI > 0)
        {
          System.arraycopy(iList, 0, allIList, 0, numI);
        }
        if (numsI > 0)
        {
          System.arraycopy(sIList, 0,  allIList, numI, numsI);
        }

        // strip the constant pool down for TINI and get the index
        // translation table
        int[] table = cfile.cleanseConstantPoolForTINI();

        Hashtable uniqHashEntries = new Hashtable();

        // need to do some fix up here, to get interface method table entries
        if (allIList.length == 0)
        {
          // there are no interfaces, so don't do anything here.
        }
        else
        {
          // need to figure out all the interface method mappings for the
          // classes that implement interfaces
          for (int k = 0; k < allIList.length; k++)
          {
            // first do the interface method table entries
            String face = allIList[k];
            Resolver innerResolver = Resolver.getResolver(face);

            while (innerResolver != null)
            {
              // get the list of methods from the interface
              Hashtable meths = innerResolver.getMethodsAndNumbers();
              for (Enumeration e = meths.keys(); e.hasMoreElements(); )
              {
                // we must get the hash code from the global list of interface
                // hashes in the Resolver class
                String fullname = (String)e.nextElement();

                int interfaceHash = Resolver.getInterfaceMethodHash(face, fullname);

                if (interfaceHash == -1)
                {
                  throw new RuntimeException("Problem: the method " + fullname +
                                             " does not have an interface hash entry");
                }

                // just put objects with the full interface name plus the type.
                // the Integer is what we're most concerned with
                uniqHashEntries.put(face + "!" + fullname, new Integer(interfaceHash));

                // make sure we haven't already entered this one
                if (interface_hash_list[interfaceHash] == null)
                {
                  // Counts each hash slot only once even when several interfaces in the chain map
                  // to the same hash.
                  number_interface_hashes++;
                }

                // Slots are indexed by the global interface method hash, so the array must be at
                // least Resolver.nextAvailableInterfaceHash long; it is grown and cleared before
                // each class for that reason.
                interface_hash_list[interfaceHash] = fullname;

              }

              // move on to the super class of this interface
              face = innerResolver.getSuperClassName();
              innerResolver = Resolver.getResolver(face);
              // The walk stops before an interface whose superclass name is null, so the root of
              // the chain contributes no methods. A superclass name with no resolver makes
              // getResolver return null and this call throws.
              if (innerResolver.getSuperClassName() == null)
              {
                innerResolver = null;
              }
            }
          }
        }

        int[] intHashes = new int[uniqHashEntries.size()];
        int[] intPointers = new int[intHashes.length];



        // now go through these class methods and create the interface
        // method table for this class
        int ientries = 0;
        if ( !Resolver.isInterfaceClass(fullName) )
        {
          // Entries come out in ascending hash order because the table is walked by hash index; at
          // most uniqHashEntries.size() entries can be filled.
          for (int k = 0; k < interface_hash_list.length; k++)
          {

            // if it has been flagged
            if (interface_hash_list[k] != null)
            {

              // get the method name from the interface
              String methodName = interface_hash_list[k];

              int hashCode = k;

              // find the entry in the table
              int useNumber = resolver.getMethodNumber(methodName);

              if (useNumber == -1)
              {
                // a <clinit> entry in the global interface hash is allowed
                // to be missing; anything else is an error

                if (methodName.equals("<clinit>:()V"))
                {
                  // this is ok, just skip it, nothing is wrong here
                }
                else
                {
                  throw new RuntimeException("Problem: The class " + fullName +
                                             " does not appear to implement " +
                                             methodName);
                }
              }
              else
              {
                // method number to reference the method table entry
                intHashes[ientries] = hashCode;
                intPointers[ientries] = useNumber;
                ientries++;
              }
            }
          }
        }
        else
        {
          intHashes = new int[0];
          intPointers = new int[0];
          ientries = 0;
        }

        // make a method table for the class
        int[] mtable;

        int nMeth = 0;

        // get the number of methods from the Resolver
        nMeth = resolver.getMethodCount();

        if (Resolver.isInterfaceClass(fullName))
        {
          // we're trying to write out an interface, which has no
          // entry in the method table.  Then create a method table with
          // nothing in it
          nMeth = 0;
        }

        mtable = new int[nMeth];


        int methodTableSize = th.calculateMethodTableSize(cfile);
        int fieldTableSize = th.calculateFieldTableSize(cfile);

        if ( !REFLECT && (classesToReflect.get(fullName) == null) )
        {
          methodTableSize = 0;
          fieldTableSize = 0;
        }

        // otherTableSize is the size of everything but the interface
        // method tables.
        int otherTableSize = 2 + 2 + 2 + 1 + 1 + 2 + 2 + 2 + 2 + 1 + 2 + 1 + 2 + cfile.string_table.length + mtable.length * 2;
        // Reflection table sizes are counted in units of 7 bytes per entry.
        otherTableSize += fieldTableSize * 7;
        otherTableSize += methodTableSize * 7;

        // entry size for the interface entry will add the number of
        // interface method entries * 3
        int iEntrySize = ientries * 3;

        // this is the size for just class data
        int classDataEntrySize = otherTableSize;
        classDataEntrySize += iEntrySize;

        int intPointer = cfile.tini_pool.length;


        // counts the methods that have byte code written out
        int methodLinks = 0;

        int initializationPointer = 0;

        int totalEntrySize;

        // the byte code starts after the constant pool, the interface
        // lists and the class data
        totalEntrySize = cfile.tini_pool.length + 1 + numI * 2 +
                         classDataEntrySize + 1 + numsI * 2;

        // now, we have entry size, so let's write out the
        // pointers that point to the byte code

        int codeOffset = totalEntrySize;

        // this will write the method table of pointers to methods
        for (int b = 0; b < mtable.length; b++)
        {
          // Slots not filled by a method keep 0xFF00 as their value.
          mtable[b] = 0xFF00;
        }

        // now that we know where everything is going to be
        // we know what the method table pointers should be.  find out where
        // the method is supposed to point to and then give it that value
        for (int b = 0; b < cfile.methods.length; b++)
        {
          // get the method call number
          int mcn = resolver.getMethodNumber(cfile.methods[b].name);
          if (mcn == -1)
          {
            // this is the case where we get a null entry
            // what we do with this is decide if it is ok to
            // have a null entry
            if ( (cfile.methods[b].access_flags & InfoStructure.NATIVE) == InfoStructure.NATIVE)
            {
              // then the method will not have a code attribute, by definition
              // of the java language spec
            }
            else
            {
              throw new RuntimeException("Problem, could not find entry for this non-native method: " + cfile.methods[b].name);
            }
          }
          else
          {
            if (!Resolver.isInterfaceClass(fullName))
            {
              mtable[mcn] = codeOffset;
            }

            if (cfile.methods[b].code != null)
            {
              // Only the first <clinit> found sets the pointer; 0 means the class has no
              // initializer.
              if ( (initializationPointer == 0) && cfile.methods[b].name.equals("<clinit>:()V"))
              {
                initializationPointer = codeOffset;
              }
              // Constant pool references must be translated with the table from
              // cleanseConstantPoolForTINI before the code size is read, because optimization can
              // change the size.
              cfile.methods[b].code.translateConstantPoolReferences(table);
              if (TINIConvertor.optimizeBytes)
              {
                cfile.methods[b].code.eliminateConstantPoolWaste();
              }
              codeOffset += cfile.methods[b].code.getTINIEntrySize();
            }
          }
        }

        // now we have all the info and we can write it out
        // to the output stream.
        try
        {
          DataOutputStream dos = new DataOutputStream(out);

          // write the class size, which doesn't count the first short, and none
          // of the other reflective information
          dos.writeShort(classDataEntrySize - 2); // take off 2 bytes, we are written right now

          // a short here to show the class number
          int classNumber = resolver.getClassNumber();
          dos.writeShort(classNumber);

          // a short here to say which class number to look for
          // when looking up the superclass
          if (superResolver != null)
          {
            dos.writeShort(superResolver.getClassNumber());
          }
          else
          {
            dos.writeShort(0);
          }

          int numStatFields = resolver.getStaticCount();
          int numInstFields = resolver.getInstanceCount();

          // Field counts are written as single bytes, hence the limit of 255.
          if (numStatFields > Limitations.MAX_STATICFIELDS)
          {
            throw new RuntimeException("Max static fields exceeded in " +
                                       fullName +
                                       ".  Limitation is " +
                                       Limitations.MAX_STATICFIELDS +
                                       " and " + fullName + " has " +
                                       numStatFields);
          }
          if (numInstFields > Limitations.MAX_INSTANCEFIELDS)
          {
            throw new RuntimeException("Max instance fields exceeded in " +
                                       fullName +
                                       ".  Limitation is " +
                                       Limitations.MAX_INSTANCEFIELDS +
                                       " and " + fullName + " has " +
                                       numInstFields);
          }

          if (numStatFields > 0)
          {
            classesWithStaticFields++;
          }

          // a byte to number static fields
          out.write(numStatFields);

          // a byte to number instance fields
          out.write(numInstFields);

          // a short for initialization pointer
          dos.writeShort(initializationPointer);

          // a short to dictate class access flags
          dos.writeShort(cfile.access_flags);

          // a short for int pointer
          dos.writeShort(intPointer);

          // write the method table length
          out.write(mtable.length*2);
          out.write(mtable.length*2 >> 8);


          // write the method table
          for (int b = 0; b < mtable.length; b++)
          {
            dos.writeShort(mtable[b]);
          }

          // write the interface method table
          // first a single byte to say how many things to look for
          out.write(ientries);

          // then the integer pointers
          for (int k = 0; k < ientries; k++)
          {
            // The hash is written as a single byte, so hashes above 255 lose their high bits; the
            // count written above is also one byte.
            out.write(intHashes[k]);
            dos.writeShort(intPointers[k]);
          }

          // string table must be written.
          dos.writeShort(cfile.string_table.length);

          out.write(cfile.string_table);

          // need to write the field table to the stream
          out.write(fieldTableSize);

          if (REFLECT || classesToReflect.get(fullName) != null)
          {
            th.createFieldEntryTable(cfile, resolver, table, dos);
            TRASH_HEAP_EXISTS = true;
          }

          // need to write the method table to the stream
          dos.writeShort(methodTableSize);

          if (REFLECT || classesToReflect.get(fullName) != null)
          {
            th.createMethodEntryTable(cfile, resolver, dos);
          }


          // need to write the constant pool for the class into the stream
          out.write(cfile.tini_pool);

          // now write out the interfaces the class uses
          out.write(numI);
          for (int k = 0; k < numI; k++)
          {
            dos.writeShort(nI[k]);
          }

          out.write(numsI);
          for (int k = 0; k < numsI; k++)
          {
            dos.writeShort(nsI[k]);
          }

          // now need to write out the byte code for each
          // method that requires it.
          for (int b = 0; b < cfile.methods.length; b++)
          {
            if (cfile.methods[b].code != null)
            {
              methodLinks++;

              if (isdb)
                ((DBOutputStream)out).print("; " + fullName + "." + cfile.methods[b].name + "\r\n");

              int methodNumber = resolver.getMethodNumber(cfile.methods[b].name);
              if (methodNumber != -1)
              {

                // we need to modify this thing to know how many arguments this
                // actually has
                int nArgs = ConstantPoolEntry.countNargs(cfile.methods[b].name);

                // The method's synchronized flag is carried to the device as bit 0x40 of the
                // argument count byte.
                if ( (resolver.getJavaMethodFlags(methodNumber) & InfoStructure.SYNCHRONIZED) ==
                     InfoStructure.SYNCHRONIZED)
                {
                  // the synchronized flag is passed on as bit 0x40
                  // of nArgs
                  nArgs |= 64;
                }

                // use an out.write(int); statement to use int
                out.write(nArgs);

                out.write(cfile.methods[b].code.max_stack);

                out.write(cfile.methods[b].code.max_locals);

                // use a dos.writeShort(int) to write the byte code length
                dos.writeShort(cfile.methods[b].code.code_length);

                // and now finally the byte code for the method
                out.write(cfile.methods[b].code.code, 0, cfile.methods[b].code.code_length);

                // then the exception table length for this method
                out.write(cfile.methods[b].code.exception_table_length);

                // then loop to print out the exception table entries
                for (int j = 0; j < cfile.methods[b].code.exception_table_length; j++)
                {
                  // Each class-file exception entry is 8 bytes; the first 6 bytes (start, end,
                  // handler) are copied and the last 2 are replaced by the catch class number, 0
                  // for a catch-all.
                  out.write(cfile.methods[b].code.exception_table, j*8, 6);

                  String exeClass = cfile.methods[b].code.exception_names[j];
                  int classNumberCatch = 0;
                  if (exeClass != null)
                  {
                    Resolver eR = Resolver.getResolver(exeClass);
                    classNumberCatch = eR.getClassNumber();
                  }
                  dos.writeShort(classNumberCatch);
                }
              }
            }
          }

        }
        catch (IOException ioe)
        {
          throw new RuntimeException("Could not write the class file out: " +
                                     ioe.toString());
        }

        thContrib = th.getSize() - thContrib;

        // The same heap object is added once per class unless the mode is dynamic, where a fresh
        // heap without reflection is made after each class.
        heaps.addElement(th);
        if (loading_mode == TINIClassLoader.LOADING_DYNAMIC)
        {
          // need to make a new trash heap because we don't want old stuff
          // in a dynamic trash heap object
          th = new TrashHeap(loading_mode, false);          
        }

        String entryHex = Integer.toHexString(resolver.getClassNumber());

        // report the class that was written
        System.out.println("Class " + fullName + ", size " + codeOffset + ", CNUM " + entryHex + ", TH Contrib: " + thContrib);

        // and in case we want to see nice statistics...
        Statistics.addClassEntry(fullName, codeOffset, resolver.getStaticCount(), resolver.getInstanceCount(), methodLinks);

        // record the class size
        classSizes[i] = codeOffset;
        // Sizes of 0xFF00 and above are refused; that value also marks empty method table slots.
        if (classSizes[i] >= (0xFF00))
        {
          throw new RuntimeException("This class file is too large (> 64K) for TINI: " + fullName);
        }
      }

      // A count of classes with static fields must fit in one byte, so at most 255 such classes
      // are allowed.
      if (classesWithStaticFields > ((1<<8) - 1))
      {
        throw new RuntimeException("Only " + ((1<<8) - 1) + " classes can have static fields.  This application has " + classesWithStaticFields + " classes with static fields.");
      }

      return classSizes;
    }
    catch (Throwable t)
    {
      if (cname != null)
      {
        System.out.println("Problem while parsing class " + cname);
      }
      else
      {
        System.out.println("Could not begin parsing classes!");
      }
      t.printStackTrace();
      throw new RuntimeException("TINIClassLoader.writeClasses failed!");
    }
  }

  //--------------------------------------------------------------------------
  Vector heaps = new Vector();

  public Vector getTrashHeaps()
  {
    return heaps;
  }


  //--------------------------------------------------------------------------
  // first class number of the current loading range
  private static int class_start = 0;

  //--------------------------------------------------------------------------
  /**
   * Returns a list of the class names loaded onto the card.
   *
   * @return String[] a String[] with all the names of the classes
   */
  public static String[] makeClassList()
  {
    return makeClassList(class_start);
  }
  
  //--------------------------------------------------------------------------
  /**
   * Clears the cached class list.
   */
  public static void clearClassList()
  {
  	classlist = null;
  }
  
  //--------------------------------------------------------------------------

  public static String[] classlist = null;

  public static String[] makeClassList(int class_start)
  {
    // The list is cached on first call and returned as is afterwards, even if a different
    // class_start is passed or classes are added later; clearClassList must be called to rebuild
    // it.
    if (classlist != null)
    {
      return classlist;
    }

    Hashtable classes = Class_File.getAllClasses();
    Enumeration keys = classes.keys();

    // The array is sized by every class in Class_File.getAllClasses(), so every loaded class must
    // have a number in this loader's range or a slot is left null.
    classlist = new String[classes.size()];
    while (keys.hasMoreElements())
    {
      String name = (String)keys.nextElement();
      Resolver r = Resolver.getResolver(name);
      int classNumber = r.getClassNumber();
      // Class numbers must be dense from class_start with no gaps, since each name lands at its
      // number minus class_start; e.g. with class_start 32768, class 32770 goes in slot 2. A
      // number below class_start or past the table size throws an index error.
      classlist[classNumber - class_start] = name;
    }
    return classlist;
  }

}
