package com.calvodex.servicedesk.security;

/** Checks on user-given values that reach the file system. */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    private SecurityUtil() {
    }

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The file name with everything that could leave its folder taken out: "..", path separators
     * and NUL characters. "../../etc/passwd" gives "etcpasswd"; null stays null.
     */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        String cleaned = name.replace("\u0000", "").replace("/", "").replace("\\", ""); //No I18N
        while (cleaned.contains("..")) {
            cleaned = cleaned.replace("..", ""); //No I18N
        }
        return cleaned;
    }
}
