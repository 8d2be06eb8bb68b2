/*
 * Drives the first page of a multi-target import wizard, where the user picks target entities and
 * uploads a data file, either directly or from a saved scheme. Form events decide how the page is
 * set up: opening from an entity sets the target field, while opening from the scheme list loads
 * the scheme's targets and file. Choosing a scheme on the page does the same. State is shared
 * through page-cache keys such as the chosen scheme id, the auto-match flag and the upload
 * percentage, which later steps read. The Next button is checked twice: once for a selected target
 * and an attachment, and once for whether the uploaded file still exists in storage.
 */
package kd.bos.mulimport.stepplugin;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadResultEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.schemeplugin.model.SchemeOpenTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.MapUtils;

public class MulImportStepOnePlugin extends MulImportStepBasePlugin implements ICloseCallBack, BeforeAttachmentUploadListener, AttachmentResultListener, ProgresssListener
{

	/**
	 * Used only to record upload-progress and attachment failures; those errors are logged and not
	 * shown to the user.
	 */
	private static final Log log = LogFactory.getLog(MulImportStepOnePlugin.class);

	private static final String UPLOAD_PANEL = "attachmentpanelap";

	/**
	 * Public so other steps can read the scheme file's full URL, which setAttachmentByScheme
	 * stores and downloadSchemeFile sends to the client.
	 */
	public static final String CACHE_KEY_MUL_SCHEME_FILE_PATH = "mul_scheme_file_path";

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt)
	{
		String key = evt.getItemKey();
		// Only Next on the first tab is checked; every other item and tab passes through
		// untouched.
		if (!StringUtils.equals("baritenext", key))
		{
			return;
		}
		Tab tab = this.getView().getControl(KEY_GUIDE_TAB);
		String currentTab = tab.getCurrentTab();
		if (!StringUtils.equals(TAB_FIRST, currentTab))
		{
			return;
		}

		Object importEntity = this.getModel().getValue("mulbasedatafield");
		AttachmentPanel uploadPanel = this.getControl(UPLOAD_PANEL);
		List<Map<String, Object>> attachData = uploadPanel.getAttachmentData();
		// Both a target entity and at least one attachment are required; missing either cancels
		// navigation and marks wizard step 0 as errored.
		if (ObjectUtils.isEmpty(importEntity) || CollectionUtils.isEmpty(attachData))
		{
			this.showMessage(importEntity, attachData);
			evt.setCancel(true);
			this.setWizardStatus(0, "error");
		}
		else
		{
			this.setWizardStatus(0, "finish");
			// Step 1 gets an empty status so that any earlier error mark on it is cleared.
			this.setWizardStatus(1, "");
		}

	}

	/**
	 * 基础资料、模板文件提示
	 */
	private void showMessage(Object importEntity, List<Map<String, Object>> attachmentInfo)
	{
		// Messages are checked from the most general case to the narrowest, so only one
		// notification is ever shown per click.
		if (ObjectUtils.isEmpty(importEntity) && CollectionUtils.isEmpty(attachmentInfo))
		{
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择需导入数据的业务单据或者基础资料，并上传需要导入的数据。", "MulImportStepPlugin_3", "bos-import",
							new Object[] {}));
			return;
		}
		if (CollectionUtils.isEmpty(attachmentInfo))
		{
			// A non-blank "UploadingAtt" plus page id entry means an upload is still in progress,
			// so the user is told to wait rather than to upload.
			String cacheKey = "UploadingAtt" + this.getView().getPageId();
			IPageCache cache = this.getView().getService(IPageCache.class);
			if (StringUtils.isBlank(cache.get(cacheKey)))
			{
				this.getView().showErrorNotification(
						ResManager.loadKDString("请上传需要导入的数据。", "MulImportStepPlugin_2", "bos-import",
								new Object[] {}));
				return;
			}
			this.getView().showErrorNotification(
					ResManager.loadKDString("请等候文件上传完成。", "MulImportStepPlugin_4", "bos-import",
							new Object[] {}));
			return;
		}
		if (ObjectUtils.isEmpty(importEntity))
		{
			this.getView().showErrorNotification(
					ResManager.loadKDString("“将数据导入到”参数未填，请选择需导入数据的业务单据或者基础资料",
							"MulImportStepPlugin_1", "bos-import",
							new Object[] {}));
		}
	}

	@Override
	public void click(EventObject evt)
	{
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// The tips panel and its close button are shown and hidden together, always in the
		// opposite state to the open button.
		if ("opentips".equals(key))
		{
			this.getView().setVisible(Boolean.TRUE, new String[] {
					"tipscontent",
					"closetips"
			});
			this.getView().setVisible(Boolean.FALSE, new String[] { "opentips" });
		}
		else if ("closetips".equals(key))
		{
			this.getView().setVisible(Boolean.FALSE, new String[] {
					"tipscontent",
					"closetips"
			});
			this.getView().setVisible(Boolean.TRUE, new String[] { "opentips" });
		}
		else if ("downloadschemefile".equals(key) || "schemeoldfile".equals(key))
		{
			this.downloadSchemeFile();
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt)
	{
		String key = evt.getItemKey();
		if ("baritecancel".equals(key))
		{
			this.getView().close();
			// The view is closed first and the uploaded file is deleted afterwards.
			this.deleteFile();
		}
		else if ("baritenext".equals(key))
		{
			String currentTab = this.getCurrentTab();
			// 第一步验证上传文件是否存在，如果不存在，提示用户重新上传文件
			if (StringUtils.equals(currentTab, TAB_FIRST))
			{
				try
				{
					// The cached path is URL-encoded, so it is decoded as UTF-8 before the storage
					// existence check.
					String path = this.getView().getPageCache().get(CACHE_KEY_FILE_PATH);
					if (StringUtils.isNotBlank(path))
					{
						if (!FileServiceFactory.getAttachmentFileService().exists(URLDecoder.decode(path, "utf-8")))
						{
							this.getView().showTipNotification(
									String.format(
											ResManager.loadKDString("文件已不存在，请重新上传文件",
													"MulImportSchemePlugin_8", "bos-import", new Object[] {})));
							// Returning here keeps the wizard on step one so the user can upload
							// the file again.
							return;
						}
					}
				}
				catch (Exception e)
				{
					// Any failure during decoding or the existence check is rethrown as a
					// storage-file-not-exist error that carries the original message.
					throw new KDException(BosErrorCode.storageFileNotExist, new Object[] { e.getMessage() });
				}
			}

			this.next();
		}
	}

	private void downloadSchemeFile()
	{
		String path = this.getView().getPageCache().get(CACHE_KEY_MUL_SCHEME_FILE_PATH);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// If no scheme has been chosen, the cache entry is absent and the download action receives
		// that missing path.
		proxy.addAction("download", path);
	}

	@Override
	public void afterRemove(UploadEvent evt)
	{
		// Removing the attachment also deletes the stored file; afterwards the import-related page
		// cache is cleared.
		this.deleteFile();

		//保留方案ID
		String id = this.getView().getPageCache().get("mul_import_choose_scheme_id");
		this.clearPageCache("mul_import");
		if (StringUtils.isNotBlank(id))
		{
			this.getView().getPageCache().put("mul_import_choose_scheme_id", id);
		}
		Map<String, Object> schemeParam = (Map<String, Object>) this.getView().getFormShowParameter()
				.getCustomParam("schemeParam");
		if (MapUtils.isNotEmpty(schemeParam))
		{
			// The reupload flag tells later steps that the scheme's original file was replaced.
			this.getView().getPageCache().put("mul_import_scheme_reupload", "1");
			//新建方案时不让改变自动匹配值
			if (StringUtils.isBlank(schemeParam.get("newScheme")))
			{
				//修改上传后打开该列，允许自动匹配
				this.getView().setVisible(true, "schemeoldfile");
				// Only when editing an existing scheme is the old-file link shown and
				// auto-matching enabled again for the new upload.
				this.getView().getPageCache().put("all_mul_import_auto_match", "1");
			}

		}
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
		// Controls that belong to later steps, or that need a chosen scheme or a running upload,
		// start hidden.
		this.getView().setVisible(false, new String[] { "bariteimport", "savescheme1", "bariteprev", "savescheme2",
				"progressflex", "downloadschemefile", "opentips", "schemeoldfile" });

		String openFormId = (String) this.getView().getFormShowParameter().getCustomParam("currentFormId");
		this.getView().getPageCache().put("mul_import_choose_scheme",
				String.valueOf(SchemeOpenTypeEnum.NOT_CHOOSE.getType()));
		// Auto-matching defaults to on ("1"); it is switched off only when a saved scheme supplies
		// the mappings.
		this.getView().getPageCache().put("all_mul_import_auto_match", "1");

		if (StringUtils.isNotBlank(openFormId))
		{
			//打开方式：基础资料或单据打开
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
					"bos_entityobject", "id",
					new QFilter[] { new QFilter("number", "=", openFormId) });
			// When the caller's form id is not found as an entity object, the target field is left
			// empty.
			if (null != dynamicObject)
			{
				String id = dynamicObject.getPkValue().toString();
				Set<String> hasPermEntity = getHasImportPermEntity();
				// A null permission set places no restriction, so the entity is preselected;
				// otherwise its id must be in the set.
				if (null == hasPermEntity || hasPermEntity.contains(id))
				{
					this.getModel().setValue("mulbasedatafield", new String[] { id });
				}
			}
		}
		else
		{
			//打开方式：方案列表打开
			Map<String, Object> schemeParam = (Map<String, Object>) this.getView().getFormShowParameter()
					.getCustomParam("schemeParam");
			if (MapUtils.isNotEmpty(schemeParam))
			{
				Wizard wizard = this.getView().getControl(KEY_WIZARD);
				List<StepsOption> stepsOptions = wizard.getStepsOptions();
				// Step index 3, the fourth wizard step, is renamed to "save scheme"; this assumes
				// the wizard has at least four steps.
				stepsOptions.get(3).getTitle()
						.setLocaleValue(ResManager.loadKDString("保存方案", "MulImportSchemePlugin_2", "bos-import",
								new Object[] {}));
				wizard.setWizardStepsOptions(stepsOptions);

				this.getView().setVisible(false, new String[] { "choosescheme" });
				this.getView().getPageCache().put("mul_import_from_scheme", "1");

				// A blank "newScheme" means an existing scheme is being edited, so its targets are
				// fixed and its file is loaded; a new scheme keeps the page editable.
				if (StringUtils.isBlank(schemeParam.get("newScheme")))
				{
					//从方案列表打开且非新增方案：数据导入到字段不可编辑
					this.getView().setEnable(Boolean.FALSE, "mulbasedatafield");
					this.getView().setVisible(false, "flexpanelap21");

					// Auto-matching is turned off because the existing scheme already carries its
					// field mappings.
					this.getView().getPageCache().put("all_mul_import_auto_match", "0");

					Object id = schemeParam.get("id");
					this.setFirstPageByChooseScheme(id);
				}
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent)
	{
		String tabKey = tabSelectEvent.getTabKey();
		// Returning to the first tab restores its button set: only Cancel and Next are visible.
		if (TAB_FIRST.equals(tabKey))
		{
			this.getView().setVisible(false, "bariteimport");
			this.getView().setVisible(false, "savescheme1");
			this.getView().setVisible(false, "bariteprev");
			this.getView().setVisible(false, "savescheme2");
			this.getView().setVisible(true, "baritecancel");
			this.getView().setVisible(true, "baritenext");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{

		String changedName = e.getProperty().getName();
		// Only the first entry of the change set is read; any further rows in the same event are
		// ignored.
		ChangeData changeData = e.getChangeSet()[0];
		Object oldValue = changeData.getOldValue();
		Object newValue = changeData.getNewValue();

		// 判断目标单据的选择是否有变化，若有变化则清空设置标记
		if ("mulbasedatafield".equals(changedName))
		{
			if (oldValue instanceof MulBasedataDynamicObjectCollection
					&& newValue instanceof MulBasedataDynamicObjectCollection)
			{
				MulBasedataDynamicObjectCollection oldValueCol = (MulBasedataDynamicObjectCollection) oldValue;
				MulBasedataDynamicObjectCollection newValueCol = (MulBasedataDynamicObjectCollection) newValue;
				List<String> oldIdList = getMulBaseDataIdList(oldValueCol);
				List<String> newIdList = getMulBaseDataIdList(newValueCol);

				// The comparison depends on order, so the same targets in a different order also
				// clear the set flag; for example [A,B] against [B,A] clears it.
				if (!oldIdList.equals(newIdList))
				{
					this.getView().getPageCache().put("mul_import_set_flag", "");
				}

				// 从方案打开时，修改导入范围需标记方案重置
				if (null != this.getView().getFormShowParameter().getCustomParam("schemeParam"))
				{
					this.getView().getPageCache().put("mul_import_scheme_reset", "1");
				}

			}
		}
		else if ("choosescheme".equals(changedName))
		{
			this.getView().getPageCache()
					.put("schemeOpenType", String.valueOf(SchemeOpenTypeEnum.CHOOSE.getType()));
			if (newValue instanceof DynamicObject)
			{
				this.getView().getPageCache().put("all_mul_import_auto_match", "0");
				this.getView().setVisible(true, "downloadschemefile");

				this.getView().getPageCache().put("mul_import_choose_scheme",
						String.valueOf(SchemeOpenTypeEnum.CHOOSE.getType()));
				DynamicObject schemeInfo = (DynamicObject) newValue;
				Object id = schemeInfo.getPkValue();
				// The previous attachment and its stored file are removed before the scheme's
				// targets are applied, so a failed permission check still leaves the panel empty.
				this.removeOldFile();//移除老文件
				this.getView().getPageCache().put("mul_import_choose_scheme_id",
						id.toString());

				boolean right = this.setEntityByScheme(id, false);
				if (!right)
				{
					// Clearing the scheme inside beginInit/endInit makes the reset part of
					// initialisation rather than a user edit.
					this.getModel().beginInit();
					this.getModel().setValue("choosescheme", null);
					this.getModel().endInit();
					return;
				}

				// Passing false stores only the download URL; the scheme file is not bound to the
				// panel here, so the user still uploads data.
				this.setAttachmentByScheme(id, false);

				this.getView().updateView(UPLOAD_PANEL);
				this.getView().setEnable(Boolean.FALSE, "mulbasedatafield");
			}
			// Clearing the scheme undoes its effects: auto-matching is switched back on and the
			// target field becomes editable again.
			if (newValue == null)
			{
				this.getView().getPageCache().remove("mul_import_choose_scheme_id");
				this.getView().getPageCache().put("all_mul_import_auto_match", "1");
				this.getView().setVisible(false, "downloadschemefile");

				// 清空数据导入到字段并恢复可编辑
				this.getModel().setValue("mulbasedatafield", null);
				this.getView().setEnable(Boolean.TRUE, "mulbasedatafield");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	{
	}

	@Override
	public void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt)
	{
		List<Map<String, Object>> sourceAttachments = evt.getSourceAttachments();
		if (CollectionUtils.isEmpty(sourceAttachments))
		{
			return;
		}
		// Only the first source attachment is checked; its "size" entry is parsed as a number of
		// bytes.
		Map<String, Object> attachMap = sourceAttachments.get(0);
		long size = Long.parseLong(String.valueOf(attachMap.get("size")));
		// The limit is 30 × 1024 × 1024 = 31,457,280 bytes; a larger file gets a tip and the
		// progress bar is not started.
		if (size > 30 * 1024 * 1024L)
		{
			String name = String.valueOf(attachMap.get("name"));
			this.getView().showTipNotification(
				String.format(ResManager.loadKDString("%s文件大小超过30M。", "BOS_IMPORT_35","bos-import", new Object[0]), name));
			return;
		}
		this.setProgressColor("#5582F3");
		this.getView().setVisible(true, "progressflex");
		this.getView().setVisible(true, "percentflex");
		this.getView().setVisible(false, "success_vectorap");
		ProgressBar progress = this.getControl("progressbarap");
		// The bar reports to this plugin's onProgress, which advances the simulated percentage.
		progress.addProgressListener(this);
		try
		{
			// Progress state is reset before starting, so a previous upload's percentage does not
			// carry over.
			this.removeProgressStatus();
			progress.start();
		}
		catch (Exception ex)
		{
			log.error(ex);
		}
	}

	@Override
	public void uploadResult(UploadResultEvent evt)
	{
		List<Map<String, Object>> attachResultInfo = evt.getAttachResultInfo();
		if (CollectionUtils.isEmpty(attachResultInfo))
		{
			return;
		}
		String status = String.valueOf(attachResultInfo.get(0).get("status"));
		// A successful upload leaves the bar running; onProgress finishes it once the uploading
		// marker is gone.
		if (StringUtils.equals("success", status))
		{
			return;
		}
		this.getView().setVisible(false, new String[] { "progressflex" });
		this.removeProgressStatus();
	}

	@Override
	public void remove(UploadEvent evt)
	{
		this.getView().setVisible(false, new String[] { "progressflex" });
		this.removeProgressStatus();
	}

	private void removeProgressStatus()
	{
		ProgressBar progress = this.getControl("progressbarap");
		// Resets the bar, its label and the cached percentage together so that all three stay
		// consistent.
		progress.setPercent(0);
		progress.stop();
		this.<Label>getControl("percentlabel").setText("0");
		String percentCacheKey = "uploadingpercent" + this.getView().getPageId();
		this.getPageCache().remove(percentCacheKey);
	}

	@Override
	public void onProgress(ProgressEvent evt)
	{

		String cacheKey = "UploadingAtt" + this.getView().getPageId();
		// A blank uploading marker means the upload has ended, so the bar is finished instead of
		// advanced.
		if (StringUtils.isBlank(this.getPageCache().get(cacheKey)))
		{
			finishImporting(evt);
			return;
		}
		String percentCacheKey = "uploadingpercent" + this.getView().getPageId();
		String percentStr = this.getPageCache().get(percentCacheKey);
		if (StringUtils.isBlank(percentStr))
		{
			percentStr = "0";
		}
		// The percentage is kept in the page cache between ticks and advances by 25 per tick:
		// 0→25→50→75, then 100 exceeds 99 and control passes to continueImporting.
		int percent = Integer.parseInt(percentStr);
		if (percent > 99)
		{
			continueImporting(evt);
			return;
		}
		// The check is repeated after adding 25 so the bar never shows a value above 99.
		percent += 25;
		if (percent > 99)
		{
			continueImporting(evt);
			return;
		}
		evt.setProgress(percent);
		this.<Label>getControl("percentlabel").setText(String.valueOf(percent));
		this.getPageCache().put(percentCacheKey, String.valueOf(percent));

	}

	private List<String> getMulBaseDataIdList(MulBasedataDynamicObjectCollection dynamicObjects)
	{
		List<String> idList = new ArrayList<>();
		for (DynamicObject dynamicObject : dynamicObjects)
		{
			// Each row of the multi-value field holds the referenced entity under "fbasedataid";
			// its primary key is used in row order.
			DynamicObject baseData = dynamicObject.getDynamicObject("fbasedataid");
			idList.add(baseData.getPkValue().toString());
		}
		return idList;
	}

	private void bindAttachment(String path, long fileSize, String fileName)
	{
		try
		{
			AttachmentPanel panel = this.getControl(UPLOAD_PANEL);
			Map<String, Object> bindingParam = new HashMap<>();
			bindingParam.put("path", path);
			// The panel needs the download and preview URLs, both derived from the stored path,
			// along with "success" status and a new uid to show the file as already uploaded.
			bindingParam.put("url", UrlService.getAttachmentDownloadUrl(path));
			bindingParam.put("previewurl", UrlService.getAttachmentPreviewUrl(path));
			bindingParam.put("name", fileName);
			bindingParam.put("size", fileSize);
			bindingParam.put("status", "success");
			bindingParam.put("uid", AttachmentServiceHelper.generateUid());
			List<Map<String, Object>> attachList = Collections.singletonList(bindingParam);
			panel.upload(attachList);
		}
		catch (Exception e)
		{
			// A failure is only logged, so the page stays open without the scheme file attached.
			log.error("mul import scheme bindAttachment failed:", e);
		}
	}

	protected void setWizardStatus(int step, String status)
	{
		Wizard wizard = this.getControl(KEY_WIZARD);
		Map<String, Object> currentStepMap = new HashMap<>();
		// Steps are counted from 0; the status string ("error", "finish" or empty) controls how
		// the step is drawn.
		currentStepMap.put("currentStep", step);
		currentStepMap.put("currentStatus", status);
		wizard.setWizardCurrentStep(currentStepMap);
	}

	private void setFirstPageByChooseScheme(Object id)
	{
		IPageCache pageCache = this.getView().getPageCache();
		boolean setEntityResult = this.setEntityByScheme(id, true);
		if (!setEntityResult)
		{
			// On a permission failure the view has already been closed, so nothing more is loaded.
			return;
		}
		this.setAttachmentByScheme(id, true);
		// The save flag marks that the page was filled from an existing scheme.
		pageCache.put("mul_import_scheme_save", "1");
	}

	private boolean setEntityByScheme(Object id, boolean isFromList)
	{
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingleFromCache(id, "bos_multi_import_scheme");
		DynamicObjectCollection importDynCol = dynamicObject.getDynamicObjectCollection("mulbasedatafield");
		String[] importDynIds = new String[importDynCol.size()];
		//判断选用的方案是否有该目标单据的导入权限
		Set<String> hasPermEntity = getHasImportPermEntity();
		for (int i = 0; i < importDynCol.size(); i++)
		{
			DynamicObject importDyn = importDynCol.get(i);
			String baseDataId = importDyn.getString("fbasedataid_id");
			// The first target the user cannot import into rejects the whole scheme, and the
			// target field is left unchanged; a null set allows all targets.
			if (null != hasPermEntity && !hasPermEntity.contains(baseDataId))
			{
				this.showListErrorNotification(isFromList,
						ResManager.loadKDString("无该方案的目标导入单据的导入权限，请重新选择方案或新增导入权限。",
								"MulImportStepPlugin_39", "bos-import",
								new Object[] {}));
				return false;
			}
			importDynIds[i] = importDyn.getString("fbasedataid_id");
		}
		this.getModel().setValue("mulbasedatafield", importDynIds);
		return true;
	}

	private void showListErrorNotification(boolean isFromList, String notification)
	{
		if (isFromList)
		{
			// From the scheme list, the error is shown on the parent view, sent to the client, and
			// then this page closes.
			IFormView parentView = this.getView().getParentView();
			parentView.showErrorNotification(notification);
			this.getView().sendFormAction(parentView);
			this.getView().close();
		}
		else
		{
			this.getView().showErrorNotification(notification);
		}
	}

	private void setAttachmentByScheme(Object id, boolean isFromList)
	{
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingleFromCache(id, "bos_multi_import_scheme");
		String path = dynamicObject.getString("filepath");
		// Only opening from the list binds the scheme's file to the panel; choosing a scheme on
		// the page does not bind it.
		if (isFromList)
		{
			String fileName = dynamicObject.getString("filename");

			this.bindAttachment(path, dynamicObject.getLong("filesize"), fileName);
		}
		//主要用来下载文件
		this.getView().getPageCache().put(CACHE_KEY_MUL_SCHEME_FILE_PATH, UrlService.getAttachmentFullUrl(path));
	}

	private void removeOldFile()
	{
		try
		{
			//移除老文件
			AttachmentPanel panel = this.getControl(UPLOAD_PANEL);
			List<Map<String, Object>> attachmentDataList = panel.getAttachmentData();
			for (Map<String, Object> attachmentData : attachmentDataList)
			{
				// Each attachment is removed from the panel, then the stored file is deleted and
				// the panel is refreshed; failures are logged and not rethrown.
				panel.remove(attachmentData);
			}
			this.deleteFile();
			this.getView().updateView(UPLOAD_PANEL);
		}
		catch (Exception e)
		{
			log.error("old file remove failed:", e);
		}
	}

}
