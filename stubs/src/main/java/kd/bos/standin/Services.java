// Stand-in for the host platform: the implementations behind ServiceFactory.
package kd.bos.standin;

import kd.bos.coderule.api.ICodeRuleService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.MainEntityType;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.mulimport.extplugin.MulImportCtrlBaseDataResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.IBaseDataService;

public class Services {

    /** Basedata from the store; the stand-in keeps no version history and no org sharing rules. */
    public static class BaseData implements IBaseDataService {

        public DynamicObjectCollection queryBaseDataByDate(String entityName, Long orgId, QFilter filter, String selectFields, Date date) {
            return Store.select(entityName, selectFields, filter == null ? null : filter.toArray(), null, -1);
        }

        /** The stand-in has no basedata control strategies: every data entity is accepted. */
        public MulImportCtrlBaseDataResult validateBeforeBaseDataImport(DynamicObject[] dataEntities) {
            MulImportCtrlBaseDataResult result = new MulImportCtrlBaseDataResult();
            result.setRightDynamicObjectArr(dataEntities);
            return result;
        }

        /** Every org may use every record: the filter holds for each stored record. */
        public QFilter getBaseDataFilter(String entityName, Long orgId) {
            return new QFilter("id", "!=", 0L);
        }
    }

    /** Assistant data: the records of one group, for every org. */
    public static class AssistantData implements IAssistantDataService {

        public QFilter getAssistantDataFilter(long asstTypeId, Long orgId) {
            return new QFilter("group", "=", asstTypeId);
        }
    }

    /** Public parameters from {@link Settings}; a text "true"/"false" reads as a Boolean. */
    public static class SystemParams implements SystemParamService {

        public Object loadPublicParameterFromCache(String key) {
            return Settings.typed(Settings.get(key));
        }
    }

    /** The stand-in grants everything: no field rules, no data rules. */
    public static class Permissions implements PermissionService {

        public FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
            return new FieldControlRules();
        }

        public boolean hasEnableOldDataRule() {
            return false;
        }

        public boolean checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
            return true;
        }

        public HasPermDimObjResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
            return new HasPermDimObjResult();
        }

        public QFilter getDataPermission(long userId, String appId, String entityNum) {
            return null;
        }

        public QFilter getDataRuleForBdProp(long userId, String appId, MainEntityType entityType, String fieldKey,
                String permItemId, List<Long> orgIds, Map<String, Object> params) {
            return null;
        }
    }

    /** The application of a form is the "appId" of its metadata. */
    public static class BizApps implements BizAppService {

        public String getAppIdByFormNum(String formNum) {
            return formNum != null && Metadata.exists(formNum) ? Metadata.json(formNum).getString("appId") : null;
        }
    }

    /** Numbers a new record with its entity id and a counter: bos_importlog-000001. */
    public static class CodeRules implements ICodeRuleService {
        private final java.util.concurrent.atomic.AtomicInteger counter = new java.util.concurrent.atomic.AtomicInteger();

        public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
            return String.format("%s-%06d", entityNumber, counter.incrementAndGet());
        }
    }
}
