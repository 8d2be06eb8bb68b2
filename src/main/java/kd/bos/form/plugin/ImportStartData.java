package kd.bos.form.plugin;

import java.util.function.Consumer;

import kd.bos.form.FormShowParameter;

/**
 * The data an import start page was opened with, handed to the caller's callback.
 */
public class ImportStartData {
    private final CustomParamData customParamData;

    private ImportStartData(CustomParamData customParamData) {
        this.customParamData = customParamData;
    }

    /** Reads the start page's parameters and gives them to the callback. */
    public static void getInstance(AbstractFormPlugin plugin, Consumer<ImportStartData> callback) {
        FormShowParameter parameter = plugin.getView().getFormShowParameter();
        callback.accept(new ImportStartData(new CustomParamData(parameter.getCustomParam("BillFormId"),
                parameter.getCustomParam("ServiceAppId"), parameter.getCustomParam("CheckRightAppId"),
                parameter.getCustomParam("ListName"))));
    }

    public CustomParamData getCustomParamData() {
        return customParamData;
    }

    /** The bill, the apps and the list name of the start page. */
    public static class CustomParamData {
        private final String billFormId;
        private final String serviceAppId;
        private final String checkrightappid;
        private final String listName;

        CustomParamData(String billFormId, String serviceAppId, String checkrightappid, String listName) {
            this.billFormId = billFormId;
            this.serviceAppId = serviceAppId;
            this.checkrightappid = checkrightappid;
            this.listName = listName;
        }

        public String getBillFormId() {
            return billFormId;
        }

        public String getServiceAppId() {
            return serviceAppId;
        }

        public String getCheckrightappid() {
            return checkrightappid;
        }

        public String getListName() {
            return listName;
        }
    }
}
