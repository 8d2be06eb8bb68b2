package kd.bos.form.operate.imptapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.metadata.form.control.AttachmentPanelAp;

/**
 * Converts the import values of one property into the data model. Values of all rows are first
 * given to beginParseValue, then endParseValue resolves them in batch, then setValue writes each
 * row's value.
 */
public interface IApiPropConverter {

    IDataEntityProperty getProp();

    int getConvertSeq();

    void beginParseValue(RowMapper rowMapper, Object value);

    void endParseValue();

    void setValue(RowMapper rowMapper, DynamicObject activeRow, Object value);

    /**
     * The converter of a key of the import data: a field of the head or of any entry, "id",
     * "&lt;entry&gt;.id" and "&lt;treeentry&gt;.pid" for primary keys, or an attachment panel. A
     * key that names no property (rowNum, $matchid$, ...) gets a converter without a property,
     * which the callers pass over.
     */
    static IApiPropConverter create(ApiPropConvertContext ctx, String propName) {
        MainEntityType mainType = ctx.getModel().getDataEntityType();
        ApiPropConverter converter;
        IDataEntityProperty prop;
        int dot = propName.lastIndexOf('.');
        if ("id".equals(propName) || (dot > 0 && ("id".equals(propName.substring(dot + 1)) || "pid".equals(propName.substring(dot + 1))))) {
            EntityType type = dot > 0 ? mainType.getAllEntities().get(propName.substring(0, dot)) : mainType;
            prop = type == null ? null : type.getProperty(propName.substring(dot + 1));
            converter = new ApiPkPropConverter();
        } else {
            prop = mainType.findProperty(propName);
            if (prop == null) {
                for (AttachmentPanelAp ap : ctx.getAttachmentPanelAps()) {
                    if (propName.equals(ap.getKey())) {
                        converter = new ApiAttachmentPanelConverter(propName);
                        converter.setContext(ctx);
                        return converter;
                    }
                }
            }
            converter = newConverter(prop);
        }
        converter.setContext(ctx);
        converter.setProp(prop);
        return converter;
    }

    static ApiPropConverter newConverter(IDataEntityProperty prop) {
        if (prop instanceof FlexProp) {
            return new ApiFlexPropConverter();
        }
        if (prop instanceof MainOrgProp) {
            return new ApiMainOrgPropConverter();
        }
        if (prop instanceof OrgProp) {
            return new ApiOrgPropConverter();
        }
        if (prop instanceof ItemClassProp) {
            return new ApiItemClassPropConverter();
        }
        if (prop instanceof RefBillProp) {
            return new ApiRefBilldataPropConverter();
        }
        if (prop instanceof BasedataProp) {
            return new ApiBasedataPropConverter();
        }
        if (prop instanceof EntryProp) {
            return new ApiEntryPropConverter();
        }
        return new ApiPropConverter();
    }
}
