package kd.bos.form.plugin;

/**
 * The progress page of a bill import (bos_importing).
 */
public class ImportingPlugin extends ImportPermissionPlugin {
}
