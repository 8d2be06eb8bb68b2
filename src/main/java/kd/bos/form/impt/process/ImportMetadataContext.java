package kd.bos.form.impt.process;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.impt.monitor.ImportMonitor;

/**
 * What the steps of saving imported data are given: the import type and options, the app, the
 * save operation, the monitor, and the request data of an API import.
 */
public class ImportMetadataContext {
    private final String importType;
    private final String formShowParameterAppId;
    private final String operationNumber;
    private final Map<String, Object> options;
    private final ImportMonitor importMonitor;
    private boolean onlyValidate;
    private final Map<String, Object> requestData = new HashMap<>(0);

    public ImportMetadataContext(String importType, String formShowParameterAppId, String operationNumber,
            Map<String, Object> options, ImportMonitor importMonitor) {
        this.importType = importType;
        this.formShowParameterAppId = formShowParameterAppId;
        this.operationNumber = operationNumber;
        this.options = options;
        this.importMonitor = importMonitor;
    }

    public String getImportType() {
        return importType;
    }

    public String getFormShowParameterAppId() {
        return formShowParameterAppId;
    }

    /**
     * The key of the operation that saves the bills.
     */
    public String getOperationNumber() {
        return operationNumber;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public ImportMonitor getImportMonitor() {
        return importMonitor;
    }

    public boolean isOnlyValidate() {
        return onlyValidate;
    }

    /**
     * The data of an API import; with a "data" key it is one bill with one overall result.
     */
    public Map<String, Object> getRequestData() {
        return requestData;
    }
}
