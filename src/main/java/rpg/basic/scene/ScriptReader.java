/*
 * Reads a script held as a byte array, with byte 0 kept as a header and a cursor that begins right
 * after it. A reader gets its bytes either from an entry of a larger resource through load or from
 * a length-prefixed block in a stream through read. Both then store the header and reset the
 * cursor. The read calls advance the cursor, and skip clamps every advance so that the cursor
 * never passes the end of the data.
 */
package rpg.basic.scene;

import java.io.DataInputStream;
import java.io.IOException;

import module.utils.ResourceUtils;

public final class ScriptReader {
   private int position;
   private int header;
   private byte[] data;

   public boolean load(byte[] source, int entry) {
      this.data = null;
      this.data = ResourceUtils.extractEntry(source, entry);
      this.header = this.data[0];
      this.reset();
      return true;
   }

   /**
    * Expects an int length and then the bytes; returns null if fewer bytes arrive or an
    * IOException occurs.
    */
   public static ScriptReader read(DataInputStream in) {
      ScriptReader reader = new ScriptReader();

      try {
         int length = in.readInt();
         reader.data = new byte[length];
         in.readFully(reader.data);
         reader.header = reader.data[0];
         reader.reset();
         return reader;
      } catch (IOException e) {
         return null;
      }
   }

   // Byte 0 holds the header, so reading starts at 1
   public void reset() {
      this.position = 1;
   }

   /**
    * Returns how many bytes were actually skipped: with 10 bytes and position 8, skip(5) moves to
    * 10 and returns 2.
    */
   public int skip(int count) {
      int length = this.data.length;
      if(this.position + count >= length) {
         count = length - this.position;
      }

      this.position += count;
      return count;
   }

   public int getPosition() {
      return this.position;
   }

   public void setPosition(int position) {
      this.position = position;
   }

   public boolean isAtEnd() {
      int length = this.data.length;
      if(this.position >= length) {
         System.out.println("asdf");
      }

      return this.position >= length;
   }

   /**
    * The cursor moves by the clamped skip, so a read near the end leaves it at the data length.
    * Despite the name the value is signed big-endian: a byte 0xFF reads as -1, which ScriptInterpreter relies on.
    */
   public int readUnsigned(int byteCount) {
      int value = ResourceUtils.readBigEndian(this.data, this.position, byteCount);
      this.skip(byteCount);
      return value;
   }

   // Strings are stored with a two-byte length prefix
   public String readString() {
      // The advance covers the prefix plus the text bytes: a prefix of 3 moves the cursor by 5.
      int length = ResourceUtils.readBigEndian(this.data, this.position, 2) + 2;
      String text = ResourceUtils.readUtfAt(this.data, this.position);
      this.position += length;
      return text;
   }

   public int getHeader() {
      return this.header;
   }
}
