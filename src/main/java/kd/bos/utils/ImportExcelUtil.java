package kd.bos.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import kd.bos.dataentity.utils.StringUtils;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Excel helpers of the import module.
 */
public class ImportExcelUtil {

    /**
     * A namespace-aware SAX reader for sheet XML, with DTDs and external entities off.
     */
    public static XMLReader getXmlReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newSAXParser().getXMLReader();
    }

    /**
     * The names of the workbook's sheets, in their order; blank names are left out. It walks its
     * own sheet iterator, so the reader's sheets can still be read afterwards.
     */
    public static Set<String> createSheets(XSSFReader reader) throws IOException, InvalidFormatException {
        Set<String> sheetNames = new LinkedHashSet<>();
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
        while (sheets.hasNext()) {
            try (InputStream sheet = sheets.next()) {
                if (StringUtils.isNotBlank(sheets.getSheetName())) {
                    sheetNames.add(sheets.getSheetName());
                }
            }
        }
        return sheetNames;
    }
}
