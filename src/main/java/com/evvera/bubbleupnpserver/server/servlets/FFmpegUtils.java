package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jupnp.util.OS;

public class FFmpegUtils {
    /**
     * A process builder for an ffmpeg binary (ffmpeg, ffprobe): taken from the ffmpeg directory
     * option when it is set, from the PATH otherwise.
     */
    public static ProcessBuilder newProcessBuilder(String[] command) {
        List<String> cmd = new ArrayList<>(Arrays.asList(command));
        File ffmpegDir = null;
        Main main = Main.getInstance();
        if (main != null) {
            Options options = main.getOptions();
            if (options != null) {
                ffmpegDir = options.getFFMpegDirFile();
            }
        }
        if (ffmpegDir != null && !cmd.isEmpty()) {
            String exe = cmd.get(0) + (OS.checkForWindows() ? ".exe" : "");
            cmd.set(0, new File(ffmpegDir, exe).getAbsolutePath());
        }
        return new ProcessBuilder(cmd);
    }
}
