/*
 * Tests Resolver's static table of user native methods, which reset empties. Also checks that a
 * DatabaseResolver parsed from a class description skips an interface, a/Missing, that has no
 * resolver.
 */
package com.fenlavan.system.classloader.reflection;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class ResolverTest
{
   @Test
   public void resetForgetsTheUserNativeMethods()
   {
      Resolver.addNewUserNativeMethod("blink:()V");
      Resolver.reset();
      assertEquals(-1, Resolver.getUserNativeMethodNumber("blink:()V"));
   }

   @Test
   public void anInterfaceWithNoResolverIsPassedOver() throws Exception
   {
      // The Resolver table is static, so it is cleared before parsing.
      Resolver.reset();
      DatabaseResolver task = new DatabaseResolver(new BufferedReader(new StringReader(
         " a/Task:null:0000\nInstanceFields\nStaticFields\nNativeMethodsC\nMethods\nInterfaces\n a/Missing\nClass\n")));
      assertEquals(0, task.getSuperInterfaces().length);
   }
}
