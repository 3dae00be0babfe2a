// Stand-in for the seamless-util class org.seamless.util.logging.LoggingUtil (not served by Maven Central):
// only resetRootHandler, which the program calls to set its log handlers.
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    /**
     * Removes every handler of the root logger, then adds the given ones (null entries are skipped).
     */
    public static void resetRootHandler(Handler... handlers) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers())
            rootLogger.removeHandler(handler);
        for (Handler handler : handlers) {
            if (handler != null)
                rootLogger.addHandler(handler);
        }
    }
}
