/*
 * Wraps a connection that also implements ReusableConnection in a dynamic proxy. Each call on the
 * proxy runs with the connection's reset point registered as the thread's current point, and the
 * previous point is restored afterwards. A close call on the proxy never reaches the underlying
 * connection: it only closes the statements and result sets tracked by the point. Every other call
 * is forwarded to the delegate, and the delegate's exceptions are unwrapped so callers see the
 * original exception type.
 */
package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/*
 *            |---------------------------------------------------------|
 *            |                   Dynamic proxy class                   |
 *            |                                                         |
 *            | --------------------------------------------------      |
 *            | |        InvocationHandler implementation         |     |
 *            | |                                                 |     |
 *            | |     invoke(Object proxy, Method m, args) {      |     |
 *            | |         //wrappers                              |     |
 *            | |         ...                                     |     |
 *    invoke  | |     }                                           |     |
 *  ----------|-|-->                                              |     |
 *            | |                                                 |     |
 *            | |                                                 |     |
 *            | |         | method.invoke()                       |     |
 *            | |         |                                       |     |
 *            | --------------------------------------------------     |
 *            |           |                        ^                   |
 *            |           v                        |                   |
 *            | -------------------------------------------------     |
 *            | |                                               |     |
 *            | |                                               |     |
 *            | |               Delegator                       |     |
 *            | |                                               |     |
 *            | |                                               |     |
 *            | -----------------------------------------------|     |
 *            ------------------------------------------------^--------
 *                                                            |
 *                                                            |
 *                                                            |
 *                               ---------------------------------------------------
 *                               |                    Other wrappings                |
 *                               ---------------------------------------------------
 *
 */
public class ReusedConnectionProxy {

    /**
     * con must implement ReusableConnection or the cast throws ClassCastException; each wrap marks
     * a fresh reset point.
     */
    public static Connection wrapProxy(Connection con) throws Exception {
        ResourceResetPoint point = ((ReusableConnection)con).markResetPoint();
        // The proxy implements both interfaces and is defined in the thread's context class
        // loader, which must be able to see both of them.
        return (Connection)Proxy.newProxyInstance(
                Thread.currentThread().getContextClassLoader(),
                new Class[]{Connection.class, ReusableConnection.class},
                new ResetPointInvocationHandler(con, point));
    }

    /**
     * Holds the delegate connection and its reset point; one handler exists per proxy, so all
     * calls on a proxy share the same point.
     */
    private static class ResetPointInvocationHandler implements InvocationHandler {

        Connection delegateConnection;
        ResourceResetPoint point;

        /**
         *
         * @param con target con
         * @param point reset point for that con
         */
        ResetPointInvocationHandler(Connection con,
                                    ResourceResetPoint point) {
            this.delegateConnection = con;
            this.point = point;
        }

        /**
         *
         * @param proxy proxy instance
         * @param method proxy (Connection interface) method
         * @param args method args
         * @return method call result
         * @throws Throwable
         */
        public Object invoke(Object proxy, Method method,
                             Object[] args) throws Throwable {
            Object result = null;
            try {
                // Registering before dispatch lets code running inside the delegated call find
                // this point through ResourceResetPoint.getCurrent.
                point.registryAsCurrent();
                // The name match ignores case and argument types, so any method named close is
                // routed to the point instead of the delegate, and the physical connection stays
                // open.
                if (method.getName().equalsIgnoreCase("close")) {
                    point.close();
                } else {
                    // args is null for methods without parameters, which Method.invoke accepts.
                    result = method.invoke(delegateConnection, args);
                }
            } catch (InvocationTargetException e) {
                // Rethrows the delegate's own exception, such as an SQLException, instead of the
                // reflective wrapper.
                throw e.getTargetException();
            } finally {
                // Runs even when the call throws, so the outer point is restored on every path.
                point.unregistry();
            }
            return result;
        }
    }

    public interface MethodCallListener {
        Object onReturn(Method method, Object result);
    }
}
