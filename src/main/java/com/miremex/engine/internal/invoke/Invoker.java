/*
 * Runs a piece of code against an object by compiling it into helper classes and calling them
 * reflectively. invokeTyped splits alternating name/value arguments and builds a CallKey from the
 * object's class, the wanted return type and the values' runtime classes. It looks up compiled
 * classes for that key plus the code text in an LRU cache, compiling through CompilerDriver only
 * on a miss. classes[1] is then constructed around the object, or around a fresh classes[0]
 * instance, and its execute method is called with the values; invokeTyped is synchronized, which
 * also serializes access to the cache map.
 */
package com.miremex.engine.internal.invoke;

import com.miremex.engine.ModelProperties;
import com.miremex.engine.internal.compile.CompilerDriver;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class Invoker {

	/**
	 * Created lazily by getInstance without ModelProperties, so its imports keep null properties.
	 */
	private static Invoker instance;

	private final MethodCache cache;
	private final CompilerDriver resolver;

	/**
	 * The same instance is passed to CompilerDriver in the private constructor; properties set
	 * afterwards go onto that shared object.
	 */
	private final ModelImports imports = new ModelImports();

	private Invoker() {
		cache = new MethodCache();
		resolver = new CompilerDriver(imports);
	}

	public Invoker(ModelProperties modelProperties) {
		// this() runs first so the cache and resolver exist before the argument check.
		this();

		if (modelProperties == null)
			throw new IllegalArgumentException("Argument 'modelProperties' is null");

		imports.setProperties(modelProperties);
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized Invoker getInstance() {
		if (instance == null)
			instance = new Invoker();
		return instance;
	}

	public void invoke(Object object, String code, Object... args)
			throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException, ClassNotFoundException, URISyntaxException {

		// Void.TYPE goes into the CallKey as the return type, so void calls are cached apart from
		// typed calls with the same code.
		invokeTyped(object, code, Void.TYPE, args);
	}

	public synchronized <T> T invokeTyped(Object object, String code, Class<T> type, Object... args)
			throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException, ClassNotFoundException, URISyntaxException {

		// A null object yields a null declaring class in the key; classes[0] then supplies the
		// instance.
		Class<?> declaringClass = object == null ? null : object.getClass();

		String[] names = extractNames(args);
		Object[] values = extractValues(args);

		CallKey callKey = createKey(declaringClass, type, names, values);
		Class<?>[] parameterTypes = callKey.getParameterTypes();

		// The cache key includes the code text, so the same call shape with different code
		// compiles separately.
		Class<?>[] classes = cache.get(callKey, code);
		if (classes == null) {
			classes = resolver.compile(callKey, code);
			cache.put(callKey, code, classes);
		}

		Object parameter = object;
		// newInstance needs classes[0] to have an accessible no-argument constructor.
		parameter = parameter == null ? classes[0].newInstance() : parameter;

		// getConstructor matches exact parameter types, so classes[1] must declare a public
		// constructor taking the receiver's runtime class.
		Constructor<?> constructor = classes[1].getConstructor(parameter.getClass());
		Object object1 = constructor.newInstance(parameter);
		// Lookup also uses exact runtime classes: passing 3 gives Integer.class, so execute must
		// declare Integer, not int.
		Method method =
				classes[1].getMethod("execute", parameterTypes);
		@SuppressWarnings("unchecked")
		T o = (T) method.invoke(object1, values);

		return o;
	}

	/**
	 * Parameter types come from the values' runtime classes; values are non-null because
	 * extractValues rejects nulls.
	 */
	private CallKey createKey(Class<?> declaringClass, Class<?> returnType, String[] names, Object[] values) {

		Class<?>[] types = new Class<?>[values.length];
		for (int i = 0; i < values.length; i++) {
			types[i] = values[i].getClass();
		}
		return new CallKey(declaringClass, returnType, types, names);
	}

	/**
	 * Names sit at even positions: ("x", 3, "y", 2.0) gives [x, y]. A null name throws with its
	 * 1-based pair number, so args[2] null reports name [2].
	 */
	private static String[] extractNames(Object... args) {
		String[] names = new String[args.length / 2];

		int j = 0;
		for (int i = 0; i < args.length; i += 2) {
			Object obj = args[i];
			if (obj != null) {
				names[j++] = obj.toString();
			} else {
				throw new NullPointerException(
						SharedUtils.formatSafe("Argument name [%s] is null", Integer.valueOf(i / 2 + 1)));
			}
		}

		return names;
	}

	/**
	 * Values sit at odd positions: ("x", 3, "y", 2.0) gives [3, 2.0]. A null value throws and
	 * quotes the preceding name.
	 */
	private static Object[] extractValues(Object... args) {
		Object[] values = new Object[args.length / 2];

		int j = 0;
		for (int i = 1; i < args.length; i += 2) {
			Object obj = args[i];
			if (obj != null) {
				values[j++] = obj;
			} else {
				throw new NullPointerException(SharedUtils.formatSafe("Argument value '%s' is null", args[i - 1]));
			}
		}

		return values;
	}

	/**
	 * LRU cache. The access-ordered LinkedHashMap (third argument true) moves each hit to the end,
	 * and removeEldestEntry drops the least recently used entry once size exceeds MAX_ENTRIES, so
	 * the 201st entry evicts one.
	 */
	private class MethodCache {

		private final Map<CacheKey, Class<?>[]> entries = new LinkedHashMap<CacheKey, Class<?>[]>(
				ModelImports.MAX_ENTRIES + 1, 1f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<CacheKey, Class<?>[]> eldest) {
				return super.size() > ModelImports.MAX_ENTRIES;
			}
		};

		private Class<?>[] get(CallKey callKey, String code) {
			return entries.get(new CacheKey(callKey, code));
		}

		private void put(CallKey callKey, String code, Class<?>[] value) {
			entries.put(new CacheKey(callKey, code), value);
		}

		/**
		 * Equality covers both the call shape and the code text.
		 */
		private class CacheKey {

			private final CallKey callKey;
			private final String code;

			CacheKey(CallKey callKey, String code) {
				// Nulls are rejected here so hashCode can dereference both fields.
				if (callKey == null || code == null) throw new IllegalArgumentException();
				this.callKey = callKey;
				this.code = code;
			}

			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof CacheKey))
					return false;
				CacheKey that = (CacheKey) obj;
				if (Objects.equals(this.callKey, that.callKey) && Objects.equals(this.code, that.code))
					return true;
				return false;
			}

			@Override
			public int hashCode() {
				int hash = 1;
				hash = 31 * hash + this.callKey.hashCode();
				hash = 31 * hash + this.code.hashCode();
				return hash;
			}

		}
	}
}
