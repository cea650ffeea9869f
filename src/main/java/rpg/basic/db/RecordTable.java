/*
 * Contract for a table parsed from a stream, then queried by index for numbers and names.
 */
package rpg.basic.db;

import java.io.DataInputStream;

public interface RecordTable {
   RecordTable parse(DataInputStream input, int id);

   int getValue(int index);

   int[] getValues(int index);

   String getName(int index);
}
