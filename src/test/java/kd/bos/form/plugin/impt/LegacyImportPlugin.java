package kd.bos.form.plugin.impt;

import kd.bos.entity.plugin.IImportDataPlugin;

/**
 * An old-mode import plug-in: an IImportDataPlugin that is no BatchImportPlugin.
 */
public class LegacyImportPlugin implements IImportDataPlugin {
}
