package com.feiyang.grid.jni;

/**
 * Stand-in for the licence decoder com.feiyang.grid.jni.BaseSite (native in the product).
 * It knows no licence format and holds no key: it reads no version from a licence file and
 * decodes nothing, so LicenseChecker refuses every licence.
 */
public class BaseSite {
    private static final int LIB_VERSION = 1;

    public int GetLibVersion() {
        return LIB_VERSION;
    }

    /** No licence format is known here, so no file ever carries this library's version. */
    public int GetFileVersion(String content) {
        return -1;
    }

    /** Decodes nothing: the result is never a licence. */
    public String Exchange(String content) {
        return "";
    }
}
