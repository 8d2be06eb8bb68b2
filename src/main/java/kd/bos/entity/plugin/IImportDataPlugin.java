package kd.bos.entity.plugin;

/**
 * An import plug-in of a bill, named by the import's ImportPlugin parameter. A plug-in that is no
 * BatchImportPlugin is an old-mode plug-in: the import then runs its stages through ImportDataTask.
 */
public interface IImportDataPlugin {
}
