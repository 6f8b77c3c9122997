package app.util;

public final class PathUtils {

    /**
     * The part of the path after its last '/', e.g. "/data/files/log.txt" gives "log.txt"; a path
     * without '/' is returned whole.
     */
    public static String getFileName(String path) {
        // Without '/', lastIndexOf gives -1, so the cut starts at 0; a trailing '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
