package com.evnedor;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import site.SiteServer;

/**
 * Starts the site stand-in once per test run, before anything reads the addresses, with the
 * settings folder in a fresh temporary home.
 */
public class TestSite {

    private static SiteServer server = null;

    public static synchronized SiteServer start() throws Exception {
        if (server == null) {
            File home = Files.createTempDirectory("home").toFile();
            System.setProperty("user.home", home.getAbsolutePath());
            server = SiteServer.start(0);
            System.setProperty("evnedor.site", "http://localhost:" + server.getPort() + "/");
        }
        return server;
    }

    /**
     * The main window as main() builds it, not shown.
     */
    public static synchronized void frame() throws Exception {
        start();
        if (ImageUploader.getUploaderFrame() == null) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ImageUploader.createFrame();
                }
            });
        }
    }
}
