/*
 * How the wizard's first page was reached: not from a scheme, from a scheme chosen on the page, or
 * from the scheme list as a copy, an import, an opened scheme or a new one. The type travels as an
 * int in the page cache and the custom parameters.
 */
package kd.bos.mulimport.schemeplugin.model;

public enum SchemeOpenTypeEnum {

    NOT_CHOOSE(0),

    CHOOSE(1),

    COPY(2),

    IMPORT(3),

    OPEN(4),

    NEW(5);

    private final int type;

    SchemeOpenTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
