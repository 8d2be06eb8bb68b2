/*
 * Drives the start page of an entry import: it limits and defaults the import type combo from show
 * parameters, switches the tip panels to match the chosen type, and handles the OK,
 * template-download and delete-file buttons. Every button first runs the inherited permission
 * check, using values read from the page's custom parameters. OK checks the match-id condition and
 * that a file is uploaded, then replaces this page with the importing form and passes the
 * parameters on to it. Download may first look up an enabled template bound to the entry and offer
 * to create one through the confirm callback. The uploaded file named in the model field
 * "filepath" is physically deleted on delete or close.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;

/**
 * Registered as the confirm listener for the missing-template prompt, and named as the
 * close-callback target class of the template bill it opens; the upload behaviour comes from the
 * superclass.
 */
public class ImportEntryStartPlugin extends ImportEntryUploadFilePlugin implements ICloseCallBack, IConfirmCallBack {


    private static final Log log = LogFactory.getLog(ImportEntryStartPlugin.class);

    private static final String MAIN_ORG_IDS = "MainOrgIds";
    private static final String REAL_PERMISSION_ENTITY_ID = "RealPermissionEntityId";
    private static final String OPERATE_NAME = "OperateName";
    private static final String PERMISSION_ITEM_ID = "PermissionItemId";
    private static final String TOP_PAGE_ID = "topPageId";
    private static final String BOS_DOWNLOADENTRYTEMPLATE = "bos_downloadentrytemplate";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";
    private static final String BTN_DELETE = "btndelete";
    /**
     * 导入页面编码
     */
    private static final String BOS_ENTRY_IMPORTING = "bos_entryimporting";
    /**
     * 新增类型提示
     */
    private static final String NEW_TIPS_FLEX = "new_tips_flex";

    /**
     * 大单据体导入提示
     */
    private static final String BIG_ENTRY_TIPS = "bigentry_tips";

    /**
     * 覆盖类型提示
     */
    private static final String OVERRIDE_TYPE_FLEX = "override_typeflex";

    /**
     * 新增和覆盖类型提示
     */
    private static final String OVERRIDE_NEW_TYPE_FLEX = "overridenew_typeflex";

    /**
     * Key under which the current bill form id is read from this page's parameters and forwarded
     * unchanged to the importing form.
     */
    private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";

    /**
     * 新增
     */
    public static final String NEW ="new";
    /**
     * 覆盖
     */
    public static final String OVERRIDE = "override";

    /**
     * 覆盖和新增
     */
    public static final String OVERRIDE_AND_NEW = "override_and_new";

    /**
     * 屏蔽的下拉选项
     */
    public static final String DELETE_COMBO_LIST = "DeleteComboList";

    private static final String BOS_IMPORTENTRY_TEMPLATE = "bos_importentry_template";

    private static final String BOS_EXPORT = "bos-export";
    private static final String EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK = "ExportEntryTemplateConfirmCallBack";
    private static final String BTN_NEWTEMPLATE = "newtemplate";
    private static final String BILLLISTAP = "billlistap";
    private static final String SEGREGATED_ENTRY = "segregatedEntry";
    private static final String ENTRY_KEY = "entryKey";

    /**
     * The combo is restricted here, after the model exists, so that the default it writes into
     * import_type lands in the new data before binding shows the tips.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setImportTypeComboList();
    }

    @Override
    public void initialize() {
        // "name" is registered too, but click has no case for it, so its clicks fall to the
        // default branch and do nothing here.
        addClickListeners(new String[]{BTN_OK, BTN_DOWNLOAD, BTN_DELETE, "name"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only import_type changes matter; the tip panels are recomputed from the new value each
        // time it changes.
        String name = e.getProperty().getName();
        if(StringUtils.equals("import_type",name)) {
            String importType = (String)getModel().getValue("import_type");
            //导入方式
            ImportEntryTypeEnum importTypeEnum = ImportEntryTypeEnum.getImportTypeEnum(importType);
            //设置导入方式提示
            resetImportTypeTips(importTypeEnum);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //默认显示新增则类型，如果选择是覆盖或者覆盖和新增，则配置的提示信息
        String importType = (String)getModel().getValue("import_type");
        ImportEntryTypeEnum importTypeEnum = ImportEntryTypeEnum.getImportTypeEnum(importType);
        resetImportTypeTips(importTypeEnum);
        //检查导入类型是否可见
        setImportTypeVisible();
    }

    /**
     * 设置导入类型是否可见
     */
    private void setImportTypeVisible() {
        // Nothing changes when the parameter is absent or blank; otherwise only the text "true"
        // (any case) keeps the field visible, and any other text hides it.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object importEntryTypeVisible = formShowParameter.getCustomParam("ImportEntryTypeVisible");
        if(StringUtils.isNotBlank(importEntryTypeVisible)) {
            this.getView().setVisible(Boolean.parseBoolean(importEntryTypeVisible.toString()),"import_type");
        }
    }

