/*
 * Turns a thread's stack into a string with one frame per newline-and-tab line, dropping
 * reflection frames and renaming proxy class frames.
 */
package br.com.meldaria.jape.util;

/**
 * Utilidades para informações sobre Threads
 *
 */
public class ThreadUtils {
    public static String getCurretStackTrace(Thread t) {
        try {
            StringBuffer idBuf = new StringBuffer();
            StackTraceElement[] stackElement = t.getStackTrace();
            for (int i = 0; i < stackElement.length; i++) {
                String elem = stackElement[i].toString();
                if (elem.startsWith("sun.reflect.")) //$NON-NLS-1$
                    continue;
                if (elem.startsWith("$Proxy")) //$NON-NLS-1$
                    elem = "GeneratedProxy" + elem.substring(elem.indexOf('.')); //$NON-NLS-1$
                idBuf.append("\n\t").append(elem); //$NON-NLS-1$
            }
            return idBuf.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
