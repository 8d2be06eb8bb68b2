/*
 * How one sheet of the import file maps to one entity: the sheet, its first data row, the entity
 * (a head, an entry or a sub-entry), the columns mapped to properties, the import type, and the
 * contact columns that link its rows to the rows of the parent sheet and of the child sheets
 * (getContactRules). For update imports it also names the property that identifies an existing
 * record (getQueryKey) and the columns holding that unique value.
 */
package kd.bos.mulimport.resolve.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Filled by the mapping service; the list and map fields are final and returned live, so callers
 * fill them through their getters.
 */
public class MulImportDataMappingRule {

    /**
     * 首行数据的行号（从0开始，之前的行为表头）
     */
    private int startRow = 1;

    private int dataSheetIndex;

    private String dataSheetName;

    private EntityType entityType;

    private MulImportResolveTypeEnum mulImportResolveTypeEnum;

    /**
     * Stays NEW_IMPORT unless set; the mapping service sets every rule it builds to the import
     * type chosen for the file.
     */
    private MulImportTypeEnum importType = MulImportTypeEnum.NEW_IMPORT;

    /**
     * 单据（或基础资料）的实体编码
     */
    private String mainEntityNumber;

    /**
     * 本sheet对应实体的编码：单据头为单据编码，分录为分录标识
     */
    private String currentEntityNumber;

    /**
     * 本规则的唯一标识，单据头即单据编码
     */
    private String currentUniqueEntityKey;

    /**
     * Null for a head rule; for an entry rule it is the main entity's number, and for a sub-entry
     * rule it is "entity.entry", matching the parent rule's currentUniqueEntityKey.
     */
    private String parentUniqueEntityKey;

    /**
     * 本sheet的联系字段列，没有则为null
     */
    private Integer contactFieldCol;

    /**
     * 父sheet的联系字段所在列，没有则为null
     */
    private Integer parentContactFieldCol;

    /**
     * The child rules whose parentUniqueEntityKey is this rule's key; the mapping service adds
     * each child after building it.
     */
    private final List<MulImportDataMappingRule> contactRules = new ArrayList<>();

    /**
     * Maps column index to mapping in both directions; a BidiMap keeps values unique too, so one
     * mapping cannot sit under two columns.
     */
    private final BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap = new DualHashBidiMap<>();

    /**
     * 数据替换规则：匹配已有数据的属性
     */
    private String queryKey;

    /**
     * 数据替换规则的唯一值所在列
     */
    private final List<Integer> uniqueValueCols = new ArrayList<>();

    /**
     * 是否优先导入；自动匹配的规则不设优先导入
     */
    private boolean firstImport;

    /**
     * Zero-based; the default of 1 treats row 0 as the header, which matches the mapping service's
     * one-row header.
     */
    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getDataSheetIndex() {
        return dataSheetIndex;
    }

    public void setDataSheetIndex(int dataSheetIndex) {
        this.dataSheetIndex = dataSheetIndex;
    }

    public String getDataSheetName() {
        return dataSheetName;
    }

    public void setDataSheetName(String dataSheetName) {
        this.dataSheetName = dataSheetName;
    }

    /**
     * The main entity type for a HEAD rule, and an EntryType or SubEntryType for the others; only
     * this type's own properties can be mapped to columns.
     */
    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public MulImportResolveTypeEnum getMulImportResolveTypeEnum() {
        return mulImportResolveTypeEnum;
    }

    public void setMulImportResolveTypeEnum(MulImportResolveTypeEnum mulImportResolveTypeEnum) {
        this.mulImportResolveTypeEnum = mulImportResolveTypeEnum;
    }

    public MulImportTypeEnum getImportType() {
        return importType;
    }

    public void setImportType(MulImportTypeEnum importType) {
        this.importType = importType;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public String getCurrentEntityNumber() {
        return currentEntityNumber;
    }

    public void setCurrentEntityNumber(String currentEntityNumber) {
        this.currentEntityNumber = currentEntityNumber;
    }

    /**
     * For a head rule it is the entity number, for an entry rule "entity.entry"; buildRules keys
     * its rules by it, and addErrorInfo records row errors under it.
     */
    public String getCurrentUniqueEntityKey() {
        return currentUniqueEntityKey;
    }

    public void setCurrentUniqueEntityKey(String currentUniqueEntityKey) {
        this.currentUniqueEntityKey = currentUniqueEntityKey;
    }

    public String getParentUniqueEntityKey() {
        return parentUniqueEntityKey;
    }

    public void setParentUniqueEntityKey(String parentUniqueEntityKey) {
        this.parentUniqueEntityKey = parentUniqueEntityKey;
    }

    /**
     * Null when the header has no own contact column, which is 单据关联 on a head sheet and 分录关联 on an
     * entry sheet; a sub-entry sheet never has one.
     */
    public Integer getContactFieldCol() {
        return contactFieldCol;
    }

    public void setContactFieldCol(Integer contactFieldCol) {
        this.contactFieldCol = contactFieldCol;
    }

    public Integer getParentContactFieldCol() {
        return parentContactFieldCol;
    }

    public void setParentContactFieldCol(Integer parentContactFieldCol) {
        this.parentContactFieldCol = parentContactFieldCol;
    }

    public List<MulImportDataMappingRule> getContactRules() {
        return contactRules;
    }

    public BidiMap<Integer, MulImportPropColMapping> getExcelCol2PropInfoMap() {
        return excelCol2PropInfoMap;
    }

    /**
     * The basedata's number property for a basedata head, null for a bill head, and "seq" for
     * entry and sub-entry rules.
     */
    public String getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    /**
     * The mapping service adds at most one column here: the first one mapped to the query key.
     */
    public List<Integer> getUniqueValueCols() {
        return uniqueValueCols;
    }

    /**
     * There is no setter, so this flag stays false.
     */
    public boolean getFirstImport() {
        return firstImport;
    }
}
