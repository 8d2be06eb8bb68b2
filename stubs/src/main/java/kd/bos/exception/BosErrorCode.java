// Stand-in for the host platform: the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode storageFileNotExist = new ErrorCode("bos.storageFileNotExist", "文件不存在：%s");
}
