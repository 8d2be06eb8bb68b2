// Stand-in for the host platform: logs to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each call wraps the JDK logger of that name in a new Log, mapping debug to FINE, warn to WARNING
 * and error to SEVERE.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        final Logger logger = Logger.getLogger(name);
        return new Log() {
            public void debug(String msg) {
                logger.fine(msg);
            }

            public void info(String msg) {
                logger.info(msg);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Throwable e) {
                logger.log(Level.WARNING, msg, e);
            }

            public void warn(Throwable e) {
                logger.log(Level.WARNING, String.valueOf(e), e);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }

            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }

            // The arguments are appended as a bracketed list rather than filled into the format.
            public void error(String format, Object... args) {
                logger.severe(format + " " + java.util.Arrays.toString(args));
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }
}
