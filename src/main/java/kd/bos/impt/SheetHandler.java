/*
 * Streams an XLSX sheet as SAX events and turns each row into a ParsedRow of display strings keyed
 * by 0-based column index, which handleRow in a subclass receives when each row closes.
 * startElement records row numbers, column widths, each cell's type and number format, and the
 * opening of list-type data validations. characters gathers element text into lastContents, and
 * endElement turns that text into a value by cell type. The caller must call setSheetName,
 * setSharedStringsTable and setStylesTable before parsing. endDocument passes the collected
 * validations and sheet comments to overridable hooks.
 */
package kd.bos.impt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * excel read Handler<br/>
 */
@SdkPublic
public abstract class SheetHandler extends DefaultHandler {
    /**
     * These format indexes always take the date path for numeric cells, even when
     * DateUtil.isADateFormat does not report them as dates.
     */
    private static final int DATE_FORMAT_INDEX28 = 28, DATE_FORMAT_INDEX31 = 31;
    /**
     * A value decided at the first cell of one sheet stays in force for later cells and sheets of
     * this handler until some first cell sets it again.
     */
    private boolean isRetainSpaceParam;
    private static final Log log = LogFactory.getLog(SheetHandler.class);
    /**
     * Strips column letters from the dimension reference so that only the row number is left.
     */
    private static final Pattern UpperCacePattern = Pattern.compile("[A-Z]");// 大写字母
    /**
     * Used to remove double quotes from a plain formula1 list, so "\"Yes,No\"" becomes Yes,No.
     */
    private static final Pattern QuotationPattern = Pattern.compile("\"");//双引号,匹配Excel数据有效性的内容时使用
    /** special characters removed from formatted numeric cell values */
    private static final Pattern SpecCharPattern = Pattern.compile("[\n`~!@#$^&*()+=|{}':;',\\[\\]<>/?~！@#￥……&*（）+|{}【】‘；：”“’。， 、？]");
    /**
     * Not referenced by any method in this class.
     */
    private static final Pattern NotPrintCharPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
    /**
     * When TRUE, numeric cells skip display formatting and keep their raw double, normalised to
     * plain text.
     */
    private Boolean readOriginalNum = Boolean.FALSE;

    @ScriptDeprecated
    public void setReadOriginalNum(Boolean readOriginalNum) {
        this.readOriginalNum = readOriginalNum;
    }

    @ScriptDeprecated
    public enum XSSFDataType {
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER,
    }

    /**
     * Date cells are written with the first pattern when the time falls on a whole second, and
     * with the second pattern when it has milliseconds.
     */
    private final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            msdatetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /** false mark as stop processing, true is normal flag */
    private boolean interrupt = true;
    private boolean numberFormat = false;

    /** XSSF shared string table */
    private SharedStringsTable sst;

    /** XSSF styles table */
    private StylesTable stylesTable;

    /** Utility class used to format the value of cells */
    private final DataFormatter formatter = new DataFormatter();

    /** Buffer for cell contents */
    private String lastContents;
    /** {@link #XSSFDataType}  */
    private XSSFDataType nextDataType = XSSFDataType.NUMBER;
    /** column number */
    private Integer index;
    /** row currently being parsed */
    private ParsedRow rowHolder;
    /** column properties of the current sheet */
    private ParsedCol colHolder;

    /**
     * Format index and format string found in styles table.
     * @see DataFormatter#formatRawCellContents
     * BuiltinFormats.getBuiltinFormat
     * */
    private short formatIndex;
    /**
     * Format index and format string found in styles table.
     * @see DataFormatter#formatRawCellContents
     * BuiltinFormats.getBuiltinFormat
     * */
    private String formatString;
    /**
     * Collects validations from the whole document. CellValidation.equals ignores the sheet, so
     * two entries with the same range and content count as one. The set is emptied after
     * endDocument passes it on.
     */
    private final Set<CellValidation> dataValidations = new HashSet<>();
    /**
     * The list validation being built between its start tag and the end tag that completes it;
     * null when none is open.
     */
    private CellValidation currentValidation;
    /** total number of rows */
    private int rowCount;

    /** set of Sheet Names in Excel (sheet names must not be duplicated) */
    private Set<String> sheetNames = new HashSet<String>();

