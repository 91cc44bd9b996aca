package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the stand-in partition server in its own process, as the README starts it, on the
 * tests' registry root and a data file that the test gives.
 */
public class StandIn implements AutoCloseable {

    private final Process process;

    public StandIn(String data) throws Exception {
        Path file = Files.createTempFile("sct", ".dat");
        Files.writeString(file, data);
        // The server runs on the same Java and class path as the tests, and with their
        // ipc.registry, so both processes look in the same registry folder.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dipc.registry=" + System.getProperty("ipc.registry"),
                SctPartitionServer.class.getName(), file.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server prints one line, once all it serves is published.
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null) {
            // The output ended before any line, so the server exited first, for instance on a bad
            // data file.
            throw new IllegalStateException("the stand-in partition server did not start");
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting makes sure the server has ended, and removed its partition, before the next test
        // starts one.
        process.waitFor();
    }
}
