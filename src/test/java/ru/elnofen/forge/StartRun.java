package ru.elnofen.forge;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Runs the host start (stubs/host) in its own JVM on a world folder, feeds it console lines, returns what it printed. */
final class StartRun {
    private StartRun() { }

    /** {@code op} is the permission level the start gives its player Dev. */
    static String run(String main, int op, Path world, String... lines) throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Process p = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=warn", "-Delnofen.op=" + op, main, world.toString())
                .redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
        return new String(out, StandardCharsets.UTF_8);
    }

    static String server(Path world, String... lines) throws IOException, InterruptedException {
        return run("host.ServerStart", 4, world, lines);
    }
}
