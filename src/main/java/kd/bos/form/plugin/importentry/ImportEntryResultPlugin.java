package kd.bos.form.plugin.importentry;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The result page of an entry import: the counts of the import that ImportingEntryPlugin hands
 * over in "info", and the download of the failed rows when some failed.
 */
public class ImportEntryResultPlugin extends AbstractFormPlugin {
    private static final String BTN_DOWNLOAD = "btndownload";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_DOWNLOAD);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        JSONObject info = getView().getFormShowParameter().getCustomParam("info");
        getModel().setValue("total", info.getIntValue("total"));
        getModel().setValue("succeed", info.getIntValue("succeed"));
        getModel().setValue("failed", info.getIntValue("failed"));
        getModel().setValue("errfile", info.getString("errFile"));
        getView().setVisible(StringUtils.isNotBlank(info.getString("errFile")), BTN_DOWNLOAD);
    }

    @Override
    public void click(EventObject e) {
        String errFile = (String) getModel().getValue("errfile");
        if (StringUtils.isBlank(errFile)) {
            getView().showTipNotification(ResManager.loadKDString("没有导入失败的数据。", "ImportEntryResultPlugin_0", "bos-import"));
            return;
        }
        getView().download(errFile);
    }
}
