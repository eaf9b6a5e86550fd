package com.selvalio.ulive.testing;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts Debian's nginx with stubs/nginx-rtmp.conf (rtmp://localhost:1935/live, recordings in
 * target/nginx/record) and stops it.
 */
public final class NginxRtmp {

    public static final File DIR = new File("target/nginx").getAbsoluteFile();

    private final Process process;

    public NginxRtmp() throws Exception {
        new File(DIR, "logs").mkdirs();
        new File(DIR, "record").mkdirs();
        new File(DIR, "logs/error.log").delete();
        File conf = new File(System.getProperty("ulive.stubs", "stubs"), "nginx-rtmp.conf").getAbsoluteFile();
        process = new ProcessBuilder("nginx", "-p", DIR + "/", "-e", "logs/error.log", "-c", conf.getPath())
                .directory(DIR).redirectErrorStream(true).redirectOutput(new File(DIR, "logs/stdout.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 1935)) {
                return;
            } catch (IOException notYet) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("nginx ended: " + new String(Files.readAllBytes(new File(DIR, "logs/error.log").toPath())));
                }
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("nginx does not listen on 1935");
    }

    /** The recording of a stream (published to rtmp://localhost/live/<stream>). */
    public static File recording(String stream) {
        return new File(DIR, "record/" + stream + ".flv");
    }

    /** What nginx logged: the debug log shows the metadata it parsed ("codec: data frame: ..."). */
    public static String log() throws IOException {
        return new String(Files.readAllBytes(new File(DIR, "logs/error.log").toPath()), "ISO-8859-1");
    }

    /** nginx has closed the recording of the stream. */
    public static boolean closed(String stream) {
        return closed(stream, 1);
    }

    /** nginx has closed a recording of the stream this many times (each publish opens and closes one). */
    public static boolean closed(String stream, int times) {
        try {
            return log().split("path: 'record/" + stream + ".flv'", -1).length > 2 * times;
        } catch (IOException e) {
            return false;
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
