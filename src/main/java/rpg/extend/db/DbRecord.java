/*
 * Holds one decoded database row as an array of boxed values and reads it from a binary stream.
 * parse takes the field layout for its table from Database, reads each field in order into values,
 * and the typed getters then cast or parse the slot for one column.
 */
package rpg.extend.db;

import java.io.DataInputStream;
import java.io.IOException;
import rpg.basic.db.RecordTable;

public class DbRecord implements RecordTable {
    public Object[] values;

    /**
     * Only works on a column read with format code 4; any other column type makes the cast throw
     * ClassCastException.
     */
    public int[] getValues(int index) {
        // The range check only prints a message with the index; the array access below still runs
        // either way.
        if (index >= this.values.length) {
            System.out.print(new StringBuffer().append("D\u1eef li\u1ec7u v\u01b0\u1ee3t gi\u1edbi\uff1a").append(index).toString());
        }
        return (int[]) this.values[index];
    }

    public int getValue(int index) {
        if (index >= this.values.length) {
            System.out.print(new StringBuffer().append("D\u1eef li\u1ec7u v\u01b0\u1ee3t gi\u1edbi\uff1a").append(index).toString());
        }
        // toString then parseInt handles Byte, Short and Integer columns alike; a short-array
        // column fails with NumberFormatException.
        return Integer.parseInt(this.values[index].toString());
    }

    public String getName(int index) {
        if (index >= this.values.length) {
            System.out.print(new StringBuffer().append("D\u1eef li\u1ec7u v\u01b0\u1ee3t gi\u1edbi\uff1a").append(index).toString());
        }
        return (String) this.values[index];
    }

    public RecordTable parse(DataInputStream stream, int datatype) {
        int[] format = Database.getFormat(datatype);
        // The array is replaced on every call, so reusing a record for a second parse drops its
        // earlier fields.
        this.values = new Object[format.length];
        try {
            // field type codes: 0 byte, 1 short, 2 int, 3 UTF string, 4 byte-counted short array
            for (int k = 0; k < format.length; k++) {
                switch (format[k]) {
                    case 0:
                        this.values[k] = new Byte(stream.readByte());
                        break;
                    case 1:
                        this.values[k] = new Short(stream.readShort());
                        break;
                    case 2:
                        this.values[k] = new Integer(stream.readInt());
                        break;
                    case 3:
                        this.values[k] = stream.readUTF();
                        break;
                    case 4:
                        int[]
                                array = new int[stream.readByte()];
                        for (int m = 0; m < array.length; m++) {
                            array[m] = stream.readShort();
                        }
                        this.values[k] = array;
                        break;
                }
            }
        } catch (IOException e) {
            // A read failure is only logged: the remaining slots stay null and the partly filled
            // record is still returned.
            e.printStackTrace();
        }
        return this;
    }
}
