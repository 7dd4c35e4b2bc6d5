/*
 * Loads a packed resource archive. The constructor reads a 32-byte header, an entry count and a
 * table of names and sizes, and readData then pulls the entry bytes into one shared array. Each
 * entry keeps its own read cursor in positions, so the typed readers decode big- or little-endian
 * values and advance only that entry's cursor. Callers find an entry with indexOf, place its
 * cursor with setPosition, then read from it. Loading progress is pushed to the owning applet,
 * which is repainted.
 */
package lanlezo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ResourceArchive {
  Applet1 app;
  byte[] header = new byte[32];
  int offset = 0;
  byte[] data;
  String names[];
  int sizes[];
  int starts[];
  int positions[];
  private long lastReportTime;
  int versionMajor, versionMinor;

  ResourceArchive(final DataInputStream ds, Applet1 applet)
  {
    app = applet;
    if(ds == null)
    {
      // With no stream, the object stays empty and names and the other tables remain null.
      return;
    }
    lastReportTime = System.currentTimeMillis();
    int headerPos = 0;
    try
    {
      while(headerPos < 32)
      {
        header[headerPos++] = ds.readByte();
      }
      // The first two header bytes form the major version as byte0*100+byte1, so bytes 8 and 0
      // give 800. The next two bytes form the minor version the same way.
      versionMajor = header[0] * 100 + header[1];
      versionMinor = header[2] * 100 + header[3];

      int entCount = ds.readInt();
      if(entCount < 0)
      {
        throw new IOException("Invalid entry count " + entCount);
      }
      ArrayList<String> nameList = new ArrayList<String>();
      ArrayList<Integer> sizeList = new ArrayList<Integer>();
      long total = 0;
      for(int k = 0; k < entCount; k++)
      {
        String name = ds.readUTF();
        int size = ds.readInt();
        // Each size is checked against the running total so that the sum plus the 32 spare bytes
        // allocated in readData still fits in an int.
        if(size < 0 || total + size > Integer.MAX_VALUE - 32)
        {
          throw new IOException("Invalid entry size " + size);
        }
        total += size;
        nameList.add(name);
        sizeList.add(Integer.valueOf(size));
      }
      names = new String[entCount];
      sizes = new int[entCount];
      starts = new int[entCount];
      positions = new int[entCount];
      for(int k = 0; k < entCount; k++)
      {
        names[k] = nameList.get(k);
        sizes[k] = sizeList.get(k).intValue();
        starts[k] = offset - sizes[0];
        positions[k] = starts[k];
        offset += sizes[k];
      }

      // Names from archives below major version 800 are rewritten: the first semicolon becomes '!'
      // and every later one is dropped, so a;b;c turns into a!bc.
      if(versionMajor < 800)
      {
        for(int k = 0; k < entCount; k++)
        {
          String entryName = names[k];
          String converted = "";
          boolean firstSemicolon = true;
          for(int i = 0; i < entryName.length(); i++)
          {
            char ch = entryName.charAt(i);
            if(ch != ';')
            {
              converted += ch;
            }
            else if(firstSemicolon)
            {
              firstSemicolon = false;
              converted += '!';
            }
          }

          names[k] = converted;
        }

      }
    }
    catch(IOException e)
    {
      // A minor version of -1 marks a header or table that failed to read.
      versionMinor = -1;
      e.printStackTrace();
    }
  }

  void reportProgress(int progress){int step = 
    Math.abs(progress) - app.LoadProgress;
    // A negative argument forces a repaint. Otherwise a repaint happens only after a jump of more
    // than 100 or once 500 ms have passed since the last one. The stored value is always the
    // absolute progress.
    if(progress < 0 || step > 100 || System.currentTimeMillis() > lastReportTime + 500L)
    {
      lastReportTime = System.currentTimeMillis();
      app.LoadProgress = Math.abs(progress);
      app.paint(app.getGraphics());
      app.ThreadSleep(1);
    }
  }

  void readData(final DataInputStream ds) throws IOException
  {
    int size = offset - sizes[0];
    reportProgress(-250);
    try
    {
      data = new byte[size + 32];
      int pos = 0;
      int chunk = 65536;
      // Reads whole 64 KiB chunks while more than a chunk remains, then the rest in one call. For
      // 150000 bytes that means chunks at 0 and 65536, then a final 18928 bytes. Progress runs
      // from 250 to 500 across the read.
      while(pos < size - chunk)
      {
        ds.readFully(data, pos, chunk);
        reportProgress((250 * pos) / size + 250);
        pos += chunk;
      }
      if(pos < size)
        ds.readFully(data, pos, size - pos);
    }
    catch(IOException exception)
    {
      exception.printStackTrace();
      throw exception;
    }
    reportProgress(-500);
  }

  int indexOf(String name)
  {
    for(int i = 0; i < names.length; i++)
      if(names[i].equals(name))
        return i;
    return -1;
  }

  void setPosition(int entry, int offset){
    positions[entry] = starts[entry] + offset;
  }

  int getPosition(int entry){
    return positions[entry] - starts[entry];
  }

  int readInt(int entry){int pos = positions[entry];
    int value = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
    positions[entry] = pos;
    return value;
  }

  int readIntLE(int entry){int pos = positions[entry];
    int value = data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
    positions[entry] = pos;
    return value;
  }
  
  void skipInt(int entry){
    // Reads a little-endian length, keeps only its low 28 bits, then skips that many bytes, so
    // 0x10000010 skips 16.
    int size = readIntLE(entry) & 0xfffffff;
    positions[entry] += size;
  }

  String readUTF(int entry){int pos = positions[entry];
    // A string is stored as a two-byte big-endian length followed by that many UTF-8 bytes. A zero
    // length returns "" with the cursor just past the prefix, and a decoding failure still moves
    // the cursor past the bytes.
    int length = (data[pos++] & 255) << 8 | data[pos++] & 255;
    if(length <= 0)
    {
      positions[entry] = pos;
      return "";
    }
    String s = "";
    try{
      s = new String(data, pos, length, "UTF8");
    }
    catch(Exception exception) {
    exception.printStackTrace();
    } positions[entry] = pos + length;
    return s;
  }

  byte readByte(int entry){
    return data[positions[entry]++];
  }

  boolean readBoolean(int entry){
  return data[positions[entry]++] != 0;
  }

  double readDouble(int entry){int pos = positions[entry];
    long bits = (long)(data[pos++] & 255) << 56 | (long)(data[pos++] & 255) << 48 | (long)(data[pos++] & 255) << 40 | (long)(data[pos++] & 255) << 32 | (long)(data[pos++] & 255) << 24 | (long)(data[pos++] & 255) << 16 | (long)(data[pos++] & 255) << 8 | (long)(data[pos++] & 255);
    positions[entry] = pos;
    return Double.longBitsToDouble(bits);
  }

  double readDoubleLE(int entry){int pos = positions[entry];
    long bits = (long)(data[pos++] & 255) | (long)(data[pos++] & 255) << 8 | (long)(data[pos++] & 255) << 16 | (long)(data[pos++] & 255) << 24 | (long)(data[pos++] & 255) << 32 | (long)(data[pos++] & 255) << 40 | (long)(data[pos++] & 255) << 48 | (long)(data[pos++] & 255) << 56;
    positions[entry] = pos;
    return Double.longBitsToDouble(bits);
  }
}
