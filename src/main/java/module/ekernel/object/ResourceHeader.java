/*
 * Reads the header shared by resources: a size, two ints that are skipped, and a tag count, where
 * each tag is a UTF name followed by two ints.
 */
package module.ekernel.object;

import java.io.DataInputStream;
import java.io.IOException;

public class ResourceHeader {

	protected int dataSize;
	protected String[] names = null;
	protected int[] values = null, offsets = null;

	protected void readHeader(DataInputStream buffer) throws IOException {
		dataSize = buffer.readInt();
		buffer.readInt();
		buffer.readInt();
		short numTags = buffer.readShort();
		// A count of zero or less leaves all three arrays null.
		if (numTags > 0) {
			names = new String[numTags];
			values = new int[numTags];
			offsets = new int[numTags];
			for (int i = 0; i < numTags; i++) {
				names[i] = buffer.readUTF();
				values[i] = buffer.readInt();
				offsets[i] = buffer.readInt();
			}
		}
	}

}
