/*
 * Lets a user pick entry-import templates of one bill form from a list. It either downloads them
 * as files or, when opened for entry export, returns the chosen template ids to the calling form.
 * The caller's custom parameters drive everything: BillFormId, isForExportEntry, segregatedEntry,
 * entryKey and the permission values. afterCreateNewData filters the list and picks which confirm
 * button shows, click dispatches the three buttons, and hyperLinkClick opens a template or
 * downloads its sample attachments. Every modal opened here calls back into closedCallBack, which
 * reloads the list so added or edited templates appear.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.exportentry.ImportEntryModelExporter;
import kd.bos.form.exportentry.ImportEntryWriterBuilder;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 简单导入单据体模板插件
 *
 */
public class DownLoadEntryTemplatePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private final static Log log = LogFactory.getLog(DownLoadEntryTemplatePlugin.class);

    private static final String BILLLISTAP = "billlistap";

    private static final String BTN_OK = "btnok";

    private static final String BTN_NEWTEMPLATE = "newtemplate";

    private static final String PARAM_BINDENTITYID = "BillFormId";

    private static final String FIELD_BIZOBJ_NUMBER = "bizobject.number";

    private static final String FIELD_NAME = "name";

    public static final String BTN_SURE = "btnsure";

    private static final String FIELD_TEMPORARYFIELD = "temporaryfield";

    private static final String FIELD_ATTACHMENTFIELD = "sampletemplateattach";

    /**
     * Label shown in the temporaryfield column instead of its normal value, for templates that
     * have at least one sample attachment.
     */
    private final String RES_SAMPLE = ResManager.loadKDString("示例", "DownloadTemplatePlugin_3", "bos-import");

    private static final String FIELD_BASEDATA_ID = "fbasedataid";

    private static final String FIELD_URL = "url";

    /**
     * Checks import permission for the btnsure confirmation and reports a refusal on the view.
     */
    private ImportPermissionService importPermissionService = new ImportPermissionService();

    private static final String ENTRY_KEY = "entryKey";

    private static final String SEGREGATED_ENTRY = "segregatedEntry";

    private static final String MULCOMBO = "mulcombo";

    private static final String MAIN_ORG_IDS = "MainOrgIds";

    /**
     * Characters stripped from download file names: newline plus the listed ASCII and full-width
     * punctuation; underscore, hyphen and period are not in the set and survive.
     */
    protected static Pattern FileNamePattern = Pattern
            .compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");

    /**
     * Matches a single ASCII space; applied to file names only when the request language is zh_CN
     * or zh_TW.
     */
    protected static Pattern BlankPattern = Pattern.compile(" ");

    @SuppressWarnings("unchecked")
    @Override
    public void initialize(){
        BillList list = (BillList) this.getControl(BILLLISTAP);
        // Reformats cells as they are packaged for the client; only the temporaryfield column is
        // touched, and a row with an empty attachment collection keeps its default value.
        list.addPackageDataListener(pkg -> {
            if (FIELD_TEMPORARYFIELD.equalsIgnoreCase(((AbstractColumnDesc) pkg.getSource()).getKey())) {
                if (!pkg.getRowData().getDynamicObjectCollection(FIELD_ATTACHMENTFIELD).isEmpty()) {
                    pkg.setFormatValue(RES_SAMPLE);
                }
            }
        });
    }

    /**
     * Handles two hyperlink columns of the list; clicks on any other field match neither branch
     * and do nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // The focused row's key is used only by the name branch; the attachment branch reads the
        // current selected row instead.
        Long pkId = (Long) billList.getFocusRowPkId();
        if (fieldName.equalsIgnoreCase(FIELD_NAME)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(billList.getEntityId());
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(pkId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id is not inspected: closedCallBack refreshes the list for any closed
            // child form.
            parameter.setCloseCallBack(new CloseCallBack(this, "viewtemplate"));
            // The caller must supply segregatedEntry as a Boolean, since a missing value fails on
            // unboxing; the flag and, when set, the entry key are forwarded so the opened form
            // gets the same entry context.
            boolean isSegregatedEntry = (boolean) getView().getFormShowParameter().getCustomParam(SEGREGATED_ENTRY);
            parameter.setCustomParam(SEGREGATED_ENTRY, isSegregatedEntry);
            if (isSegregatedEntry)
                parameter.setCustomParam(ENTRY_KEY, getView().getFormShowParameter().getCustomParam(ENTRY_KEY));
            
            getView().showForm(parameter);
        } else if (fieldName.equalsIgnoreCase(FIELD_TEMPORARYFIELD)) {
            BillList billlist = (BillList) evt.getSource();
            // Loads the complete template record of the selected row to read its attachment
            // entries and their url values.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(
                    billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue(), billlist.getEntityType());
            DynamicObjectCollection attachments = row.getDynamicObjectCollection(FIELD_ATTACHMENTFIELD);
            attachments.forEach(attach -> {
                DynamicObject attachment = attach.getDynamicObject(FIELD_BASEDATA_ID);
                String url = attachment.getString(FIELD_URL);
                // Attachments without a url are skipped; each remaining one triggers its own
                // download.
                if (StringUtils.isNotBlank(url)) {
                    String attachmentFullUrl = UrlService.getAttachmentFullUrl(url);
                    String entityNum = billlist.getEntityType().getName();
                    if (StringUtils.isNotBlank(entityNum)) {
                        // 获取动态模型对应的原数据实体对象
                        String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
                        // For an entity number X whose app id is Y, the url gains
                        // "&fId=X&appId=Y".
                        attachmentFullUrl = attachmentFullUrl + "&fId=" + entityNum + "&appId=" + appId;
                    }
                    getView().download(attachmentFullUrl);
                }
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // btnsure is registered as well; afterCreateNewData decides which of btnok and btnsure the
        // user can see.
        this.addClickListeners(BTN_OK, BTN_NEWTEMPLATE, BTN_SURE);
        BillList list = (BillList) this.getControl(BILLLISTAP);
        list.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	BillList list = (BillList) this.getControl(BILLLISTAP);
        String billFormId = (String)getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
        String isForExportEntryStr = (String) getView().getFormShowParameter().getCustomParam("isForExportEntry");
        // Export mode is on only when the parameter text is "true" in any letter case; null, empty
        // or any other text means download mode.
        boolean isForExportEntry = StringUtils.isNotEmpty(isForExportEntryStr) && Boolean.parseBoolean(isForExportEntryStr);
        getView().setVisible(isForExportEntry, BTN_SURE);
		getView().setVisible(!isForExportEntry, BTN_OK);
		if (isForExportEntry) {
			getView().setFormTitle(new LocaleString(ResManager.loadKDString("选择模板", "ImportTemplateTreeListEdit_6",
					"bos-export", new Object[0])));
			BillList billList = (BillList) getView().getControl(BILLLISTAP);
			// Export mode hands the selection back to the parent, so the list is switched to
			// single selection.
			billList.setMulti(false);
		}
		// Without a bound form id no query filter is set here.
		if (!StringUtils.isBlank(billFormId)) {
            FilterParameter filterParameter = new FilterParameter();
            QFilter filter = buildQFilter(billFormId, getView().getFormShowParameter());
            filterParameter.setFilter(filter);
            list.setQueryFilterParameter(filterParameter);
        }
    }

    /**
     * Limits the list to enabled templates whose business object number equals billFormId, and for
     * segregated entries also to those whose mulcombo equals the entry key wrapped in commas, e.g.
     * "entryentity" becomes ",entryentity,".
     */
    private QFilter buildQFilter(String billFormId, FormShowParameter formShowParameter) {
        Long userId = Long.valueOf(Long.parseLong(RequestContext.getOrCreate().getUserId()));
        // 使用可用的模板
        QFilter availableTemplate = new QFilter("enable", "=", "1");
        QFilter filter = new QFilter(FIELD_BIZOBJ_NUMBER, "=", billFormId).and(availableTemplate);
        boolean isSegregatedEntry = (boolean) getView().getFormShowParameter().getCustomParam(SEGREGATED_ENTRY);
        if (isSegregatedEntry) {
        	String entryKey = (String) getView().getFormShowParameter().getCustomParam(ENTRY_KEY);
        	filter = new QFilter(MULCOMBO, "=", "," + entryKey + ",").and(filter);
        }
        return filter;
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList list = (BillList) this.getControl(BILLLISTAP);
        // Preselects the first row so a template is already chosen when the user confirms with
        // btnok or btnsure.
        list.selectRows(0, true);
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            // Download mode: an IOException from the export is logged and rethrown as a business
            // exception with an empty error code.
            case BTN_OK: {
                try {
                    this.pushBillTemplate();
                } catch (IOException e) {
                    log.error(e);
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                }
            }
            break;
            // Opens a new template form bound to the same target entity through bindEntityId;
            // closedCallBack then refreshes the list so the new template shows up.
            case BTN_NEWTEMPLATE: {
                BillList list = (BillList) this.getControl(BILLLISTAP);
                FormShowParameter parameter = new BillShowParameter();
                parameter.setFormId(list.getEntityId());
                parameter.setCustomParam("bindEntityId",
                        getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID));
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "newtemplate"));
                boolean isSegregatedEntry = (boolean) getView().getFormShowParameter().getCustomParam(SEGREGATED_ENTRY);
                parameter.setCustomParam(SEGREGATED_ENTRY, isSegregatedEntry);
                if (isSegregatedEntry)
                    parameter.setCustomParam(ENTRY_KEY, getView().getFormShowParameter().getCustomParam(ENTRY_KEY));
                
                getView().showForm(parameter);
            }
            break;
            // Export mode: checks import permission from the caller's parameters before handing
            // the selected template ids back.
            case BTN_SURE:
            	final FormShowParameter currShowParameter = getView().getFormShowParameter();
                OperationResult result = new OperationResult();
                // MainOrgIds arrives as JSON array text, e.g. "[100,200]" parses to the longs 100
                // and 200; blank text yields an empty list.
                String orgIdsStr = (String) currShowParameter.getCustomParam(MAIN_ORG_IDS);
                ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                        .setBizAppId((String) currShowParameter.getCustomParam("CheckRightAppId"))
                        .setRealEntityId((String) currShowParameter.getCustomParam("RealPermissionEntityId"))
                        .setCurrentEntityId((String) currShowParameter.getCustomParam(PARAM_BINDENTITYID))
                        .setOperateName((String) currShowParameter.getCustomParam("OperateName"))
                        .setPermissionItemId((String) currShowParameter.getCustomParam("PermissionItemId"))
                        .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr)
                                ? JSON.parseArray(orgIdsStr, Long.class) : new ArrayList<Long>(0))
                        .setResult(result);
                        // The same result object is given to the validation and, on refusal, to
                        // doFailCheckRight for reporting.
                        boolean havePermission = importPermissionService
                                .validatePermission(importPermissionParamBuidler.build());
                        if (!havePermission) {
                            importPermissionService.doFailCheckRight(this.getView(),result);
                        } else {
                        	final BillList billList = this.getView().getControl(BILLLISTAP);
                            final ListSelectedRowCollection templates = billList.getSelectedRows();
                            Object[] templateIds = templates.getPrimaryKeyValues();
                            if(templateIds == null || templateIds.length == 0) {
                            	this.getView().showErrorNotification(ResManager.loadKDString("请选择模板。", "SelectExportTemplatePlugin_0", "bos-export"));
                                return;
                            }
                            // Returns the primary keys of the selected templates to the opener and
                            // closes this form; with no selection the form stays open showing an
                            // error.
                            this.getView().returnDataToParent(templateIds);
                            this.getView().close();
                        }
            	break;
        }
    }

    /**
     * Runs for both the viewtemplate and newtemplate callbacks without checking which, reloading
     * the list so changes become visible.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        BillList list = (BillList) this.getControl(BILLLISTAP);
        list.refreshData();
    }

    /**
     * Exports each selected template as its own file and downloads it; nothing happens without a
     * bound form id. The count limit is checked before any export, e.g. with the default of 20 a
     * selection of 21 rows only shows a message. The app log entry is written only after every
     * file was exported, so an IOException skips it.
     */
    private void pushBillTemplate() throws IOException{
        String billFormId = (String)getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
        if (StringUtils.isBlank(billFormId)){
            return;
        }
        BillList billList = (BillList)getView().getControl(BILLLISTAP);
        ListSelectedRowCollection templates = billList.getSelectedRows();
        Object[] templateIds = templates.getPrimaryKeyValues();
        if (templateIds == null || templateIds.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择需要下载的模板。", "DownloadTemplatePlugin_7", "bos-import"));
            return;
        }
        int maxTemplate = this.getMaxDownloadTemplateCountProperty();
        if (templateIds.length > maxTemplate) {
            getView().showMessage(String.format(ResManager.loadKDString("只允许同时下载%s个模板。", "DownloadTemplatePlugin_5", "bos-import"), maxTemplate));
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        for (Object template : templateIds) {
            // 文件名称
            String fileName = createFileName(mainEntityType, (Long) template);

            // A fresh writer format and exporter are built per template; close in the finally
            // block releases the exporter even when writing or flushing fails.
            ExportWriterFormat format = new ImportEntryWriterBuilder().build(billFormId, (Long) template);
            ImportEntryModelExporter dataExporter = new ImportEntryModelExporter(format);
            try{
                dataExporter.init(null);
                dataExporter.write();
                // flush returns the url of the file written under fileName, which is expanded to a
                // full attachment url before download.
                String url = dataExporter.flush(getModel().getDataEntityType(), fileName);
                url = UrlService.getAttachmentFullUrl(url);
                getView().download(url);
                // Pushes the pending view actions to the client inside the loop, once per file.
                getView().sendFormAction(getView());
            } finally {
                dataExporter.close();
            }
        }
        ImportOperationLog.getInstance().createAppLog(billFormId, new MultiLangEnumBridge("下载", "DownLoadEntryTemplatePlugin_0", "bos-import"), new MultiLangEnumBridge("单据体导入模板下载成功", "DownLoadEntryTemplatePlugin_1", "bos-import"));
    }

    /**
     * Builds "<entity display name>_<template name>", or uses a localized no-name placeholder when
     * the template record is missing. Listed punctuation is removed in every language and spaces
     * only for zh_CN and zh_TW, e.g. "Sales Order_My tpl!" becomes "SalesOrder_Mytpl" in Chinese
     * and "Sales Order_My tpl" otherwise.
     */
    private String createFileName(MainEntityType mainEntityType, Long templateId){
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importentry_template");

        String fileName = mainEntityType.getDisplayName().getLocaleValue() + "_";
        if(templateData != null){
            fileName += templateData.get(FIELD_NAME);
        } else {
            fileName += ResManager.loadKDString("无模板名称", "ImportTemplatePlugin_24", "bos-import");
        }
        if (RequestContext.get().getLang() == Lang.zh_CN || RequestContext.get().getLang() == Lang.zh_TW) {
            fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("");
        } else {
            fileName = FileNamePattern.matcher(fileName).replaceAll("");
        }
        return fileName;
    }

    /**
     * Reads max.download.template.count from the system properties; an absent value gives 20, and
     * non-numeric text such as "abc" is logged and also gives 20.
     */
    private int getMaxDownloadTemplateCountProperty(){
        try {
            return Integer.parseInt(System.getProperty("max.download.template.count", "20"));
        } catch (NumberFormatException e){
            log.warn(e);
            return 20;
        }
    }
}
