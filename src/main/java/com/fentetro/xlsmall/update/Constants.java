/*
 * Shared values for the update package: the check endpoint, built from the application's base URL,
 * and the keys read from the data object of its JSON reply.
 */
package com.fentetro.xlsmall.update;

import com.fentetro.xlsmall.HappGPAppLication;

class Constants {
    static final String TAG = "UpdateChecker";
    static final int APK_MODE_NORMAL = 0;
    /**
     * Compared against the server's is_must value; only an exact 1 marks a forced update.
     */
    static final int APK_MODE_FOCUS = 1;
    static final String UPDATE_URL = HappGPAppLication.baseUrl+"api/base/app/update?source=0";

    static final String APK_VERSION_ID = "version_id";
    static final String APK_UPDATE_CONTENT = "updateMessage";
    static final String APK_DOWNLOAD_URL = "download_url";
    static final String APK_MODE = "is_must";
    static final String APK_VERSION_CODE = "versionCode";
}
