/*
 * Fixed upper bounds: 255 static fields, 255 instance fields and 63 stack cells.
 */
package com.fenlavan.system.classloader.output;

public class Limitations
{

    public final static int MAX_STATICFIELDS  = 255;
    public final static int MAX_INSTANCEFIELDS = 255;
    public final static int MAX_STACKCELLS = 63;


} // end of class Limitations
