package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in station server (stubs/StationServer.java, on 8089 and 80) for tests that
 * talk to it, unless it already listens on 8089, and stops it when the test JVM exits.
 */
public final class StationServerProcess {
    private static boolean checked;

    public static synchronized void ensureRunning() {
        if (checked) return;
        checked = true;
        if (answers()) return;
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process process = new ProcessBuilder(java, "-Dstub.now=2025-03-04T10:30", "stubs/StationServer.java", "8089", "80")
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/station-server.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 300 && !answers(); i++) {
                if (!process.isAlive()) throw new IllegalStateException("StationServer exited; see target/station-server.log");
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start StationServer", e);
        }
        if (!answers()) throw new IllegalStateException("StationServer does not answer on 8089");
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8089), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private StationServerProcess() {}
}
