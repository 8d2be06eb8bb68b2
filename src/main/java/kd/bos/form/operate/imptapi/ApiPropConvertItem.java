package kd.bos.form.operate.imptapi;

/**
 * One value of a source row with the converter of its property.
 */
public class ApiPropConvertItem {
    private final IApiPropConverter propConverter;
    private final Object value;

    public ApiPropConvertItem(IApiPropConverter propConverter, Object value) {
        this.propConverter = propConverter;
        this.value = value;
    }

    public IApiPropConverter getPropConverter() {
        return propConverter;
    }

    public Object getValue() {
        return value;
    }
}
