/*
 * Checks that TrashHeap stores each name as a length byte then its characters, and that addName
 * returns where that length byte sits: "foo" fills 0 to 3, so "ab" starts at 4.
 */
package com.fenlavan.system.classloader.disassembly.trashheap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrashHeapTest
{
   @Test
   public void eachEntrySitsAtItsOffsetBehindItsLength()
   {
      TrashHeap heap = new TrashHeap(0, false);
      assertEquals(0, heap.addName("foo"));
      assertEquals(4, heap.addName("ab"));
      assertArrayEquals(new byte[] { 3, 'f', 'o', 'o', 2, 'a', 'b' }, heap.getTrashHeapArray());
   }
}
