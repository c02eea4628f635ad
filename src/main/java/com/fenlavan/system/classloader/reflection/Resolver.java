/*
 * Holds the registries shared by all class resolvers: resolvers by class name, native and
 * interface method numbers, interface class names and user native methods. All of them live in
 * static tables that reset() replaces. Numbers come either from a database load (addNativeMethod,
 * addInterfaceMethod), which moves the next-free counters past the largest number seen, or from
 * the addNew methods, which hand out the current counter and advance it. Subclasses supply
 * per-class fields, methods and interface lists through the abstract methods. getSuperInterfaces
 * combines these across interfaces and superclasses by looking up other resolvers by name.
 */
package com.fenlavan.system.classloader.reflection;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Resolver
{


/** Stores all of the resolvers */
private static Hashtable resolvers = new Hashtable();
static Hashtable nativeMethods = new Hashtable();
static Hashtable interfaceMethods = new Hashtable();
static Hashtable interfaceClasses = new Hashtable();
public static int nextAvailableInterfaceHash = 0;
static int nextAvailableNativeMnum = 0;
static int nextAvailableUserNativeMnum = 0;
static Vector userNativeMethods = new Vector();
private static Hashtable userNativeMethodNames = new Hashtable();
/**
 * Replaces every static table and counter, so numbers handed out afterwards restart at 0 and
 * earlier registrations are forgotten.
 */
public static void reset()
{
    resolvers = new Hashtable();
    nativeMethods = new Hashtable();
    interfaceMethods = new Hashtable();
    interfaceClasses = new Hashtable();
    nextAvailableInterfaceHash = 0;
    nextAvailableNativeMnum = 0;
    nextAvailableUserNativeMnum = 0;
    userNativeMethods = new Vector();
    userNativeMethodNames = new Hashtable();
}

abstract public String getSuperClassName();

/**
 * Returns the inherited interfaces, not the direct ones. The direct interfaces are seeded into
 * checker first, so they are never added. Every later name is added only the first time it is
 * seen, which keeps first-found order.
 */
public String[] getSuperInterfaces()
{
    String[] retval = getInterfaceList();

    Vector temp = new Vector();

    Hashtable checker = new Hashtable();
    for (int i=0 ; i<retval.length ; i++)
    {
        checker.put(retval[i], retval[i]);
    }

    for (int i=0 ; i<retval.length ; i++)
    {
        // An interface with no registered resolver is passed over.
        Resolver R = getResolver(retval[i]);
        if (R == null)
        {
            System.out.println("Could not find a resolver for " + retval[i] + "!!!!");
            continue;
        }

        String[] curif = R.getInterfaceList();

        for (int j=0 ; j<curif.length ; j++)
        {
            if (checker.get(curif[j]) == null)
            {
                temp.addElement(curif[j]);
                checker.put(curif[j], curif[j]);
            }
        }

        // Recursing into each interface's own super-interfaces pulls in the whole interface
        // hierarchy.
        curif = R.getSuperInterfaces();
        for (int j=0 ; j<curif.length ; j++)
        {
            if (checker.get(curif[j]) == null)
            {
                temp.addElement(curif[j]);
                checker.put(curif[j], curif[j]);
            }
        }
    }


    // also get the interfaces of the superclass, if it exists...
    Resolver R = this;
    // Walks up the superclass chain, adding each superclass's direct and inherited interfaces. The
    // loop ends at the class whose superclass name is null.
    while(R != null)
    {
        // get the superclass
        String superclass = R.getSuperClassName();
        if (superclass != null)
        {

            R = getResolver(superclass);
            retval = R.getInterfaceList();

            for (int i=0 ; i<retval.length ; i++)
            {
                if (checker.get(retval[i]) == null)
                {
                    temp.addElement(retval[i]);
                    checker.put(retval[i], retval[i]);
                }
            }

            retval = R.getSuperInterfaces();
            for (int i=0 ; i<retval.length ; i++)
            {
                if (checker.get(retval[i]) == null)
                {
                    temp.addElement(retval[i]);
                    checker.put(retval[i], retval[i]);
                }
            }
        }
        else R = null;

    } // end of while(R != null)


    retval = new String[temp.size()];
    temp.copyInto(retval);

    return retval;

} // end of method getSuperInterfaces()


/**
 * A second resolver registered under the same class name replaces the first.
 */
public static void addResolver(String classname, Resolver r)
{

    resolvers.put(classname, r);

} // end of method addResolver(String, Resolver)


public static Resolver getResolver(String classname)
{

    return (Resolver)resolvers.get(classname);

} // end of method getResolver(String)


/**
 * Keeps the counter one past the largest number seen. For example, loading 5 and then 2 leaves it
 * at 6, so addNewNativeMethod never reuses a loaded number.
 */
public static void addNativeMethod(String name, int m)
{
    if (m >= nextAvailableNativeMnum)
    {
        nextAvailableNativeMnum = m+1;
    }
    nativeMethods.put(name, new Integer(m));

} // end of method addNativeMethod(String, int)





/**
 * User native methods number from their own counter but share the nativeMethods table with
 * ordinary natives. The name must contain ':'; the list entry is "Native_" plus the text before
 * the first ':'.
 */
public static int addNewUserNativeMethod(String name)
{
    nativeMethods.put(name, new Integer(nextAvailableUserNativeMnum));

    String m = "Native_"+name.substring(0, name.indexOf(':'));
    System.out.println("Adding " + m);
    userNativeMethods.addElement(m);
    userNativeMethodNames.put(name, new Integer(nextAvailableUserNativeMnum));

    return nextAvailableUserNativeMnum++;

} // end of method addNewUserNativeMethod(String)


/**
 * Layout: one count byte, then a two-byte little-endian offset per method, then each name as a
 * two-byte little-endian length followed by its bytes.
 */
public static byte[] getUserNativeMethodTable()
{
    System.out.println("Getting UNMT...there are " + userNativeMethods.size() + " user native methods");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    int base = userNativeMethods.size()*2;
    int index = 0;
    // Only the low eight bits of the count are written.
    baos.write(userNativeMethods.size());
    for (int i=0; i<userNativeMethods.size(); i++)
    {
        // Each offset runs from the byte after its own two offset bytes to that method's length
        // field. With names of 8 and 9 bytes, base is 4, so the offsets are 4+0-2=2 and 4+10-4=10.
        baos.write( base+index-2*(i+1));
        baos.write( (base+index-2*(i+1)) >> 8 );
        index += ((String)userNativeMethods.elementAt(i)).length()+2;
    }

    for (int i=0; i<userNativeMethods.size(); i++)
    {
        byte[] b = ((String)userNativeMethods.elementAt(i)).getBytes();
        baos.write( b.length );
        baos.write( b.length >> 8 );
        baos.write( b, 0, b.length );
    }

    return baos.toByteArray();

} // end of method getUserNativeMethodTable()


/**
 * Takes the next free number, which addNativeMethod keeps above every loaded one.
 */
public static int addNewNativeMethod(String name)
{

    nativeMethods.put(name, new Integer(nextAvailableNativeMnum));
    return nextAvailableNativeMnum++;

} // end of method addNewNativeMethod(String)


/**
 * Returns the live shared table itself.
 */
public static Hashtable getAllNativeMethods()
{

    return nativeMethods;

} // end of method getAllNativeMethods()


/**
 * A result of -1 means the name is unknown. User natives answer here with their user number, since
 * they share this table.
 */
public static int getNativeMethodNumber(String method)
{

    Integer ii = (Integer)nativeMethods.get(method);
    if (ii == null)
        return -1;
    else
        return ii.intValue();

} // end of method getNativeMethodNumber(String)


public static int getUserNativeMethodNumber(String method)
{

   Integer i = (Integer)userNativeMethodNames.get(method);
   if (i == null)
      return -1;
   else return i.intValue();

} // end of method getUserNativeMethodNumber(String)




/**
 * Follows the same counter rule as addNativeMethod, for interface method numbers.
 */
public static void addInterfaceMethod(String name, int m)
{
    if (m >= nextAvailableInterfaceHash)
    {
        nextAvailableInterfaceHash = m+1;
    }
    interfaceMethods.put(name, new Integer(m));

} // end of method addInterfaceMethod(String, int)





/**
 * The key is "classname:name", the same form getInterfaceMethodHash builds for lookups.
 */
public static int addNewInterfaceMethod(String classname, String name)
{

    interfaceMethods.put(classname + ":" + name, new Integer(nextAvailableInterfaceHash));
    return nextAvailableInterfaceHash++;

} // end of method addNewInterfaceMethod(String, String)


public static Hashtable getAllInterfaceMethods()
{

    return interfaceMethods;

} // end of method getAllInterfaceMethods()


public static int getInterfaceMethodHash(String classname, String method)
{

    Integer ii = (Integer)interfaceMethods.get(classname + ":" + method);
    if (ii == null)
        return -1;
    return ii.intValue();

} // end of method getInterfaceMethodHash(String, String)



/**
 * The value is only a marker; isInterfaceClass tests for presence in the table.
 */
public static void addInterfaceClass(String name)
{
    interfaceClasses.put(name, new Integer(0));

} // end of method addInterfaceClass(String)


public static boolean isInterfaceClass(String name)
{

    return interfaceClasses.get(name) != null;

} // end of method isInterfaceClass(String)


public static Hashtable getInterfaceClasses()
{

    return interfaceClasses;

} // end of method getInterfaceClasses()






/////////////////////////////////////
// Methods headers for what a Resolver should provide





abstract public int getClassNumber();
abstract public int getMethodNumber(String method);
abstract public int getInstanceFieldNumber(String field);
abstract public int getStaticFieldNumber(String field);
abstract public Hashtable getMethodsAndNumbers();
abstract public Hashtable getInstanceFieldsAndNumbers();
abstract public Hashtable getStaticFieldsAndNumbers();
abstract public int getMethodCount();
abstract public int getPublicMethodCount();
abstract public int getInstanceCount();
abstract public int getStaticCount();

abstract public int getJavaMethodFlags (int index );

abstract public String[] getInterfaceList();



}
