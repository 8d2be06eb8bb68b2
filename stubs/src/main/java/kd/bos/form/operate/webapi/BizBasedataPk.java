// Stand-in for the host platform: the outcome of a basedata lookup that was not unique: a primary key, or the keys and an error.
package kd.bos.form.operate.webapi;

public class BizBasedataPk {
    private final Object pk;
    private final String error;

    public BizBasedataPk(Object pk) {
        this(pk, null);
    }

    public BizBasedataPk(Object pk, String error) {
        this.pk = pk;
        this.error = error;
    }

    public Object getPk() {
        return pk;
    }

    public String getError() {
        return error;
    }
}