    /**
     * 设置导入方式的下拉框选项，屏蔽指定的选项后默认选中剩余的第一个
     */
    private void setImportTypeComboList() {
        //获取所有的下拉选项
        List<String> comboList = new ArrayList<>();
        comboList.add(NEW);
        comboList.add(OVERRIDE);
        comboList.add(OVERRIDE_AND_NEW);
        // comboList starts with all three values and loses each hidden one, so what remains gives
        // the new default; e.g. hiding "new" leaves [override, override_and_new] and selects
        // override.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object deleteComboStr = formShowParameter.getCustomParam(DELETE_COMBO_LIST);
        StringBuilder tips = new StringBuilder();
        // With no DeleteComboList parameter the combo keeps all three items and its configured
        // default.
        if(StringUtils.isNotBlank(deleteComboStr)) {
            String[] deleteComboList = ((String)deleteComboStr).split(",");
            ComboEdit comboEdit = (ComboEdit)this.getView().getControl("import_type");
            //需要删除掉的下拉选项
            List<String> comboItems = new ArrayList<>();
            for(String deleteCombo :deleteComboList) {
                // Only recognised values are added to comboItems, so this check skips repeated
                // valid values; repeated unknown values are each added to the tip again.
                if(comboItems.contains(deleteCombo)) {
                    continue;
                }
                if (StringUtils.equals(deleteCombo, NEW) || StringUtils.equals(deleteCombo, OVERRIDE)
                        || StringUtils.equals(deleteCombo, OVERRIDE_AND_NEW)){
                    comboItems.add(deleteCombo);
                    //删除当前的combo
                    comboList.remove(deleteCombo);
                }else {
                    // The first unknown value gets the message suffix and later ones are inserted
                    // at the front; for "a,b" the tip reads “b”,“a” followed by the message.
                    if(tips.length()>0) {
                        tips.insert(0,new StringBuilder().append('“').append(deleteCombo).append('”').append(',').toString());
                    }else {
                        tips.append('“').append(deleteCombo).append('”').append(ResManager.loadKDString("不属于导入类型，请重新设置需要屏蔽的导入类型。","ImportTemplatePlugin_102","bos-import",new Object[0]));
                    }
                }
            }
            //有提示则说明，下拉中有不属于导入类型的
            if(tips.length()>0) {
                this.getView().showTipNotification(tips.toString());
                return;
            }
            //如果下拉中是3个导入类型全部,则返回
            if (comboItems.size() == 3){
                tips.delete(0,tips.length());
                tips.append(ResManager.loadKDString("不允许屏蔽所有的导入类型。","ImportTemplatePlugin_103","bos-import",new Object[0]));
                this.getView().showTipNotification(tips.toString());
                return;
            }
            // Items are removed from the control only after both checks pass, then the first
            // remaining value is written to the model.
            comboEdit.deleteComboItems(comboItems);
            //como设置第一个默认值
            String importType = comboList.get(0);
            this.getModel().setValue("import_type",importType);
        }
    }

    /**
     * 根据导入方式的类型，显示对应的提示信息
     */
    private void resetImportTypeTips(ImportEntryTypeEnum typeEnum) {
        //新增
        if(ImportEntryTypeEnum.NEW == typeEnum) {
            this.getView().setVisible(false, OVERRIDE_TYPE_FLEX, BIG_ENTRY_TIPS,OVERRIDE_NEW_TYPE_FLEX);
            this.getView().setVisible(true, NEW_TIPS_FLEX);
            return;
        }
        //当前类型是覆盖和新增，显示覆盖和新增类型的提示
        this.getView().setVisible(ImportEntryTypeEnum.OVERRIDE_AND_NEW == typeEnum, OVERRIDE_NEW_TYPE_FLEX);
        //忽略掉的，则显示 覆盖类型的提示
        this.getView().setVisible(true,OVERRIDE_TYPE_FLEX, BIG_ENTRY_TIPS);
        //隐藏新增类型的提示
        this.getView().setVisible(false,NEW_TIPS_FLEX);
    }


