/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.invoker.support;

import com.smaxe.uv.invoker.IMethodInvoker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Calls the public method named prefix + method on the target, preferring the one that takes as
 * many parameters as there are arguments; missing arguments are null, extra ones dropped. An AMF
 * object becomes the parameter's class by its public fields, a number the parameter's number type.
 */
public final class MethodInvoker implements IMethodInvoker {
	private final String prefix;

	public MethodInvoker(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Object invoke(Object target, String method, Object[] args) throws Exception {
		Method found = null;
		for (Method m : target.getClass().getMethods())
			if (m.getName().equals(prefix + method) && (found == null || m.getParameterTypes().length == args.length))
				found = m;
		if (found == null)
			throw new NoSuchMethodException(target.getClass().getName() + "." + prefix + method);
		final Class<?>[] types = found.getParameterTypes();
		final Object[] values = new Object[types.length];
		for (int i = 0; i < types.length && i < args.length; i++)
			values[i] = convert(args[i], types[i]);
		return found.invoke(target, values);
	}

	private static Object convert(Object value, Class<?> type) throws Exception {
		if (value instanceof Number) {
			final Number n = (Number) value;
			if (type == int.class || type == Integer.class)
				return n.intValue();
			if (type == long.class || type == Long.class)
				return n.longValue();
		}
		if (value instanceof Map && !type.isInstance(value)) {
			final Object object = type.newInstance();
			for (Field field : type.getFields())
				if (((Map<?, ?>) value).containsKey(field.getName()))
					field.set(object, convert(((Map<?, ?>) value).get(field.getName()), field.getType()));
			return object;
		}
		return value;
	}
}
