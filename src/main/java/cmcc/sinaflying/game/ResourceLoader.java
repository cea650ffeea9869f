package cmcc.sinaflying.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Simple resource loader for packed bin files.
 */
public class ResourceLoader {

    private static byte[] oneByte = new byte[1];
    private static byte[] twoBytes = new byte[2];
    private static byte[] fourBytes = new byte[4];

    /**
     * Loads an image either from a jar resource or from a package file.
     *
     * @param path classpath path or packed resource package path
     * @param index image index inside the package, a negative index loads a direct jar image
     */
    public static Image loadImage(String path, int index) throws IOException {
        Image resultImage = null;
        if (index >= 0) {
            byte[] imageBytes = ResourceLoader.readResource(path, index);
            resultImage = Image.createImage(imageBytes, 0, imageBytes.length);
            imageBytes = null;
        } else {
            resultImage = Image.createImage(path);
        }
        return resultImage;
    }

    /**
     * Reads a raw block from a packed resource file.
     */
    public static byte[] readResource(String path, int index) throws IOException {

        DataInputStream inputStream;
        byte[] resourceBytes;
        int imageOffset = 0;
        int imageLength = 0, i, packageSize, entryOffset, nextEntryOffset;

        i = 0;
        inputStream = new DataInputStream(path.getClass().getResourceAsStream(path));

        if (index >= 0) {
            packageSize = inputStream.readInt();;
            for(i=0; i < packageSize; i++) {
                entryOffset = inputStream.readInt();
                if (i == index) {
                   imageOffset = entryOffset;
                } else if (i == index + 1) {
                    imageLength = entryOffset - imageOffset;
                }
            }
            inputStream.skipBytes(imageOffset);
        } else {
            imageLength = inputStream.available();
        }

        resourceBytes = new byte[imageLength];
        inputStream.readFully(resourceBytes);

        inputStream.close();
        inputStream = null;
        System.gc();

        return resourceBytes;
    }

    private ResourceLoader() { }
}
