/*
 * Maps spreadsheet columns onto the properties of a dynamic entity type and turns parsed rows into
 * nested JSON: header fields at the top level, entry rows in arrays under each entry key, and
 * sub-entry rows in arrays inside the last entry row. A create method first parses the header rows
 * into ColInfo objects keyed by property name. createMapping then walks the entity type
 * recursively and keeps one ImportEntityMapping per entry level that matched at least one column.
 * For each sheet row, push decides whether the row continues the previous bill, writes header
 * values only when it does not, and appends entry and sub-entry rows through pushData. The flags
 * isNewFormat and splitSubEntries are set on each mapping that a create call builds, while the
 * root mapping's entry-row counter and flex-check list build up across push calls.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.svc.util.SystemParamUtil;

/**
 * 实体数据映射<br/>
 * 描述导入的表格行数据，与实体数据数组对应关系
 */
public class ImportEntityMapping {

    private static final Log log = LogFactory.getLog(ImportEntityMapping.class);
    /**
     * The type whose properties this level maps. Only createMapping sets it, so the
     * attachment-panel child mappings built in create leave it null.
     */
    private DynamicObjectType entityType;
    /**
     * 一个属性，对应表格一个列的数据，行字段名称的拆分部分，一列只有一个值
     */
    private final Map<String, ColInfo> cols = new HashMap<>();

    /**
     * 分录，表头的前半部拆分部分，一分录可能有多行
     */
    private final Map<String, ImportEntityMapping> entries = new HashMap<>();

    /**
     * Bill parameter name passed to SystemParamUtil.getBillParam to read the entry-row limit for
     * one entity.
     */
    private static final String BILLPARAMTER_ENTRYNUMBER_LIMIT = "import_entry_number_limit";

    /**
     * Fallback limit used when the bill parameter has no value.
     */
    private static final Integer ENTRYNUMBER_LIMIT = 20000;

    /**
     * False for the mappings of the deprecated create, true for those of the four-argument create.
     * pushData reads it to choose between newFormatFlexVal and oldFormatFlexVal.
     */
    private boolean isNewFormat;

    /**
     * Set from the "SplitSubEntries" option by the new-format createMapping. When true, isSameOne
     * treats a row as a continuation only when all of its header columns are blank.
     */
    private Boolean splitSubEntries = Boolean.FALSE;

    private static final String NUMBER = "number";

    /**
     * Key under which push stores the sheet row number in each header, entry and sub-entry JSON
     * object.
     */
    private static final String ROWNUM = "rowNum";

    /**
     * Key that tells the consumer which suffix column (number or name) identifies a referenced
     * record in a basedata or flex item map.
     */
    private static final String IMPORTPROP = "importprop";

    /**
     * Marks a child mapping built for an attachment panel; such a child has one column and no
     * entity type.
     */
    private boolean isAttachmentPanel;

    /**
     * Only create assigns the parsed bill parameter, and only on the root mapping; the limit check
     * in push runs on the mapping whose push is called, so child values stay at the default.
     */
    private int maxEntryRowConfig = ENTRYNUMBER_LIMIT;

    /**
     * Read from the custom parameter "CHECKFLEXPROPERTY" on every createMapping call. Only the
     * literal "true" in any case enables it, because Boolean.parseBoolean returns false for null
     * or any other text.
     */
    private boolean checkFlexProperty = false;

    /**
     * Problems found by newFormatFlexVal, one map per flex group. push moves child lists into the
     * root list after each pushData call, and checkFlexProperty turns the collected maps into one
     * exception and clears the list.
     */
    private List<Map<String, String>> checkFlexPropertyList = new ArrayList<>();

    /**
     * 已导入的分录行数
     */
    private int maxEntryRow = 0;

    /**
     * Returns the live map, so callers that add entries change the mapping; create uses this to
     * register attachment-panel columns.
     */
    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    /**
     * Old header format, where each name cell reads "display text # property.suffix". Its
     * mappings keep isNewFormat false.
     */
    @Deprecated
    public static ImportEntityMapping create(DynamicObjectType entityType, Map<Integer, String> nameRow) {
        Map<String, ColInfo> names = getEntityPropertyNames(entityType, nameRow);
        return createMapping(entityType, names, nameRow, new HashMap(0));
    }

    /**
     * Recursive walk of the old format. An entry level is kept only if at least one of its
     * properties matched a column. Flex columns get their main column added to flexColIndex, and
     * basedata suffixes are translated by convertBasePropName.
     */
    @Deprecated
    private static ImportEntityMapping createMapping(DynamicObjectType entityType, Map<String, ColInfo> names,
                                                     Map<Integer, String> nameRow, Map<String, Object> option) {// NOSONAR
        ImportEntityMapping mapping = new ImportEntityMapping();
        mapping.entityType = entityType;
        String propName;
        for (IDataEntityProperty prop : entityType.getProperties()) {
            propName = prop.getName();
            if (prop instanceof EntryProp) {
                ImportEntityMapping entry =
                        createMapping(((EntryProp) prop).getDynamicCollectionItemPropertyType(), names, nameRow, option);
                if (!entry.cols.isEmpty()) {
                    mapping.entries.put(propName, entry);
                }
            } else {
                boolean isEntryId =
                        entityType instanceof EntryType && ("id".equalsIgnoreCase(propName) || "pid".equalsIgnoreCase(propName));
                // On an entry type, id and pid are looked up as "<entryName>_id" and
                // "<entryName>_pid". For example, an entry named entryentity reads its id from the
                // column named entryentity_id, so it does not take the header's id column.
                ColInfo colInfo = names.get(isEntryId ? entityType.getName() + "_" + propName : propName);
                if (colInfo != null) {
                    if (prop instanceof FlexProp) {
                        // Takes the part before " # " and drops every "*". For example, "*Region #
                        // region.number" gives "Region".
                        String displayName = nameRow.get(colInfo.getIndex()).split(" # ")[0].replace("*", "");
                        colInfo.getFlexColIndex().put(colInfo.getIndex(), new String[] {
                                colInfo.getBasedataProp(),
                                displayName});
                    } else if (prop instanceof IBasedataField) {
                        // The same translation is applied to the suffix slot [0] of each extra
                        // split column, skipping arrays shorter than two.
                        String imptPropName = convertBasePropName(prop, colInfo.getBasedataProp());
                        colInfo.setBasedataProp(imptPropName);
                        for (String[] colsplit : colInfo.getFlexColIndex().values()) {
                            if (colsplit != null && colsplit.length >= 2) {
                                colsplit[0] = convertBasePropName(prop, colsplit[0]);
                            }
                        }
                    }
                    colInfo.setProperty(prop);
                    mapping.cols.put(propName, colInfo);
                }
            }
        }
        return mapping;
    }

