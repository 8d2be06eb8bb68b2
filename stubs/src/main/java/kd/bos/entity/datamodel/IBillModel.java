// Stand-in for the host platform: the data model of a bill page.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    /** Whether the model is being filled by an import (a page of the web API), not by the user. */
    boolean isFromImport();
}
