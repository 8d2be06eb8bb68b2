/*
 * Element type of the context's sets of basedata values that a permission-checked lookup has to
 * query (MulImportDataContext.getCheckedBaseDataMap4Search); the plain import fills no such set.
 */
package kd.bos.mulimport.resolve.model;

public class MulImportCheckedBaseDataKey {
}
