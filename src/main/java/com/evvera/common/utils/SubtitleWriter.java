package com.evvera.common.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

// several subtitle files in one stream: count, then for each its name (UTF), length (int) and bytes
public class SubtitleWriter {

    public static void write(OutputStream outputStream, List<File> files, List<String> streamNames) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);
        out.writeInt(files.size());
        for (int i = 0; i < files.size(); i++) {
            byte[] bytes = Files.readAllBytes(files.get(i).toPath());
            out.writeUTF(streamNames.get(i));
            out.writeInt(bytes.length);
            out.write(bytes);
        }
        out.flush();
    }
}
