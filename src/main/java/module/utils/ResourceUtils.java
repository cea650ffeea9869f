/*
 * Reads integers, strings, images and byte blocks from classpath resources. Packed files start
 * with a big-endian int count and that many big-endian int offsets, measured from the end of that
 * table. loadResourceBytes, openResourceStream and loadImageStrip walk this table to reach one
 * entry, and loadImage, loadString and loadHeaderedString build on loadResourceBytes. extractEntry
 * reads the same layout from an array already in memory.
 */
package module.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import module.ekernel.object.ImageStrip;

public final class ResourceUtils {
   private static byte[] oneByteBuf = new byte[1];
   private static byte[] twoByteBuf = new byte[2];
   private static byte[] fourByteBuf = new byte[4];

   /**
    * Throws EOFException if fewer than four bytes remain; bytes 01 00 00 00 give 1.
    */
   public static int readInt32(InputStream reader) throws IOException {
      new DataInputStream(reader).readFully(fourByteBuf);
      return readLittleEndian(fourByteBuf, 0, 4);
   }

   /**
    * The last byte is shifted in first and keeps its sign, so {0x34, 0x12} gives 4660 and {0xFF,
    * 0xFF} gives -1.
    */
   public static int readLittleEndian(byte[] data, int offset, int bytes) {
      int val = 0;

      for(int i = bytes - 1; i >= 0; --i) {
         val <<= 8;
         if (i == bytes - 1) {
            val |= data[i + offset];
         } else {
            val |= data[i + offset] & 255;
         }
      }

      return val;
   }

   /**
    * The first byte keeps its sign, so {0x00, 0x41} gives 65 and {0xFF, 0xFE} gives -2.
    */
   public static int readBigEndian(byte[] m, int offset, int num) {
      int i = 0;

      for(int j = 0; j < num; j++) {
         i <<= 8;
         if (j == 0) {
            i |= m[j + offset];
         } else {
            i |= m[j + offset] & 255;
         }
      }

      return i;
   }

   /**
    * Same result as readLittleEndian, so a one-byte 0x80 reads as -128.
    */
   public static int readLittleEndianSigned(byte[] data, int offset, int bytes) {
      int val = 0;

      for(int i = bytes - 1; i >= 0; --i) {
         val <<= 8;
         if (i == bytes - 1) {
            val |= data[i + offset];
         } else {
            val |= data[i + offset] & 255;
         }
      }

      return val;
   }

   /**
    * After skipping pos bytes, reads a two-byte length and then modified UTF-8; any IOException
    * prints a trace and returns null.
    */
   public static String readUtfAt(byte[] data, int pos) {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

      try {
         dis.skip(pos);
         return dis.readUTF();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public static Image loadImage(String path, int resID) throws IOException {
      Image img;
      // A negative resID means path names a standalone image file.
      if (resID >= 0) {
         byte[] data = loadResourceBytes(path, resID);
         img = Image.createImage(data, 0, data.length);
         data = null;
      } else {
         img = Image.createImage(path);
      }

      return img;
   }

   public static String loadString(String path, int resID) throws IOException {
      byte[] chars = null;
      chars = loadResourceBytes(path, resID);
      // A 6-byte entry yields 2 chars, from offsets 2 and 4; an entry under two bytes makes the
      // size negative and throws.
      char[] results = new char[chars.length / 2 - 1];

      // the first two bytes are skipped, the rest are big-endian UTF-16 chars
      for(int i = 1; i < chars.length / 2; ++i) {
         results[i - 1] = (char)readBigEndian(chars, i * 2, 2);
      }

      chars = null;
      String text = new String(results);
      results = null;
      return text;
   }

   public static DataInputStream openResourceStream(String path, int resID) throws IOException {
      DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));
      if (resID >= 0) {
         int num = is.readInt();
         int start = 0;

         // The whole table is read so the stream sits where offsets are counted from, and a resID
         // past the table leaves start at 0. The caller closes the returned stream.
         for(int i = 0; i < num; ++i) {
            int loc = is.readInt();
            if (i == resID) {
               start = loc;
            }
         }

         is.skipBytes(start);
         return is;
      } else {
         return is;
      }
   }

