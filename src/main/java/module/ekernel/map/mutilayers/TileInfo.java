/*
 * Loads one external tile from a resource. It skips a fixed header except tileType, reads
 * frameCount only for type 1, and decodes the rest of the stream as the image.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import module.utils.ResourceUtils;

public class TileInfo
{

    public TileInfo()
    {
    }

    public void release()
    {
        image = null;
    }

    public void load(String resname)
        throws IOException
    {
        DataInputStream dis = ResourceUtils.openResourceStream(resname, -1);
        try
        {
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readShort();
            tileType = dis.readByte();
            // Only type 1 stores this byte. For other types frameCount keeps its previous value, 0
            // on a new object.
            if(tileType == 1)
                frameCount = dis.readByte();
            dis.readInt();
            image = Image.createImage(dis);
        }
        finally
        {
            dis.close();
        }
    }

    public Image image;
    public int tileType;
    public int frameCount;
}
