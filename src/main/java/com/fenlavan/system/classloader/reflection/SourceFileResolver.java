package com.fenlavan.system.classloader.reflection;

import com.fenlavan.system.classloader.TINIClassLoader;
import com.fenlavan.system.classloader.disassembly.Class_File;
import com.fenlavan.system.classloader.disassembly.InfoStructure;

import java.util.Hashtable;

public class SourceFileResolver extends Resolver {

    /** Contains all seen/dealt with Methods and Numbers assigned to them */
    Hashtable methods = new Hashtable();

    /** Contains all seen/dealt with Static fields and assigned Numbers */
    Hashtable statics = new Hashtable();

    /** Contains all seen/dealt with Instance fields and assigned Numbers */
    Hashtable instances = new Hashtable();

    String classname;

    String superclassname;

    int classnumber;

    Class_File classfile = null;

    int number_of_methods = 0;

    int flags[];

    int private_method_count = 0;

    int method_count = 0;

    int next_available_instance_num = 0;

    int next_available_static_num = 0;

    /**
     * Creates the object to handle symbol resolution for a
     * classfile.
     */
    public SourceFileResolver(Class_File classfile) throws IllegalArgumentException
    {
        classname = classfile.getClassName();

        if ((classfile.access_flags & Class_File.INTERFACE) == Class_File.INTERFACE)
        {
            // store this interface's name
            addInterfaceClass(classname);
        }


        InfoStructure method;
        Integer number;
        String name;
        // get the superclass's symbols, if one
        superclassname  = classfile.getSuperClassName();
        Resolver superclass = null;
        int method_index = 0;
        if(superclassname != null)
        {
            superclass = Resolver.getResolver(superclassname);
            method_index = superclass.getPublicMethodCount();
            // Inherited public slots come first. A method that overrides one reuses that slot
            // instead of adding a new one.
            flags = new int[method_index +
                classfile.methods.length];
            for(int k=0;k<method_index;k++)
                flags[k] = superclass.getJavaMethodFlags(k);
        }
        else
        {
            // no superclass: all flags start out unset
            flags = new int[classfile.methods.length];
            for (int k = 0; k < flags.length; k++)
            {
                flags[k] = -1;
            }
        }

        boolean isInterface;
        if(((classfile.access_flags & Class_File.INTERFACE) == Class_File.INTERFACE))
            isInterface = true;
        else
            isInterface = false;

        int new_flags[] = new int[flags.length];
        String method_zero_name = null;
        for(int index=0; index < classfile.methods.length; index++)
        {
            method = classfile.methods[index];
            name = method.name;

            boolean is_native = ((method.access_flags &
                    InfoStructure.NATIVE) != 0);

            if(is_native)
            {
                int method_static_number;
                if(TINIClassLoader.loadingAPI())
                    method_static_number =
                            Resolver.getNativeMethodNumber(name);
                else
                    method_static_number =
                            Resolver.getUserNativeMethodNumber(name);

                // Native methods are only registered in the API or user native table and get no
                // entry in methods. They are only added when the name is not already known.
                if(method_static_number == -1)
                {
                    if(TINIClassLoader.loadingAPI())
                        Resolver.addNewNativeMethod(name);
                    else
                        Resolver.addNewUserNativeMethod(name);
                }
            }
            else
            {
                // see if our superclass (if we have one) has
                // assigned this method a number already
                int superclass_number = -1;
                int superclass_flags = -1;
                if(superclass != null)
                {
                    superclass_number = superclass.getMethodNumber(name);
                    if(superclass_number != -1)
                    {
                        // a private superclass method is not overridden,
                        // so this method gets a number of its own
                        // A private number is translated by the class that holds it, so its
                        // flags are read from that class.
                        Resolver holder = superclass;
                        while(holder.getMethodsAndNumbers().get(name) == null)
                            holder = Resolver.getResolver(holder.getSuperClassName());
                        superclass_flags =
                                holder.getJavaMethodFlags(superclass_number);
                        if((superclass_flags &
                                InfoStructure.PRIVATE) != 0)
                            superclass_number = -1;
                        else
                            // else, override the flags
                            flags[superclass_number] = method.access_flags;
                    }
                }

                if(superclass_number == -1)
                {
                    if((method.access_flags & InfoStructure.PRIVATE) == 0)
                    {
                        // non-private methods follow the superclass's
                        // public methods
                        superclass_number = (method_count+method_index);
                        method_count++;
                        flags[superclass_number] = method.access_flags;
                    }
                    else
                    {
                        // private methods are numbered with a 0x10000 mask;
                        // remember the private flags!
                        superclass_number = (private_method_count | (0x10000));
                        // Private methods get numbers of the form 0x10000 | index, so they never
                        // clash with public numbers. Their flags go into new_flags for now,
                        // because the total public count is only known once the loop ends.
                        new_flags[private_method_count] = method.access_flags;
                        private_method_count++;

                    }
                }

                if(isInterface)
                {
                    // record this method as an interface method
                    Resolver.addNewInterfaceMethod(classname, name);
                }

                number = new Integer(superclass_number);

                // remember which method got number 0
                if(superclass_number == 0)
                    method_zero_name = name;
                // Keys are "name:descriptor", as in "<init>:()V". Overloads therefore get separate
                // entries.
                methods.put(name, number);
            }
        }
        // private method flags are placed after the public ones
        this.classfile = classfile;
        // Private flags go right after the last public slot, in the same order as their 0x10000
        // numbers. For example, 5 inherited and 2 own public methods put private index 1 at
        // flags[8].
        System.arraycopy(new_flags, 0, flags,
                method_count+method_index, private_method_count);

        // resolve the static and instance fields
        for (int index = 0 ; index < classfile.fields.length; index++)
        {
            InfoStructure field = classfile.fields[index];
            name = field.name;

            // Field names have the form "name:descriptor", and this reads the first descriptor
            // character. When there is no ':', indexOf gives -1 and charAt(0) is read.
            char cls = name.charAt(name.indexOf(':')+1);

            Hashtable which;
            int next_available;

            boolean is_static = ((field.access_flags &
                    InfoStructure.STATIC) != 0);

            if(is_static)
            {
                which = statics;
                // Field numbers start at 0 in each class and do not include the superclass. For
                // example, int, long, int fields get 0, 1, 3, and the count is 4.
                next_available = next_available_static_num++;
                // D/J take up 2 slots
                if (cls == 'D' || cls == 'J')
                    next_available_static_num++;
            }
            else
            {
                which = instances;
                next_available = next_available_instance_num++;
                // D/J take up 2 slots
                if (cls == 'D' || cls == 'J')
                    next_available_instance_num++;
            }
            which.put(name, new Integer(next_available));
        }

        // allocate a number for the new class
        classnumber = TINIClassLoader.getNextAvailableClassNumber();

        // Object's constructor must be method 0
        if (classname.equals("java/lang/Object"))
        {
            Integer init_number = (Integer)methods.get("<init>:()V");
            if(init_number == null)
                throw new RuntimeException("Object's constructor must exist!!!");
            // The constructor of java/lang/Object has to be method number 0.
            if(init_number.intValue() != 0)
            {
                // we have found the oddity; so fix it
                if(method_zero_name == null)
                {
                    System.out.println(
                    "Odd...method 0 was not assigned");
                    // No method holds 0, so the constructor just takes it.
                    methods.put("<init>:()V", new Integer(0));
                }
                else
                {
                    // swap the numbers of the constructor and method 0
                    methods.put(method_zero_name, init_number);
                    methods.put("<init>:()V", new Integer(0));
                }
                System.out.println("*** Jikes oddity detected and fixed ***");
            }
        }
    }

