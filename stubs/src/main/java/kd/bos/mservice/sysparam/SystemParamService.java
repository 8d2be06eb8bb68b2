// Stand-in for the host platform: the system parameter service.
package kd.bos.mservice.sysparam;

public interface SystemParamService {

    /** A public system parameter, or null when it is not set. */
    Object loadPublicParameterFromCache(String key);
}
