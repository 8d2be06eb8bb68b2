/*
 * Turns the rows of a multi-sheet XLSX import file into DynamicObject data according to the
 * context's mapping rules, and tracks per-row success and error state in MulEntityImportResult
 * objects held by the context. convert walks the head rules and reads each head sheet in batches
 * of batchSize rows. After every batch, the linked child and grandchild sheets are read, and only
 * rows whose parent contact value belongs to that batch are kept. Head data that stayed successful
 * is queued in the context and handed to MulImportSaveService. Failures spread both ways: a failed
 * head fails its descendants, and a failed child or grandchild row fails the parent rows with its
 * contact value.
 */
package kd.bos.mulimport.resolve.service;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.cache.selector.SimpleReadCacheSelector;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.metadata.Cell;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.read.metadata.holder.ReadRowHolder;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.impt.service.MulImportSaveService;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.convert.MulImportPropConvert;
import kd.bos.mulimport.resolve.convert.MulImportPropConvertFactory;
import kd.bos.mulimport.resolve.model.MulImportConvertData;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportFile;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;
import kd.bos.mulimport.resolve.utils.MulImportConvertUtils;
import kd.bos.mulimport.result.model.MulCovertRow;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;

public class MulImportConvertService extends AbstractImportResolveService {

	private static final Log log = LogFactory.getLog(MulImportConvertService.class);

	/**
	 * 按实体编码缓存空白数据包
	 */
	private Map<String, DynamicObject> blankDataEntity = new HashMap<>();

	private MulImportSaveService saveService = new MulImportSaveService();

	private static final String BOS_IMPORT = "bos-import";

	/**
	 * Rows per head batch. The query-value slice in buildHeadQFilter and reBuildBillQueryValue
	 * uses its own literal 3000, so each head batch loads one slice of update data of the same
	 * size.
	 */
	private final int batchSize = 3000;

	/**
	 * With isInit true, a result entry is created for every mapping rule before any conversion.
	 * getEntityImportResult lookups made during conversion rely on those entries.
	 */
	public MulImportConvertService(MulImportContext context, boolean isInit) {
		super(context);
		if (isInit) {
			initEntityResultInfo();
		}
	}

	/**
	 * 按批次解析头表sheet，并根据数据映射进行数据转换
	 */
	private void resolveXlsxForCovert(MulImportDataMappingRule rule, Map<String, Integer> childAndSubRuleStartRowMap) {
		// Example: a start row of 1 gives a first batch end of 3001, so rows 1 to 3000 form the
		// first batch. batchReadHead recomputes the batch start as the end minus batchSize.
		int startRow = rule.getStartRow();
		int currentBatch = startRow + batchSize;
		MainEntityType entityType = (MainEntityType) rule.getEntityType();
		// The span closes only after reading has finished, including every nested later batch. A
		// batch-end ExcelAnalysisException that escapes is the expected stop signal and is
		// ignored.
		try (EntityTraceSpan entityTraceSpan = EntityTracer.create(this.getClass().getSimpleName(), "resolveXlsxForCovert")) {
			batchReadHead(entityType, rule, new Ref(currentBatch), childAndSubRuleStartRowMap);
		} catch (ExcelAnalysisException e) {
			// 批次结束的中断异常无需处理
		}
	}

