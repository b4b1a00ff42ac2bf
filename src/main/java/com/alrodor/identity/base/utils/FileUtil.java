package com.alrodor.identity.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies an asset into the app's files folder.
     *
     * @return the local file's path, or null when the asset is missing or can't be copied
     */
    public static String copyAssetToLocalFile(Context context, String assetName) {
        File file = new File(context.getFilesDir(), assetName);
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
