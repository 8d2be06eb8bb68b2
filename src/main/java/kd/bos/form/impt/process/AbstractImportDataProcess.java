package kd.bos.form.impt.process;

import java.util.Comparator;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A step of saving imported data. The steps of one save share a view of the bill, what they are
 * given and what they hand on; they run one after another in the order of their priority.
 */
public abstract class AbstractImportDataProcess {
    protected final Log log = LogFactory.getLog(getClass());
    protected IFormView formView;
    protected ImportMetadataContext metadataContext;
    protected ImportResultContext resultContext;

    public abstract ImportDataProcessPriority priority();

    public abstract void doProcess();

    public void init(IFormView formView, ImportMetadataContext metadataContext, ImportResultContext resultContext) {
        this.formView = formView;
        this.metadataContext = metadataContext;
        this.resultContext = resultContext;
    }

    /**
     * Runs the steps in the order of their priority, each with the same view and contexts.
     */
    public static void execute(List<AbstractImportDataProcess> processes, IFormView formView,
            ImportMetadataContext metadataContext, ImportResultContext resultContext) {
        processes.sort(Comparator.comparing(AbstractImportDataProcess::priority));
        for (AbstractImportDataProcess process : processes) {
            process.init(formView, metadataContext, resultContext);
            process.doProcess();
        }
    }
}
