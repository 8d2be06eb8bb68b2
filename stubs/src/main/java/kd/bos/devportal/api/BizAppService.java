// Stand-in for the host platform: the business application service of the developer portal.
package kd.bos.devportal.api;

public interface BizAppService {

    /** The id of the application the form belongs to, or null. */
    String getAppIdByFormNum(String formNum);
}
