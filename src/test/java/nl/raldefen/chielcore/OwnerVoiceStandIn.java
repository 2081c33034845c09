/*
 * Starts the owner-voice server as a separate java process on port 443 with its keystore
 * arguments, and waits for its first output line to report "listening". It then echoes the rest of
 * the server's output with a prefix; close stops the process and waits for it to exit.
 */
package nl.raldefen.chielcore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/** Runs stubs/ownervoice/OwnerVoiceServer.java on 127.0.0.1:443 beside the app, for as long as it is open. */
final class OwnerVoiceStandIn implements AutoCloseable {
    private final Process process;

    private OwnerVoiceStandIn(Process process) {
        this.process = process;
    }

    static OwnerVoiceStandIn start() throws IOException {
        // Uses the running JVM's own java launcher, which can run a single source file directly.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "stubs/ownervoice/OwnerVoiceServer.java", "443",
                "target/owner-voice/server.p12", "chielcore").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = output.readLine();
        // A missing first line, or one without "listening", counts as a failed start; the process
        // is destroyed before throwing, so no server outlives the caller.
        if (first == null || !first.contains("listening")) {
            process.destroy();
            throw new IOException("owner-voice stand-in did not start: " + first);
        }
        System.out.println(first);
        Thread echo = new Thread(() -> output.lines().forEach(line -> System.out.println("owner-voice: " + line)));
        // As a daemon the echo thread never keeps the JVM alive; it ends when the process output
        // closes.
        echo.setDaemon(true);
        echo.start();
        return new OwnerVoiceStandIn(process);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
