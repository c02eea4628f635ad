/*
 * Parses an Intel hex file line by line inside the constructor into up to 256 zero-filled 64 KB
 * segment images. It then writes each used segment as a header, its bytes and a CRC16, and serves
 * that byte sequence as an InputStream. Data records go into the segment set by the most recent
 * extended linear address record. Reads only draw from the finished in-memory buffer, so all
 * parsing and file errors surface in the constructor.
 */
import com.fenlavan.onewire.utils.CRC16;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TbinInputStream extends InputStream
{

   /** the real data we care about.   0 */
   public static final int INTEL_HEX_TYPE_DATA = 0;
   /**  The last data. 1 */
   public static final int INTEL_HEX_TYPE_EOF = 1;
   /** An extended segment address.  2 */
   public static final int INTEL_HEX_TYPE_XSEG = 2;
   /** A start segment address.  3 */
   public static final int INTEL_HEX_TYPE_START_SEG = 3; 
   /** A 32 bit linear address object.  4*/
   public static final int INTEL_HEX_TYPE_XLIN = 4;
   /** The extended linear entry point.  5 */
   public static final int INTEL_HEX_TYPE_START_LIN = 5;
   
   ByteArrayInputStream bais;
   
   public TbinInputStream(String filename)
   throws Exception
   {
      int hexFileSegment = 0;
      // Indexed by segment number, which is the upper 16 bits of the linear address. A slot stays
      // null until a data record targets it, and dataLen holds one past the highest offset written
      // in that segment.
      byte[][] data = new byte[256][];
      int[] dataLen = new int[256];


      BufferedReader theBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
      String fileLineStr = theBufferedReader.readLine();
      boolean eofFound = false;

      while (fileLineStr != null)
      {
         if (eofFound)
            System.out.println("Problem: EOF found but we still see data");
            
         HexRecord theHexRecord = new HexRecord(fileLineStr);

         switch (theHexRecord.type)
         {
            case INTEL_HEX_TYPE_DATA:
               addData(theHexRecord, data, hexFileSegment, dataLen);
            break;
            case INTEL_HEX_TYPE_EOF:
               eofFound = true;
            break;
            case INTEL_HEX_TYPE_XSEG:
               throw new RuntimeException("I don't know how to handle an extended segment");
            case INTEL_HEX_TYPE_START_SEG:
               throw new RuntimeException("I don't know how to handle a start extended segment");
            case INTEL_HEX_TYPE_XLIN:
               // The record's first two data bytes form a big-endian segment number; for example,
               // 0x00 0x01 gives 1, so later data goes to data[1] until the next such record.
               hexFileSegment = ((getShort(theHexRecord.data, 0)));
            break;
            case INTEL_HEX_TYPE_START_LIN:
               throw new RuntimeException("I don't know how to handle a linear segment");
         }
         
         fileLineStr = theBufferedReader.readLine();     
      }
      theBufferedReader.close();


      // now write out our "bin" or "tbin"
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      for (int i = 0; i < data.length; i++)
      if (data[i] != null)
      {
         int size = dataLen[i];
            
         // add the bin header
         baos.write(0);                     // last file
         baos.write(0);                     // length of name
         baos.write(i);                     // segment number
         // The header stores the length minus one, low byte first: a 4096-byte segment writes 0xFF
         // then 0x0F. ByteArrayOutputStream.write keeps only the low 8 bits of each int.
         baos.write( (size-1) );      // size LSB
         baos.write( (size-1) >> 8);      // size MSB
            
         // add the data
         baos.write(data[i], 0, size);      
            
         // add the bin checksum
         int crc = CRC16.compute(data[i], 0, size, 0);
         // The CRC covers only the segment's data, starts from 0, and is written low byte first.
         baos.write(crc);
         baos.write(crc >> 8);
      }    
      
      byte[] result = baos.toByteArray();
      
      bais = new ByteArrayInputStream(result);

   }
   
   public int read()
   {
      return bais.read();
   }
   
   public int available()
   {
      return bais.available();
   }

   public int read(byte[] b)
   {
      return bais.read(b, 0, b.length);
   }

   public int read(byte[] b, int off, int len)
   {
      return bais.read(b, off, len);
   }


   private static int getShort(byte[] buf, int offset)
   {
      return ((buf[offset] & 0xff) << 8) | (buf[offset+1] & 0xff);
   }


   /**
    * Copies the record's bytes to their 16-bit offset in the current segment's 64 KB buffer,
    * allocating the buffer on first use. Bytes between records stay zero and are still emitted.
    * For example, a 16-byte record at 0x0100 raises the segment length to at least 0x0110.
    */
   private void addData(HexRecord theHexRecord, byte[][] data, int hexFileSegment, int[] dataLen)
   {
      byte[] buffer = data[hexFileSegment];

      if (buffer == null)
      {
         buffer = new byte[65536];
         data[hexFileSegment] = buffer;
      }

      System.arraycopy(theHexRecord.data, 0, buffer, theHexRecord.address, theHexRecord.length);            
      
      if ((theHexRecord.address + theHexRecord.length) > dataLen[hexFileSegment])
      {
         // we now know how long this guy is
         dataLen[hexFileSegment] = (theHexRecord.address + theHexRecord.length);
      }
      
   }

      
}
