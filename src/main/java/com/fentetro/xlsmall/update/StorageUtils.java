/*
 * Builds the path of the update folder under the app's cache directory, without creating the
 * folder.
 */
package com.fentetro.xlsmall.update;

import android.content.Context;

import java.io.File;

/**
 * 下载目录：应用缓存下的 update（res/xml/file_paths 经 FileProvider 共享给安装器）
 */
class StorageUtils {

    static String getCachePath(Context context) {
        return context.getCacheDir().getPath() + File.separator + "update";
    }
}