    /**
     * Keeps the suffix when the referenced complex type has a property of that name. Otherwise
     * "name" and "number" are replaced by the basedata type's configured name and number property,
     * and any other suffix is returned unchanged. For example, the suffix "number" on a basedata
     * type whose code property has a different name returns getNumberProperty().
     */
    private static String convertBasePropName(IDataEntityProperty prop, String basedataProp) {
        if (((IBasedataField) prop).getComplexType().getProperties().get(basedataProp) != null) {
            return basedataProp;
        }
        // 属性不存在时，name、number 替换为基础资料实际配置的名称、编码属性
        String propName = basedataProp;
        BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
        if ("name".equals(propName)) {
            propName = refPropType.getNameProperty();
        } else if (NUMBER.equals(propName)) {
            propName = refPropType.getNumberProperty();
        }
        return propName;
    }

    /**
     * 获取实体数据所在位置，遍历实体所有属性，得到每个属性在Excel的哪一个列
     */
    private static Map<String, ColInfo> getEntityPropertyNames(DynamicObjectType entityType,
                                                               Map<Integer, String> nameRow) {
        // names:所有属性数据在Excel的位置
        Map<String, ColInfo> names = new HashMap<>();
        // Only cells containing " # " are used. The first column of a property becomes the
        // ColInfo's main column; later columns with the same property name go into flexColIndex as
        // [suffix, display]. For example, col 3 "*Customer # customer.number" and col 4 "Customer
        // # customer.name" give ColInfo(3, "Customer", mustInput true, "number") with flexColIndex
        // {4: ["name", "Customer"]}.
        for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
            Integer i = entry.getKey();
            // 字段拼接格式： 字段名 # 属性名.后缀
            String fullName = entry.getValue();
            if (StringUtils.isNotBlank(fullName) && fullName.contains(" # ")) {
                String[] tempName = fullName.split(" # ");
                // Only the first two dot-separated parts are used; any text after a second dot is
                // ignored.
                String[] tempNameSplit = tempName[1].split("\\.");
                // 去除反导字段名中的*
                String propertyDisplayName = tempName[0].replace("*", "");
                // 属性名
                String propertyName = tempNameSplit[0];
                // 属性名后缀
                String endFix = tempNameSplit.length > 1 ? tempNameSplit[1] : "";

                ColInfo colInfo = names.get(propertyName);
                if (colInfo != null) {
                    Map<Integer, String[]> idx = colInfo.getFlexColIndex();
                    idx.put(i, new String[] {endFix, propertyDisplayName});
                } else {
                    // 存储列索引colInfo
                    names.put(propertyName,
                            new ColInfo(i, StringUtils.isNotBlank(propertyDisplayName) ? propertyDisplayName : propertyName,
                                    fullName.startsWith("*"), endFix));
                }
            }
        }
        return names;
    }

    /**
     * Delegates with an empty option map, so no sub-entry splitting, no multi-language filter and
     * no key fields.
     */
    @Deprecated
    public static ImportEntityMapping create(DynamicObjectType entityType, Map<Integer, String> nameRow,
                                             Map<Integer, String> titleRow) {
        return create(entityType, nameRow, titleRow, new HashMap(0));
    }

    /**
     * New header format: nameRow holds "property.suffix" and titleRow holds the visible titles at
     * the same column indexes. The order matters: the column map is built first, then entity
     * properties are matched, then attachment panels are added, and finally the entry-row limit is
     * read.
     */
    public static ImportEntityMapping create(DynamicObjectType entityType, Map<Integer, String> nameRow,
                                             Map<Integer, String> titleRow, Map<String, Object> option) {
        // 1、获取所有字段+名称关系
        Map<String, ColInfo> names = getEntityPropertyNames(nameRow, titleRow);
        // 2、遍历所有字段，生成实体数据映射
        ImportEntityMapping mapping = createMapping(entityType, names, option);
        // 3、获取附件面板
        List<AttachmentPanelAp> attachmentPanelAps = AttachmentKit.getAttachmentPanelAps(entityType.getName(), true);
        // Each attachment panel whose key appears as a column becomes a child in entries under the
        // panel key, so push produces an array under that key just as it does for an entry. Unless
        // an entity property shares the key, the ColInfo has no property, so pushData stores the
        // raw cell text.
        for (AttachmentPanelAp attachmentPanelAp : attachmentPanelAps) {
            ColInfo colInfo = names.get(attachmentPanelAp.getKey());
            if (colInfo != null) {
                ImportEntityMapping attachmentPanelMapping = new ImportEntityMapping();
                attachmentPanelMapping.setAttachmentPanel(true);
                attachmentPanelMapping.getCols().put(attachmentPanelAp.getKey(), colInfo);
                mapping.getEntries().put(attachmentPanelAp.getKey(), attachmentPanelMapping);
            }
        }
        // A parameter value that is not an integer makes Integer.parseInt throw
        // NumberFormatException out of create.
        mapping.maxEntryRowConfig = Integer.parseInt(
                SystemParamUtil.getBillParam(entityType.getName(), BILLPARAMTER_ENTRYNUMBER_LIMIT)
                        .orElse(ENTRYNUMBER_LIMIT)
                        .toString());
        return mapping;
    }

    /**
     * 遍历所有字段，生成实体数据映射
     * 理论：将所有字段名拆分夹部分映射到一个map
     * 举例：分录字段下的分录字段1，字段名为   entry1.entrysubentry1
     * * 最后映射关系中，首先会查询entry1如果查询不到会存入一个空的map
     * * 然后查询entry1下是否有items，存在items则继续遍历下一对key，不存在items则结束
     * * 最终返回一个key为item，value为字段1的map
     * * 遍历下一对key-value：entrysubentry1-字段1
     * * 向entry1的map中存入key为entrysubentry1，value为字段1的map
     * * 所以最终的结果就是 entry1的map中存储了一个entrysubentry1，这个map中存储了字段1的字段名+列数+属性
     */
    private static ImportEntityMapping createMapping(DynamicObjectType entityType, Map<String, ColInfo> names,
                                                     Map<String, Object> option) {// NOSONAR
        // New-format walk. Unlike the old one, it does not translate basedata suffixes, it reads
        // the flex-check switch at every level, and it can limit the mapped properties through the
        // options.
        ImportEntityMapping mapping = new ImportEntityMapping();
        mapping.entityType = entityType;
        mapping.isNewFormat = true;
        // Only a Boolean TRUE value enables splitting; the string "true" does not, because
        // Boolean.TRUE.equals compares against a Boolean.
        mapping.splitSubEntries = Boolean.TRUE.equals(option.get("SplitSubEntries"));
        mapping.checkFlexProperty = Boolean.parseBoolean(SystemParamsUtils.getCustomParam("CHECKFLEXPROPERTY"));
        String propName;
        // 遍历的是实体的所有字段
        boolean forMultiLang = Boolean.TRUE.equals(option.get("ForUpdateMultiLangFields"));
        String keyfields = (String) option.get("KeyFields");
        // KeyFields is split on commas without trimming, so "a, b" yields "a" and " b", and " b"
        // matches no property.
        Set<String> keyFieldSet =
                StringUtils.isNotBlank(keyfields) ? new HashSet<>(Arrays.asList(keyfields.split(","))) : new HashSet<>();
        // 映射关系只处理表头字段中包含的字段
        for (IDataEntityProperty prop : entityType.getProperties()) {
            propName = prop.getName();
            // Sub-entry levels are built with the same names map, so one level is mapped per
            // nesting depth of the entity type.
            if (prop instanceof EntryProp) {
                // 这里就是存在分录存在下级分录的情况
                ImportEntityMapping entry =
                        createMapping(((EntryProp) prop).getDynamicCollectionItemPropertyType(), names, option);
                if (!entry.cols.isEmpty()) {
                    mapping.entries.put(propName, entry);
                }
            } else {
                if (forMultiLang && !(prop instanceof MuliLangTextProp) && !(keyFieldSet.contains(propName))
                        && !"id".equals(propName) && !"pid".equals(propName)) {
                    continue;
                }
                // 下面只能处理单据明细的id、pid
                boolean isEntryId =
                        entityType instanceof EntryType && ("id".equalsIgnoreCase(propName) || "pid".equalsIgnoreCase(propName));
                // Entry id and pid use the "<entryName>_id" column name, as in the old walk.
                ColInfo colInfo = names.get(isEntryId ? entityType.getName() + "_" + propName : propName);
                if (colInfo != null) {
                    // The main flex column is added to flexColIndex with its suffix and title, so
                    // newFormatFlexVal finds every flex column in one map.
                    if (prop instanceof FlexProp) {
                        // 替换字段属性名中的* 设置字段名
                        String displayName = colInfo.getDisplayName();
                        colInfo.getFlexColIndex()
                                .put(colInfo.getIndex(), new String[] {colInfo.getBasedataProp(), displayName});
                    }
                    // 这里存储了字段的各种信息
                    colInfo.setProperty(prop);
                    mapping.cols.put(propName, colInfo);
                }
            }
        }
        return mapping;
    }

    /**
     * 遍历得到 属性名与字段名的关系
     * 注意分录字段的拆分规则：字段拼接格式： 分录1.字段1
     */
    private static Map<String, ColInfo> getEntityPropertyNames(Map<Integer, String> nameRow,
                                                               Map<Integer, String> titleRow) {
        // names:所有属性数据在Excel的位置
        Map<String, ColInfo> names = new HashMap<>();
        // Blank name cells are skipped. The first column of a property becomes the main column and
        // later ones are added to flexColIndex. For example, nameRow {5: "customer.number", 6:
        // "customer.name"} with titleRow {5: "*Customer", 6: "Customer"} gives ColInfo(5,
        // "Customer", true, "number") with flexColIndex {6: ["name", "Customer"]}. mustInput comes
        // from the title's leading "*".
        for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
            Integer i = entry.getKey();
            String fullName = entry.getValue();
            String fullTitle = titleRow.get(i);
            if (StringUtils.isNotBlank(fullName)) {
                // A name without a dot gives an empty suffix.
                String[] tempNameSplit = fullName.split("\\.");
                // 字段名
                String propertyDisplayName = StringUtils.isNotBlank(fullTitle) ? fullTitle.replace("*", "") : fullName;
                String propertyName = tempNameSplit[0];
                String endFix = tempNameSplit.length > 1 ? tempNameSplit[1] : "";

                ColInfo colInfo = names.get(propertyName);
                if (colInfo != null) {
                    // 忽略 cusdisplayproperty 后缀的列
                    if (StringUtils.equals("cusdisplayproperty", endFix)) {
                        continue;
                    }
                    Map<Integer, String[]> idx = colInfo.getFlexColIndex();
                    idx.put(i, new String[] {endFix, propertyDisplayName});
                } else {
                    // key:属性名
                    names.put(propertyName, new ColInfo(i,
                            StringUtils.isNotBlank(propertyDisplayName) ? propertyDisplayName : propertyName,
                            fullTitle != null && fullTitle.startsWith("*"), endFix));
                }
            }
        }
        return names;
    }

    /**
     * 根据导入文件单行数据生成实体数据
     * 返回导入过程错误信息
     */
    @Deprecated
    public List<String> push(Map<Integer, String> row, JSONObject data) {
        return push(row, data, -1);
    }

    @Deprecated
    public List<String> push(SheetHandler.ParsedRow curRow, JSONObject data) {
        return push(curRow.getData(), data, curRow.getRowNum());
    }

    @Deprecated
    private List<String> push(Map<Integer, String> row, JSONObject data, int rowNum) {
        List<String> logs = new ArrayList<>(16);
        try {
            boolean sameOne = isEntityEmpty(row); // 当前实体空行：即表格无实体数据
            if (!sameOne) {
                data.put(ROWNUM, rowNum);
                // 属性映射
                pushData(row, data);
            }

            // 当前行如果是分录行，则继续获取分录的剩余字段
            // entry是表头第一部分，都是分录
            for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) { // 分录
                String entryKey = entry.getKey();
                // 获取到表头的第一部分key对应的数据值是一个数组
                JSONArray entryRows = getEntryRows(data, entryKey);
                // 不存在就会新增，存在就获取到这个值
                ImportEntityMapping entryMapping = entry.getValue();
                // 几种常见的分录空行判断，前提为 当前行是实体空行时  because 相邻两条分录的关计字段必然是相同的
                boolean sameEntry = sameOne && entryMapping.isEntityEmpty(row);
                if (!sameEntry) {
                    JSONObject entryRow = new JSONObject();
                    entryRow.put(ROWNUM, rowNum);
                    boolean entryRowEmpty = entryMapping.pushData(row, entryRow);
                    if (!entryRowEmpty) {
                        entryRows.add(entryRow);
                    }
                }

                // Sub-entry rows attach to the last entry row, which can come from an earlier
                // sheet row when this row added no entry row.
                if (entryRows.size() > 0) { // 在处理下级分录前 至少已处理了一行当前层级分录的数据
                    JSONObject entryRow = entryRows.getJSONObject(entryRows.size() - 1);// 获取当前层级分录数据的最后一行
                    // 二级分录是表头第一部分第二部分都是二级分录，如果存在就获取到，不存在就创建
                    for (Map.Entry<String, ImportEntityMapping> subentry : entryMapping.entries.entrySet()) { // 二级分录
                        String subEntryKey = subentry.getKey();
                        JSONArray subEntryRows = getEntryRows(entryRow, subEntryKey);
                        ImportEntityMapping subEntryMapping = subentry.getValue();
                        JSONObject subRow = new JSONObject();
                        subRow.put(ROWNUM, rowNum);
                        boolean subEntryRowEmpty = subEntryMapping.pushData(row, subRow);
                        if (!subEntryRowEmpty) {
                            subEntryRows.add(subRow);
                        }
                    }
                }
            }
        } catch (Throwable e) { // NOSONAR
            log.warn(e);
            String errMsg = ResManager.loadKDString("解析失败，请查日志分析", "ImportEntityMapping_0", "bos-import");
            logs.add(e instanceof KDBizException ? e.getMessage() : errMsg);
        }
        return logs;
    }

    /**
     * Passes -1 as the current row number, so the adjacency test in isEntryRow is measured against
     * -1.
     */
    @Deprecated
    public List<String> push(SheetHandler.ParsedRow prevRow, Map<Integer, String> row, JSONObject data) {
        return push(prevRow, row, data, -1);
    }

    public List<String> push(SheetHandler.ParsedRow prevRow, SheetHandler.ParsedRow curRow, JSONObject data) {
        Map<Integer, String> row = curRow.getData();
        int rowNum = curRow.getRowNum();
        return push(prevRow, row, data, rowNum);
    }

    /**
     * Main algorithm. isEntryRow decides whether this row continues the previous bill; when it
     * does, header values already in data are not overwritten. Entries and sub-entries are then
     * filled as in the older push, with the entry-row limit and the flex check added.
     */
    private List<String> push(SheetHandler.ParsedRow prevRow, Map<Integer, String> row, JSONObject data, int rowNum) {
        List<String> logs = new ArrayList<>(16);
        try {
            // 属性映射
            boolean isEntryRow = isEntryRow(prevRow, row, rowNum);
            if (!isEntryRow) {
                data.put(ROWNUM, rowNum);
                pushData(row, data);
            }

            // 当前行如果是分录行，则继续获取分录的剩余字段
            for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) { // 分录
                String entryKey = entry.getKey();
                // 获取到表头的第一部分key对应的数据值是一个数组，每列是一个对象
                JSONArray entryRows = getEntryRows(data, entryKey);
                ImportEntityMapping entryMapping = entry.getValue();
                // 几种常见的分录空行判断， because 相邻两条分录的关计字段必然是相同的
                boolean sameEntry = isEntryRow && entryMapping.isEntryRow(prevRow, row, rowNum);
                if (!sameEntry) {
                    JSONObject entryRow = new JSONObject();
                    entryRow.put(ROWNUM, rowNum);
                    boolean entryRowEmpty = entryMapping.pushData(row, entryRow);
                    // The child's flex problems move to this mapping's list and the child's list
                    // is cleared, so each problem is reported once.
                    if (checkFlexProperty) {
                        checkFlexPropertyList.addAll(entryMapping.checkFlexPropertyList);
                        entryMapping.checkFlexPropertyList.clear();
                    }
                    if (!entryRowEmpty) {
                        // One counter covers entry and sub-entry rows of every row pushed through
                        // this mapping until clearMaxEntryRow. With the default limit of 20000,
                        // the 20001st non-empty row throws, and the catch below turns that into a
                        // message.
                        maxEntryRow++;
                        if (maxEntryRow > maxEntryRowConfig) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("单据分录行数超过导入分录限制，当前限制数 %s 条，请修改单据分录或修改单据参数配置。",
                                            "ImportHelper_10", "bos-import"), maxEntryRowConfig));
                        }
                        entryRows.add(entryRow);
                    }
                }

                if (entryRows.size() > 0) { // 在处理下级分录前 至少已处理了一行当前层级分录的数据
                    JSONObject entryRow = entryRows.getJSONObject(entryRows.size() - 1);// 获取当前层级分录数据的最后一行
                    // 二级分录是表头第一部分第二部分都是二级分录，如果存在就获取到，不存在就创建
                    for (Map.Entry<String, ImportEntityMapping> subentry : entryMapping.entries.entrySet()) { // 二级分录
                        String subEntryKey = subentry.getKey();
                        JSONArray subEntryRows = getEntryRows(entryRow, subEntryKey);
                        ImportEntityMapping subEntryMapping = subentry.getValue();
                        JSONObject subRow = new JSONObject();
                        subRow.put(ROWNUM, rowNum);
                        boolean subEntryRowEmpty = subEntryMapping.pushData(row, subRow);
                        if (checkFlexProperty) {
                            checkFlexPropertyList.addAll(subEntryMapping.checkFlexPropertyList);
                            subEntryMapping.checkFlexPropertyList.clear();
                        }
                        if (!subEntryRowEmpty) {
                            maxEntryRow++;
                            if (maxEntryRow > maxEntryRowConfig) {
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("单据分录行数超过导入分录限制，当前限制数 %s 条，请修改单据分录或修改单据参数配置。",
                                                "ImportHelper_10", "bos-import"), maxEntryRowConfig));
                            }
                            subEntryRows.add(subRow);
                        }
                    }
                }
            }
            // Runs once after all levels are filled, so header, entry and sub-entry flex problems
            // of this row come out as one message.
            if (checkFlexProperty) {
                checkFlexProperty();
            }
        } catch (KDBizException e) {
            logs.add(e.getMessage());
        } catch (Throwable e) { // NOSONAR
            log.warn(e);
            logs.add(ResManager.loadKDString("解析失败，请查日志分析", "ImportEntityMapping_0", "bos-import"));
        }
        return logs;
    }

    /**
     * Get-or-create: the returned array is the one stored in data, so later add calls change data
     * directly.
     */
    private JSONArray getEntryRows(JSONObject data, String key) {
        JSONArray entry;
        if (data.containsKey(key)) {
            entry = data.getJSONArray(key);
        } else {
            entry = new JSONArray();
            data.put(key, entry);
        }
        return entry;
    }

    /**
     * 弹性域缓存，防止重复调用相同的弹性域，每个ImportEntityMapping重新创建
     */
    private final Map<Integer, Map<String, FlexProperty>> flexProperties = new HashMap<>();

    /**
     * 从表格一行数据pushData，向实体数据数组(data)中加入数据
     * 【返回是否有数据】
     *
     * @return boolean false: 有数据，可以加入到实体中
     */
    private boolean pushData(Map<Integer, String> row, JSONObject data) throws KDBizException {// NOSONAR
        // Returns true when no column produced a non-blank value. Every processed column is
        // written to data even when its value is null, so a blank cell overwrites an earlier value
        // under the same key.
        boolean rowEmpty = true;// 该行实体数据是否为空
        for (Map.Entry<String, ColInfo> col : cols.entrySet()) {// 字段
            ColInfo colInfo = col.getValue();
            // prop字段属性值对应字段属性
            IDataEntityProperty prop = colInfo.getProperty();
            // 属性配置类型 flex 、多语
            boolean isFlexProp = prop instanceof FlexProp;
            boolean isMultiLang = prop instanceof MuliLangTextProp;
            // 如果不是flex域字段且row中没有这一列，返回；行字段名称不包含内容，忽略
            if (!isFlexProp && !isMultiLang && !row.containsKey(colInfo.getIndex())) {
                continue;
            }
            Object val = null;
            if (isFlexProp) {// 处理弹性域字段
                // TODO 多语言弹性域
                Map<String, Object> flexVal = new HashMap<>();
                Map<Integer, String[]> colIndex = colInfo.getFlexColIndex();

                // 新格式需要转换成老格式的flexVal
                if (isNewFormat) {
                    newFormatFlexVal(row, (FlexProp) prop, flexVal, colIndex);
                } else {
                    oldFormatFlexVal(row, flexVal, colIndex);
                }

                // An empty flex map is stored as null.
                if (!flexVal.isEmpty()) {
                    val = flexVal;
                }
            } else if (isMultiLang) {
                val = dealMultiLang(row, colInfo);
                if (val == null) {
                    continue;
                }
            } else if (prop instanceof BasedataProp
                    || (prop instanceof MulBasedataProp && !(prop instanceof AttachmentProp))
                    || prop instanceof RefBillProp) {
                val = dealBaseDataAndRefBill(row, colInfo, val);
            } else {// 非弹性域普通字段
                val = row.get(colInfo.getIndex());
            }
            // 将 字段-数据值 存入 JSONObject 数据结构中
            data.put(col.getKey(), val);
            // rowEmpty turns false when StringUtils.isNotBlank accepts the stored value.
            if (StringUtils.isNotBlank(val)) {
                rowEmpty = false;// 该行实体数据非空
            }
        }
        return rowEmpty;
    }

    /**
     * 校验需要导入的弹性域数据是否都存在
     *
     */
    private void checkFlexProperty() {
        // Builds one message from the collected maps, joined by a full-width semicolon; maps with
        // any other colType are ignored. The last separator is replaced with "。" and a
        // KDBizException is thrown. The list is cleared before the throw, so the next row starts
        // with no problems. For example, two problems give "A；B。".
        if (!checkFlexPropertyList.isEmpty()) {
            StringBuilder errorStr = new StringBuilder();
            String lineSeparator = "；";
            for (Map<String, String> map : checkFlexPropertyList) {
                String message = "";
                String colType = map.get("colType");
                String colDisplayName = map.get("colDisplayName");
                if (StringUtils.equals(colType, "$$not exist")) {
                    String colValue = map.get("colVal");
                    message = String.format(ResManager.loadKDString("%1$s的值“%2$s“不存在或者依赖的基础资料未启用该维度",
                            "ApiFlexPropConverter_6", "bos-import"), colDisplayName, colValue);
                } else if (StringUtils.equals(colType, "$$invalid flexProperty")) {
                    message = String.format(ResManager.loadKDString("%1$s的值为空", "ApiFlexPropConverter_7", "bos-import"),
                            colDisplayName);
                }
                if (StringUtils.isNotBlank(message)) {
                    errorStr.append(message).append(lineSeparator);
                }
            }
            checkFlexPropertyList.clear();
            if (errorStr.length() > 0) {
                errorStr.deleteCharAt(errorStr.lastIndexOf(lineSeparator));
                errorStr.append("。");
                throw new KDBizException(errorStr.toString());
            }
        }
    }

    /**
     * Flex columns are read in groups of three over the sorted registered indexes: dimension name
     * at index, number at index+1, name at index+2. Dimension metadata is cached per flex type id
     * in flexProperties, keyed by localized dimension name, and the cache lasts as long as this
     * mapping.
     */
    private void newFormatFlexVal(Map<Integer, String> row, FlexProp prop, Map<String, Object> flexVal,
                                  Map<Integer, String[]> colIndex) {
        List<Integer> list = new ArrayList<>(colIndex.size());
        colIndex.keySet().forEach(i -> list.add(i));
        Collections.sort(list);
        Map<String, FlexProperty> flexPropertyMap = flexProperties.get(prop.getFlexTypeId());
        if (flexPropertyMap == null) {
            Map<String, FlexProperty> tempFlexPropertyMap = new HashMap<>();
            FlexEntityMetaUtils.getFlexProperties(prop.getFlexTypeId()).forEach(item -> {
                if (StringUtils.isNotBlank(item.getName())) {
                    tempFlexPropertyMap.put(item.getName().getLocaleValue(), item);
                }
            });
            flexProperties.put(prop.getFlexTypeId(), tempFlexPropertyMap);
            flexPropertyMap = tempFlexPropertyMap;
        }

        // The step counts positions in the sorted list, but the cells are read at index+1 and
        // index+2, so each group must sit in adjacent columns. For example, flex columns 10 to 15
        // form groups starting at 10 and 13.
        for (int i = 0; i < list.size(); i += 3) {
            int index = list.get(i);
            Object v = row.get(index);

            if (StringUtils.isNotBlank(v)) {
                // 判断索引i的value，名称是否在flex字段中存在
                if (flexPropertyMap.containsKey(v)) {
                    // flexProp为输入要导入的弹性域字段
                    FlexProperty fp = flexPropertyMap.get(v);
                    String flexColName = (String) v;
                    String valueType = fp.getValueType();
                    // For value types "1" and "2" the dimension becomes an item map. Number takes
                    // precedence for importprop; name sets it only when no number was given. For
                    // example, row {10: "Dept", 11: "D01"} gives {"Dept": {"importprop": "number",
                    // "number": "D01"}}.
                    if ("1".equals(valueType) || "2".equals(valueType)) {
                        Map<String, Object> item = (Map<String, Object>) flexVal.get(flexColName);
                        if (item == null) {
                            item = new HashMap<>();
                            flexVal.put(flexColName, item);
                        }
                        // 加入到map中，key:importprop value:number/name
                        if (StringUtils.isNotBlank(row.get(index + 1))) {
                            item.put(IMPORTPROP, NUMBER);
                            item.put(NUMBER, row.get(index + 1));
                        }
                        if (StringUtils.isNotBlank(row.get(index + 2))) {
                            if (StringUtils.isBlank(item.get(IMPORTPROP))) {
                                item.put(IMPORTPROP, "name");
                            }
                            item.put("name", row.get(index + 2));
                        }
                    } else {
                        // Other value types take the third cell of the group as a plain value.
                        flexVal.put(flexColName, row.get(index + 2));
                    }
                } else {
                    // An unknown dimension is dropped from flexVal and logged; it becomes a "$$not
                    // exist" problem only when the check is enabled.
                    log.warn(String.format(
                            "----警告：导入的弹性域维度已丢失。维度不存在或者录入的维度“%s”与弹性域字段的弹性域类型不一致：%s", v,
                            flexPropertyMap.keySet()));
                    if (checkFlexProperty) {
                        Map<String, String> notExistVal = new HashMap<>();
                        notExistVal.put("colIndex", String.valueOf(index));
                        notExistVal.put("colDisplayName", prop.getDisplayName().toString());
                        notExistVal.put("colVal", row.get(index));
                        notExistVal.put("colType", "$$not exist");// 维度不存在
                        checkFlexPropertyList.add(notExistVal);
                    }
                }
            } else if (checkFlexProperty && (row.get(index + 1) != null || row.get(index + 2) != null)) {
                Map<String, String> invalidVal = new HashMap<>();
                invalidVal.put("number", row.get(index + 1));
                invalidVal.put("name", row.get(index + 2));
                invalidVal.put("colIndex", String.valueOf(index));
                invalidVal.put("colDisplayName", prop.getDisplayName().toString());
                invalidVal.put("colType", "$$invalid flexProperty");// 维度值是空的但是number或者name不为空
                checkFlexPropertyList.add(invalidVal);
            }
        }
    }

    /**
     * When the main column is present, builds {"importprop": suffix, suffix: value} and adds every
     * split column found in the row under its suffix, blanks included. Returns null if all these
     * cells are blank; returns the passed val when the main column is absent. For example, col 3
     * (number) "C001" and a blank col 4 (name) give {"importprop": "number", "number": "C001",
     * "name": blank}.
     */
    private static Object dealBaseDataAndRefBill(Map<Integer, String> row, ColInfo colInfo, Object val) {
        Object v = row.get(colInfo.getIndex());
        if (row.containsKey(colInfo.getIndex())) {
            boolean nullVal = true;
            JSONObject jsonData = new JSONObject();
            jsonData.put("importprop", colInfo.getBasedataProp());
            jsonData.put(colInfo.getBasedataProp(), v);
            if (StringUtils.isNotBlank(v)) {
                nullVal = false;
            }
            // 遍历基础资料的其余拆分列
            for (Map.Entry<Integer, String[]> splitCol : colInfo.getFlexColIndex().entrySet()) {
                v = row.get(splitCol.getKey());
                if (row.containsKey(splitCol.getKey())) {
                    jsonData.put(splitCol.getValue()[0], v);
                }
                if (nullVal && StringUtils.isNotBlank(v)) {
                    nullVal = false;
                }
            }
            val = nullVal ? null : jsonData;
        }
        return val;
    }

    /**
     * Builds a language-to-text map: the main column goes under its suffix, or under the current
     * request language name when the suffix is blank, and each split column goes under its own
     * suffix.
     */
    private static Object dealMultiLang(Map<Integer, String> row, ColInfo colInfo) {
        Map<String, Object> flexVal = new HashMap<>();
        Object v = row.get(colInfo.index);
        if (row.containsKey(colInfo.index)) {
            flexVal.put(
                    StringUtils.isNotBlank(colInfo.basedataProp) ? colInfo.basedataProp
                            : RequestContext.get().getLang().name(),
                    v);
        }
        Map<Integer, String[]> colIndex = colInfo.getFlexColIndex();
        for (Map.Entry<Integer, String[]> entry : colIndex.entrySet()) {

            v = row.get(entry.getKey());
            if (row.containsKey(entry.getKey())) {
                flexVal.put(entry.getValue()[0], v);
            }
        }
        // The && binds tighter than ||: the map is returned for a non-mandatory field with any
        // cell, or for any field with a cell in the current language. For example, a mandatory
        // field whose sheet has only other-language columns yields null, and pushData then skips
        // it.
        if (!colInfo.isMustInput() && !flexVal.isEmpty()
                || flexVal.containsKey(RequestContext.getOrCreate().getLang().name())) {
            return flexVal;
        } else {
            return null;
        }
    }

    /**
     * 处理弹性域字段
     */
    private static void oldFormatFlexVal(Map<Integer, String> row, Map<String, Object> flexVal,
                                         Map<Integer, String[]> colIndex) {
        // The display slot [1] must contain a dot; the part after the first dot is the dimension
        // name, and without a dot the index access throws, which push reports as a parse failure.
        // A non-blank suffix makes an item map whose importprop is the first suffix seen for that
        // dimension; blank suffix cells are not stored. A blank suffix stores the cell value
        // directly, even when it is blank.
        for (Map.Entry<Integer, String[]> entry : colIndex.entrySet()) {
            if (row.containsKey(entry.getKey())) {
                String flexColName = entry.getValue()[1].split("\\.")[1];
                String importprop = entry.getValue()[0];
                Object v = row.get(entry.getKey());
                if (StringUtils.isNotBlank(importprop)) {// 弹性域基础资料类型
                    Map<String, Object> item = (Map<String, Object>) flexVal.get(flexColName);
                    if (item == null) {
                        item = new HashMap<>();
                        item.put(IMPORTPROP, importprop);
                        flexVal.put(flexColName, item);
                    }
                    if (StringUtils.isNotBlank(v)) {
                        item.put(entry.getValue()[0], v);
                    }
                } else {
                    flexVal.put(flexColName, v);
                }
            }
        }
    }

    /**
     * 判断当前行是否实体空行：表头在实体映射中的字段对应的列值均为空。
     *
     * @param row 表格行数据
     * @return the boolean
     */
    @Deprecated
    public boolean isEntityEmpty(Map<Integer, String> row) {
        // Checks only each column's main index, not split columns. A mapping with no columns
        // always counts as empty.
        boolean isEmpty = true;
        for (Map.Entry<String, ColInfo> entry : cols.entrySet()) {
            if (StringUtils.isNotBlank(row.get(entry.getValue().getIndex()))) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * 字段信息
     */
    public static class ColInfo {
        // 列索引
        private int index;

        // 字段名
        private String displayName;

        // 必录字段
        private boolean mustInput;

        /**
         * Suffix of the main column, such as "number" in "customer.number", or blank. For
         * multilingual fields it is the language key of the main column, and in the old format
         * createMapping may replace it through convertBasePropName.
         */
        private String basedataProp;

        /**
         * Set by createMapping when the column matches an entity property; pushData branches on
         * its type.
         */
        private IDataEntityProperty property;

        /**
         * key=列索引，[0]=属性后缀，[1]=字段名称
         */
        private Map<Integer, String[]> flexColIndex = new HashMap<>();

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public void setMustInput(boolean mustInput) {
            this.mustInput = mustInput;
        }

        public String getBasedataProp() {
            return basedataProp;
        }

        public void setBasedataProp(String basedataProp) {
            this.basedataProp = basedataProp;
        }

        /**
         * Leaves displayName null.
         */
        @Deprecated
        public ColInfo(int index, boolean mustInput, String basedataProp) {
            this.index = index;
            this.mustInput = mustInput;
            this.basedataProp = basedataProp;
        }

        public ColInfo(int index, String displayName, boolean mustInput, String basedataProp) {
            this.index = index;
            this.displayName = displayName;
            this.mustInput = mustInput;
            this.basedataProp = basedataProp;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public void setProperty(IDataEntityProperty property) {
            this.property = property;
        }

        public Map<Integer, String[]> getFlexColIndex() {
            return flexColIndex;
        }

        public void setFlexColIndex(Map<Integer, String[]> flexColIndex) {
            this.flexColIndex = flexColIndex;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

    }

    /**
     * A row continues the previous bill only when a previous row exists, the row numbers differ by
     * exactly one and isSameOne agrees. For example, rows 7 and 8 can merge, while rows 7 and 9
     * always start a new bill.
     */
    private boolean isEntryRow(SheetHandler.ParsedRow prevRow, Map<Integer, String> currRowData, int currRowNum) {
        if (prevRow == null) {
            return false;
        } else {
            if (!isNearRow(prevRow.getRowNum(), currRowNum)) {
                return false;
            } else {
                return isSameOne(prevRow, currRowData);
            }
        }
    }

    /**
     * Public form of the same test; it also returns false when currRow is null.
     */
    public boolean isEntryRow(SheetHandler.ParsedRow prevRow, SheetHandler.ParsedRow currRow) {
        // 判断相邻两行是否属于同一条单身数据时，两行都是当前实体空行前提下，判断其单身是否相同；
        // 假如单分录，单身单行实体行，下一行为实体空行，此时实体空行应该归属上一行的数据行。
        if (prevRow == null || currRow == null) {
            return false;
        } else {
            if (!isNearRow(prevRow.getRowNum(), currRow.getRowNum())) {
                return false;
            } else {
                return isSameOne(prevRow, currRow.getData());
            }
        }
    }

    /**
     * Returns false when this level has no child entries. entityEmpty means every mapped column of
     * the current row is blank; sameOne means every mapped column equals the previous row after
     * trimming. For example, a row repeating "SO001 | Cust A" with entry values filled continues
     * the bill, while the same row with blank entry columns starts a new bill.
     */
    public boolean isSameOne(SheetHandler.ParsedRow prevRow, Map<Integer, String> row) {
        if (prevRow != null && !entries.isEmpty()) {
            boolean entityEmpty = true;
            boolean sameOne = true;
            for (Map.Entry<String, ColInfo> entry : cols.entrySet()) {
                Integer i = entry.getValue().getIndex();
                if (entityEmpty && StringUtils.isNotBlank(row.get(i))) {
                    entityEmpty = false;
                }
                if (sameOne && !equalsString(prevRow.get(i), row.get(i))) {
                    sameOne = false;
                    // The continue skips the break check for this column, so the loop stops at the
                    // earliest on the next column once both flags are false.
                    continue;
                }
                if (!(entityEmpty || sameOne)) {
                    break;
                }
            }
            if (splitSubEntries) {
                // 拆单分录时，实体空行则直接归属于上一行的单身
                return entityEmpty;
            }
            // A mapping with no columns has entityEmpty true, so every adjacent row counts as a
            // continuation.
            return (entityEmpty) || (sameOne && hasEntryData(row));
        } else {
            return false;
        }
    }

    /**
     * Adjacent only when the current number is exactly one more than the previous, so a lower or
     * equal number never counts.
     */
    private boolean isNearRow(int preRowNum, int currRowNum) {
        return currRowNum - preRowNum == 1;
    }

    /**
     * Looks only at direct children, including attachment-panel children; a row with values only
     * in sub-entry columns returns false.
     */
    private boolean hasEntryData(Map<Integer, String> data) {
        for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
            ImportEntityMapping entryMapping = entry.getValue();
            if (!entryMapping.isEntityEmpty(data)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares trimmed text, with null and blank treated as equal. For example, " A " equals "A",
     * and null equals "  ".
     */
    private boolean equalsString(String v1, String v2) {
        if (v1 == null || (v1 = v1.trim()).isEmpty()) {
            return v2 == null || v2.trim().isEmpty();
        }
        return v2 != null && v1.equals(v2.trim());
    }

    /**
     * Null for attachment-panel mappings.
     */
    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public boolean isAttachmentPanel() {
        return isAttachmentPanel;
    }

    public void setAttachmentPanel(boolean attachmentPanel) {
        isAttachmentPanel = attachmentPanel;
    }

    /**
     * Resets only this instance's counter; until it is called, rows from every earlier push count
     * toward the entry-row limit.
     */
    public void clearMaxEntryRow() {
        this.maxEntryRow = 0;
    }
}
