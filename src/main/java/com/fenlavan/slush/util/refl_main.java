package com.fenlavan.slush.util;

import java.lang.reflect.Method;

/**
 * The wrapper application that -fake builds for the board: it loads the class named by its first
 * argument and runs that class's static main with the remaining arguments.
 */
public class refl_main
{
   public static void main(String[] args) throws Exception
   {
      // With no arguments at all the size is -1 and NegativeArraySizeException is thrown.
      String[] rest = new String[args.length - 1];
      System.arraycopy(args, 1, rest, 0, rest.length);

      Class target = Class.forName(args[0]);
      Method main = target.getMethod("main", new Class[] { String[].class });
      // The receiver is null because main is static; rest is wrapped so it arrives as the single
      // String[] argument.
      main.invoke(null, new Object[] { rest });
   }
}
