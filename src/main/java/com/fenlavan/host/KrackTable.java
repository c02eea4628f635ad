package com.fenlavan.host;

import com.fenlavan.system.classloader.reflection.Resolver;

/**
 * Groups names by the low 8 bits of their hash and packs the groups into rows of collisionSize
 * entries. crackJumps[hash] names the row that holds that group's class numbers.
 */
public class KrackTable
{
   public KrackTable(String[] classNames)
   {
      int[] table = new int[256];
      
      for (int i = 0; i < classNames.length; i++)
      {
         // Slashes become dots before hashing in both passes, so both spellings land in the same
         // group.
         String name = classNames[i].replace('/', '.');
         int hash = stringHash(name);
         
         // A duplicate name is counted, and later stored, once per occurrence.
         table[hash & 0xff]++;        // count up the collisions per some hash modulos
      }
      
      // how many hash values have each collision count
      int[] tablesPerCollision = new int[300];
      int biggestCollision = 0;
      
      // get a collision table
      for (int i = 0; i < table.length; i++)
      {
         tablesPerCollision[table[i]]++;          // count how many collisions
         if (table[i] > biggestCollision)
            biggestCollision = table[i];          // save biggest collision size
      }

      // we now know the biggest collision size
      collisionSize = biggestCollision;

      // clear the crack jump table, we use -1 as "unused"
      for (int i = 0; i < crackJumps.length; i++)
         crackJumps[i] = -1;
      
      // allocate a big table and mark all of the entries unused
      for (int tableNum = 0; tableNum < crackTable.length; tableNum++)
      {
         // Each row is sized to the largest group, so any single group fits in one row.
         crackTable[tableNum] = new int[collisionSize];     // assume biggest collision
         
         for (int i = 0; i < collisionSize; i++)
            crackTable[tableNum][i] = -1;                   // mark unused
      }
         

      int tableNum = 0;          // first table that is not yet full
      int lastTable = 0;         // highest table used so far

      // walk down from the biggest collision to one
      for (int sz = collisionSize; sz != 0; sz--)
      {
         // walk all the collisions
         for (int hash = 0; hash < table.length; hash++)
         {
            // Groups are placed largest first, each in the first row with room.
            if (sz == table[hash])
            {
               // look for a table with enough free entries
               int i = 0;      // number of free entries
               int t = tableNum;
               // Rows fill from the front and slots are never freed. The free slots therefore form
               // a suffix, so counting -1 entries gives the contiguous room.
               while (i < sz)
               {
                  int[] mt = crackTable[t];
                  i = 0;
                  for (int j = 0; j < mt.length; j++)
                     if (mt[j] == -1)
                        i++;
                  
                  // if this one was completely full, skip it next time through
                  if (i == 0)
                     tableNum++;
                  
                  t++;
               }
               
               // the last table looked at has room
               t--;
               int[] mt = crackTable[t];
               
               // figure how many entries we're being asked to provide
               int rem = sz;
               // find a free entry
               i = 0;
               while (mt[i] != -1)
                  i++;
                  
               // reserve the entries
               while (rem-- > 0)
               {
                  // 0 only marks a slot as reserved; the class numbers go into the trimmed table
                  // built later.
                  mt[i++] = 0;          // we'll fill this in next time when we have it
               }

               table[hash] = 0;           // set to zero so as not to use again
               // Hash values with no names keep -1 here.
               crackJumps[hash] = t;            // set the crack jump for this hash value
               
               if (t > lastTable)
                  lastTable = t;
            }
         }
      }
      
      // trim the table to its final size
      crackTable = new int[lastTable+1][collisionSize];
      
      // set them all to sentinel -1
      for (int i = 0; i < crackTable.length; i++)
         for (int j = 0; j < crackTable[i].length; j++)
            crackTable[i][j] = -1;
            
      // walk all of the strings once more
      for (int row = 0; row < classNames.length; row++)
      {
         // find the table that this one should go in
         String name = classNames[row].replace('/', '.');

         int hash = stringHash(name);
         
         hash &= 0xff;                 // get that modulos
         
         // Only the row chosen during packing survives; the reservation marks were dropped when
         // the table was rebuilt.
         int target = crackJumps[hash];
         
         // we know where to go
         int[] mt = crackTable[target];
         
         // now look for a good spot
         int i = 0;
         // Each name takes the first free slot in its row, so groups sharing a row are not kept in
         // separate ranges. The row only guarantees room, and a lookup has to scan it up to the
         // first -1.
         while (mt[i] != -1)
            i++;
         
         // put in the class number
         mt[i] = Resolver.getResolver(classNames[row]).getClassNumber();
      }
   }
   
   private static int stringHash(String name)
   {
      // Uses the default charset and wraps on overflow; only the low 8 bits are used. For "ab":
      // 97*33+98 = 3299, and 3299 & 0xff = 227.
      byte[] chars = name.getBytes();
      int hash = 0;
      
      for (int i = 0; i < chars.length; i++)
         hash = hash * 33 + (chars[i] & 0xff);
         
      return hash;
   }
   
   /**
    * We will generally have many collisions on the string table so we use
    * this table as a way to solve the collisions easily in an array.
    */
   public int collisionSize = 0;
   
   public int[] crackJumps = new int[256];
   
   public int[][] crackTable = new int[256][];
}
