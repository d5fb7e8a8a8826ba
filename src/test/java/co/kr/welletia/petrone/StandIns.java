package co.kr.welletia.petrone;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the server and drone stand-ins (stubs/server) once for the whole test run, unless they are already up,
 * and stops them when the JVM ends. Their output goes to target/stand-ins-test.log.
 */
public final class StandIns {

    private static Process process;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        String server = System.getProperty("petrone.server"), drone = System.getProperty("petrone.drone");
        // Only port 8000 is probed here, so a server already running elsewhere is reused without
        // checking the drone port.
        if (process != null || listening(server, 8000)) return;
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/index.js");
        builder.environment().put("PETRONE_SERVER", server);
        builder.environment().put("PETRONE_DRONE", drone);
        builder.redirectErrorStream(true).redirectOutput(new File("target/stand-ins-test.log"));
        process = builder.start();
        // The child process is destroyed when the JVM shuts down, so it does not outlive the test
        // run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 100 times with 100 ms sleeps, about 10 s plus connect time. If the ports
        // never open, start still returns and the first request fails instead.
        for (int i = 0; i < 100 && !(listening(server, 8000) && listening(drone, 23000)); i++) Thread.sleep(100);
    }

    private static boolean listening(String host, int port) {
        try (Socket socket = new Socket()) {
            // A connection within 200 ms counts as listening; any failure, including a timeout or
            // an unknown host, counts as not.
            socket.connect(new InetSocketAddress(host, port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