   // Packed resource layout: entry count, offset table, then the entry data.
   // A negative resID reads the whole stream.
   public static byte[] loadResourceBytes(String path, int resID) throws IOException {
      int size = 0;
      int start = 0;
      int end;
      DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));
      if (resID >= 0) {
         end = is.readInt();

         // Offsets {0, 120, 300} with resID 1 give start 120 and size 180; the last slot has no
         // successor, so its size stays 0 and an empty array comes back.
         for(int i = 0; i < end; ++i) {
            int loc = is.readInt();
            if (i == resID) {
               start = loc;
            } else if (i == resID + 1) {
               size = loc - start;
            }
         }

         is.skipBytes(start);
      } else {
         size = is.available();
      }

      byte[] data = new byte[size];
      is.readFully(data);
      is.close();
      return data;
   }

   public static ImageStrip loadImageStrip(String path, int resID) throws IOException {
      int size = 0;
      int start = 0;
      DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));
      int count;
      if (resID >= 0) {
         count = is.readInt();

         for(int i = 0; i < count; ++i) {
            int offset = is.readInt();
            if (i == resID) {
               start = offset;
            } else if (i == resID + 1) {
               size = offset - start;
            }
         }

         is.skipBytes(start);
      } else {
         size = is.available();
      }

      // ImageStrip.load reads from the positioned stream before the stream is closed.
      ImageStrip obj = new ImageStrip();
      obj.load(is);
      is.close();
      return obj;
   }

   public static byte[] readResource(String resPath) {
      try {
         // The buffer is sized by available(); an IOException prints a trace and returns null.
         InputStream is = resPath.getClass().getResourceAsStream(resPath);
         byte[] data = new byte[is.available()];
         new DataInputStream(is).readFully(data);
         is.close();
         return data;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public static byte[] extractEntry(byte[] source, int index) {
      int off = 0;
      int localOff = 0;
      int length = 0;
      int entryCount = readBigEndian(source, off, 4);
      off += 4;

      // The loop runs over the whole table so off ends at the data start, 4 + 4 * entryCount;
      // count 2, offsets {0, 10} and index 0 copy 10 bytes from position 12.
      for(int i = 0; i < entryCount; ++i) {
         if (i == index) {
            localOff = readBigEndian(source, off, 4);
         } else if (i == index + 1) {
            int nextOff = readBigEndian(source, off, 4);
            length = nextOff - localOff;
         }

         off += 4;
      }

      byte[] entry = new byte[length];
      System.arraycopy(source, localOff + off, entry, 0, length);
      return entry;
   }

   public static String loadHeaderedString(String path, int index, int[] header) {
      byte[] data = null;

      try {
         data = loadResourceBytes(path, index);
      } catch (IOException e) {
      }

      String result = null;
      if (data != null) {
         // header needs five slots: a signed little-endian short at byte 0, then signed bytes 2 to
         // 5; an IOException above leaves data null and the method returns null.
         header[0] = readLittleEndianSigned(data, 0, 2);
         header[1] = readLittleEndianSigned(data, 2, 1);
         header[2] = readLittleEndianSigned(data, 3, 1);
         header[3] = readLittleEndianSigned(data, 4, 1);
         header[4] = readLittleEndianSigned(data, 5, 1);
         // Bytes 6 and 7 hold the text length in bytes; a length of 10 reads 5 little-endian chars
         // from bytes 8 to 17.
         int charCount = readLittleEndianSigned(data, 6, 2) / 2;
         char[] chars = new char[charCount];

         for(int i = 0; i < charCount; ++i) {
            chars[i] = (char)readLittleEndianSigned(data, i * 2 + 8, 2);
         }

         data = null;
         result = new String(chars);
         chars = null;
      }

      return result;
   }
}
