/*
 * Holds one encoded image and decodes it into frames. load keeps the bytes that follow the header.
 * loadFrames then decodes those bytes as frame 0. For each later frame it overwrites one fixed
 * byte range with that frame's patch and decodes again.
 */
package module.ekernel.object;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageStrip extends ResourceHeader {

	private int frameWidth, frameHeight;
	public Image frames[];
	private byte[] data;

	public void load(DataInputStream buffer) throws IOException {
		readHeader(buffer);
		// The image bytes are dataSize less 14, which is the size of three ints and a short.
		data = new byte[dataSize - 14];
		buffer.readFully(data);
	}

	public void loadFrames(DataInputStream buffer, byte frameData[], int offset, int patchLength, int totalFrames) throws IOException {
		frames = new Image[totalFrames];
		frames[0] = Image.createImage(data, 0, data.length);
		// Every patch writes the same range, so frame i is the base image with only patch i-1 in
		// place. For example, with patchLength 100, frame 3 takes frameData bytes 200 to 299.
		for (int i = 1; i < totalFrames; i++) {
			// Patch the next frame's bytes into the base image data before decoding it
			System.arraycopy(frameData, patchLength * (i - 1), data, offset - 14, patchLength);
			frames[i] = Image.createImage(data, 0, data.length);
		}
		this.frameWidth = frames[0].getWidth();
		this.frameHeight = frames[0].getHeight();
	}

}
