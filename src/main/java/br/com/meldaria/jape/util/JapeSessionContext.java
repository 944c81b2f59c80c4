/*
 * Keeps a per-thread map of session properties, created on first access by the ThreadLocal's
 * initial value. Static accessors read and change the current thread's map, and clear or
 * resetSession drop it so the next access starts with an empty map.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.PersistenceException;

import com.meldaria.util.ThreadLocalsRemover;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JapeSessionContext implements Serializable
{
  private static ThreadLocal tl = new ThreadLocal()
  {
    protected synchronized Object initialValue()
    {
      return new ThreadLocalsRemover.CleanableMap();
    }
  };

  public static void clear()
  {
    tl.remove();
  }

  public static boolean containsProperty(String name)
  {
    return ((Map)tl.get()).containsKey(name);
  }

  public static Map getProperties()
  {
    // Returns a copy, so changes to it do not reach the session.
    return new HashMap((Map)tl.get());
  }

  public static Object getProperty(String name)
  {
    return ((Map)tl.get()).get(name);
  }

  public static Object getProperty(String name, Object defValue) {
    Object result = ((Map)tl.get()).get(name);
    // A property stored as null is treated as missing and yields defValue.
    return (result != null) ? result : defValue;
  }

  public static Object getRequiredProperty(String name) throws PersistenceException
  {
    Object result = getProperty(name);
    if (result == null)
      throw new PersistenceException("Propriedade de sessão requerida não encontrada: '" + name + "'");
    return result;
  }

  public static void putProperty(String name, Object value) {
    ((Map)tl.get()).put(name, value);
  }

  public static void reactivateSession(Map sessionData)
  {
    // Installs the given map itself as this thread's session, so later putProperty calls change
    // that same map.
    tl.set(sessionData);
  }

  public static Object removeProperty(String name)
  {
    return ((Map)tl.get()).remove(name);
  }

  public static Map resetSession() {
    Map oldData = new HashMap((Map)tl.get());
    tl.remove();
    return oldData;
  }
}
