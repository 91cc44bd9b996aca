/*
 * Stand-in for the partition naming server's client library, which can't be had here.
 * A partition is a folder under the registry root (system property ipc.registry, by default
 * ipc-registry under java.io.tmpdir) and exists while its folder does; each published object
 * is a file there holding its stringified reference, found by type and name.
 * The one ORB of the process is made here; it listens and advertises on localhost only.
 */
package ipc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.omg.CORBA.ORB;

public class Partition {

    private static ORB orb;
    private final File folder;

    /** Opens a running partition. */
    public Partition(String name) throws PartitionNotFoundException {
        folder = folder(name);
        if (!folder.isDirectory()) {
            throw new PartitionNotFoundException("partition " + name + " is not running");
        }
    }

    /** Starts the partition, for the server that runs it. */
    public static Partition create(String name) throws IOException, PartitionNotFoundException {
        Files.createDirectories(folder(name).toPath());
        return new Partition(name);
    }

    /** Ends the partition: its published objects can no longer be looked up. */
    public void remove() {
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                entry.delete();
            }
        }
        folder.delete();
    }

    public void publish(Class<?> type, String name, org.omg.CORBA.Object object) throws IOException {
        Files.writeString(entry(type, name).toPath(), orb().object_to_string(object));
    }

    /** @return the object published under this type and name, or null where none is */
    public org.omg.CORBA.Object lookup(Class<?> type, String name) {
        try {
            return orb().string_to_object(Files.readString(entry(type, name).toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized ORB orb() {
        if (orb == null) {
            // Read as a system property only; without it ORB.init fails on Java 17.
            System.setProperty("org.omg.CORBA.SkipGmbalInit", "true");
            Properties properties = new Properties();
            properties.setProperty("com.sun.corba.ee.ORBServerHost", "localhost");
            orb = ORB.init(new String[0], properties);
        }
        return orb;
    }

    private static File folder(String name) {
        String root = System.getProperty("ipc.registry",
                new File(System.getProperty("java.io.tmpdir"), "ipc-registry").getPath());
        return new File(root, name);
    }

    private File entry(Class<?> type, String name) {
        return new File(folder, type.getName() + "@" + name);
    }
}
