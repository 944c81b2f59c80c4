/*
 * Calls a method reflectively and rethrows what the called method threw instead of the
 * InvocationTargetException wrapper.
 */
package br.com.meldaria.jape.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflector {

  public static Object invokeMethod(Method method, Object target, Object[] params)
    throws Exception
  {
    try
    {
      return method.invoke(target, params);
    } catch (Exception e) {
      if ((e instanceof InvocationTargetException)) {
        Throwable cause = e.getCause();
        // A cause that is not an Exception, such as an Error, is wrapped in a new Exception; other
        // reflection failures are rethrown unchanged.
        e = (cause instanceof Exception) ? (Exception) cause : new Exception(cause);
      }
      throw e;
    }
  }
}
