// Stand-in for the host platform: logger.
package kd.bos.logging;

/**
 * LogFactory backs these with java.util.logging levels.
 */
public interface Log {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void warn(Throwable e);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String format, Object... args);

    boolean isDebugEnabled();
}
