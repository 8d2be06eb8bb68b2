/*
 * How a sheet's rows reach the stored data: every row new, every row updating the record found by
 * its unique value, or updating when found and new otherwise. The names are also the values of the
 * wizard's import type combo.
 */
package kd.bos.mulimport.resolve.model;

public enum MulImportTypeEnum {

    /**
     * 新增
     */
    NEW_IMPORT,

    /**
     * 更新
     */
    UPDATE_IMPORT,

    /**
     * 新增并更新
     */
    NEW_UPDATE_IMPORT
}
