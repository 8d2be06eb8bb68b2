/*
 * The level of the data a sheet holds: the head of a bill or basedata, an entry of it, or a
 * sub-entry of an entry.
 */
package kd.bos.mulimport.resolve.model;

public enum MulImportResolveTypeEnum {

    /**
     * 单据头
     */
    HEAD,

    /**
     * 单据体
     */
    ENTRY,

    /**
     * 子单据体
     */
    SUB_ENTRY
}
