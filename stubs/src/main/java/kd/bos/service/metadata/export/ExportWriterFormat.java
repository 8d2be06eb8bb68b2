// Stand-in for the host platform: the layout of an export workbook: its sheets, each with a title, tips and columns.
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.List;

public class ExportWriterFormat {
    private final List<SheetFormat> sheets = new ArrayList<>();

    public List<SheetFormat> getSheets() {
        return sheets;
    }

    public SheetFormat addSheet(String name) {
        SheetFormat sheet = new SheetFormat(name);
        sheets.add(sheet);
        return sheet;
    }

    /** A sheet: its name, its title (A1), its tips (A2) and its columns. */
    public static class SheetFormat {
        private final String name;
        private String title;
        private String tips;
        private final List<ColumnFormat> columns = new ArrayList<>();

        public SheetFormat(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTips() {
            return tips;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }

        public List<ColumnFormat> getColumns() {
            return columns;
        }

        public ColumnFormat addColumn(String key, String title, boolean mustInput) {
            ColumnFormat column = new ColumnFormat(key, title, mustInput);
            columns.add(column);
            return column;
        }
    }

    /** A column: the key of the field it holds, its title, whether it must be filled and the items a cell may pick. */
    public static class ColumnFormat {
        private final String key;
        private final String title;
        private final boolean mustInput;
        private final List<String> dropdownItems = new ArrayList<>();

        public ColumnFormat(String key, String title, boolean mustInput) {
            this.key = key;
            this.title = title;
            this.mustInput = mustInput;
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public List<String> getDropdownItems() {
            return dropdownItems;
        }
    }
}
