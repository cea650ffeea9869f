/*
 * Maps int keys to IntMap values using the same flagged byte format as IntMap, with each key byte
 * followed inline by that IntMap's own record. load hands the same stream to each nested
 * IntMap.load. DataInputStream adds no buffering, so each nested read leaves the stream at the
 * next key. Keys and the entry count share IntMap's one-byte limits.
 */
package rpg.basic.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class IntObjectMap {
   private Hashtable values = new Hashtable();

   public IntObjectMap() {
      if (this.values == null) {
         this.values = new Hashtable();
      }

   }

   public void put(int key, IntMap value) {
      this.values.put(new Integer(key), value);
   }

   /**
    * Returns the stored IntMap as an Object, or null for an absent key.
    */
   public Object get(int key) {
      return this.values.get(new Integer(key));
   }

   public void load(InputStream inputStream) {
      DataInputStream dis = new DataInputStream(inputStream);

      try {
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
            IntMap value = new IntMap();
            // A nested record whose flag is 0 leaves an empty IntMap under its key.
            value.load(dis);
            this.values.put(new Integer(key), value);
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
            IntMap value = (IntMap)this.values.get(key);
            dos.writeByte(key.byteValue());
            value.save(dos);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
