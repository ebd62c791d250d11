import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a map pak: a resource holding named entries, each written as its name (writeUTF), its
 * length (writeInt) and its bytes, one after the other to the end of the file.
 */
public class PakReader {
    private byte[] data;

    public PakReader(String path) {
        try {
            InputStream in = PakReader.class.getResourceAsStream(path);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
            data = new byte[0];
        }
    }

    /** The bytes of the named entry, or null when the pak has none. */
    public byte[] read(String name) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            while (in.available() > 0) {
                String entry = in.readUTF();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                if (entry.equals(name)) {
                    return bytes;
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    public void release() {
        data = null;
    }
}
