// A small working replacement for Google's APK expansion zip library: it finds the expansion
// files under the external storage's Android/obb/<package>/ and opens them with java.util.zip.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * Opens main.<mainVersion>.<package>.obb, and patch.<patchVersion>.<package>.obb when
     * patchVersion > 0; answers null when neither is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        List<File> files = new ArrayList<File>();
        if (patchVersion > 0) {
            files.add(new File(dir, "patch." + patchVersion + "." + packageName + ".obb"));
        }
        // This stub looks for the main file even when mainVersion is 0, unlike Google's library,
        // which looks for it only when mainVersion > 0.
        files.add(new File(dir, "main." + mainVersion + "." + packageName + ".obb"));
        files.removeIf(file -> !file.isFile());
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
