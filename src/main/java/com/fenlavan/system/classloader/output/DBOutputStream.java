package com.fenlavan.system.classloader.output;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The DBOutputStream writes all bytes to the underlying
 * OutputStream as assembler DB lines, sixteen hex values per line.
 */
public class DBOutputStream extends OutputStream
{

OutputStream root = null;
final static byte CRLF[] = ("\r\n").getBytes();

public DBOutputStream( OutputStream root )
{
    this.root = root;
}

byte[] original = ("DB 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH\r\n").getBytes();
byte[] template = ("DB 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH, 0xxH\r\n").getBytes();
/**
 * Each value takes ", 0xxH", six bytes, so after the sixteenth value the index reaches 4 + 16*6 =
 * 100.
 */
int current_index = 4; // first "xx" after "DB 0"
byte[] hex = ("0123456789ABCDEF").getBytes();


/* (non-Javadoc)
 * @see java.io.OutputStream#write(int)
 */
public void write(int b) throws java.io.IOException
{

    // Only the low eight bits of b are written, as two upper-case hex digits.
    template[current_index] = hex[(b>>4)&0xF];
    template[current_index+1] = hex[(b&0xF)];

    current_index += 6; // ", 0xxH"

    // The line is full, so it is written whole, including its CRLF.
    if (current_index == 100)
    {
        current_index = 4;
        root.write(template, 0, template.length);
    }

} // end of method write(int)



public void write(byte[] bytes)
throws java.io.IOException
{

    for (int i=0; i<bytes.length; i++)
    {
        write(bytes[i]);
    }

} // end of method write(byte[])


public void write(byte[] bytes, int off, int length)
throws java.io.IOException
{

    for (int i=off, l=off+length; i<l; i++)
    {
        write(bytes[i]);
    }

} // end of method write(byte[], int, int)


public void flush()
throws java.io.IOException
{

    // After n values current_index is 4+6n, so 1+6n bytes end at the last "H". For example, n=2
    // gives 13 bytes, "DB 0abH, 0cdH". With nothing pending, only CRLF is written.
    if (current_index != 4)
        root.write(template, 0, current_index - 3);

    root.write(CRLF);

    current_index = 4;

} // end of method flush()



/* (non-Javadoc)
 * @see java.io.OutputStream#close()
 */
public void close() throws java.io.IOException { }


public void print(String s)
{

    try
    {
        // Pending values go out first, so the text starts after a completed line.
        flush();
        root.write(s.getBytes());
    }
    catch(Exception e)
    {
        System.out.println("Something wrong in the DBOutputStream..."+e.toString() );
        // print declares no exceptions, so any failure is rethrown unchecked.
        throw new RuntimeException("Something wrong in the DBOutputStream..."+e.toString());
    }

} // end of method print(String)


} // end of class DBOutputStream
