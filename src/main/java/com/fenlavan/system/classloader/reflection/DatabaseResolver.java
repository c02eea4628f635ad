/*
 * Reads a text database that describes classes already built, and registers its contents in the
 * shared Resolver tables: its native methods, interface methods and interface classes, plus one
 * DatabaseResolver per class block. loadDatabase reads the header sections in a fixed order, and
 * each section ends at the name of the next one. It then hands the same reader to the constructor
 * again and again; each call consumes one class block, including the "Class" line that starts the
 * next block, and sets lastOne when no block follows. The resulting objects answer field, method
 * and interface lookups from hashtables filled during parsing. For method numbers and counts they
 * fall back to the superclass's registered resolver.
 */
package com.fenlavan.system.classloader.reflection;

import com.fenlavan.system.classloader.TINIClassLoader;
import com.fenlavan.system.classloader.disassembly.InfoStructure;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DatabaseResolver extends Resolver
{

/**
 * Stays -1 until loadDatabase has read a header line.
 */
static int apiversion = -1;

public int classnumber;
public String classname;
public String superclassname;

public static int getAPIVersion() { return apiversion; }

public static void loadDatabase(String from)
throws Exception
{

    BufferedReader bis = new BufferedReader(
        new InputStreamReader(
        new FileInputStream(from)));

    // the first line ends with the API version in hex
    String _line = bis.readLine();
    // The last four characters of the first line are parsed as base 16, so the header must be at
    // least four characters long and end in hex digits.
    apiversion = Integer.parseInt(
        _line.substring(_line.length() - 4), 16);

    // skip everything up to the native methods
    while(!_line.equals("NativeMethods"))
        _line = bis.readLine();
    // Lines in each section are "name:hexnumber". The split is at the last ':', so the name itself
    // may contain colons. Trimming here and below tolerates indentation.
    _line = bis.readLine().trim();

    while(!_line.equals("InterfaceMethods"))
    {
        int index = _line.lastIndexOf(':');
        int i = Integer.parseInt(_line.substring(index+1), 16);

        Resolver.addNativeMethod(_line.substring(0, index), i);
        _line = bis.readLine().trim();
    }

    _line = bis.readLine().trim();
    while(!_line.equals("InterfaceClasses"))
    {
        int index = _line.lastIndexOf(':');
        int i = Integer.parseInt(_line.substring(index+1), 16);

        Resolver.addInterfaceMethod(_line.substring(0, index), i);
        _line = bis.readLine().trim();
    }

    // Interface class lines are not trimmed. The name runs from the second character up to the
    // first ':', so each line carries one leading character before the name.
    _line = bis.readLine();
    while(!_line.equals("Class"))
    {
        Resolver.addInterfaceClass(_line.substring(1, _line.indexOf(':')));
        _line = bis.readLine();
    }

    // The loop above already consumed the "Class" marker, so the constructor starts at the class
    // header line.
    DatabaseResolver DR = new DatabaseResolver(bis);
    while(DR != null)
    {

        Resolver.addResolver(DR.classname, DR);

        // The constructor sets lastOne when the line after its interface list is not "Class"; this
        // ends the loop without another read.
        if (DR.lastOne)
            DR = null;
        else
            DR = new DatabaseResolver(bis);

    }
    bis.close();

} // end of method loadDatabase(String)



public static void printDatabase()
{

    System.out.println("cannot currently print the database");

} // end of method printDatabase()




/////////////////////////////////////////////////////////////
// Class specific stuff...

public Hashtable instanceFields = new Hashtable();
int instanceFieldCount = 0;
public Hashtable staticFields = new Hashtable();
int staticFieldCount = 0;

public Hashtable nativeMethods = new Hashtable();
public Hashtable methods = new Hashtable();

// method flags, indexed by method number
public int[] flags = new int[100];
/**
 * Grows the array to twice the index when needed. For example, putFlag(150, f) on 100 slots makes
 * 300 slots, so any non-negative index fits.
 */
public void putFlag(int index, int flag)
{
    if ( index >= flags.length )
    {
        int j[] = new int[ index * 2];
        System.arraycopy( flags, 0, j, 0, flags.length );
        flags = j;
    }
    flags[ index ] = flag;
}
public boolean lastOne = false;
public int getJavaMethodFlags (int index)
{

    // Method numbers beyond the array were never given a flag and report 0.
    if ( index >= flags.length )
        return 0;
    return flags[index];

} // end of method getJavaMethodFlags(int)


public int getMethodCount()
{

    // Always throws. Database classes answer only getPublicMethodCount, which includes the
    // superclass's methods.
    throw new InternalError("You can't call 'getMethodCount' on a database class!!!  Geesh.");

} // end of method getMethodCount()


/**
 * Counts this class's methods plus, recursively, those of every superclass through its registered
 * resolver, so the whole superclass chain must already be registered.
 */
public int getPublicMethodCount()
{

    int count=methods.size();

    if (superclassname != null)
    {
        count += Resolver.getResolver(superclassname).getPublicMethodCount();
    }
    return count;

} // end of method getPublicMethodCount()


public int getInstanceCount() { return instanceFieldCount; }
public int getStaticCount() { return staticFieldCount; }


///////////////////////////////////////////////////
// Methods for providing information about this Resolver


public String getSuperClassName() { return superclassname; }
public String getClassName() { return classname; }
public int getClassNumber() { return classnumber; }
public Hashtable getInstanceFieldsAndNumbers() { return instanceFields; }
public Hashtable getStaticFieldsAndNumbers() { return staticFields; }
public Hashtable getMethodsAndNumbers() { return methods; }
/**
 * Looks in this class first and then walks up the superclass chain. A result of -1 means no class
 * in the chain lists the method.
 */
public int getMethodNumber(String method)
{

    Integer ii = (Integer)methods.get(method);
    if (ii == null)
    {
        if (superclassname != null)
        {
            return Resolver.getResolver(superclassname).getMethodNumber(method);
        }
        return -1;
    }
    return ii.intValue();

} // end of method getMethodNumber(String)


/**
 * Unlike method lookup, field lookups do not consult the superclass.
 */
public int getInstanceFieldNumber(String field) {
    Integer ii = (Integer)instanceFields.get(field);
    if (ii == null)
        return -1;
    return ii.intValue();

} // end of method getInstanceFieldNumber(String)

public int getStaticFieldNumber(String field)
{

    Integer ii = (Integer)staticFields.get(field);
    if (ii == null)
        return -1;
    return ii.intValue();

} // end of method getStaticFieldNumber(String)


/**
 * The hash depends on the class name alone.
 */
public int hashCode()
{
    return classname.hashCode();
}


///////////////////////////////////////////////////
// And the constructor...

public DatabaseResolver(BufferedReader bis)
throws Exception

{

    // Get the class information (or fail)...
    String line = bis.readLine().trim();
    // The header is "classname:superclassname:hexnumber", with the literal "null" for a class
    // without a superclass.
    StringTokenizer st = new StringTokenizer(line, ":");
    classname = st.nextToken();
    superclassname = st.nextToken();
    if (superclassname.equals("null"))
        superclassname = null;

    classnumber = Integer.parseInt(st.nextToken(), 16);
    // The top two bits of the class number pick which range is claimed. For example, 0x8012 &
    // 0xC000 = 0x8000 claims an application number; 0x4000 in those bits claims nothing.
    if( (classnumber & 0xC000) == 0 ) // in API
        TINIClassLoader.claimAPIClassNumber( classnumber );
    else if( (classnumber & 0xC000) == 0x8000 ) // application
        TINIClassLoader.claimApplicationClassNumber( classnumber );
    else if( (classnumber & 0xC000) == 0xC000 ) // dynamic
        TINIClassLoader.claimDynamicClassNumber( classnumber );

    // ignore InstanceFields
    line = bis.readLine();

    // Read the instance fields
    line = bis.readLine().trim();
    {

        // Each entry is split at its last ':' into a key and a hex number. Keys ending in ":D" or
        // ":J" (double and long) count twice because they take two slots. For example, "v:J:03"
        // maps "v:J" to 3 and adds 2 to the count.
        while(!line.equals("StaticFields"))
        {

            int index = line.lastIndexOf(':');
            int i = Integer.parseInt(line.substring(index+1),16);
            Integer ii = new Integer(i);
            String s = line.substring(0, index);
            instanceFields.put(s, ii);

            instanceFieldCount++;
            if (s.endsWith(":D") || s.endsWith(":J")) instanceFieldCount++;

            line = bis.readLine().trim();

        }
        line = bis.readLine().trim();
    }

    // Static fields use the same format and the same two-slot counting for double and long.
    while(!line.equals("NativeMethodsC"))
    {
        int index = line.lastIndexOf(':');
        int i = Integer.parseInt(line.substring(index+1),16);
        Integer ii = new Integer(i);
        String s = line.substring(0, index);
        staticFields.put(s, ii);

        staticFieldCount++;
        if (s.endsWith(":D") || s.endsWith(":J")) staticFieldCount++;

        line = bis.readLine().trim();

    }
    line = bis.readLine().trim();

    // Create hashtable with all the native method numbers
    while(!line.equals("Methods"))
    {
        // These native method numbers go only into this class's own table, not into Resolver's
        // shared one.
        int index = line.lastIndexOf(':');
        int i = Integer.parseInt(line.substring(index+1),16);
        Integer ii = new Integer(i);
        String s = line.substring(0, index);
        nativeMethods.put(s, ii);

        line = bis.readLine().trim();

    }
    line = bis.readLine().trim();

    int index;

    // Create hashtable with all the java methods
    while(!line.equals("Interfaces"))
    {

        // Method lines carry two trailing fields. For example, "m:()V:0A:1" gets SYNCHRONIZED
        // because it ends in '1'; the ":1" is stripped, and key "m:()V" is stored with method
        // number 0x0A.
        int flag = 0;
        // an entry ending in '1' gets the synchronized flag
        if (line.endsWith("1"))
            flag |= InfoStructure.SYNCHRONIZED;

        index = line.lastIndexOf(':');
        String l = line.substring(0, index);

        index = l.lastIndexOf(':');
        int i = Integer.parseInt(l.substring(index+1),16);
        Integer ii = new Integer(i);
        String s = l.substring(0, index);
        methods.put(s, ii);

        line = bis.readLine().trim();

        // record the flag for this method number
        putFlag(i, flag);
    }

    // Create public vector with all of the interfaces
    // implemented by this object
    line = bis.readLine();
    // Interface entries are lines that start with a space. The first line without one ends the
    // block.
    while(line.charAt(0) == ' ')
    {

        // The name is the trimmed text before the first ':', or the whole line when it has no ':'.
        index = line.indexOf(':');
        if (index == -1)
        {

            index = line.length();
            // no class info...

        }
        String l = line.substring(0, index).trim();

        interfaces.addElement(l);

        line = bis.readLine();

    } // end of while(line starts with 'space')

    // The line that ends the interface list is either "Class", which starts another block for the
    // next constructor call, or anything else, which marks this block as the final one.
    lastOne = !line.equals("Class");

} // end of constructor DatabaseResolver(BufferedReader)





////////////////////////////////////////////
// Interface stuff

public Vector interfaces = new Vector();

/**
 * Copies the interfaces into a new array in the order they were read.
 */
public String[] getInterfaceList()
{

    String[] retval = new String[interfaces.size()];
    for (int i=0; i<retval.length; i++)
    {
        retval[i] = (String)interfaces.elementAt(i);
    }

    return retval;

} // end of method getInterfaceList()



} // end of class DatabaseResolver
