/*
 * Builds an ExportWriterFormat from a bos_importentry_template record and the bill's metadata, for
 * ImportEntryModelExporter to render. build loads the template and makes one sheet for each entry
 * key listed in its mulcombo field. For each sheet it walks all template tree rows and keeps the
 * rows marked isimport whose parent row names that entry or one of its sub-entries. addColumn
 * turns each kept row into a column, and tips assembles the A2 text from fixed lines plus the
 * listener lines that customTips gathers once from the template's plug-ins.
 */
package kd.bos.form.exportentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Turns an entry-import template (bos_importentry_template) into the layout of its workbook, the
 * layout that the entry import reads (see ImportEntryResolve): one sheet per entry the template
 * covers, named by the entry key; A1 "&lt;bill caption&gt; # &lt;bill form id&gt;"; tips in A2;
 * then per imported field of the entry and of its sub-entries, in the template's order, a column
 * with the field key in row 3 and the title in row 4. A basedata field's key carries what its cells
 * hold ("material.number", the template's import property); an entry's primary key is the
 * $matchid$ column, a sub-entry's the "&lt;sub-entry key&gt;.$matchid$" column; a combo field's
 * cells pick from its items.
 */
public class ImportEntryWriterBuilder {
    private static final Log log = LogFactory.getLog(ImportEntryWriterBuilder.class);
    private static final String BOS_IMPORT = "bos-import";
    private static final String TEMPLATE = "bos_importentry_template";
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String MATCH_ID = "$matchid$";

    public ExportWriterFormat build(String billFormId, Long templateId) {
        // A missing template stops the build with a KDBizException naming its id.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE);
        if (template == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据体导入模板（内码%s）不存在，可能已被删除。",
                    "ImportEntryWriterBuilder_0", BOS_IMPORT), templateId));
        }
        MainEntityType billType = EntityMetadataCache.getDataEntityType(billFormId);
        // For example "Order # demo_order": the bill's display name, then its form id.
        String title = billType.getDisplayName() + " # " + billType.getName();
        // Gathered once per build and shared by all sheets, so the plug-ins are created only once.
        List<String> customTips = customTips(template.getString("plugin"));
        // Tree rows are indexed by primary key so each row's pid finds its parent row in one
        // lookup. The parent's entitynumber is the entity that owns the row.
        Map<Object, DynamicObject> rowsById = new HashMap<>();
        for (DynamicObject row : template.getDynamicObjectCollection(TREEENTRYENTITY)) {
            rowsById.put(row.getPkValue(), row);
        }
        ExportWriterFormat format = new ExportWriterFormat();
        // String.valueOf turns a null mulcombo into "null", which matches no entity, so an empty
        // selection ends in the no-sheet exception. Keys are trimmed, so "entry1, entry2" works.
        for (String entryKey : String.valueOf(template.getString("mulcombo")).split(",")) {
            EntityType entry = billType.getAllEntities().get(entryKey.trim());
            // Keys naming no entity, the bill itself, or a sub-entry get no sheet; a sub-entry's
            // fields go to its parent entry's sheet.
            if (!(entry instanceof EntryType) || entry instanceof SubEntryType) {
                continue;
            }
            ExportWriterFormat.SheetFormat sheet = format.addSheet(entry.getName());
            sheet.setTitle(title);
            for (DynamicObject row : template.getDynamicObjectCollection(TREEENTRYENTITY)) {
                DynamicObject owner = rowsById.get(row.get("pid"));
                EntityType ownerType = owner == null ? null : billType.getAllEntities().get(owner.getString("entitynumber"));
                // The match is by identity of metadata objects from the same billType. A field
                // under sub-entry "sub1" whose parent is "entry1" lands on the entry1 sheet. A row
                // with no parent row has a null ownerType and never matches, since entry is not
                // null here.
                boolean ofEntry = ownerType == entry || (ownerType instanceof SubEntryType && ownerType.getParent() == entry);
                if (row.getBoolean("isimport") && ofEntry) {
                    addColumn(sheet, ownerType, row);
                }
            }
            // Built after the columns, because the $matchid$ tip depends on whether that column
            // exists.
            sheet.setTips(tips(sheet, customTips));
        }
        // Thrown when no listed key named a top-level entry.
        if (format.getSheets().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据体导入模板“%s”没有选择%s的单据体。",
                    "ImportEntryWriterBuilder_1", BOS_IMPORT), template.getString("name"), billType.getDisplayName()));
        }
        return format;
    }

    private static void addColumn(ExportWriterFormat.SheetFormat sheet, EntityType ownerType, DynamicObject row) {
        String number = row.getString("entitynumber");
        boolean mustInput = row.getBoolean("ismustinput");
        // A match row such as "sub1.$matchid$" under a sub-entry gives key "sub1.$matchid$" and a
        // title prefixed with the sub-entry's display name. An entry's match row gives the bare
        // $matchid$ key. Match columns are never marked mandatory.
        if (number.endsWith("." + MATCH_ID)) {
            String title = ResManager.loadKDString("分录行内码（覆盖导入时匹配）", "ImportEntryWriterBuilder_2", BOS_IMPORT);
            if (ownerType instanceof SubEntryType) {
                sheet.addColumn(ownerType.getName() + "." + MATCH_ID, ownerType.getDisplayName() + "." + title, false);
            } else {
                sheet.addColumn(MATCH_ID, title, false);
            }
            return;
        }
        // The field is looked up on the owning entity. A name it lacks is logged and gets no
        // column.
        IDataEntityProperty property = ownerType.getProperty(number);
        if (property == null) {
            log.warn(String.format("The template row %s names no field of %s; it has no column.", number, ownerType.getName()));
            return;
        }
        String key = property.getName();
        // Basedata fields other than flex fields carry the template's import property in the key.
        // For example, "material" with a blank importprop becomes "material.number".
        if (property instanceof IBasedataField && !(property instanceof FlexProp)) {
            String importProp = row.getString("importprop");
            key = key + "." + (StringUtils.isBlank(importProp) ? "number" : importProp);
        }
        // The title falls back to the field key when the display name is blank. Sub-entry fields
        // get "<sub-entry name>." in front, matching their match column.
        String title = StringUtils.isBlank(property.getDisplayName()) ? property.getName() : property.getDisplayName().toString();
        if (ownerType instanceof SubEntryType) {
            title = ownerType.getDisplayName() + "." + title;
        }
        ExportWriterFormat.ColumnFormat column = sheet.addColumn(key, title, mustInput);
        // Only single-select combos get a dropdown list. Each item shows its localized name, or
        // its value when it has no name.
        if (property instanceof ComboProp && !(property instanceof MulComboProp)) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                column.getDropdownItems().add(item.getName() == null ? item.getValue() : item.getName().getLocaleValue());
            }
        }
    }

    private static String tips(ExportWriterFormat.SheetFormat sheet, List<String> customTips) {
        List<String> lines = new ArrayList<>();
        lines.add(ResManager.loadKDString("1.请勿修改第1至4行：第3行为字段标识，第4行为字段名称，名称前带*的列必须填写。",
                "ImportEntryWriterBuilder_3", BOS_IMPORT));
        lines.add(ResManager.loadKDString("2.从第5行起每行一条分录；同一分录的更多子分录行写在它下方的行中，只填子分录的列。",
                "ImportEntryWriterBuilder_4", BOS_IMPORT));
        if (sheet.getColumns().stream().anyMatch(c -> MATCH_ID.equals(c.getKey()))) {
            lines.add(ResManager.loadKDString("3.$matchid$列为单据中分录行的内码：覆盖导入按它找到要更新的行，新增的行不填。",
                    "ImportEntryWriterBuilder_5", BOS_IMPORT));
        }
        lines.addAll(customTips);
        // Joined with newlines, which ImportEntryModelExporter splits to size the tips row.
        return String.join("\n", lines);
    }

    /**
     * The tip lines of the template's plug-ins (its "plugin" field, a JSON list of {ClassName,
     * Enabled}) that are import template listeners; a disabled one is passed over, one that
     * cannot be created is logged and passed over.
     */
    @SuppressWarnings("rawtypes")
    private static List<String> customTips(String pluginJson) {
        List<String> tips = new ArrayList<>();
        if (StringUtils.isBlank(pluginJson)) {
            return tips;
        }
        for (Map plugin : SerializationUtils.fromJsonStringToList(pluginJson, Map.class)) {
            Object className = plugin.get("ClassName");
            // Only an explicit Enabled of false skips a plug-in, so a missing Enabled counts as
            // enabled. A blank class name is skipped.
            if (Boolean.FALSE.equals(plugin.get("Enabled")) || StringUtils.isBlank(className)) {
                continue;
            }
            Object instance;
            try {
                // The class needs an accessible no-argument constructor. Errors of lookup, access,
                // class initialization or the constructor itself are caught below and logged.
                instance = Class.forName(className.toString().trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                log.error(String.format("The template plug-in %s cannot be created.", className), e);
                continue;
            }
            // A created instance that is not an ImportTemplateListener is dropped, and a null tip
            // list adds nothing.
            if (instance instanceof ImportTemplateListener) {
                List<String> lines = ((ImportTemplateListener) instance).customTemplateA2Tips();
                if (lines != null) {
                    tips.addAll(lines);
                }
            }
        }
        return tips;
    }
}
