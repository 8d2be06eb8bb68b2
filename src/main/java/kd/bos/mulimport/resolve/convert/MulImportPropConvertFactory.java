/*
 * Creates the converter of a property by its type: basedata (main org, org and plain basedata),
 * numbers, combos and texts. Other property types are not imported by the multi-entity import;
 * the mapping leaves them out (isSupported) and newInstance refuses them.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.mulimport.resolve.context.MulImportContext;

public class MulImportPropConvertFactory {

    private MulImportPropConvertFactory() {
    }

    /**
     * Accepts exactly the types that newInstance builds a converter for, so a column the mapping
     * service keeps never reaches the throw there.
     */
    public static boolean isSupported(IDataEntityProperty property) {
        return property instanceof BasedataProp || property instanceof ComboProp || property instanceof TextProp
                || isNumber(property);
    }

    public static MulImportPropConvert newInstance(IDataEntityProperty property, MulImportContext context) {
        MulImportPropConvert convert;
        // The first matching branch wins, so a property that is both a BasedataProp and one of the
        // later types gets the basedata converter.
        if (property instanceof BasedataProp) {
            convert = new MulImportBaseDataPropConvert(property);
        } else if (isNumber(property)) {
            convert = new MulImportNumberPropConvert(property);
        } else if (property instanceof ComboProp) {
            convert = new MulImportComboPropConvert(property);
        } else if (property instanceof TextProp) {
            convert = new MulImportTextPropConvert(property);
        } else {
            // Only a property that isSupported rejects gets here; the message names it by its
            // display name.
            throw new KDBizException(String.format(ResManager.loadKDString("不支持导入“%s”字段。",
                    "MulImportPropConvertFactory_0", "bos-import"), property.getDisplayName()));
        }
        // The constructors take only the property, so the context is handed over here;
        // addErrorInfo needs it to find the entity's import result.
        convert.setMulImportContext(context);
        return convert;
    }

    /**
     * A long property that is the primary key does not count as a number here, so neither
     * isSupported nor the number converter takes it as one.
     */
    private static boolean isNumber(IDataEntityProperty property) {
        return property instanceof DecimalProp || property instanceof IntegerProp
                || (property instanceof LongProp && !(property instanceof PKFieldProp));
    }
}
