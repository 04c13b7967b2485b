/*
 * Runs an in-process HTTP server that answers every request path with the file at the same
 * relative path under ROOT, after an adjustable delay. start() does nothing more while a server
 * runs, apart from resetting the delay. stop() takes the server down so a test can lose the
 * network and then call start() again.
 */
package com.SoldeDex.andapps16;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the podcast host's stand-in, stubs/podcast-host, on localhost at the port that the
 * sample feeds name. One server for the whole run.
 */
public class PodcastHost {

    public static final int PORT=8765;
    public static final File ROOT=new File("stubs/podcast-host");
    private static HttpServer server;
    /** How long each answer waits, so that a download can be cancelled while it runs. */
    public static volatile long delayMillis;

    public static synchronized void start() throws Exception {
        // Reset on every call, even when the server already runs, so a delay set by one test never
        // slows the next.
        delayMillis=0;
        // Without the directory no server starts, and requests to the port then fail to connect.
        if (server!=null || !ROOT.isDirectory()) {
            return;
        }
        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            final String path=exchange.getRequestURI().getPath();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, only without the full delay.
                Thread.currentThread().interrupt();
            }
            final File file=new File(ROOT, path);
            // The canonical-path check keeps paths that climb out with ".." from reaching files
            // outside ROOT; a length of -1 sends no body.
            if (!file.isFile() || !file.getCanonicalPath().startsWith(ROOT.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out=exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Makes the host unreachable until the next start(). */
    public static synchronized void stop() {
        if (server!=null) {
            // Clearing the field lets the next start() create a fresh server on the same port.
            server.stop(0);
            server=null;
        }
    }
}
