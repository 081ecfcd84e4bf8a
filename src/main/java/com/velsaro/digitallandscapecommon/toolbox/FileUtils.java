package com.velsaro.digitallandscapecommon.toolbox;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * The folder with that name under the public Pictures folder. It is not created here.
     */
    public static File getPictureDirectory(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }
}
