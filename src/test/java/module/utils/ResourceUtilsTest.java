/*
 * Builds a three-entry pack file in a temporary directory and checks that ResourceUtils, loaded
 * through the MIDlet class loader, returns each entry's bytes by index.
 */
package module.utils;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/** Reads pack entries through MicroEmulator's MIDlet class loader, as the game does. */
public class ResourceUtilsTest {

    @Test
    public void readsEachEntryOfAPack() throws Exception {
        File dir = Files.createTempDirectory("res").toFile();
        new File(dir, "res").mkdir();
        byte[][] entries = {{1, 2, 3}, {}, {9, 8}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is one more than the entries, because a closing offset follows the last
        // entry's start.
        out.writeInt(entries.length + 1);
        int offset = 0;
        for (int i = 0; i <= entries.length; i++) {
            out.writeInt(offset);
            // Offsets sum the sizes before them: for sizes 3, 0, 2 they are 0, 3, 3, 5.
            offset += i < entries.length ? entries[i].length : 0;
        }
        for (byte[] e : entries) out.write(e);
        FileOutputStream file = new FileOutputStream(new File(dir, "res/pack.bin"));
        file.write(bytes.toByteArray());
        file.close();

        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(dir.toURI().toURL());
        MIDletResourceLoader.classLoader = loader;
        // ResourceUtils is reached by reflection through this loader, so it runs from
        // target/classes under the emulator's loader rather than the test's.
        Method load = loader.loadClass("module.utils.ResourceUtils").getMethod("loadResourceBytes", String.class, int.class);
        for (int i = 0; i < entries.length; i++) {
            // The empty middle entry has equal neighbouring offsets, so it must come back as an
            // empty array.
            assertArrayEquals(entries[i], (byte[]) load.invoke(null, "/res/pack.bin", i));
        }
    }
}
