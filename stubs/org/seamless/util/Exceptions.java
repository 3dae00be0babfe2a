// Stand-in for the seamless-util class org.seamless.util.Exceptions (not served by Maven Central), for
// the two members that jUPnP's org.jupnp.util.Exceptions lacks (it has unwrap).
package org.seamless.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {

    /**
     * The stack trace of the throwable and of its causes, as printStackTrace prints it.
     */
    public static String getBackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The message of the innermost cause, or that cause's class name when it has no message.
     */
    public static String getMessage(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
    }
}