    /**
     * sheet name currently being processed
     * */
    private String sheetName;

    /**
     * Filled through addSheetComments and passed to handleSheetComments at endDocument; unlike the
     * validations, it is not cleared afterwards.
     */
    private final Map<String, CommentsTable> sheetComments = new HashMap<>();

    /*
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     *      org.xml.sax.Attributes)
     */
    @Override
    @ScriptDeprecated
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // The ref attribute gives the used range. For "A1:D20" the text after ':' is "D20", and
        // removing letters leaves 20. A ref with no colon, such as "A1", gives 1.
        if ("dimension".equals(name)) {
            String refdata = attributes.getValue("ref");
            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
            rowCountStr = UpperCacePattern.matcher(rowCountStr).replaceAll("");
            this.setRowCount(Integer.parseInt(rowCountStr));// get total number of rows in the sheet
        }
        // The r attribute of a row is 1-based and is stored 0-based, so r="1" becomes row 0. The
        // hidden flag is read as true only when the attribute is exactly "1".
        if (name.equals("row")) {
            boolean hideRow = "1".equals(attributes.getValue("hidden"));
            getRowHolder().setHideRow(hideRow);
            getRowHolder().setRowNum(Integer.parseInt(attributes.getValue("r")) - 1);
        } else if ("col".equalsIgnoreCase(name)) {
            // A col element covers the columns from min to max. The entry is skipped unless all
            // three attributes parse as numbers.
            String width = attributes.getValue("width"), colNumMinStr = attributes.getValue("min"), colNumMaxStr = attributes.getValue("max");
            if (NumberUtils.isParsable(width) && NumberUtils.isParsable(colNumMinStr) && NumberUtils.isParsable(colNumMaxStr)) {
                // The range is clamped to 1 through the Excel 2007 column limit. With min=2, max=4
                // and width=12.5, columns 2, 3 and 4 each get {colWidth: "12.5"}. These keys are
                // 1-based, while cell indexes are 0-based.
                int colNumMin = Math.max(Integer.parseInt(colNumMinStr), 1),
                        colNumMax = Math.min(Integer.parseInt(colNumMaxStr), SpreadsheetVersion.EXCEL2007.getMaxColumns());
                for (int i = colNumMin; i <= colNumMax; i++) {
                    Map<String, Object> colProperty = new HashMap<String, Object>();
                    colProperty.put("colWidth", width);
                    getColHolder().getColProperty().put(i, colProperty);
                }
            }
        } else if (name.equals("c")) {
            String coordinate = attributes.getValue("r");// get the coordinates of a cell
            // CellReference gives a 0-based column, so "C5" gives index 2.
            CellReference cellReference = new CellReference(coordinate);
            this.index = (int) cellReference.getCol();
            // Type and format are reset for every cell, so no setting from the previous cell
            // carries over. A cell with no t attribute counts as a number.
            this.nextDataType = XSSFDataType.NUMBER;
            this.formatIndex = -1;
            this.formatString = null;
            String cellType = attributes.getValue("t"), cellStyleStr = attributes.getValue("s");
            // The t attribute picks the type: b is boolean, e is an error, inlineStr is inline
            // text, s is a shared-string index and str is a cached formula string.
            if ("b".equals(cellType))
                nextDataType = XSSFDataType.BOOL;
            else if ("e".equals(cellType))
                nextDataType = XSSFDataType.ERROR;
            else if ("inlineStr".equals(cellType))
                nextDataType = XSSFDataType.INLINESTR;
            else if ("s".equals(cellType))
                nextDataType = XSSFDataType.SSTINDEX;
            else if ("str".equals(cellType))
                nextDataType = XSSFDataType.FORMULA;
            else if (cellStyleStr != null) {
                // it's a number, but maybe is formatted like a date or currency
                int styleIndex = Integer.parseInt(cellStyleStr);
                // The style is only looked up for numeric cells with an s attribute, so the format
                // decides between date and number handling in endElement.
                XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
                this.formatIndex = style.getDataFormat();
                this.formatString = style.getDataFormatString();
                if (formatString == null) {
                    // When the style has no custom format string, the built-in format for the same
                    // index is used.
                    formatString = BuiltinFormats.getBuiltinFormat(formatIndex);// 根据索引从BuiltinFormats获取格式化编码
                }
            }
        } else if ("dataValidation".equalsIgnoreCase(name)) {
            // Only list validations are tracked. The range comes from sqref now, and the list
            // itself comes later from the formula1 text.
            if ("list".equals(attributes.getValue("type"))) {
                currentValidation = new CellValidation(sheetName);
                currentValidation.setRange(attributes.getValue("sqref"));
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            // In the extension form, both the range and the list arrive later as child text,
            // handled in endElement.
            if ("list".equals(attributes.getValue("type"))) {
                currentValidation = new CellValidation(sheetName);
            }
        }
        // Clear contents cache
        this.lastContents = "";
    }

