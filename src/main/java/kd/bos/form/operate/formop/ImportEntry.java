/*
 * Starts an entry import on an open bill: list views and bills without any entry are refused,
 * operation context is stored in the page cache, and a modal "bos_importentry_start" form is
 * opened with that context passed as custom parameters. invokeOperation must fill the page cache
 * before createShowParameter runs, because createShowParameter reads the same cache keys back.
 * confirmCallBack reopens the form after a Yes on the "confirm_import" prompt. closedCallBack
 * refreshes a view when the modal closes.
 */
package kd.bos.form.operate.formop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.operation.ImportEntryParameter;
import kd.bos.mvc.form.FormController;
import kd.bos.svc.util.imp.ImportCommonUtil;

/**
 * @doc 单据体导入
 */

public class ImportEntry extends DefaultDynamicFormOperate implements ICloseCallBack, IConfirmCallBack {

	private static final Log log = LogFactory.getLog(ImportEntry.class);
	
	/**
	 * Callback id that a confirmation box must carry for confirmCallBack to reopen the import
	 * form.
	 */
	private static final String CONFIRM_IMPORT = "confirm_import";
	private static final String OPERATEKEY = "OperateKey";
	private static final String TOPPAGEID = "topPageId";
	private static final String PERMISSIONITEMID = "PermissionItemId";
	private static final String REALPERMISSIONENTITYID = "RealPermissionEntityId";
	private static final String OPERATENAME = "OperateName";
	/**
	 * Cache key for the bill id from ImportCommonUtil.getBillId; the value is forwarded to the
	 * start form under the same name.
	 */
	private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";
	/**
	 * 是否按单据体隔离, 默认false
	 */
	private static final String SEGREGATED_ENTRY = "segregatedEntry";
	/**
	 * 是否触发插件, 默认false
	 */
	private static final String FIRE_PLUGIN = "firePlugin";
	/**
	 * 按单据体隔离, 传递的目标单据体标识
	 */
	private static final String ENTRY_KEY = "entryKey";
	/**
	 * 操作参数中的按单据体隔离标识
	 */
	private static final String SEGREGATED = "segregated";
	
	/**
	 * Only bill views run the permission check. A null mainOrgId is passed as 0L, and the method
	 * returns 1 whatever doPermission does.
	 */
	protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {

        if (getView() instanceof IBillView) {
            doPermission(result, getPermissionItemId(), mainOrgId != null ? mainOrgId : 0L);
        }
        return 1;
    }
	
	/**
	 * Always false, so the operation asks for no selected rows.
	 */
	public boolean needSelectData() {
        return false;
    }
	
	public OperationResult invokeOperation() {
		// Every path returns null, so the user sees the outcome only as a notification or the
		// opened form.
		if (!(getView() instanceof IBillView)) {
			getView().showErrorNotification(ResManager.loadKDString("列表不支持该操作。", "ImportTemplatePlugin_25", "bos-import", new Object[0]));
            return null;
        }
		Map<String, EntityType> allEntities = getView().getModel().getDataEntityType().getAllEntities();
		// Any entity that is an EntryType counts; a bill with header fields only stops here.
		Optional<EntityType> anyEntry = allEntities.values().stream().filter(i->(i instanceof EntryType)).findAny();
		if (!anyEntry.isPresent()) {
			getView().showErrorNotification(ResManager.loadKDString("当前单据不存在单据体，不支持单据体导入。",
					"ImportTemplatePlugin_29", "bos-import", new Object[0]));
            return null;
		}
		// These writes must come before createShowParameter, which copies the cached values into
		// the start form's parameters.
		IFormView view = getView();
        view.getPageCache().put(OPERATEKEY, getOperateKey());
        view.getPageCache().put(TOPPAGEID, getView().getPageId());
        view.getPageCache().put(PERMISSIONITEMID, getPermissionItemId());
        view.getPageCache().put(REALPERMISSIONENTITYID, getRealPermissionEntityId());
        view.getPageCache().put(OPERATENAME, getOperateName().toString());
        view.getPageCache().put(CACHE_KEY_CUR_BILL_FORM_ID,
                ImportCommonUtil.getBillId(getView()));
        
        FormShowParameter showParameter = createShowParameter();
        // In segregated mode the entry key must name an entity of this bill. For example, an
        // entryId of "entryentity" that allEntities lacks gives the error, and no form opens.
        if ((boolean)showParameter.getCustomParam(SEGREGATED_ENTRY) && 
        		(showParameter.getCustomParam(ENTRY_KEY) == null || !allEntities.containsKey((String)showParameter.getCustomParam(ENTRY_KEY)))) {
        	getView().showErrorNotification(ResManager.loadKDString("单据体导入配置有误：“按单据体隔离”参数未选择目标单据体。",
					"ImportTemplatePlugin_105", "bos-import", new Object[0]));
        	return null;
        }
        getView().showForm(showParameter);
        return null;
	}
	
