// Stand-in for the host platform: the assistant data service.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IAssistantDataService {

    /** The filter for the assistant data of one group that the org may use. */
    QFilter getAssistantDataFilter(long asstTypeId, Long orgId);
}
