// Stand-in for the host platform: what a one-time download url of a stored file is made from: the file, the entity and the permission item it is checked against.
package kd.bos.mservice.attachment;

public class DisposableUrlParam {
    private final String url;
    private final String entityNum;
    private final String permItemId;

    /** validity: how long the url is good for (0: the default); the stand-in's urls do not expire. */
    public DisposableUrlParam(String url, String entityNum, int validity, String permItemId) {
        this.url = url;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public String getUrl() {
        return url;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
