package com.alrodor.identity.base.utils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips NV21 frames as JPEG entries 0.jpg, 1.jpg, ... with an info.txt giving their size and
     * the angle that turns them upright.
     */
    public static void zipFiles(List<byte[]> frames, File zipFile, int width, int height, int angle) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (int i = 0; i < frames.size(); i++) {
                zip.putNextEntry(new ZipEntry(i + ".jpg"));
                new YuvImage(frames.get(i), ImageFormat.NV21, width, height, null)
                        .compressToJpeg(new Rect(0, 0, width, height), 90, zip);
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("info.txt"));
            zip.write(("width=" + width + "\nheight=" + height + "\nangle=" + angle + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
