package kd.bos.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Primary keys converted to the key type of an entity, or the message of the first value that
 * does not convert.
 */
public class ConvertResult {
    private final List<Object> ids = new ArrayList<>();
    private String errMsg;

    public Collection<Object> getIds() {
        return ids;
    }

    public String getErrMsg() {
        return errMsg;
    }

    void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
