/*
 * The base of the services that resolve the sheets of a multi-entity import file with the
 * import's context.
 */
package kd.bos.mulimport.resolve.service;

import kd.bos.mulimport.resolve.context.MulImportContext;

public abstract class AbstractImportResolveService {

    protected final MulImportContext mulImportContext;

    protected AbstractImportResolveService(MulImportContext mulImportContext) {
        this.mulImportContext = mulImportContext;
    }

    public MulImportContext getMulImportContext() {
        return mulImportContext;
    }

    /**
     * 解析并转换数据
     */
    public abstract void convert();
}