    public int getJavaMethodFlags(int number)
    {
        // Private numbers (above 0xFFFF) map to the public method count plus the low 16 bits. For
        // example, 0x10001 with 7 public methods gives flags[8].
        if (number > 0xFFFF)
            number = getPublicMethodCount() + (number & 0xFFFF);
        return flags[number];
    }

    public int getMethodCount()
    {
        // This counts private methods too, unlike getPublicMethodCount.
        int count = method_count + private_method_count;
        if(superclassname != null)
        {
            Resolver superclass =
                Resolver.getResolver(superclassname);
            count += superclass.getPublicMethodCount();
        }

        return count;
    }

    public int getPublicMethodCount()
    {
        // first record my own count
        int count = method_count;

        // then add in that of my superclasses

        if(superclassname != null)
        {
            Resolver superclass =
                Resolver.getResolver(superclassname);
            // The public count adds up along the whole superclass chain, since inherited public
            // slots come before this class's own.
            count += superclass.getPublicMethodCount();
        }

        return count;
    }

    public int getInstanceCount()
    {
        return next_available_instance_num;
    }

    public int getStaticCount()
    {
        return next_available_static_num;
    }

    public Hashtable getInstanceFieldsAndNumbers()
    {
        return instances;
    }

    public Hashtable getStaticFieldsAndNumbers()
    {
        return statics;
    }

    public Hashtable getMethodsAndNumbers()
    {
        return methods;
    }

    public String getSuperClassName()
    {
        return superclassname;
    }

    public int getClassNumber()
    {
        return classnumber;
    }

    /**
     * Returns the method number for the specified method in
     * this class; -1 if it does not exist.
     * @param name the method's String name
     */
    public int getMethodNumber(String name)
    {
        Integer resolved = (Integer)methods.get(name);
        if(resolved == null)
        {
            // Names not found here are looked up in the superclass chain. The result is -1 only
            // when no class in the chain has them.
            if(superclassname != null)
            {
                Resolver superclass =
                Resolver.getResolver(superclassname);
                return superclass.getMethodNumber(name);
            }
            else
                return -1;
        }
        else
        {
            // see if this is a private method
            if ( resolved.intValue() > 0xFFFF)
                return getPublicMethodCount() + (resolved.intValue() & 0xFFFF);
            else
                // else, return method number as normal
                return resolved.intValue();
        }
    }

    /**
     * Returns the instance field number for the specified name
     * in the field def.
     * @param name the field's String name
     */
    public int getInstanceFieldNumber(String name)
    {
        // since we're resolving per-class, no superclass included
        Integer resolved = (Integer)instances.get(name);
        if(resolved == null)
            return -1;
        else
            return resolved.intValue();
    }

    /**
     * Returns the static field number for the specified name
     * in the field def.
     * @param name the field's String name
     */
    public int getStaticFieldNumber(String name)
    {
        // since we're resolving per-class, no superclass included
        Integer resolved = (Integer)statics.get(name);
        if(resolved == null)
            return -1;
        else
            return resolved.intValue();
    }

    String interface_list[]=null;

    /**
     * Return the interface list for this class
     */
    public String[] getInterfaceList()
    {
        // The list is built on first use and then cached.
        if(interface_list==null){

            String interfaces[]=new String[classfile.interfaces.length];
            for (int index=0; index < interfaces.length; index++){
                interfaces[index] = classfile.getClassNameFromClassEntry(
                    classfile.interfaces[index]);
            }
            interface_list = interfaces;
        }

        return interface_list;
   }

}
