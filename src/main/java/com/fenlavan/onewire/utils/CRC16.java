/*
 * Computes a CRC-16 one byte at a time with a parity table, and chains bytes by feeding each
 * result back in as the next crc. The array overloads loop over that single-byte step, starting at
 * 0 unless a crc is passed in.
 */
package com.fenlavan.onewire.utils;

/**
 * Computes a 16-bit CRC.
 */
public class CRC16
{
   private CRC16()
   {
   }

   private static final int oddparity[] = { 0, 1, 1, 0, 1, 0, 0, 1, 
                                           1, 0, 0, 1, 0, 1, 1, 0 };
 
   public static int compute( int oneData )
   {
      return compute(oneData, 0);
   }

   public static int compute(int oneData, int crc)
   {
      int cdata = oneData;
      cdata = cdata ^ (crc & 0xff);
      cdata=cdata & 0xff;
      
      crc = (crc & 0xffff) >>>  8;

      // Since == binds tighter than ^, this XORs two booleans. It is true when the combined byte
      // has odd parity, and then 0xC001 is folded into the shifted crc.
      if (oddparity[(cdata & 0x0f)] == 
         1 ^ oddparity[cdata >>> 4] == 1)
         crc = crc ^ 0xc001;

      return (crc ^ cdata << 6 ^ cdata << 7);
   }

   public static int compute(byte[] buffer)
   {
      return compute(buffer, 0, buffer.length, 0);
   }

   public static int compute(byte[] buffer, int offset, int length)
   {
      return compute(buffer, offset, length, 0);
   }

   /**
    * Bytes are sign-extended to int, but the single-byte step keeps only their low 8 bits.
    */
   public static int compute(byte[] buffer, int offset, int length, int crc)
   {
      for (int i = 0; i < length; i++)
         crc = compute(buffer[i+offset], crc);
         
      return crc;
   }

   public static int compute(byte[] buffer, int crc)
   {
      return compute(buffer, 0, buffer.length, crc);
   }
}
