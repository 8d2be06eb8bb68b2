// Stand-in for the host platform: resource texts; the stand-in has one language and returns the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
        return text;
    }
}
