/*
 * Routes calls on an interface proxy to a DynamicVO. equals and hashCode are identity-based, and
 * other Object and DynamicVO methods are forwarded. getX/setX map to getProperty/setProperty using
 * the name after the prefix unchanged, so getTotal reads "Total". Any other call returns null.
 */
package br.com.meldaria.jape.vo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ValueObjectInterfaceCallHandler implements InvocationHandler {
	private DynamicVO delegate;

	public ValueObjectInterfaceCallHandler(DynamicVO delegate) {
		this.delegate = delegate;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass().equals(Object.class)) {
			if ("equals".equals(method.getName())) {
				return proxy == args[0];
			}
			if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			}
			return method.invoke(delegate, args);
		}
		if (method.getDeclaringClass().equals(DynamicVO.class)) {
			return method.invoke(delegate, args);
		}
		if (method.getName().startsWith("get")) {
			return delegate.getProperty(method.getName().substring(3));
		}
		if (method.getName().startsWith("set")) {
			delegate.setProperty(method.getName().substring(3), args[0]);
		}
		return null;
	}
}
