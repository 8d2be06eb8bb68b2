// Stand-in for the host platform: the basedata service.
package kd.bos.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mulimport.extplugin.MulImportCtrlBaseDataResult;
import kd.bos.orm.query.QFilter;

public interface IBaseDataService {

    /** The selected fields of the entity's records that meet the filter (all of them for a null filter), as of the date. */
    DynamicObjectCollection queryBaseDataByDate(String entityName, Long orgId, QFilter filter, String selectFields, Date date);

    /** The filter for the entity's records that the org may use. */
    QFilter getBaseDataFilter(String entityName, Long orgId);

    /** The check of a multi-entity import before it saves the data entities: which it accepts, and why it refuses the others. */
    MulImportCtrlBaseDataResult validateBeforeBaseDataImport(DynamicObject[] dataEntities);
}
