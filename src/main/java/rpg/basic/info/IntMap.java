/*
 * Integer-to-Integer Hashtable that saves and loads itself as bytes. The format is a flag byte,
 * where 0 marks no data, then an entry count and one key byte and one value byte per entry. Each
 * of these is a single signed byte, so only keys and values in -128..127 and at most 127 entries
 * survive a round trip. Entry order follows Hashtable enumeration, and load does not depend on it.
 */
package rpg.basic.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class IntMap {
   private Hashtable values = new Hashtable();

   public IntMap() {
      if (this.values == null) {
         this.values = new Hashtable();
      }

   }

   public void putValue(int key, int value) {
      this.values.put(new Integer(key), new Integer(value));
   }

   /**
    * Returns an Integer, or null for an absent key.
    */
   public Object getValue(int key) {
      return this.values.get(new Integer(key));
   }

   public void load(InputStream inputStream) {
      DataInputStream dis = new DataInputStream(inputStream);

      try {
         // A zero flag returns before clearing, so existing entries stay.
         if (dis.readByte() == 0) {
            return;
         }

         if (this.values == null) {
            this.values = new Hashtable();
         } else {
            this.values.clear();
         }

         byte curSize = dis.readByte();

         for(int i = 0; i < curSize; ++i) {
            byte key = dis.readByte();
            byte value = dis.readByte();
            this.values.put(new Integer(key), new Integer(value));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void save(OutputStream outputStream) {
      DataOutputStream dos = new DataOutputStream(outputStream);

      try {
         if (this.values == null) {
            dos.writeByte(0);
            return;
         }

         dos.writeByte(1);
         dos.writeByte(this.values.size());
         Enumeration keys = this.values.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Integer value = (Integer)this.values.get(key);
            byte keyByte = key.byteValue();
            byte valueByte = value.byteValue();
            dos.writeByte(keyByte);
            dos.writeByte(valueByte);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