    public void click(EventObject evt) {
        FormShowParameter currShowParameter = getView().getFormShowParameter();
        // result is handed to the builder so a failed permission check can be reported through
        // doFailCheckRight; each case builds its own param from the shared builder.
        OperationResult result = new OperationResult();
        // MainOrgIds is a JSON array text such as "[1,2]", parsed to Longs 1 and 2; blank gives an
        // empty list.
        String orgIdsStr = (String)currShowParameter.getCustomParam(MAIN_ORG_IDS);
        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                .setBizAppId((String)currShowParameter.getCustomParam("CheckRightAppId"))
                .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSON.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                .setRealEntityId((String)currShowParameter.getCustomParam(REAL_PERMISSION_ENTITY_ID))
                .setCurrentEntityId((String)currShowParameter.getCustomParam("BillFormId"))
                .setOperateName((String)currShowParameter.getCustomParam(OPERATE_NAME))
                .setPermissionItemId((String)currShowParameter.getCustomParam(PERMISSION_ITEM_ID))
                .setResult(result);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            // Order matters: permission, then the match-id check, then the file check inside
            // checkAndReturnUrl, and only after the form opens is a successful start logged. Only
            // this case also writes a no-permission log.
            case BTN_OK:
                try  {
                    if (!validatePermission(importPermissionParamBuidler.build())) {
                        doFailCheckRight (result);
                        createNoPermissionOperationLog(result);
                        return;
                    }
                    // When the match-id check fails the click ends with no form opened and no
                    // start log written.
                    if(isCanContinue()){
                        String url = checkAndReturnUrl();
                        showImportingForm(url);
                        createOperationLogByStart(true);
                    }else {
                        return;
                    }
                } catch (KDBizException e) {
                    log.error(e);
                    createOperationLogByStart(false);
                    getView().showErrorNotification(e.getMessage());
                }
                break;
            case BTN_DOWNLOAD:
                if (!validatePermission(importPermissionParamBuidler.build())) {
                    doFailCheckRight (result);
                    return;
                }
                // Without a BillFormId there is no bill to build a template for, so the user is
                // told the type is unsupported.
                String billFormId = (String)currShowParameter.getCustomParam("BillFormId");
                if (StringUtils.isBlank(billFormId)) {
                    getView().showMessage(ResManager.loadKDString("不支持的类型", "ImportStartPlugin_6", "bos-import", new Object[0]));
                    return;
                }
                createTemplateForm(currShowParameter, billFormId);
                break;
            case BTN_DELETE:
                if(!validatePermission (importPermissionParamBuidler.build ())) {
                    doFailCheckRight (result);
                    return;
                }
                // Delete needs an uploaded file; with a blank path only a message is shown.
                String value = (String)getModel().getValue("filepath");
                if (StringUtils.isBlank(value)) {
                    getView().showMessage(ResManager.loadKDString("未上传文件", "ImportStartPlugin_46", "bos-import", new Object[0]));
                    return;
                }
                deleteUpLoadFile();
                break;
            default:
                break;
        }
    }

    /**
     * 检查当前导入方式能不能继续导入
     */
    private boolean isCanContinue() {
        // The page-cache flag is absent until something stores it, and Boolean.parseBoolean turns
        // null into false; both values go to the inherited showMatchIdTips.
        String type = (String)this.getModel().getValue("import_type");
        ImportEntryTypeEnum importTypeEnum = ImportEntryTypeEnum.getImportTypeEnum(type);
        String includeId = getPageCache().get("IMPORT_ENTRY_IS_INCLUDE_MATCH_ID");
        return showMatchIdTips(importTypeEnum,Boolean.parseBoolean(includeId),true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes the uploaded file from storage when the page closes, so an abandoned upload is
        // not kept.
        super.beforeClosed(e);
        String filePath = getModel().getValue("filepath").toString();
        FileHandlerUtil.tryPhyDelFile(filePath);
    }

    /**
     * 删除上传文件
     */
    private void deleteUpLoadFile() {
        // The physical file is removed before the fields are cleared, because the path is read
        // from the model; the upload button panel is shown again and the result panel hidden.
        FileHandlerUtil.tryPhyDelFile((String)getModel().getValue("filepath"));
        getModel().setValue("filename", "");
        getModel().setValue("filepath", "");
        getView().setVisible(Boolean.TRUE, new String[]{"buttonap"});
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelapresult"});
    }


    /**
     * 模板下载
     */
    private void createTemplateForm(FormShowParameter currShowParameter, String billFormId) {
        // SEGREGATED_ENTRY is unboxed directly, so this path expects the parameter to be present.
        boolean isSegregatedEntry = (Boolean)currShowParameter.getCustomParam(SEGREGATED_ENTRY);
        //如果是单据体隔离的，需要查询单据的是否有对应的可用的导入模板，如果没有则提示用户去新增模板
        if (isSegregatedEntry) {
            String entryKey = (String)currShowParameter.getCustomParam(ENTRY_KEY);
            // With entry isolation and no usable template, a confirm prompt is shown instead and
            // the download form is not opened.
            boolean existTem = loadTemplateForSegregatedEntry(entryKey,billFormId);
            if (!existTem) {
                return;
            }
        }
        // The download form opens modally with the bill, bill type, resolved plugin class and the
        // "IMPT" template type; the entry key is passed only for isolated entries.
        FormShowParameter showParameter = new FormShowParameter();
        //down(下载)
        showParameter.setFormId(BOS_DOWNLOADENTRYTEMPLATE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("BillFormId", billFormId);
        showParameter.setCustomParam("BillTypeId", currShowParameter.getCustomParam("BillTypeId"));
        showParameter.setCustomParam("ImportEntryPlugin", getImportEntryPlugin(currShowParameter));
        showParameter.setCustomParam("TemplateType", "IMPT");
        showParameter.setCustomParam(TOP_PAGE_ID, currShowParameter.getCustomParam(TOP_PAGE_ID));
        showParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam(SEGREGATED_ENTRY, currShowParameter.getCustomParam(SEGREGATED_ENTRY));
        if((Boolean)currShowParameter.getCustomParam(SEGREGATED_ENTRY)) {
            showParameter.setCustomParam(ENTRY_KEY, currShowParameter.getCustomParam(ENTRY_KEY));
        }
        getView().showForm(showParameter);
    }

    /**
     * 检查当前单据和单据体是否有可用的单据体导入模板，没有则提示用户去新增模板
     */
    private boolean loadTemplateForSegregatedEntry(String entryKey,String billFormId) {
        //如果有下载权限的模板，则加载正常的流程，否则则提示用户去新建模板再下载
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("bizobject.number", "=", billFormId));
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.get().getCurrUserId(), appId, BOS_IMPORTENTRY_TEMPLATE);
        if (dataRule != null) {
            filters.add(dataRule);
        }
        // The multi-select value is matched with surrounding commas; entry key "e1" becomes
        // ",e1,", so only templates bound to exactly that one entry match.
        filters.add(new QFilter("mulcombo", "=", "," + entryKey + ","));
        filters.add(new QFilter("enable", "=", "1"));
        // At most two keys are fetched because only emptiness is tested.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", BOS_IMPORTENTRY_TEMPLATE,filters.toArray(new QFilter[0]), "",2);
        if (pkIds.isEmpty()) {
            getView().showConfirm(ResManager.loadKDString("当前操作开启了单据体隔离，绑定的单据体无可用的单据体导入模板，是否前往新增单据体导入模板？",
                    "ExportEntryTemplate_9", BOS_EXPORT, new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK, (IConfirmCallBack) this));
            return false;
        }
        return true;
    }




    //监听用户的点击弹框,如果是确定则跳转模板页面
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Reacts only to the template prompt's id and a Yes result; any other answer leaves the
        // page unchanged.
        if (EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            // Opens the template bill in add-new mode, bound to the current bill form id and
            // carrying the isolation flag and entry key, so the new template targets the same
            // entry.
            FormShowParameter parameter = new BillShowParameter();
            parameter.setFormId(BOS_IMPORTENTRY_TEMPLATE);
            parameter.setCustomParam("bindEntityId", getView().getFormShowParameter().getCustomParam("BillFormId"));
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), BTN_NEWTEMPLATE));
            boolean isSegregatedEntry = (Boolean)getView().getFormShowParameter().getCustomParam(SEGREGATED_ENTRY);
            parameter.setCustomParam(SEGREGATED_ENTRY, isSegregatedEntry);
            if (isSegregatedEntry) {
                parameter.setCustomParam(ENTRY_KEY, getView().getFormShowParameter().getCustomParam(ENTRY_KEY));
            }
            this.getView().showForm(parameter);
        }
    }

    /**
     * An explicit ImportEntryPlugin parameter wins. Otherwise the first "plugins" entry whose
     * Enabled is Boolean TRUE gives its ClassName. If none matches, the blank or null original
     * value is returned.
     */
    private String getImportEntryPlugin(FormShowParameter showParam) {
        String pluginName = (String)showParam.getCustomParam("ImportEntryPlugin");
        if (StringUtils.isBlank(pluginName)) {
            List<Map<String, Object>> plugins = (List)showParam.getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> p : plugins) {
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String)p.get("ClassName");
                    }
                }
            }
        }
        return pluginName;
    }


    private void showImportingForm(String url) {
        // The form is built inside the callback given to ImportStartData.getInstance, using its
        // parameter data for the bill, app ids and list name.
        ImportStartData.getInstance(this, importStartData -> {

            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();

            // The save operation of the bill's entity type is looked up from metadata and passed
            // as OpSave.
            String type = FormMetadataCache.getFormConfig(importStartData.getCustomParamData().getBillFormId()).getEntityTypeId();
            Operations ops = EntityMetadataCache.getDataEntityOperations(type);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(BOS_ENTRY_IMPORTING);
            // InCurrentForm replaces this start page with the importing page in the same place.
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);

            Map<String, Object> params = new HashMap<>(16);
            // These values are read from this page's cache, so they must already be stored there
            // when OK is clicked.
            params.put("SetNULL", view.getPageCache().get("SetNULL"));
            params.put("SplitSubEntries", view.getPageCache().get("SplitSubEntries"));
            params.put("ServiceAppId", importStartData.getCustomParamData().getServiceAppId());
            params.put("CheckRightAppId", importStartData.getCustomParamData().getCheckrightappid());
            params.put("BillFormId", importStartData.getCustomParamData().getBillFormId());
            params.put("ListName", importStartData.getCustomParamData().getListName());
            params.put("OpSave", ops.getSave());
            params.put("Url", url);
            params.put("ImportEntryPlugin", getImportEntryPlugin(showParam));
            params.put("OperateKey", showParam.getCustomParam("OperateKey"));
            params.put(OPERATE_NAME, showParam.getCustomParam(OPERATE_NAME));
            params.put(REAL_PERMISSION_ENTITY_ID, showParam.getCustomParam(REAL_PERMISSION_ENTITY_ID));
            params.put(PERMISSION_ITEM_ID, showParam.getCustomParam(PERMISSION_ITEM_ID));
            params.put(MAIN_ORG_IDS, showParam.getCustomParam(MAIN_ORG_IDS));
            params.put(TOP_PAGE_ID, showParam.getCustomParam(TOP_PAGE_ID));
            params.put(CACHE_KEY_CUR_BILL_FORM_ID, showParam.getCustomParam(CACHE_KEY_CUR_BILL_FORM_ID));
            params.put("validSheetNames", getPageCache().get("validSheetNames"));
            // The user's choices on this page, export-all and the import type, are passed by value
            // at the moment of the click.
            params.put("exportall", getModel().getValue("exportall"));
            params.put("importType", getModel().getValue("import_type"));
            params.put("importEntryNamesMap", getPageCache().get("IMPORT_ENTRY_NAMES_MAP"));
            params.put("firePlugin", showParam.getCustomParam("firePlugin"));
            params.put(SEGREGATED_ENTRY, showParam.getCustomParam(SEGREGATED_ENTRY));
            if((Boolean)showParam.getCustomParam(SEGREGATED_ENTRY)) {
                params.put(ENTRY_KEY, showParam.getCustomParam(ENTRY_KEY));
            }
            showParameter.setCustomParams(params);
            // The parent page and close callback are copied from this page, so closing the
            // importing form reports to whatever opened the start page.
            showParameter.setParentPageId(showParam.getParentPageId());
            showParameter.setCloseCallBack(showParam.getCloseCallBack());
            view.showForm(showParameter);
        });



    }

    /**
     * Returns the uploaded file's path as the import URL; a blank path throws KDBizException,
     * which the OK branch of click catches and shows.
     */
    private String checkAndReturnUrl() {
        String url = (String)getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("请上传数据文件后操作。", "ImportStartPlugin_7", "bos-import", new Object[0]));
        }
        return url;
    }

}
