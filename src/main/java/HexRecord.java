/**
 * One record of an Intel hex file, ":LLAAAATT" followed by the data bytes and a checksum.
 */
public class HexRecord
{
   /** number of data bytes */
   public int length;
   /** 16 bit load address */
   public int address;
   /** record type */
   public int type;
   /** the data bytes */
   public byte[] data;

   public HexRecord(String line)
   {
      // indexOf gives -1 when the line has no colon, so start becomes 0 and the fields are read
      // from the first character.
      int start = line.indexOf(':') + 1;

      length = Integer.parseInt(line.substring(start, start + 2), 16);
      address = Integer.parseInt(line.substring(start + 2, start + 6), 16);
      type = Integer.parseInt(line.substring(start + 6, start + 8), 16);

      data = new byte[length];
      for (int i = 0; i < length; i++)
      {
         // Each data byte is two hex digits, 8 + 2i characters after the colon: in
         // ":0400100001020304E2", byte 1 is "02".
         int at = start + 8 + i * 2;
         data[i] = (byte)Integer.parseInt(line.substring(at, at + 2), 16);
      }
   }
}
