/*
 * Element type of the context's sets of main orgs that a main-org-controlled lookup has to query
 * (子实体-父实体-父实体id-主业务组织, MulImportDataContext.getCheckedMainOrgMap4Search); the plain
 * import fills no such set.
 */
package kd.bos.mulimport.resolve.model;

public class MulImportCheckedMainOrgKey {
}