	/**
	 * Reads one head batch and, through onException, chains to the next one. Each call reopens the
	 * file and streams the sheet from its first data row. Rows before the batch start are passed
	 * over, and rows in [start, end) are converted. The first row at the batch end throws the
	 * batch-end exception. onException then finishes this batch and calls batchReadHead again with
	 * the end moved on by batchSize. Later batches therefore run nested inside the earlier
	 * reader's exception handling, before that reader stops.
	 */
	private void batchReadHead(MainEntityType entityType, MulImportDataMappingRule rule, Ref refBatchIndex, Map<String, Integer> childAndSubRuleStartRowMap) {
		Integer contactIndex = rule.getContactFieldCol();
		Ref refIsFinish = new Ref(Boolean.FALSE);
		List<MulImportDataMappingRule> contactSheets = rule.getContactRules();
		String mainEntityNumber = rule.getMainEntityNumber();
		String currentUniqueEntityKey = rule.getCurrentUniqueEntityKey();
		// Example: a refBatchIndex of 6001 gives a startRow of 3001, which is the second batch.
		int startRow = refBatchIndex.getValue() - batchSize;
		// A one-element array lets the anonymous listener flip it. The update data source is
		// loaded once per reader, on the first row the listener receives, and that row may lie
		// before startRow.
		Boolean[] isBatchFirstRow = {Boolean.TRUE};
		// 用于存储本批次头数据的联系字段值
		List<String> headContactVals = new ArrayList<>(batchSize);
		// 用于存储要存入单据的数据，分页存入，分页入库
		List<MulImportConvertData> convertDatas = new ArrayList<>();
		// 用于存储转换之后的数据，联系单据转换
		Map<String, Map<String, MulImportConvertData>> contactMap = new HashMap<>();
		// The head's own key must exist before any row is converted. convertHeadData writes into
		// this inner map without a null check, and entry rows look up their parent here.
		contactMap.putIfAbsent(currentUniqueEntityKey, new HashMap<>());
		ReadSheet headSheet = EasyExcelFactory.readSheet(rule.getDataSheetIndex(), rule.getDataSheetName())
			.registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {
				// 用于存储要存入单据的数据，分页存入，分页入库
				final Queue<MulImportConvertData> entityData = mulImportContext.getEntityData(mainEntityNumber);

				@Override
				public void invoke(Map<Integer, String> row, AnalysisContext analysisContext) {
					ReadRowHolder curRowHolder = analysisContext.readRowHolder();
					Integer curRowIndex = curRowHolder.getRowIndex();
					// Rows arrive in ascending order, so the first row at or past the batch end
					// closes this batch. Throwing from invoke is the only way used here to stop
					// the reader, and onException recognises the message.
					if (curRowIndex >= refBatchIndex.getValue()) {
						// 挂载中断信息，让invoke方法中断报错，触发异常通知
						throw new ExcelAnalysisException("current head batch end");
					}
					// 第一行，加载数据源（若有需要更新数据的话）
					if (rule.getImportType() != MulImportTypeEnum.NEW_IMPORT && isBatchFirstRow[0]) {
						// Update imports need the existing records loaded before the batch's first
						// conversion. loadUpdateDataSource replaces the previous batch's records
						// with the next slice of query values.
						isBatchFirstRow[0] = Boolean.FALSE;
						loadUpdateDataSource(rule);
					}
					// Rows before startRow belong to an earlier batch, so they are only passed
					// over.
					if (curRowIndex >= startRow) {
						// Only non-null contact values are recorded. Child rows whose parent value
						// is not in this list are not converted in resolveChildSheet.
						if (row.get(contactIndex) != null) {
							// 记录头数据数据
							headContactVals.add(row.get(contactIndex));
						}
						// Rows with a contact column go into convertDatas and contactMap. Rows
						// without one are offered straight to the entity queue.
						convertHeadData(entityType, rule, curRowHolder, convertDatas, contactMap);
					}
				}

				// Runs only when the sheet ends inside the batch, which is the last batch. It does
				// the same finishing work as onException but starts no further batch.
				@Override
				public void doAfterAllAnalysed(AnalysisContext analysisContext) {
					// 该sheet遍历完后，再进行后续子表的解析
					resolveChildSheet(contactSheets, headContactVals, contactMap, childAndSubRuleStartRowMap);
					// The filter runs after the child sheets are resolved, because
					// convertEntryData can turn a head's data unsuccessful. A head whose entry
					// failed is therefore not queued.
					List<MulImportConvertData> collect = convertDatas.stream().filter(MulImportConvertData::isSuccess).collect(Collectors.toList());
					entityData.addAll(collect);
					// Saving is triggered once per batch, after that batch's successful data has
					// been queued.
					saveService.manageData(mulImportContext, startRow);
					refIsFinish.setFlag(true);
				}

				@Override
				public void onException(Exception exception, AnalysisContext context) throws Exception {
					// Only the batch-end signal starts the next batch. Any other exception, such as a
					// failed load of the update data source, is rethrown without it.
					if (exception instanceof ExcelAnalysisException && StringUtils.equals(exception.getMessage(), "current head batch end")) {
						// 该sheet遍历完后，再进行后续子表的解析
						resolveChildSheet(contactSheets, headContactVals, contactMap, childAndSubRuleStartRowMap);
						List<MulImportConvertData> collect = convertDatas.stream().filter(MulImportConvertData::isSuccess).collect(Collectors.toList());
						entityData.addAll(collect);
						saveService.manageData(mulImportContext, startRow);
						// The read below ends in this exception, so this batch's failure passes run here.
						recodeSubEntryFail(contactSheets, convertDatas);
						recodeParentEntryFail(rule);
						// Example: a batch end of 3001 becomes 6001.
						refBatchIndex.setValue(refBatchIndex.getValue() + batchSize);
						// The next batch runs here, fully nested, before this reader is stopped.
						batchReadHead(entityType, rule, refBatchIndex, childAndSubRuleStartRowMap);
					}
					// Rethrowing aborts this reader. The exception leaves excelReader.read below,
					// and the catch there ignores the batch-end signal by its message.
					throw exception;
				}
			})
			.build();
		// 使用缓存策略来避免OOM
		SimpleReadCacheSelector simpleReadCacheSelector = new SimpleReadCacheSelector();
		simpleReadCacheSelector.setMaxUseMapCacheSize(5L);
		simpleReadCacheSelector.setMaxCacheActivateBatchCount(20);
		// The file is reopened for every batch, so each batch streams the sheet again from the
		// start.
		try (MulImportFile file = new MulImportFile(getMulImportContext().getExcelPath(), false)) {
			ExcelReader excelReader = EasyExcelFactory.read(file.getInputStream())
				.excelType(ExcelTypeEnum.XLSX)
				.readCacheSelector(simpleReadCacheSelector)
				.autoCloseStream(true).build();
			// This call returns normally only when the sheet ends within this batch. After the
			// batch-end exception, whose handler has run the two failure passes, finish is skipped
			// and control goes to the catch.
			excelReader.read(headSheet);
			// 头数据转换失败时，将对应子表数据记为失败
			recodeSubEntryFail(contactSheets, convertDatas);
			// 根据子表数据的状态（只要子表中有一个数据导入失败，那么此子表中所有数据都视为导入失败），映射到父表中。
			recodeParentEntryFail(rule);
			excelReader.finish();
			Thread.sleep(0);
		} catch (Exception e) {
			// 批次结束的中断异常无需处理
			if (!(e instanceof ExcelAnalysisException && StringUtils.equals(e.getMessage(), "current head batch end"))) {
				// 其他异常记录日志
				log.error("[MulImport:Convert error]" + e);
				// The sheet's rows that were not read cannot be reported, so the import ends in this error.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		// These collections hold only this batch's data. Clearing them once the nested later
		// batches have returned drops the converted objects they reference.
		convertDatas.clear();
		contactMap.clear();
	}

	/**
	 * For each child rule, reads its sheet and its sub-rules' sheets in one reader pass,
	 * converting only rows linked to the current head batch. childAndSubRuleStartRowMap holds, per
	 * unique key, the last row index up to which no row is left for a later batch, so each later
	 * batch resumes after it.
	 * subContactValMap collects the child contact values seen in this pass so the sub-sheet
	 * listeners can filter on them.
	 */
	private void resolveChildSheet(List<MulImportDataMappingRule> readSheetList,
								   List<String> headContactVals,
								   Map<String, Map<String, MulImportConvertData>> contactMap,
								   Map<String, Integer> childAndSubRuleStartRowMap) {
		Map<String, Set<String>> subContactValMap = new HashMap<>();
		// The unique keys whose sheet had a row left for a later batch in this pass.
		Set<String> leftRowKeys = new HashSet<>();
		// sheet读取
		for (MulImportDataMappingRule childRule : readSheetList) {
			/*
			  一个child Sheet可以分为两部分：
			  1、子表 child-eg:分录1
			  2、子表的子表 subChild-eg:分录1的子分录

			  例子：
			  分录1和分录1的子分录对应同个sheet页，故此sheet要mapping两次，一次对应的分录1实体(需要校验头表),一次对应的子分录实体(需要借助分录1的mapping结果来校验)
			 */
			List<ReadSheet> readSheets = new ArrayList<>(childRule.getContactRules().size() + 1);
			int dataSheetIndex = childRule.getDataSheetIndex();
			int startRow = childRule.getStartRow();
			Integer pCol = childRule.getParentContactFieldCol();
			Integer subCol = childRule.getContactFieldCol();
			String childSheetUniqueEntityKey = childRule.getCurrentUniqueEntityKey();
			ReadSheet readSheet = EasyExcelFactory.readSheet(dataSheetIndex, childRule.getDataSheetName())
				.registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {
					@Override
					public void invoke(Map<Integer, String> row, AnalysisContext analysisContext) {
						// 排除已经解析过的
						Integer curRowIndex = analysisContext.readRowHolder().getRowIndex();
						Integer hasResolvedIndex = childAndSubRuleStartRowMap.get(childSheetUniqueEntityKey);
						// Example: if the previous batch's resume index for this key is 120, rows
						// up to 120 are skipped now. Because keys start at 0, row index 0 is never
						// converted.
						if (curRowIndex <= hasResolvedIndex) {
							// 已经解析过了
							return;
						}
						String parentContactValue = row.get(pCol);
						if (StringUtils.isBlank(parentContactValue)) {
							// not support
							return;
						}
						// A row whose parent value is not among this batch's head contact values
						// is not converted, and the resume index stays before it in this pass.
						if (!headContactVals.contains(parentContactValue)) {
							// 找不到对应头数据则放弃解析该行数据
							leftRowKeys.add(childSheetUniqueEntityKey);
							return;
						}
						// 转换子表数据
						convertEntryData(row, childRule, analysisContext.readRowHolder(), contactMap);
						String subContactValue = row.get(subCol);
						if (subContactValue != null) {
							// The values are keyed by this child's unique key. Sub-rules read them
							// back through their parent key.
							subContactValMap.computeIfAbsent(childSheetUniqueEntityKey, i -> new HashSet<>()).add(subContactValue);
						}
						// Only converted rows before any row left in this pass advance the resume index.
						if (!leftRowKeys.contains(childSheetUniqueEntityKey)) {
							childAndSubRuleStartRowMap.put(childSheetUniqueEntityKey, curRowIndex);
						}
					}

					@Override
					public void doAfterAllAnalysed(AnalysisContext analysisContext) {

					}
				}).headRowNumber(startRow)
				.build();
			// The child sheet goes into the list before its sub-sheets. The sub-sheet filter
			// depends on subContactValMap entries created while the child sheet is read.
			readSheets.add(readSheet);
			List<MulImportDataMappingRule> subSheets = childRule.getContactRules();
			for (MulImportDataMappingRule subSheet : subSheets) {
				Integer parentContactCol = subSheet.getParentContactFieldCol();
				String subSheetUniqueEntityKey = subSheet.getCurrentUniqueEntityKey();
				String parentUniqueEntityKey = subSheet.getParentUniqueEntityKey();
				ReadSheet readSubSheet = EasyExcelFactory.readSheet(subSheet.getDataSheetIndex(), subSheet.getDataSheetName())
					.registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {
						@Override
						public void invoke(Map<Integer, String> row, AnalysisContext analysisContext) {
							// 获取父表业务编号合集,只有此集合中的数据才继续解析
							Set<String> contactValSet = subContactValMap.get(parentUniqueEntityKey);
							// 排除已经解析过的
							Integer curRowIndex = analysisContext.readRowHolder().getRowIndex();
							Integer hasResolvedIndex = childAndSubRuleStartRowMap.get(subSheetUniqueEntityKey);
							if (curRowIndex <= hasResolvedIndex) {
								// 已经解析过了
								return;
							}
							String parentContactValue = row.get(parentContactCol);
							if (StringUtils.isBlank(parentContactValue)) {
								// 没有父表联系字段值，无法处理
								return;
							}
							// A null set means no child row in this pass had a contact value, so
							// every sub-sheet row is skipped.
							if (contactValSet == null || !contactValSet.contains(parentContactValue)) {
								// 不属于本批次父表数据，跳过
								leftRowKeys.add(subSheetUniqueEntityKey);
								return;
							}
							// 转换子表数据
							convertEntryData(row, subSheet, analysisContext.readRowHolder(), contactMap);
							// Resume index per sub-rule, kept apart from the child rule's index
							// even when both read the same sheet, and held before a left row.
							if (!leftRowKeys.contains(subSheetUniqueEntityKey)) {
								childAndSubRuleStartRowMap.put(subSheetUniqueEntityKey, curRowIndex);
							}
						}

						@Override
						public void doAfterAllAnalysed(AnalysisContext analysisContext) {

						}
					}).headRowNumber(subSheet.getStartRow())
					.build();
				readSheets.add(readSubSheet);
			}

			// 使用缓存策略来避免OOM
			SimpleReadCacheSelector simpleReadCacheSelector = new SimpleReadCacheSelector();
			simpleReadCacheSelector.setMaxUseMapCacheSize(5L);
			simpleReadCacheSelector.setMaxCacheActivateBatchCount(20);
			// Each child rule opens its own reader on the file.
			try (MulImportFile file = new MulImportFile(getMulImportContext().getExcelPath(), false)) {
				ExcelReader excelReader = EasyExcelFactory.read(file.getInputStream())
					.excelType(ExcelTypeEnum.XLSX)
					.readCacheSelector(simpleReadCacheSelector)
					.autoCloseStream(true).build();
				excelReader.read(readSheets);
				excelReader.finish();
				Thread.sleep(0);
			} catch (Exception e) {
				// An error is logged and the loop goes on with the next child rule. Rows already
				// converted keep their recorded state.
				log.error("[MulImport failed]" + e);
			}
		}
	}

	@Override
	public void convert() {
		// Collectors.toMap below throws IllegalStateException if two non-head rules share a unique
		// key. Every non-head key starts at row index 0.
		List<MulImportDataMappingRule> rules = mulImportContext.getMulImportDataMappingRuleList();
		// 标记子表或孙子表解析到的行数。key=唯一标志，value=行数
		Map<String, Integer> childRuleStartRowMap = rules.stream()
			.filter(item -> item.getMulImportResolveTypeEnum() != MulImportResolveTypeEnum.HEAD)
			.collect(Collectors.toMap(MulImportDataMappingRule::getCurrentUniqueEntityKey, v -> 0));
		// Head rules are processed in list order. Child and grandchild rules are reached only
		// through a head's contact rules.
		for (MulImportDataMappingRule rule : rules) {
			if (rule.getMulImportResolveTypeEnum() != MulImportResolveTypeEnum.HEAD) {
				continue;
			}
			// 这里需要从excel读取数据了，根据解析的映射结果进行解析
			mulImportContext.getEntityNumberSet().add(rule.getMainEntityNumber());
			resolveXlsxForCovert(rule, childRuleStartRowMap);
			// A head counts as finished only after all its batches and their child sheets have
			// been read and handed to the save service.
			mulImportContext.getFinishEntity().add(rule.getMainEntityNumber());
			// 更新导入进度
			mulImportContext.feedbackProgress(mulImportContext.getFinishEntity());
		}
	}

	/**
	 * For each head whose conversion failed, makes sure the head result has a failed row for its
	 * contact value, then fails all its descendants. A head can be unsuccessful without a failed
	 * row, for example when an entry's conversion failed. In that case the first converted row
	 * with that contact value is flagged with the shared message.
	 */
	private void recodeSubEntryFail(List<MulImportDataMappingRule> contactRules, List<MulImportConvertData> convertDataList) {
		for (MulImportConvertData billData : convertDataList) {
			if (billData.isSuccess()) {
				continue;
			}
			String entityNumber = billData.getEntityNumber();
			MulEntityImportResult mainEntityImportResult = MulImportConvertUtils.getEntityImportResult(mulImportContext, entityNumber);
			String contactValue = billData.getContactValue();

			List<MulCovertRow> failedRows = mainEntityImportResult.getFailedRowsByContactVal(contactValue);
			if (CollectionUtils.isEmpty(failedRows)) {
				List<MulCovertRow> covertRows = mainEntityImportResult.getCovertRowsByContactVal(contactValue);
				if (CollectionUtils.isNotEmpty(covertRows)) {
					// 未记录失败行时，将首个转换行标记为失败
					MulCovertRow covertRow = covertRows.get(0);
					covertRow.setSuccess(false);
					mainEntityImportResult.recodeErrorInfo(covertRow.getRowIndex(), ResManager.loadKDString("因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。", "MulImportConvertService_4", BOS_IMPORT));
				}
			}

			// 找出对应子表中处理数据，并进行失败记录。(递归处理)
			recordSubEntityFailed(contactValue, contactRules);
		}
	}

	/**
	 * Grandchild rules run before their child rule. This matches the bottom-up order of the
	 * marking: grandchild against child, then child against head.
	 */
	private void recodeParentEntryFail(MulImportDataMappingRule rule) {
		// 父表分录若准备导入的数据在excel中无法映射到父表行数据，那么父表本行的状态为false。
		// 先处理孙子表，再处理子表
		List<MulImportDataMappingRule> contactRules = rule.getContactRules();
		for (MulImportDataMappingRule contactRule : contactRules) {
			for (MulImportDataMappingRule subEntryRule : contactRule.getContactRules()) {
				recodeParentFail(subEntryRule);
			}
			recodeParentFail(contactRule);
		}
	}

	/**
	 * 父表变失败
	 */
	private void recodeParentFail(MulImportDataMappingRule childRule) {
		// Parent rows are matched by contact value, so one failed child row fails every parent row
		// that carries its parent contact value. The message is added only to rows that were still
		// successful, so each parent row gets it at most once.
		MulEntityImportResult childImportResult = MulImportConvertUtils.getEntityImportResult(getMulImportContext(), childRule.getCurrentUniqueEntityKey());
		MulEntityImportResult parentImportResult = MulImportConvertUtils.getEntityImportResult(getMulImportContext(), childRule.getParentUniqueEntityKey());
		List<MulCovertRow> childFailedRows = childImportResult.getFailedRows();
		// 若导入结果失败，所有对应父表的结果全都置为失败
		for (MulCovertRow childFailedRow : childFailedRows) {
			String parentContactVal = childFailedRow.getParentContactVal();
			List<MulCovertRow> entityCovertRows = parentImportResult.getCovertRowsByContactVal(parentContactVal);
			for (MulCovertRow entityCovertRow : entityCovertRows) {
				if (entityCovertRow.isSuccess()) {
					parentImportResult.recodeErrorInfo(entityCovertRow.getRowIndex(), ResManager.loadKDString("因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。", "MulImportConvertService_4", BOS_IMPORT));
				}
				// The flag is set even on rows that were already failed, which has no further
				// effect.
				entityCovertRow.setSuccess(false);
			}
		}
	}

	/**
	 * 头数据转换
	 */
	private void convertHeadData(MainEntityType dataEntityType, MulImportDataMappingRule rule,
								 ReadRowHolder curRowHolder, List<MulImportConvertData> convertDatas,
								 Map<String, Map<String, MulImportConvertData>> contactMap) {
		Integer rowIndex = curRowHolder.getRowIndex();
		String entityNumber = rule.getCurrentEntityNumber();
		Integer contactFieldCol = rule.getContactFieldCol();
		Map<Integer, String> row = (Map<Integer, String>) curRowHolder.getCurrentRowAnalysisResult();
		// A contact column that is null or negative means the sheet has no children. Such rows
		// bypass convertDatas and contactMap entirely.
		boolean hasContactField = contactFieldCol != null && contactFieldCol >= 0;
		String nextContactVal = row.get(contactFieldCol);
		String uniqueResultKey = rule.getCurrentUniqueEntityKey();
		Map<String, MulImportConvertData> convertDataMap = contactMap.get(uniqueResultKey);
		// Every row is first registered as a successful covert row with its contact value. Later
		// steps only flip it to failed or attach errors.
		MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).getCovertRows().add(new MulCovertRow(rowIndex, nextContactVal, null, true));
		MulImportConvertData mainConvertData = null;
		try {
			// 获取数据实体
			DynamicObject mainDataEntity = genMainDataEntity(rowIndex, row, dataEntityType, rule);
			// Null comes from genMainDataEntity on a pre-recorded update failure, a missing search
			// key, or zero or several matches. The error text has already been recorded there.
			if (mainDataEntity == null) {
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
				if (!hasContactField) {
					return;
				}
				mainConvertData = new MulImportConvertData(entityNumber, nextContactVal, null, rowIndex);
				mainConvertData.setSuccess(false);
				convertDatas.add(mainConvertData);
				// putIfAbsent keeps the first row for a repeated contact value, so child rows
				// attach to that one, while later duplicates still sit in convertDatas. Failed
				// heads are stored too, so their child rows find a parent and are failed by
				// isParentFail.
				convertDataMap.putIfAbsent(mainConvertData.getContactValue(), mainConvertData);
				return;
			}
			// 有联系字段才创建（这说明该Sheet有子表，不创建则有子表的sheet无法与无子表的sheet区分）
			if (hasContactField) {
				mainConvertData = new MulImportConvertData(entityNumber, nextContactVal, mainDataEntity, rowIndex);
			}
			// setValue reports failure when any error is recorded for this row index, including
			// converter errors it caught itself.
			boolean success = setValue(curRowHolder, row, rule, mainDataEntity, mainConvertData);
			if (!success) {
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
				if (!hasContactField) {
					return;
				}
				mainConvertData.setSuccess(false);
			}
			// 有联系字段才能将该行数据融入有子表的树中去。
			if (hasContactField) {
				// Queued later, in the listener's finishing step, only if still successful after
				// the child sheets are resolved.
				convertDatas.add(mainConvertData);
				convertDataMap.putIfAbsent(mainConvertData.getContactValue(), mainConvertData);
			} else {
				// 加入到数据队列中，后续可以进行单据保存
				mulImportContext.getEntityData(entityNumber).offer(new MulImportConvertData(entityNumber, null, mainDataEntity, rowIndex));
			}
		} catch (Exception e) {
			// An exception fails only this row. Reading continues with the next row.
			log.error("kd.bos.mulimport.resolve.service.MulImportConvertService.convertHeadData", e);
			MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
			MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, e.getMessage());
			if (mainConvertData != null) {
				mainConvertData.setSuccess(false);
			}
		}
	}

	/**
	 * 子表数据转换
	 */
	private void convertEntryData(Map<Integer, String> row,
								  MulImportDataMappingRule childRule,
								  ReadRowHolder curRowHolder,
								  Map<String, Map<String, MulImportConvertData>> contactMap) {
		Integer rowIndex = curRowHolder.getRowIndex();
		EntityType entityType = childRule.getEntityType();
		Integer parentContactFieldCol = childRule.getParentContactFieldCol();
		String parentContactValue = row.get(parentContactFieldCol);
		Integer contactFieldCol = childRule.getContactFieldCol();
		String nextContactVal = row.get(contactFieldCol);
		String uniqueResultKey = childRule.getCurrentUniqueEntityKey();
		// The parent contact value stored here is what recordSubEntityFailed and recodeParentFail
		// use to find this row later.
		MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).getCovertRows().add(new MulCovertRow(rowIndex, nextContactVal, parentContactValue, true));
		MulImportConvertData mainConvertData = null;
		try {
			// 判断父级是否导入失败
			if (isParentFail(childRule, parentContactValue)) {
				// A row under an already failed parent is failed without any conversion.
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。", "MulImportConvertService_4", BOS_IMPORT));
				return;
			}
			// For an entry, this call also maps the entry's own contact value to the head data, so
			// sub-entry rows can reach it.
			mainConvertData = getMainConvertData(childRule, entityType, parentContactValue, contactMap, nextContactVal);
			// 找不到父级数据则跳过
			if (mainConvertData == null) {
				// With no parent data in this batch, the row returns without a recorded failure
				// and stays marked successful.
				return;
			}
			DynamicObjectCollection entryCollection = mainConvertData.getEntryCollection(entityType, parentContactValue);
			// 新增或更新分录一行数据
			DynamicObject entryRowData = addOrUpdateEntryCollection(rowIndex, row, entryCollection, childRule);
			if (entryRowData == null) {
				// The failure is also pushed to the shared head data, so the whole document is
				// kept out of the save queue.
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
				mainConvertData.setSuccess(false);
				return;
			}

			boolean success = setValue(curRowHolder, row, childRule, entryRowData, mainConvertData);
			if (!success) {
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
				mainConvertData.setSuccess(false);
				return;
			}
			// 非子分录且有联系字段时，才添加到mainConvertData中。
			if (isContactSubEntry(entityType, contactFieldCol)) {
				// Only entries that are not sub-entries and have a contact column are added as
				// entry data of the head.
				mainConvertData.addEntryData(new MulImportConvertData(entityType.getName(), row.get(contactFieldCol), entryRowData, rowIndex));
			}
		} catch (Exception e) {
			log.error("kd.bos.mulimport.resolve.service.MulImportConvertService.convertEntryData", e);
			MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
			MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, e.getMessage());
			if (mainConvertData != null) {
				mainConvertData.setSuccess(false);
			}
		}
	}


	/**
	 * 子表处理失败信息记录
	 */
	private void recordSubEntityFailed(String parentContactValue, List<MulImportDataMappingRule> contactRules) {
		// Flags as failed every row under the given parent value. Rows that already had a failed
		// record keep their own error, and their descendants are not visited from here. Other rows
		// get the shared message. If such a row has its own contact value, its rows in the next
		// rule level are processed recursively.
		for (MulImportDataMappingRule contactRule : contactRules) {
			MulEntityImportResult contactResult = MulImportConvertUtils.getEntityImportResult(mulImportContext, contactRule.getCurrentUniqueEntityKey());
			List<MulCovertRow> contactRows = contactResult.getCovertRowsByParentContactVal(parentContactValue);
			List<Integer> failedRowIndex = contactResult.getFailedRowsIndex();
			for (MulCovertRow contactRow : contactRows) {
				contactRow.setSuccess(false);
				if (failedRowIndex.contains(contactRow.getRowIndex())) {
					continue;
				}
				contactResult.recodeErrorInfo(contactRow.getRowIndex(), ResManager.loadKDString("因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。", "MulImportConvertService_4", BOS_IMPORT));
				if (contactRow.getNextContactVal() != null) {
					List<MulImportDataMappingRule> subRules = contactRule.getContactRules();
					recordSubEntityFailed(contactRow.getNextContactVal(), subRules);
				}
			}
		}
	}

	/**
	 * 判断父级是否失败
	 */
	private boolean isParentFail(MulImportDataMappingRule rule, String parentContactValue) {
		// True when the parent result holds at least one failed row for this contact value. A
		// parent that simply does not exist counts as not failed.
		String parentUniqueResultKey = rule.getParentUniqueEntityKey();
		List<MulCovertRow> parentFailedRows = MulImportConvertUtils.getEntityImportResult(mulImportContext, parentUniqueResultKey).getFailedRowsByContactVal(parentContactValue);
		if (CollectionUtils.isNotEmpty(parentFailedRows)) {
			return true;
		}
		return false;
	}

	private boolean isContactSubEntry(EntityType entityType, Integer contactFieldCol) {
		// Example: a sub-entry gives false, an entry with contact column 3 gives true, and an
		// entry with column -1 or null gives false.
		return !(entityType instanceof SubEntryType) && contactFieldCol != null && contactFieldCol >= 0;
	}

	private DynamicObject genMainDataEntity(Integer rowIndex, Map<Integer, String> row, EntityType dataEntityType,
											MulImportDataMappingRule rule) {
		// 按导入类型获取数据包
		MulEntityImportResult importResult = MulImportConvertUtils.getEntityImportResult(mulImportContext, rule.getCurrentUniqueEntityKey());
		// Import types other than the three handled here leave the result null, which the caller
		// treats as a failed row.
		MulImportTypeEnum importType = rule.getImportType();
		DynamicObject entityRowData = null;
		if (importType == MulImportTypeEnum.NEW_IMPORT) {
			entityRowData = getNewDataEntity(dataEntityType.getName());
		}
		if (importType == MulImportTypeEnum.UPDATE_IMPORT) {
			if (isUpdateImportFail(rowIndex, importResult)) {
				return null;
			}
			entityRowData = findSourceData(rowIndex, row, rule, importType);
		}
		if (importType == MulImportTypeEnum.NEW_UPDATE_IMPORT) {
			if (isUpdateImportFail(rowIndex, importResult)) {
				return null;
			}
			entityRowData = findSourceData(rowIndex, row, rule, importType);
		}
		return entityRowData;
	}

	private boolean isUpdateImportFail(Integer rowIndex, MulEntityImportResult importResult) {
		// A failure recorded for this row in advance, under getUpdateImportFailRow, is copied into
		// the row's error info, so the row ends failed with that message.
		Map<Integer, String> updateImportFailRow = importResult.getUpdateImportFailRow();
		if (updateImportFailRow.containsKey(rowIndex)) {
			importResult.recodeErrorInfo(rowIndex, updateImportFailRow.get(rowIndex));
			return true;
		}
		return false;
	}

	private DynamicObject getNewDataEntity(String entityNumber) {
		// One blank template per entity number is built once and cached. Each call stamps the
		// first CreateDateProp on the template with the current time and returns a clone, so the
		// cached template itself is never handed out.
		DynamicObject newDataEntity = this.blankDataEntity.get(entityNumber);
		if (newDataEntity == null) {
			newDataEntity = BusinessDataServiceHelper.newDynamicObject(entityNumber, true, OperateOption.create());
			blankDataEntity.put(entityNumber, newDataEntity);
		}
		for (IDataEntityProperty property : newDataEntity.getDataEntityType().getProperties()) {
			if (property instanceof CreateDateProp) {
				property.setValue(newDataEntity, new Date());
				break;
			}
		}
		newDataEntity = (DynamicObject) OrmUtils.clone(newDataEntity, false, true);
		return newDataEntity;
	}


	/**
	 * 按导入类型新增分录行，或寻找已存在单据中满足规则的分录行，找到多条则记录错误
	 */
	private DynamicObject addOrUpdateEntryCollection(Integer rowIndex, Map<Integer, String> row, DynamicObjectCollection entryCollection,
													 MulImportDataMappingRule childRule) {
		MulEntityImportResult importResult = MulImportConvertUtils.getEntityImportResult(mulImportContext, childRule.getCurrentUniqueEntityKey());
		String uniqueResultKey = childRule.getCurrentUniqueEntityKey();
		DynamicObject entryRowData;
		// Example: for a new import, an entry collection with 2 rows gets seq 3 on its new row.
		if (childRule.getImportType() == MulImportTypeEnum.NEW_IMPORT) {
			entryRowData = new DynamicObject(entryCollection.getDynamicObjectType());
			entryRowData.set("seq", entryCollection.size() + 1);
			entryCollection.add(entryRowData);
			return entryRowData;
		}
		// An update-only import needs exactly one matching existing entry row. None or several
		// fail the row with a message.
		if (childRule.getImportType() == MulImportTypeEnum.UPDATE_IMPORT) {
			if (isUpdateImportFail(rowIndex, importResult)) {
				return null;
			}
			List<DynamicObject> dymList = getUpdateEntryRowData(rowIndex, row, entryCollection, childRule);
			if (dymList == null) {
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("请在excel中填写“数据替换规则的唯一值”。", "MulImportConvertService_10", BOS_IMPORT));
				return null;
			}
			if (dymList.size() == 0) {
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则没有匹配到数据。", "MulImportConvertService_5", BOS_IMPORT));
				return null;
			}
			if (dymList.size() > 1) {
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则匹配到了多条数据。", "MulImportConvertService_6", BOS_IMPORT));
				return null;
			}
			return dymList.get(0);
		}
		// All remaining types follow new-or-update rules. A single match is updated, several
		// matches fail the row, and no match appends a new row without setting seq.
		if (isUpdateImportFail(rowIndex, importResult)) {
			return null;
		}
		List<DynamicObject> dymList = getUpdateEntryRowData(rowIndex, row, entryCollection, childRule);
		if (dymList == null) {
			MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("请在excel中填写“数据替换规则的唯一值”。", "MulImportConvertService_10", BOS_IMPORT));
			return null;
		}
		if (dymList.size() > 1) {
			MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则匹配到了多条数据。", "MulImportConvertService_6", BOS_IMPORT));
			return null;
		}
		if (dymList.size() == 0) {
			entryRowData = new DynamicObject(entryCollection.getDynamicObjectType());
			entryCollection.add(entryRowData);
			return entryRowData;
		}
		return dymList.get(0);
	}

	/**
	 * Returns null when no search key can be built from the row. Otherwise it returns the entry
	 * rows whose normalized query-key value equals the key.
	 */
	private List<DynamicObject> getUpdateEntryRowData(Integer rowIndex, Map<Integer, String> row, DynamicObjectCollection entryCollection, MulImportDataMappingRule rule) {
		MulEntityImportResult importResult = MulImportConvertUtils.getEntityImportResult(mulImportContext, rule.getCurrentUniqueEntityKey());
		String excelValueCovert = MulImportConvertUtils.covertCellToSearchKey(importResult, rowIndex, row, rule);
		if (excelValueCovert == null) {
			return null;
		}

		String queryKey = MulImportConvertUtils.getQueryKey(rule);
		List<DynamicObject> dymList = new ArrayList<>();
		for (DynamicObject entryDym : entryCollection) {
			// Scanning stops once two matches are found, which is enough for callers to report
			// several. The list never holds more than two rows.
			if (dymList.size() > 1) {
				return dymList;
			}
			Object sourceValue = entryDym.get(queryKey);
			// Entry rows with an empty query value can never match.
			if (ObjectUtils.isEmpty(sourceValue)) {
				continue;
			}
			String sourceValueCovert = MulImportConvertUtils.covertSourceValue(sourceValue);
			if (StringUtils.equals(excelValueCovert, sourceValueCovert)) {
				dymList.add(entryDym);
			}
		}
		return dymList;
	}

	private boolean setValue(ReadRowHolder curRowHolder, Map<Integer, String> row,
							 MulImportDataMappingRule rule, DynamicObject entityRowData,
							 MulImportConvertData curConvertData) {
		Integer rowIndex = curRowHolder.getRowIndex();
		BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap = rule.getExcelCol2PropInfoMap();
		EntityType entityType = rule.getEntityType();
		// For update imports the type is taken from the loaded object, so properties are resolved
		// against the actual data's type.
		if (rule.getImportType() != MulImportTypeEnum.NEW_IMPORT) {
			entityType = (EntityType) entityRowData.getDynamicObjectType();
		}
		String uniqueResultKey = rule.getCurrentUniqueEntityKey();
		Map<Integer, Cell> cellMap = curRowHolder.getCellMap();
		//排序这块保证了字段值的赋值顺序
		List<MulImportPropColMapping> propColMappings = new ArrayList<>(excelCol2PropInfoMap.values());
		// Lower convert seq values are assigned first, so a field whose conversion depends on
		// another field is set after it.
		propColMappings.sort(Comparator.comparingInt((o) -> o.getConvertSeq().getSeq()));
		for (MulImportPropColMapping propColMapping : propColMappings) {
			Integer colIndex = propColMapping.getExcelColIndex();
			String cellData = row.get(colIndex);
			if (StringUtils.isBlank(cellData)) {
				//数据为空跳过该列
				continue;
			}
			IDataEntityProperty property = entityType.findProperty(propColMapping.getPropNumber());
			if (property == null) {
				//实体中找不到该属性则跳过
				continue;
			}
			// A basedata field can be mapped from several columns. Only the column returned by
			// getBaseDataPropConvertIndex is converted, and other columns for the same property
			// are skipped. When that call returns null, every mapped column is converted.
			if ((property instanceof BasedataProp) || (property instanceof MulBasedataProp)) {
				Integer convertCol = MulImportConvertUtils.getBaseDataPropConvertIndex(rule, property, row, true);
				if (convertCol != null && !convertCol.equals(colIndex)) {
					//若赋值属性已做映射，就只赋值属性对应的第一个映射列
					continue;
				}
			}
			MulImportPropConvert propConvert = MulImportPropConvertFactory.newInstance(property, mulImportContext);
			propConvert.init(curRowHolder, rule, curConvertData, propColMapping, (ReadCellData) cellMap.get(colIndex));
			// A conversion error is recorded against the row with the field's display name, and
			// the remaining columns are still tried. One row can therefore collect several field
			// errors.
			try {
				propConvert.setValue(entityRowData, cellData);
			} catch (Exception e) {
				log.error("kd.bos.mulimport.resolve.service.MulImportConvertService.setValue", e);
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey)
					.recodeErrorInfo(rowIndex, String.format(ResManager.loadKDString("%1$s字段，数据转换失败：%2$s", "MulImportStepPlugin_31", BOS_IMPORT), property.getDisplayName().getLocaleValue(), e.getMessage()));
			}
		}
		Map<Integer, List<String>> rowErrorInfo = MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).getRowErrorInfos();
		// Success means this rule's result holds no error for this row index at all, whether
		// recorded by this call or earlier.
		return CollectionUtils.isEmpty(rowErrorInfo.get(rowIndex));
	}

	/**
	 * 获取子表所属的主表数据(获取子表的父级数据，不一定是头数据，可能中间还有一层父级数据)
	 */
	private MulImportConvertData getMainConvertData(MulImportDataMappingRule childRule, EntityType entityType,
													String parentContactValue, Map<String, Map<String, MulImportConvertData>> contactMap,
													String nextContactVal) {
		String currentUniqueEntityKey = childRule.getCurrentUniqueEntityKey();
		String parentUniqueEntityKey = childRule.getParentUniqueEntityKey();
		// Lookups go through the parent rule's map. Sub-entry rows find the head data through the
		// entry contact values registered by the entry branch below.
		Map<String, MulImportConvertData> convertDataMap = contactMap.get(parentUniqueEntityKey);
		if (entityType instanceof SubEntryType) {
			MulImportConvertData mulImportConvertData = convertDataMap.get(parentContactValue);
			if (mulImportConvertData == null) {
				return null;
			}
			return mulImportConvertData;
		} else if (entityType instanceof EntryType) {
			MulImportConvertData mulImportConvertData = convertDataMap.get(parentContactValue);
			if (mulImportConvertData == null) {
				return null;
			}
			contactMap.putIfAbsent(currentUniqueEntityKey, new HashMap<>());
			Map<String, MulImportConvertData> entryConvertDataMap = contactMap.get(currentUniqueEntityKey);
			// Maps the entry's own contact value to the head data, with later rows of the same
			// value overwriting. All levels below the head then share one top-level
			// MulImportConvertData.
			entryConvertDataMap.put(nextContactVal, mulImportConvertData);
			return mulImportConvertData;
		}
		return null;
	}


	/**
	 * 寻找单据
	 */
	private DynamicObject findSourceData(Integer rowIndex, Map<Integer, String> row, MulImportDataMappingRule rule,
										 MulImportTypeEnum importType) {
		MulEntityImportResult importResult = MulImportConvertUtils.getEntityImportResult(mulImportContext, rule.getCurrentUniqueEntityKey());
		String uniqueResultKey = rule.getCurrentUniqueEntityKey();
		String currentUniqueEntityKey = rule.getCurrentUniqueEntityKey();
		String excelValueCovert = MulImportConvertUtils.covertCellToSearchKey(importResult, rowIndex, row, rule);
		if (excelValueCovert == null) {
			MulImportConvertUtils.getEntityImportResult(mulImportContext, currentUniqueEntityKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("请在excel中填写“数据替换规则的唯一值”。", "MulImportConvertService_10", BOS_IMPORT));
			return null;
		}
		// Loaded records for this rule, grouped by normalized query value. loadUpdateDataSource
		// fills them once per head batch.
		Map<String, List<DynamicObject>> collectedUpdateData = mulImportContext.getCollectedMainDynamicObject().get(uniqueResultKey);
		if (collectedUpdateData == null) {
			// An update-only import fails when nothing was loaded. New-or-update falls back to a
			// fresh blank entity.
			if (importType == MulImportTypeEnum.UPDATE_IMPORT) {
				log.debug("find collectedUpdateData fail." + mulImportContext.getCollectedMainDynamicObject().toString());
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则没有匹配到数据。", "MulImportConvertService_5", BOS_IMPORT));
				return null;
			}
			return getNewDataEntity(rule.getEntityType().getName());
		}
		List<DynamicObject> updateData = collectedUpdateData.get(excelValueCovert);
		if (CollectionUtils.isEmpty(updateData)) {
			if (importType == MulImportTypeEnum.UPDATE_IMPORT) {
				MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则没有匹配到数据。", "MulImportConvertService_5", BOS_IMPORT));
				return null;
			}
			return getNewDataEntity(rule.getEntityType().getName());
		}
		// Several existing records with the same key fail the row in both update modes.
		if (updateData.size() > 1) {
			MulImportConvertUtils.getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则匹配到了多条数据。", "MulImportConvertService_6", BOS_IMPORT));
			return null;
		}
		return updateData.get(0);
	}

	private void initEntityResultInfo() {
		List<MulImportDataMappingRule> dataMappingRuleList = mulImportContext.getMulImportDataMappingRuleList();
		for (MulImportDataMappingRule rule : dataMappingRuleList) {
			String dataSheetName = rule.getDataSheetName();
			String entityName = rule.getEntityType().getDisplayName().getLocaleValue();
			// computeIfAbsent keeps any existing result, so repeated initialisation only refreshes
			// its entity name, sheet name and entity type.
			MulEntityImportResult entityResultInfo = mulImportContext.getEntityImportResult().computeIfAbsent(rule.getCurrentUniqueEntityKey(), c -> new MulEntityImportResult());
			entityResultInfo.setEntityName(entityName);
			entityResultInfo.setDataSheetName(dataSheetName);
			entityResultInfo.setEntityType(rule.getEntityType());
		}
	}

	private void loadUpdateDataSource(MulImportDataMappingRule billRule) {
		String uniqueEntityKey = billRule.getCurrentUniqueEntityKey();
		Map<String, List<DynamicObject>> updateDymObjs = mulImportContext.getCollectedMainDynamicObject().get(uniqueEntityKey);
		// Clearing first means each head batch sees only the records loaded for its own slice of
		// query values.
		if (updateDymObjs != null) {
			// 如果多次执行则会导致重复数据
			updateDymObjs.clear();
		}
		// Non-head rules only have their map cleared. Entry rows are matched inside the loaded
		// head data instead, in getUpdateEntryRowData.
		if (billRule.getMulImportResolveTypeEnum() != MulImportResolveTypeEnum.HEAD) {
			return;
		}
		EntityType entityType = billRule.getEntityType();
		String entityName = entityType.getName();
		QFilter[] qFilters = buildQFilter(billRule);
		// This call must follow buildQFilter, because it drops the values buildQFilter has just
		// used. It runs even when no filter was built.
		reBuildBillQueryValue(uniqueEntityKey);
		if (ArrayUtils.isEmpty(qFilters)) {
			// 没有查询条件则无需加载
			return;
		}

		List<Object> idList = new ArrayList<>();
		// Only primary keys are queried here. BusinessDataReader then loads the full objects for
		// those ids.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("mulimportdata." + entityName, entityName, entityType.getPrimaryKey().getName(), qFilters, "")) {
			dataSet.forEach(data -> idList.add(data.get(0)));
		}
		DynamicObject[] sourceDymObj = BusinessDataReader.load(idList.toArray(), entityType, Boolean.TRUE);
		String headEntityQueryKey = MulImportConvertUtils.getQueryKey(billRule);
		// Records are grouped by the raw query-key value, then the keys are normalized with
		// covertSourceValue. They then match the search key that covertCellToSearchKey builds from
		// the excel cell.
		Map<Object, List<DynamicObject>> collect = Arrays.stream(sourceDymObj).collect(Collectors.groupingBy((source) -> source.get(headEntityQueryKey)));
		Map<String, List<DynamicObject>> formatCollect = new HashMap<>(8);
		for (Map.Entry<Object, List<DynamicObject>> entry : collect.entrySet()) {
			Object fieldVal = entry.getKey();
			formatCollect.put(MulImportConvertUtils.covertSourceValue(fieldVal), entry.getValue());
		}
		collect.clear();
		Map<String, List<DynamicObject>> mainDynamicObject = mulImportContext.getCollectedMainDynamicObject().computeIfAbsent(uniqueEntityKey, c -> new HashMap<>());
		mainDynamicObject.putAll(formatCollect);
	}

	private QFilter[] buildQFilter(MulImportDataMappingRule billRule) {
		List<QFilter> resultQFilters = buildHeadQFilter(billRule);
		if (CollectionUtils.isEmpty(resultQFilters)) {
			return new QFilter[0];
		}
		return resultQFilters.toArray(new QFilter[0]);
	}

	private List<QFilter> buildHeadQFilter(MulImportDataMappingRule billRule) {
		List<QFilter> resultQFilters = new ArrayList<>();
		String headUniqueEntityKey = billRule.getCurrentUniqueEntityKey();
		// Example: 7000 stored query values produce filters on values 0–2999, then 3000–5999, then
		// 6000–6999 over three loads, because reBuildBillQueryValue trims the list after each one.
		List<Object> headEntityQueryValue = getMulImportContext().getBillQueryValue().get(headUniqueEntityKey);
		if (CollectionUtils.isEmpty(headEntityQueryValue)) {
			return new ArrayList<>();
		}
		// 每批最多取3000个查询值
		List<Object> filterParams = headEntityQueryValue.size() > 3000 ? headEntityQueryValue.subList(0, 3000) : headEntityQueryValue;
		// 过滤null值
		filterParams = filterParams.stream().filter(Objects::nonNull).collect(Collectors.toList());
		// 头的查询条件只有一个
		String entityQueryKey = MulImportConvertUtils.getQueryKey(billRule);
		// A single "in" filter on the head's query key, with null values removed beforehand.
		resultQFilters.add(new QFilter(entityQueryKey, "in", filterParams));
		return resultQFilters;
	}

	private void reBuildBillQueryValue(String headUniqueEntityKey) {
		// 移除本批次已使用的查询值，剩余部分留给下一批
		List<Object> headEntityQueryValue = getMulImportContext().getBillQueryValue().get(headUniqueEntityKey);
		// The remaining tail becomes the stored list for the next load.
		if (headEntityQueryValue.size() > 3000) {
			List<Object> nextBatch = headEntityQueryValue.subList(3000, headEntityQueryValue.size());
			getMulImportContext().getBillQueryValue().put(headUniqueEntityKey, nextBatch);
		} else {
			// At 3000 or fewer values the list is emptied, so any later load builds no filter.
			headEntityQueryValue.clear();
		}
	}

	/**
	 * Mutable holder that lets the anonymous listeners read and change the batch end or a flag.
	 * Each instance uses only the field its constructor set, and the other field stays null.
	 */
	static class Ref {
		Integer intVal;
		Boolean flag;

		public Ref(Integer value) {
			this.intVal = value;
		}

		public Ref(Boolean flag) {
			this.flag = flag;
		}

		public Integer getValue() {
			return intVal;
		}

		public void setValue(Integer value) {
			this.intVal = value;
		}

		public Boolean getFlag() {
			return flag;
		}

		public void setFlag(Boolean flag) {
			this.flag = flag;
		}
	}
}
