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
  private long startTime;
  int versionMajor, versionMinor;

  ResourceArchive(final DataInputStream ds, Applet1 a)
  {
    app = a;
    if(ds == null)
    {
      return;
    }
    startTime = System.currentTimeMillis();
    int initSize = 0;
    try
    {
      while(initSize < 32)
      {
        header[initSize++] = ds.readByte();
      }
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

      if(versionMajor < 800)
      {
        for(int k = 0; k < entCount; k++)
        {
          String nt = names[k];
          String nx = "";
          boolean semi = true;
          for(int i = 0; i < nt.length(); i++)
          {
            char ch = nt.charAt(i);
            if(ch != ';')
            {
              nx += ch;
            }
            else if(semi)
            {
              semi = false;
              nx += '!';
            }
          }

          names[k] = nx;
        }

      }
    }
    catch(IOException iexception)
    {
      versionMinor = -1;
      iexception.printStackTrace();
    }
  }

  void reportProgress(int progress){int k = 
    Math.abs(progress) - app.LoadProgress;
    if(progress < 0 || k > 100 || System.currentTimeMillis() > startTime + 500L)
    {
      startTime = System.currentTimeMillis();
      app.LoadProgress = Math.abs(progress);
      app.paint(app.getGraphics());
      app.ThreadSleep(1);
    }
  }

  void readData(final DataInputStream ds) throws IOException
  {
    int k = offset - sizes[0];
    reportProgress(-250);
    try
    {
      data = new byte[k + 32];
      int i = 0;
      int j = 65536;
      while(i < k - j)
      {
        ds.readFully(data, i, j);
        reportProgress((250 * i) / k + 250);
        i += j;
      }
      if(i < k)
        ds.readFully(data, i, k - i);
    }
    catch(IOException exception)
    {
      exception.printStackTrace();
      throw exception;
    }
    reportProgress(-500);
  }

  int indexOf(String s)
  {
    for(int i = 0; i < names.length; i++)
      if(names[i].equals(s))
        return i;
    return -1;
  }

  void setPosition(int i, int j){
    positions[i] = starts[i] + j;
  }

  int getLength(int i){
    return positions[i] - starts[i];
  }

  int readInt(int i){int k = positions[i];
    int v = (data[k++] & 255) << 24 | (data[k++] & 255) << 16 | (data[k++] & 255) << 8 | data[k++] & 255;
    positions[i] = k;
    return v;
  }

  int readIntLE(int i){int k = positions[i];
    int v = data[k++] & 255 | (data[k++] & 255) << 8 | (data[k++] & 255) << 16 | (data[k++] & 255) << 24;
    positions[i] = k;
    return v;
  }
  
  void skipInt(int i){
    int j = readIntLE(i) & 0xfffffff;
    positions[i] += j;
  }

  String readUTF(int i){int k = positions[i];
    int j = (data[k++] & 255) << 8 | data[k++] & 255;
    if(j <= 0)
    {
      positions[i] = k;
      return "";
    }
    String s = "";
    try{
      s = new String(data, k, j, "UTF8");
    }
    catch(Exception exception) {
    exception.printStackTrace();
    } positions[i] = k + j;
    return s;
  }

  byte readByte(int i){
    return data[positions[i]++];
  }

  boolean readBoolean(int i){
  return data[positions[i]++] != 0;
  }

  double readDouble(int i){int k = positions[i];
    long l = (long)(data[k++] & 255) << 56 | (long)(data[k++] & 255) << 48 | (long)(data[k++] & 255) << 40 | (long)(data[k++] & 255) << 32 | (long)(data[k++] & 255) << 24 | (long)(data[k++] & 255) << 16 | (long)(data[k++] & 255) << 8 | (long)(data[k++] & 255);
    positions[i] = k;
    return Double.longBitsToDouble(l);
  }

  double readDoubleLE(int i){int k = positions[i];
    long l = (long)(data[k++] & 255) | (long)(data[k++] & 255) << 8 | (long)(data[k++] & 255) << 16 | (long)(data[k++] & 255) << 24 | (long)(data[k++] & 255) << 32 | (long)(data[k++] & 255) << 40 | (long)(data[k++] & 255) << 48 | (long)(data[k++] & 255) << 56;
    positions[i] = k;
    return Double.longBitsToDouble(l);
  }
}
