/*
 * Loads bundled resources in one of two ways: whole, as byte or big-endian short arrays, or
 * through one shared stream that openResource opens and the big-endian field readers consume until
 * closeResource. Only one stream is held at a time; opening another closes the previous one.
 */
import java.io.InputStream;

public final class ResourceReader
{
  private static InputStream stream = null;

  /**
   * Reads the named resource whole, growing its buffer 256 bytes per read. For example, a 300-byte
   * resource reads 256, then 44, then -1, leaving total at 299; the increment restores 300 before
   * the copy.
   */
  public static byte[] readResource(String resourceName)
    throws Exception
  {
    InputStream input = GameMidlet.instance.getClass().getResourceAsStream(resourceName);

    byte[] temp = null;
    byte[] data = new byte[0];

    int total = 0;
    int n;

    // grow the buffer by 256 bytes per read; the final -1 is undone below
    do
    {
      temp = new byte[total + 256];
      System.arraycopy(data, 0, temp, 0, total);
      data = temp;

      total += n = input.read(data, total, 256);
    }
    while (n >= 0);

    input.close();
    total++;
    temp = new byte[total];
    System.arraycopy(data, 0, temp, 0, total);

    return temp;
  }

  /**
   * Packs byte pairs big-endian from the end, so bytes 01 02 give 258. With an odd length, the
   * leading byte is left out.
   */
  public static short[] readShortResource(String resourceName)
    throws Exception
  {
    byte[] temp = readResource(resourceName);

    short[] tempData = new short[temp.length >> 1];

    int i = tempData.length;
    int j = temp.length;
    while (--i >= 0) {
      tempData[i] = (short)(temp[(--j)] & 0xFF | (temp[(--j)] & 0xFF) << 8);
    }

    return tempData;
  }

  /**
   * Prefixes "/" to the name, unlike readResource, which uses the name as given.
   */
  public static boolean resourceExists(String resourceName)
  {
    try {
      InputStream input;
      if ((input = GameMidlet.instance.getClass().getResourceAsStream(new StringBuffer("/").append(resourceName).toString())) == null)
      {
        return false;
      }
      input.close();
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }return false;
  }

  public static void openResource(String resourceName)
    throws Exception
  {
    GameMidlet.collectGarbage();
    if (stream != null) {
      closeResource();
    }
    stream = GameMidlet.instance.getClass().getResourceAsStream(new StringBuffer("/").append(resourceName).toString());
  }

  public static void closeResource()
  {
    try {
      stream.close();
    }
    catch (Exception e)
    {
    }
    stream = null;
  }

  public static boolean isOpen()
  {
    if (stream != null) {
      return true;
    }
    return false;
  }

  public static int readUnsignedByte()
    throws Exception
  {
    // At end of stream, -1 masks to 255.
    return stream.read() & 0xFF;
  }

  public static short readShort() throws Exception
  {
    return (short)((stream.read() & 0xFF) << 8 | stream.read() & 0xFF);
  }

  public static int readUnsignedShort() throws Exception
  {
    return (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
  }

  public static int readInt() throws Exception
  {
    return (stream.read() & 0xFF) << 24 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
  }

  /**
   * Loops because read may return fewer bytes than asked; end of stream before length bytes
   * throws.
   */
  public static void readFully(byte[] buf, int start, int length) throws Exception
  {
    while (length > 0) {
      int nRead;
      if ((nRead = stream.read(buf, start, length)) < 0) {
        throw new Exception();
      }
      start += nRead;
      length -= nRead;
    }
  }

  /**
   * Each pass subtracts what the previous skip returned, until the requested count is used up.
   */
  public static void skipBytes(int bytesToSkip) throws Exception {
    int bytesSkipped = 0;
    do {
      if ((bytesToSkip -= bytesSkipped) <= 0)
        break;
      bytesSkipped = (int)stream.skip(bytesToSkip);
    }
    while (true);
  }
}
