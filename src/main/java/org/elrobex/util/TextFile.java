package org.elrobex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * <p>Title: TextFile</p>
 * <p>Description: This class is intended to deal with text files specifically.</p>
 */

public class TextFile extends File 
{//---------------------------------------------------------- class TextFile
  public TextFile(String filePath) 
  {
    super(filePath);
  }



  /**
   * Reads the whole file as text.
   *
   * @return The contents of the file.
   * @throws IOException If the file can't be read.
   */
  public String read() throws IOException
  {
    FileInputStream fs = new FileInputStream(this.getAbsolutePath());
    String row = null;
    BufferedReader br = null;
    StringBuffer s = new StringBuffer();
    int blen = 10000;
    char cb[] = new char[blen];
    int i = 0;
    int n = 0;
    
    br = new BufferedReader(new InputStreamReader(fs));
    
    try
    {
      while (n != -1) 
      {
        br.mark(i);
        n = br.read(cb, 0, blen);
        
        if (n > -1) 
        {
          i += n;
          s.append(cb,0,n);
        }
      }
      
      br.close();
    }
    finally
    {
      fs.close();
    }
    return s.toString();
  }
  
  /**
   * Writes the given text to the file, replacing its contents.
   *
   * @param data The text to write.
   * @return <code>true</code> when written.
   * @throws IOException If the file can't be written.
   */
  public boolean write(String data) throws IOException
  {
    FileOutputStream fs = new FileOutputStream(this.getAbsolutePath());
    BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs));
    try
    {
      br.write(data, 0, data.length());
      br.flush();
      br.close();
    }
    finally
    {
      fs.close();
    }
    return true;
  }
}
