package kd.bos.form.plugin;

import java.util.List;

/**
 * A plug-in configured on an import template that changes the template file when it is
 * downloaded: the lines it gives are added to the tips in cell A2 of each sheet.
 */
public interface ImportTemplateListener {

    /** The lines to add to the tips in A2; null or empty: none. */
    List<String> customTemplateA2Tips();
}