	protected FormShowParameter createShowParameter() {
    	FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importentry_start");
        // 操作参数
        Map<String, Object> parameter = getParameter();
        // 默认不隔离
        showParameter.setCustomParam(FIRE_PLUGIN, false);
        showParameter.setCustomParam(SEGREGATED_ENTRY, false);
        if (parameter != null && !parameter.isEmpty()) {
        	// putIfAbsent changes the map that getParameter returned, so the boolean cast on
        	// "segregated" below does not meet null for an absent key.
        	parameter.putIfAbsent(SEGREGATED_ENTRY, false);
        	parameter.putIfAbsent(FIRE_PLUGIN, false);
        	parameter.putIfAbsent(SEGREGATED, false);
        	// All operation parameters are copied first, and the lines below then overwrite
        	// FIRE_PLUGIN and SEGREGATED_ENTRY.
        	showParameter.setCustomParams(parameter);
        	showParameter.setCustomParam(FIRE_PLUGIN, parameter.get(FIRE_PLUGIN));
        	Object settingParameter = parameter.get("parameter");
        	// A JSON "parameter" string overrides the plain flag. For example, firePlugin false
        	// with isFirePlugin true in the JSON gives true.
        	if (StringUtils.isNotBlank(settingParameter)) {
        		ImportEntryParameter importEntryParameter = SerializationUtils.fromJsonString((String)settingParameter, ImportEntryParameter.class);
        		showParameter.setCustomParam(FIRE_PLUGIN, importEntryParameter.isFirePlugin());
        	}
        	// SEGREGATED_ENTRY takes its value from "segregated", replacing any segregatedEntry
        	// copied above.
        	showParameter.setCustomParam(SEGREGATED_ENTRY, parameter.get(SEGREGATED));
        	// The entry key is passed only when segregation is on and entryId is present and not
        	// blank. Otherwise ENTRY_KEY stays unset and invokeOperation rejects segregated mode.
        	if ((boolean)parameter.get(SEGREGATED) && parameter.containsKey("entryId") && StringUtils.isNotBlank(getEntryKey())) {
        		showParameter.setCustomParam(ENTRY_KEY, getEntryKey());
        	}
        }
        String billFormId = null;
		String listName = null;
		
		IFormView view = getView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		billFormId = view.getEntityId();
		String caption = formShowParameter.getCaption();
		if(StringUtils.isNotBlank(caption)) { //如果caption的值已经被承载（界面插件中修改如: getview().getFormShowParameter().setCaption("标题"), 直接取此值)
			listName = caption;
		}else {
			// Without a form config, the list name is the empty string.
			listName = formShowParameter.getFormConfig() != null ? formShowParameter.getFormConfig().getCaption().toString() : "";
		}
		showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
		showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
		showParameter.setCustomParam("BillFormId", billFormId);
		showParameter.setCustomParam("ListName", listName);
		
		// When called from confirmCallBack, these are whatever values the page cache holds at that
		// moment.
		showParameter.setCustomParam(OPERATEKEY, getView().getPageCache().get(OPERATEKEY));
		showParameter.setCustomParam(TOPPAGEID, getView().getPageCache().get(TOPPAGEID));
		showParameter.setCustomParam(PERMISSIONITEMID, getView().getPageCache().get(PERMISSIONITEMID));
		showParameter.setCustomParam(REALPERMISSIONENTITYID, getView().getPageCache().get(REALPERMISSIONENTITYID));
		showParameter.setCustomParam(CACHE_KEY_CUR_BILL_FORM_ID, getView().getPageCache().get(CACHE_KEY_CUR_BILL_FORM_ID));
		// 单据体导入类型是否可见
		String importEntryTypeVisible = getView().getPageCache().get("ImportEntryTypeVisible");
		if (StringUtils.isNotBlank(importEntryTypeVisible)) {
			showParameter.setCustomParam("ImportEntryTypeVisible", importEntryTypeVisible);
		}
		
		String deleteComboList = getView().getPageCache().get("DeleteComboList");
		if (StringUtils.isNotBlank(deleteComboList)) {
			showParameter.setCustomParam("DeleteComboList", deleteComboList);
		}
		
		// The callback points at this class with id "listoperation"; closedCallBack does not check
		// the id.
		CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
		showParameter.setCloseCallBack(closeCallBack);
		
		// 传递主组织
		List<Long> mainOrgIds = null;
		// At most one org is sent. For example, mainOrgId 100 becomes "[100]".
		if (mainOrgId != null) {
			mainOrgIds = new ArrayList<>();
			mainOrgIds.add(mainOrgId);
		}
		if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
			showParameter.setCustomParam("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
		}
		showParameter.setCustomParam("OperateName", getView().getPageCache().get(OPERATENAME));
		// The start form opens modally.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		return showParameter;
	}
	
	/**
	 * @描述: 获取待导入的目标单据体标识
	 * @返回: String 返回类型
	 */
	private String getEntryKey() {
		// This assumes getParameter is not null; it is called only after createShowParameter has
		// checked that the map is non-null and non-empty.
		return (String) getParameter().get("entryId");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Both the id and a Yes answer are required; any other answer or id does nothing.
		if(CONFIRM_IMPORT.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
			FormShowParameter showParameter = createShowParameter();
			getView().showForm(showParameter);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The event source is cast to FormController, and its view is refreshed.
		Object controller = closedCallBackEvent.getSource();
		IFormView view = ((FormController) controller).getView();
		view.updateView();
	}
}
