/*
 * Meant to run on its own thread while the process runs: run drains the error stream line by line
 * into a bounded buffer, and another thread may call getOutput at any time for a snapshot of what
 * has been read so far.
 */
package com.evvera.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Reads a process's error stream to its end so that the process never blocks on a full pipe, and
 * keeps the last lines read.
 */
public class ProcessStreamConsumer implements Runnable {
    private static final Logger log = Logger.getLogger(ProcessStreamConsumer.class.getName());
    private static final int MAX_CHARS = 64 * 1024;

    private final Process process;
    private final StringBuilder output = new StringBuilder();

    public ProcessStreamConsumer(Process process) {
        this.process = process;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (output) {
                    output.append(line).append('\n');
                    // Trimming from the front keeps the newest MAX_CHARS characters, so the first
                    // kept line may start mid-line; e.g. at 65,600 characters the first 64 are
                    // dropped.
                    if (output.length() > MAX_CHARS) {
                        output.delete(0, output.length() - MAX_CHARS);
                    }
                }
            }
        } catch (IOException e) {
            log.fine("process stream closed: " + e);
        }
    }

    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }
}
