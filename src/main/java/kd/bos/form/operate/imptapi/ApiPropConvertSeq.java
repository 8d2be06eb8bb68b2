package kd.bos.form.operate.imptapi;

/**
 * The order in which property values are converted: the main org first, because basedata lookups
 * are scoped by it; basedata before the flex fields that depend on it; entries after the head.
 */
public enum ApiPropConvertSeq {
    MainOrgProp(10), SimpleProp(20), BasedataProp(30), ItemClassProp(40), RefBilldataProp(50), FlexProp(60), EntryProp(70);

    private final int value;

    ApiPropConvertSeq(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
