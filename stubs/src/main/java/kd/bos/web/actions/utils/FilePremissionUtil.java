// Stand-in for the host platform: the permission check of file downloads: which permission items a download needs, and the tip when they are missing.
package kd.bos.web.actions.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.standin.Metadata;

public class FilePremissionUtil {

    /** The permission items to check for a download that needs the item: the stand-in has no items that stand for others, so the item itself. */
    public static List<String> convertPermItem(String permItemId) {
        return new ArrayList<>(Collections.singletonList(permItemId));
    }

    /** The tip for a user who lacks the permission item on these entities (named by their display names where known). */
    public static String genNoPermissionTips(Set<String> entityNumbers, String permItemId) {
        List<String> names = new ArrayList<>();
        for (String number : entityNumbers) {
            String name = Metadata.exists(number) ? Metadata.json(number).getString("name") : null;
            names.add(name == null ? number : name);
        }
        return String.format("No permission %s to download the files of %s.", permItemId, String.join(", ", names));
    }
}
