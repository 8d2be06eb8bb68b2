// Stand-in for the host platform: hands out the stand-in's services by their interface.
package kd.bos.service;

import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.devportal.api.BizAppService;
import kd.bos.exception.KDBizException;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.permission.api.PermissionService;
import kd.bos.standin.Services;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(IBaseDataService.class, new Services.BaseData());
        SERVICES.put(IAssistantDataService.class, new Services.AssistantData());
        SERVICES.put(SystemParamService.class, new Services.SystemParams());
        SERVICES.put(PermissionService.class, new Services.Permissions());
        SERVICES.put(BizAppService.class, new Services.BizApps());
        SERVICES.put(ICodeRuleService.class, new Services.CodeRules());
    }

    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            throw new KDBizException("The stand-in has no service " + serviceClass.getName());
        }
        return serviceClass.cast(service);
    }
}