    /*
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    @ScriptDeprecated
    public void endElement(String uri, String localName, String name) {
        // Quotes are removed and the text is trimmed. A list that ends up empty is never stored,
        // but the open validation is cleared in either case.
        if ("formula1".equals(name)) {
            if (currentValidation != null) {
                String validationStr = SheetHandler.QuotationPattern.matcher(lastContents).replaceAll("").trim();
                if (!validationStr.isEmpty()) {
                    currentValidation.setValidation(validationStr);
                    dataValidations.add(currentValidation);
                }
                currentValidation = null;
            }
        } else if ("xm:f".equalsIgnoreCase(name)) {
            if (currentValidation != null) {
                // Only records the list text. The validation is added later, when
                // x14:dataValidation closes.
                currentValidation.setValidation(lastContents);
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            if (currentValidation != null) {
                // At this point lastContents holds the text collected since the last start tag
                // inside this element, and that text is used as the range.
                currentValidation.setRange(lastContents);
                dataValidations.add(currentValidation);
                currentValidation = null;
            }
        } else if (name.equals("c")) {
            switch (nextDataType) {
                case BOOL:
                    // "0" gives FALSE, and any other first character gives TRUE.
                    char first = lastContents.charAt(0);
                    lastContents = first == '0' ? "FALSE" : "TRUE";
                    break;
                case ERROR:
                    // An error code such as #DIV/0! becomes "ERROR:#DIV/0!", with the double
                    // quotes kept in the value.
                    lastContents = "\"ERROR:" + lastContents + '"';
                    break;
                case FORMULA:
                    break;
                case INLINESTR:
                    XSSFRichTextString rtsi = new XSSFRichTextString(lastContents);
                    lastContents = rtsi.toString();
                    break;
                case SSTINDEX:
                    String sstIndex = lastContents;
                    try {
                        // The text is an index into the shared strings table. If it is not a
                        // number, the error is logged and the raw text is kept as the value.
                        int idx = Integer.parseInt(sstIndex);
                        RichTextString richTextString = sst.getItemAt(idx);
                        String string = richTextString.getString();
                        lastContents = (string == null) ? "" : string;
                    } catch (NumberFormatException ex) {
                        log.error("Failed to parse SST index '" + sstIndex + "': " + ex);
                    }
                    break;
                case NUMBER:
                    // Blank numeric content is left as it is, and the empty check below later
                    // drops it.
                    if (StringUtils.isNotBlank(lastContents)) {
                        double n = Double.parseDouble(lastContents);
                        // Handle date formatting:
                        boolean isADateFormat = false;
                        try {
                            // An exception here is logged together with the format index and
                            // string, then rethrown, which stops the parse.
                            isADateFormat = DateUtil.isADateFormat(formatIndex, formatString);
                        } catch (Exception e) {
                            log.debug("this.formatIndex" + this.formatIndex + "-this.formatString:" + this.formatString);
                            log.error(e);
                            throw e;
                        }

                        if (isADateFormat || DATE_FORMAT_INDEX31 == formatIndex || DATE_FORMAT_INDEX28 == formatIndex) {
                            // Converts the serial number using the 1900 date system, the default
                            // time zone and rounding to whole seconds.
                            Date date = DateUtil.getJavaDate(n, false, null, true);
                            if (date != null) {
                                /* 精确到秒：yyyy-MM-dd HH:mm:ss */
                                String timestamp = String.valueOf(date.getTime());
                                // A millisecond time such as 12345000 ends in 000 and gets the
                                // seconds pattern, while 12345678 gets the millisecond pattern.
                                if (timestamp.endsWith("000")) {// all 000 omitted
                                    this.lastContents = datetimeFormat.format(date);
                                } else {/* 精确到毫秒：yyyy-MM-dd HH:mm:ss:SSS */
                                    this.lastContents = msdatetimeFormat.format(date);
                                }
                                // When the format string is exactly yyyy\-mm\-dd, the value is
                                // reduced to the date alone.
                                if(StringUtils.equals("yyyy\\-mm\\-dd",formatString)){
                                    this.lastContents = (new SimpleDateFormat("yyyy-MM-dd")).format(date);
                                }
                            } else {
                                // If DateUtil gives no date, the raw double is kept as text.
                                lastContents = String.valueOf(n);
                            }
                        } else { // It's a number (non-date)
                            // Formats the number as Excel would show it, then strips separators
                            // and symbols. For -1234.5 with #,##0.00 the result "-1,234.50"
                            // becomes "-1234.50". The percent sign is not in SpecCharPattern, so
                            // it survives for the next check.
                            if (!this.readOriginalNum && formatIndex >= 0 && StringUtils.isNotBlank(formatString)) {
                                // format the value, then remove special characters
                                lastContents = SpecCharPattern.matcher(formatter.formatRawCellContents(n, formatIndex, formatString)).replaceAll("");

                                try {
                                    // 判断是否是百分数，如果是，转成小数
                                    if (lastContents != null && lastContents.endsWith("%")) {//判断是否是百分数
                                        // Percentages are turned into a decimal string by DecimalProp
                                        // before the value is parsed again.
                                        lastContents = DecimalProp.percentToDoubleString(lastContents);
                                    }
                                    // Stripping parentheses can lose the sign. With a format like
                                    // (#,##0.00), -1234.5 shows as "(1,234.50)", becomes "1234.50" and
                                    // parses as 1234.5, so the sign is restored here.
                                    boolean isNegative = n < 0;
                                    n = Double.parseDouble(lastContents);
                                    // 有些表格格式中最前面有+-号，解析时丢失了负号，在这里进行纠正
                                    if (isNegative && n >= 0) {
                                        n = -n;
                                    }
                                } catch (NumberFormatException e) {
                                    // Literal text or a currency sign is left in the formatted
                                    // text, such as "12.50kg" for 0.00" kg": the raw value is kept.
                                }
                            }
                            // Gives plain decimal text without trailing zeros or exponent. 2.50
                            // gives "2.5", 100.0 gives "100" and 1.0E7 gives "10000000".
                            lastContents = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
                        }

                    }
                    break;
                default:
                    lastContents = "(TODO: Unexpected type: " + nextDataType + ")";
                    break;
            }

            // Only the cell at row 0, column 0 decides whether spaces are kept. If the workbook
            // has a sheet named "table", the setting is only re-read while on that sheet;
            // otherwise it is read on every sheet.
            if(getRowHolder().getRowNum()==0&&index==0){//第一列：text第一个字段
                boolean isEntryImport = getSheetNames().contains("table");//是否为引入引出的格式
                if(!isEntryImport){//普通excel导入保留空格由后台键设置决定
                	isRetainSpaceParam=getRetainSpaceParam();
                }
                if(isEntryImport==true){//如果是引入引出，先判断是否为表头，如果是再具体分析设置
                	if("table".equals(getSheetName()))
                		isRetainSpaceParam=getRetainSpaceParam();
                }
            }
            // 去除制表符、回车符
            lastContents = isRetainSpaceParam?
                    lastContents.replace("\r", "").replace("\t", "") : lastContents.replace("\r", "").replace("\t", "").trim();

            // Empty cells are never stored, so ParsedRow.get returns null for them and isEmpty
            // stays true for a row of blanks.
            if (lastContents.isEmpty()) {//cell is empty, not put in rowholder by default inited = "".
                return;
            }

            // With the SetNULL option on, the exact text NULL is stored as a null value.
            getRowHolder().getData().put(index, isAllowSetNULL() && "NULL".equals(lastContents) ? null : lastContents);// NULL转化成null空值
            getRowHolder().getTypes().put(index, nextDataType);
            // formatString is only set for styled numeric cells, so other cells get an empty style
            // object.
            JSONObject style = new JSONObject();
            if(StringUtils.isNotBlank(formatString))
                style.put("fmt",formatString);
            getRowHolder().getStyles().put(index,style);
        } else if (name.equals("row")) {
            // Each finished row is handed on and then replaced with a new holder. The object
            // passed to handleRow is not filled any further.
            this.handleRow(getRowHolder());
            this.setRowHolder(new ParsedRow(this.sheetName));
        }
    }

    private boolean getRetainSpaceParam(){
        // Takes the text after the last '#' in the current cell as the bill form id. With no '#'
        // the whole trimmed text is used, so "Title#abc" gives "abc".
        String billFormId=lastContents.substring(lastContents.lastIndexOf("#")+1).trim();
        try {
            // 通过数据包的方式获取保留空格键
            final DynamicObject obj = ParameterReader.getBillParameter(billFormId);
            // A missing parameter or any failure while reading it counts as not retaining spaces.
            if(obj == null) {
            	return false;
            }else {
            	return obj.getBoolean("retainspace");
            }
        }catch (Exception e){
            log.error("kd.bos.impt.SheetHandler.getRetainSpaceParam",e);
            return false;
        }
    }

    /**
     * 获取导入参数,如果参数中将"SetNULL"设置为true, EXCEL中配置NULL的字符串将被转化为空值，否则为字符串的NULL。
     *
     * @return option 操作参数
     */
    @SdkInternal
    protected Map<String, Object> getOption() {
        // The default gives an empty map, so SetNULL is off unless a subclass overrides this
        // method.
        return new HashMap<String, Object>();
    }

    private boolean isAllowSetNULL() {
        // Only a Boolean TRUE under SetNULL turns the option on. A string "true" does not.
        Map<String, Object> option = this.getOption();
        return option != null && Boolean.TRUE.equals(option.get("SetNULL"));
    }

    /**
     * process the parsed sheet row data
     * 
     * @param rowHolder {@link ParsedRow}
     */
    public abstract void handleRow(ParsedRow rowHolder);

    /**
     * @param dataValidations {@link #CellValidation} set
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @ScriptDeprecated
    public void handleDataValidation(Set<CellValidation> dataValidations) {

    }

    @ScriptDeprecated
    public void handleSheetComments(Map<String, CommentsTable> sheetComments) {}

    /*
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @ScriptDeprecated
    @Override
    public void endDocument() throws SAXException {
        // Validations are handed over before the set is cleared, so the hook should copy any
        // entries it wants to keep.
        handleDataValidation(dataValidations);
        dataValidations.clear();
        handleSheetComments(sheetComments);
    }

    @ScriptDeprecated
    public void addSheetComments(String sheetName, CommentsTable comments) {
        sheetComments.put(sheetName, comments);
    }

    /*
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @ScriptDeprecated
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several calls, so the pieces are appended to the
        // buffer that startElement reset.
        lastContents += new String(ch, start, length);
    }

    @ScriptDeprecated
    public boolean isInterrupt() {
        return interrupt;
    }

    @ScriptDeprecated
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    @ScriptDeprecated
    public void setSharedStringsTable(SharedStringsTable sst) {
        this.sst = sst;
    }

    @SdkInternal
    public StylesTable getStylesTable() {
        return stylesTable;
    }

    @SdkInternal
    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    @SdkInternal
    public SharedStringsTable getSharedStringsTable() {
        return sst;
    }

    @SdkInternal
    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    @SdkInternal
    public void setRowHolder(ParsedRow holder) {
        this.rowHolder = holder;
    }

    @SdkInternal
    public ParsedCol getColHolder() {
        return colHolder;
    }

    @SdkInternal
    public void setColHolder(ParsedCol colHolder) {
        this.colHolder = colHolder;
    }

    @SdkInternal
    public boolean isNumberFormat() {
        return numberFormat;
    }

    @SdkInternal
    public void setNumberFormat(boolean numberFormat) {
        this.numberFormat = numberFormat;
    }

    @ScriptDeprecated
    public int getRowCount() {
        return rowCount;
    }

    @ScriptDeprecated
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    @ScriptDeprecated
    public Set<String> getSheetNames() {
        return sheetNames;
    }

    @ScriptDeprecated
    public void setSheetNames(Set<String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    @ScriptDeprecated
    public String getSheetName() {
        return sheetName;
    }

    @ScriptDeprecated
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
        // Starts fresh row and column holders for the new sheet. It must be called before parsing,
        // because startElement and endElement use both holders.
        this.rowHolder = new ParsedRow(sheetName);
        this.colHolder = new ParsedCol();
        
    }

    // /////////////////////// inter class ////////////////////////////

    @SdkPublic
    public static class ParsedRow {
        private int rowNum;// the row currently being processed
        private String sheetName;// Sheet currently being processed
        private boolean hideRow;
        /**
         * Holds the values of non-empty cells only, keyed by 0-based column index.
         */
        Map<Integer, String> data = new HashMap<Integer, String>();
        /**
         * The cell type of each stored value, kept under the same keys as data.
         */
        Map<Integer, XSSFDataType> types = new HashMap<Integer, XSSFDataType>();
        /**
         * Style objects for each stored cell. The fmt key is present only when the cell had a
         * number format string.
         */
        Map<Integer, JSONObject> styles = new HashMap<Integer, JSONObject>();

        public ParsedRow() {}

        @ScriptDeprecated
        public ParsedRow(String sheetName) {
            this.sheetName = sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        @ScriptDeprecated
        public void setRowNum(int rowNum) {
            this.rowNum = rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        @ScriptDeprecated
        public Map<Integer, XSSFDataType> getTypes() {
            return types;
        }

        /**
         * @return Cell style: data format styles.get("fmt")
         */
        @ScriptDeprecated
        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        /**
         * @return <i>true</i> : all cells are blank
         */
        public boolean isEmpty() {
            // A row with no entries, or whose entries are all blank or null, counts as empty.
            if (!data.isEmpty()) {// false : all cells are blank
                for (String v : data.values()) {
                    if (StringUtils.isNotBlank(v))
                        return false;
                }
            }
            return true;
        }

        @ScriptDeprecated
        public String get(Integer i) {
            return data.get(i);
        }

        @ScriptDeprecated
        public String getSheetName() {
            return this.sheetName;
        }

        @ScriptDeprecated
        public boolean isHideRow() {
            return hideRow;
        }

        @ScriptDeprecated
        public void setHideRow(boolean hideRow) {
            this.hideRow = hideRow;
        }
    }

    /**
     * 列属性
     */
    @ScriptDeprecated
    public static class ParsedCol {
        /**
         * Keyed by 1-based column number. Each entry holds the column width under colWidth.
         */
        Map<Integer, Map<String, Object>> colProperty = new HashMap<Integer, Map<String, Object>>();

        public Map<Integer, Map<String, Object>> getColProperty() {
            return colProperty;
        }
    }

    /**
     * 数据有效性
     */
    @ScriptDeprecated
    public static class CellValidation {
        /**
         * sheet name
         */
        private final String sheetName;
        /**
         * cell range
         */
        private String range;
        /**
         * the content of Data Validation
         *
         */
        private String validation;

        public CellValidation(String sheetName) {
            this.sheetName = sheetName;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getValidation() {
            return validation;
        }

        public void setValidation(String validation) {
            this.validation = validation;
        }

        @Override
        public int hashCode() {
            int hashcode = 1;
            // Uses the same two fields as equals, so equal validations always hash alike. The
            // sheet name is not part of either.
            hashcode = 31 * hashcode + (getRange() == null ? 0 : getRange().hashCode());
            hashcode = 31 * hashcode + (getValidation() == null ? 0 : getValidation().hashCode());
            return hashcode;
        }

        // equality is based on range and validation content only
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CellValidation && obj != null) {
                CellValidation other = (CellValidation)obj;
                return ((getRange() != null ? getRange().equals(other.getRange()) : other.getRange() == null)
                    && (getValidation() != null ? getValidation().equals(other.getValidation()) : other.getValidation() == null));
            }
            return false;
        }
    }
}
