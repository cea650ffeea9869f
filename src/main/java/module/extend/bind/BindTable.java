/*
 * Maps a table cell and a key to an int array. rowIndex gives the cell's entry in values, and the
 * key's position in keys picks the array within that entry.
 */
package module.extend.bind;

public class BindTable {

	private int[][] rowIndex;
	private int[][][] values;
	private int[] keys;

	public int[] lookup(int row, int column, int key) {
		// A negative cell index, an unknown key, or a key position past the entry's length yields
		// null; with duplicate keys, the first match wins.
		int index = rowIndex[row][column];
		if (index >= 0) {
			int id = -1;
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] == key) {
					id = i;
					break;
				}
			}
			if (id < 0 || id >= values[index].length) {
				return null;
			}
			return values[index][id];
		}
		return null;
	}

}
