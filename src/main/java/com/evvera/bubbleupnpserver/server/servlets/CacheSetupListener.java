/*
 * Deletes the plain files directly inside the web file cache directory when the servlet context
 * starts and again when it stops, logging how many were removed. Subdirectories stay, and a
 * missing or unlistable directory is skipped.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

// empties the web file cache (seekable transcodes, scaled images) when the stream context starts and stops
public class CacheSetupListener implements ServletContextListener {
    private static final Logger log = Logger.getLogger(CacheSetupListener.class.getName());

    private static void clear() {
        File dir = Main.getInstance().getWebFileCacheDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return;
        int n = 0;
        for (File file : files) {
            // Only files actually deleted are counted.
            if (file.isFile() && file.delete())
                n++;
        }
        log.info(String.format("cleared %d file(s) from cache %s", n, dir));
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        clear();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        clear();
    }
}
