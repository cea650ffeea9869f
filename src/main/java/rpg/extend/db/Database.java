/*
 * Loads every data table from the bundled data.bin resource once and serves records by table and
 * id. formats gives, for each table, the field codes that DbRecord.parse reads in order. init
 * fills one Hashtable per table, keyed by record id, and getInstance triggers that load lazily
 * with seven tables.
 */
package rpg.extend.db;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import module.utils.ResourceUtils;
import rpg.basic.db.RecordTable;

public class Database {
    /**
     * Row i is the layout of table i, so its length is the column count of every record in that
     * table; the seven rows match the seven tables loaded by getInstance.
     */
    public static final int[][] formats =
            new int[][]{new int[]{3, 0, 1, 1, 1, 1, 1, 0, 0, 0, 4, 4, 3, 0, 1, 0, 0, 4},

                    new int[]{3, 0, 0, 2, 1, 1, 1, 1, 1, 4, 1, 4, 4, 1, 0, 0},

                    new int[]{3, 3, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0},

                    new int[]{3, 0, 0, 0, 0, 0, 3, 0, 0, 0, 1, 0, 1, 4, 0, 4, 4, 4, 4},

                    new int[]{4},

                    new int[]{3, 3},

                    new int[]{0, 0, 4}};
    private static Database instance;
    private Hashtable[] tables;

    public static int[] getFormat(int tableIndex) {
        return formats[tableIndex];
    }

    public RecordTable getRecord(int datatype, int index) {
        return (RecordTable) this.tables[datatype].get(new Integer(index));
    }

    public int getTableSize(int datatype) {
        return this.tables[datatype].size();
    }

    public Hashtable getTable(int datatype) {
        return this.tables[datatype];
    }

    public static Database getInstance() {
        if (instance == null) {
            init(7);
        }
        return instance;
    }

    /**
     * Later calls return at once, so numTables only counts on the first call; the instance is
     * published before loading, so a table that fails leaves its slot null.
     */
    public static void init(int numTables) {
        if (instance != null) {
            return;
        }
        instance = new Database();
        if (instance.tables == null) {
            instance.tables = new Hashtable[numTables];
        }
        try {
            for (int i = 0; i < numTables; i++) {
                instance.loadTable(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadTable(int tableIndex) {
        try {
            InputStream in = ResourceUtils.openResourceStream("/res/data.bin", tableIndex);
            DataInputStream dis = new DataInputStream(in);
            // A table stream starts with a record count, then for each record a short id followed
            // by the fields in that table's format.
            short recordCount = dis.readShort();

            Hashtable records = new Hashtable();
            for (int i = 0; i < recordCount; i++) {
                try {
                    RecordTable record = new DbRecord();
                    short recordId = dis.readShort();
                    records.put(new Integer(recordId), record.parse(dis, tableIndex));
                } catch (Exception e) {
                    // A record that fails to parse is logged and the loop moves on to the next
                    // one.
                    e.printStackTrace();
                }
            }
            if (in != null) {
                in.close();
            }
            // The table is stored only after all records are read; a failure while opening it or
            // reading the count leaves the slot null.
            this.tables[tableIndex] = records;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
