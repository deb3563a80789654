/*
 * Static helpers shared across the engine. They cover reflective access to model fields and
 * methods, lookup of files and classpath resources, building error messages and trimming stack
 * traces, probes of the running environment, plane and great-circle geometry, and text and array
 * formatting. Several results are computed on first call and kept in private static fields (worker
 * count, version, optional class, platform code and variant code), with no locking around the
 * first computation. Static fields initialise in declaration order, and NOT_PLATFORM_A calls
 * detectPlatformCode during class initialisation. It therefore depends on platformCode having
 * already been set to UNSET_CODE by an earlier declaration.
 */
package com.miremex.engine.internal;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexRuntimePreferences;
import com.miremex.engine.Engine;
import com.miremex.engine.GISGeneralizationUtils;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.ModelException;
import com.miremex.engine.Path2D;
import com.miremex.engine.Path3D;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Presentable;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.UtilitiesError;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.AbstractMarkupSubunit;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeAgentPopulationGroup;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeEmbeddedObjectPresentation;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.bbn.openmap.geo.Geo;
import com.bbn.openmap.proj.GreatCircle;
import com.bbn.openmap.proj.Length;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public class EngineUtilities {

	/** First line of a snapshot file, followed by the snapshot's version. */
	public static final String SNAPSHOT_HEADER_PREFIX = "MireMex engine snapshot ";

	/** Package of the optional libraries whose settings classes the markup looks up by name. */
	public static final String LIBRARY_PACKAGE = "com.miremex.libraries";

	/** Separates the parts of an agent's info text. */
	public static final String infoSeparator = "\n";

	/**
	 * Private so the class cannot be instantiated.
	 */
	private EngineUtilities() { }

	/**
	 * Returns false for null and for text without '\n' or '\r'. A lone carriage return counts as a
	 * break, so "a\rb" gives true.
	 */
	public static boolean containsLineBreak(String text) {
		if (text != null && (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0)) {
			return true;
		}
		return false;
	}

	/**
	 * The worker count is read once and kept in cachedWorkerCount, so later changes to the setting
	 * have no effect. The parsed value is raised to at least 1, so a setting of "0" or "-3" gives
	 * 1. A value that is not a number falls back to the processor count.
	 */
	public static int getParallelWorkersCount() {
		// Reads the static cache into a local so the null check and the return use the same value.
		Integer cachedWorkerCount = EngineUtilities.cachedWorkerCount;
		if (cachedWorkerCount == null) {
			try {
				cachedWorkerCount = Math.max(1, Integer.parseInt(readParallelWorkersCountProperty()));
			} catch (Exception e) {
				cachedWorkerCount = Runtime.getRuntime().availableProcessors();
			}
			EngineUtilities.cachedWorkerCount = cachedWorkerCount;
		}
		return cachedWorkerCount;
	}

	/**
	 * When the setting is absent, the default is the processor count as text, so an unset property
	 * and an explicit processor count behave alike.
	 */
	public static String readParallelWorkersCountProperty() {
		return SystemSettings.get("parallelWorkersCount",
				String.valueOf(Runtime.getRuntime().availableProcessors()));
	}

	/**
	 * Returns the value of the field with given Java name in the object {@code target}.
	 * Accesses to fields of superclasses of active object's class.
	 *
	 * @param target the object the to field value of is to be returned
	 * @param name of the field to return value of
	 * @return the value of the named field
	 * @throws NoSuchFieldException if a field with the specified name is not found
	 * @throws IllegalAccessException if the underlying field is inaccessible
	 */
	public static Object getFieldValue(final Object target, final String name) throws NoSuchFieldException, IllegalAccessException {
		// For an Agent, the search may climb superclasses; for any other target, only its
		// top-level class is searched.
		Field field = findField(target, name);
		// Accessibility is forced only for non-public fields and reset in the finally block, so
		// the Field object is left as it was found.
		final boolean forceAccessible = !Modifier.isPublic(field.getModifiers());
		if (forceAccessible) {
			field.setAccessible(true);
		}
		try
		{
			return field.get(target);
		}
		finally
		{
			if (forceAccessible) {
				field.setAccessible(false);
			}
		}
	}

	/**
	 * Sets the value of the field with given Java name in the object {@code target}.
	 * Accesses to fields of superclasses of active object's class.
	 *
	 * @param target the object the to field value of is to be set in
	 * @param name of the field to set value of
	 * @param value the value to be set
	 * @throws NoSuchFieldException if a field with the specified name is not found
	 * @throws IllegalAccessException if the underlying field is inaccessible
	 */
	public static void setFieldValue(final Object target, final String name, final Object value) throws NoSuchFieldException, IllegalAccessException {
		Field field = findField(target, name);
		// Non-public fields are opened only for the duration of the set and then closed again,
		// even if set throws, for example on a type mismatch.
		final boolean forceAccessible = !Modifier.isPublic(field.getModifiers());
		if (forceAccessible) {
			field.setAccessible(true);
		}
		try
		{
			field.set(target, value);
		}
		finally
		{
			if (forceAccessible) {
				field.setAccessible(false);
			}
		}
	}

	/**
	 * Returns the type of the field with given Java name in the object {@code target}.
	 * Accesses to fields of superclasses of active object's class.
	 *
	 * @param target the object which's field type is to be returned
	 * @param name of the field
	 * @return the type of the named field
	 * @throws NoSuchFieldException if a field with the specified name is not found
	 * @throws IllegalAccessException if the underlying field is inaccessible
	 */
	public static Class<?> getFieldType(final Object target, final String name) throws NoSuchFieldException, IllegalAccessException {
		Field field = findField(target, name);
		// Reading a field's type needs no access rights, but the same open-and-close pattern as
		// the getter and setter is kept.
		final boolean forceAccessible = !Modifier.isPublic(field.getModifiers());
		if (forceAccessible) {
			field.setAccessible(true);
		}
		try
		{
			return field.getType();
		}
		finally
		{
			if (forceAccessible) {
				field.setAccessible(false);
			}
		}
	}

	/**
	 * Finds field with given Java name in the object {@code target} or its superclasses. 
	 *
	 * @param target the object to find the field in
	 * @param name of the field
	 * @return the found field
	 * @throws NoSuchFieldException if a field with the specified name is not found
	 */
	public static Field findField(final Object target, final String name) throws NoSuchFieldException {
		// The search starts from getTopLevelClassOf, so an instance of a nested or anonymous
		// subclass is resolved to the class above it first.
		Class<?> c = getTopLevelClassOf(target);
		for (;;) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// Non-agents get no superclass search: the first miss is rethrown at once.
				if (!(target instanceof Agent)) {
					throw e;
				}
				c = c.getSuperclass();
				// Climbing stops with the original exception once the next superclass belongs to
				// the engine package, so engine fields are never found by this lookup.
				if (c.getCanonicalName().startsWith("com.miremex.engine.")) {
					throw e;
				}
			}
		}
	}

	/**
	 * Finds method with given Java name and parameter types in the object {@code target} or its superclasses. 
	 *
	 * @param target object to find the method in
	 * @param name of the method
	 * @param parameterTypes of the method
	 * @return the found method
	 * @throws NoSuchMethodException if a matching method was not found
	 */
	public static Method findMethod(final Object target, final String name, final Class<?>... parameterTypes) throws NoSuchMethodException {
		// Same search rules as findField, matching on both name and exact parameter types.
		Class<?> c = getTopLevelClassOf(target);
		for (;;) {
			try {
				return c.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				if (!(target instanceof Agent)) {
					throw e;
				}
				c = c.getSuperclass();
				if (c.getCanonicalName().startsWith("com.miremex.engine.")) {
					throw e;
				}
			}
		}
	}

	/**
	 * Finds method with given Java name in the object {@code target} or its superclasses. 
	 * WARNING: May produce unexpected results in case of overloaded methods.
	 *
	 * @param target object to find the method in
	 * @param name of the method
	 * @return the found method
	 * @throws NoSuchMethodException if a matching method was not found
	 */
	public static Method findMethodByName(final Object target, final String name) throws NoSuchMethodException {
		// Unlike findMethod, this climbs superclasses for any target, not only agents, until an
		// engine class or the top of the hierarchy is reached.
		Class c = getTopLevelClassOf(target);
		do {
			Method[] methods = c.getDeclaredMethods();
			for (Method method : methods) {
				// The first declared method with a matching name wins. getDeclaredMethods has no
				// defined order, so among overloads the one returned is arbitrary.
				if (method.getName().equals(name)) {
					return method;
				}
			}
			c = c.getSuperclass();
		} while (c != null && !c.getCanonicalName().startsWith("com.miremex.engine."));
		// Thrown without a message when no class in the searched range declares the name.
		throw new NoSuchMethodException();
	}

	/**
	 * Accepts double, int, long, float and short, as primitives or wrappers. Byte, char and other
	 * Number types give false.
	 */
	public static boolean isNumericType(Class<?> type) {
		if (!type.equals(Double.TYPE) && !type.equals(Double.class)
				&& !type.equals(Integer.TYPE) && !type.equals(Integer.class)
				&& !type.equals(Long.TYPE) && !type.equals(Long.class)
				&& !type.equals(Float.TYPE) && !type.equals(Float.class)
				&& !type.equals(Short.TYPE) && !type.equals(Short.class)) {
			return false;
		}
		return true;
	}

	/** Converts primitive class types to their wrapper classes,
	 * otherwise returns its argument 'type'.
	 */
	public static Class<?> toWrapperClass(Class<?> type) {
		// Each of the nine primitive classes, including void, maps to its wrapper. Any other
		// class, such as String, comes back unchanged.
		if (type.equals(Boolean.TYPE)) {
			return Boolean.class;
		} else if (type.equals(Character.TYPE)) {
			return Character.class;
		} else if (type.equals(Byte.TYPE)) {
			return Byte.class;
		} else if (type.equals(Short.TYPE)) {
			return Short.class;
		} else if (type.equals(Integer.TYPE)) {
			return Integer.class;
		} else if (type.equals(Long.TYPE)) {
			return Long.class;
		} else if (type.equals(Float.TYPE)) {
			return Float.class;
		} else if (type.equals(Double.TYPE)) {
			return Double.class;
		} else if (type.equals(Void.TYPE)) {
			return Void.class;
		}
		return type;
	}

	/**
	 * s must be non-null. It is dereferenced before the try block for every type.
	 */
	public static Object parseValue(Class<?> type, String s) {
		if (type.equals(String.class)) {
			// Strings are kept untrimmed, and the exact text "null" becomes a null value.
			return s.equals("null")? null : s;
		}
		// Whitespace is trimmed before numeric parsing, so " 42 " parses as 42.
		s = s.trim();
		try {
			if (type.equals(Double.TYPE) || type.equals(Double.class)) {
				return Double.valueOf(s);
			} else if (type.equals(Integer.TYPE) || type.equals(Integer.class)) {
				return Integer.valueOf(s);
			} else if (type.equals(Long.TYPE) || type.equals(Long.class)) {
				return Long.valueOf(s);
			} else if (type.equals(Float.TYPE) || type.equals(Float.class)) {
				return Float.valueOf(s);
			} else if (type.equals(Short.TYPE) || type.equals(Short.class)) {
				return Short.valueOf(s);
			} else if (type.equals(Boolean.TYPE) || type.equals(Boolean.class)) {
				// The argument order tests whether "true" or "yes" starts with s, so any prefix
				// counts: "t", "Y" and "ye" all give TRUE. An empty string gives FALSE because of
				// the length check.
				return s.length() > 0 && (startsWithIgnoreCase("true", s) || startsWithIgnoreCase("yes", s) || "1".equals(s)) ? Boolean.TRUE : Boolean.FALSE;
			} else {
				// Types other than the numeric and boolean ones handled above yield null, as does
				// any parse failure.
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Platform separators become '/', and one leading '/' is dropped before the path is appended
	 * directly to model, with no separator added. Example: model "models/m/" and path
	 * "/images/a.png" give "models/m/images/a.png".
	 */
	public static String resolvePath(String model, String path) {
		path = path.replace(File.separatorChar, '/');
		if (path.length() > 0 && path.charAt(0) == '/') {
			path = path.substring(1);
		}
		return model + path;
	}

	/**
	 * Falls back in three steps: the path as given, then only its file name if the absolute path
	 * does not exist, then that name resolved against model. activeObject plays no part in the
	 * result.
	 */
	public static String resolveResourcePath(Presentable activeObject, String model, String path) {
		File file = new File(path);
		if (!file.exists()) {
			if (file.isAbsolute()) {
				path = file.getName();
				file = new File(path);
			}
		}
		if (!file.exists()) {
			path = resolvePath(model, path);
		}
		return path;
	}

	@Deprecated
	public static URL findResourceUrl(Presentable activeObject, String model, String path) {
		final Object ret = findResource(activeObject, model, path);
		// A File is turned into a URL only when it is a regular file. An existing directory yields
		// null.
		if (ret instanceof File) {
			File file = (File)ret;
			if (file.isFile()) {
				try {
					return file.toURI().toURL();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			return null;
		} else {
			return (URL) ret;
		}
	}

	/**
	 * Returns an existing File, a classpath URL, or null. The classpath is tried only when both
	 * activeObject and model are non-null.
	 */
	public static Object findResource(Presentable activeObject, String model, String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.exists()) {
			// An absolute path that does not exist is retried as its bare file name relative to
			// the working directory.
			if (file.isAbsolute()) {
				path = file.getName();
				file = new File(path);
			}
		}
		if (file.exists()) {
			return file;
		}
		if (activeObject != null && model != null) {
			path = resolvePath(model, path);
			// The resource is looked up relative to the active object's class, so its class loader
			// is tried before the context loader.
			return findClassResourceUrl(activeObject.getClass(), path);
		}
		return null;
	}

	/**
	 * Returns the URL for a possibly embedded class resource.
	 * @param c target class to find the resource by
	 * @param resourceName name of the resource to open
	 * @return a URL for the named resource
	 */
	private static URL findClassResourceUrl(Class<?> c, String resourceName) {
		URL result = null;
		try {
			// Class.getResource resolves names without a leading '/' relative to the class's
			// package, and with one from the classpath root.
			result = c != null ? c.getResource(resourceName) : null;
			if (result == null) {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl != null) {
					// ClassLoader.getResource expects names without a leading '/', so one is
					// stripped before the fallback lookup.
					if (resourceName.length() > 0 && resourceName.charAt(0) == '/') {
						resourceName = resourceName.substring(1);
					}
					result = cl.getResource(resourceName);
				}
			}
		} catch (Throwable t) {
			// Any failure yields a null URL, except ThreadDeath, which propagates.
			rethrowThreadDeath(t);
		}
		return result;
	}

	/** Returns Java package resource path for the top-level class of {@code activeObject} */
	@Deprecated
	public static String getPackageResourcePath(final Presentable activeObject) {
		String name = getTopLevelClassOf(activeObject).getPackage().getName();
		// Example: package "com.a.b" gives "/com/a/b/". The default package, with an empty name,
		// gives "/".
		return name.length() > 0 ? '/' + name.replace('.', '/') + '/' : "/";
	}

	/**
	 * A local file wins over the classpath. The classpath lookup passes no class, so only the
	 * context class loader is searched. host plays no part in the lookup.
	 */
	public static InputStream openResourceStream(IExperimentHost host, String path) throws Exception {
		File file = new File(path);
		if (!file.exists()) {
			if (file.isAbsolute()) {
				path = file.getName();
				file = new File(path);
			}
		}
		if (file.exists()) {
			return new FileInputStream(file);
		}
		try {
			return openClassResourceStream((Class<?>) null, path);
		} catch (Exception e) {
			// Any failure to open the classpath resource is reported only by the path in the
			// message. The caught exception is not attached as the cause.
			throw new RuntimeException(SharedUtils.formatSafe(Messages.CANNOT_OPEN_RESOURCE, path));
		}
	}

	/**
	 * Opens an input stream for a possibly embedded class resource.
	 * @param c target class to find the resource by
	 * @param resourceName name of the resource to open
	 * @return an input stream for the named resource
	 * @throws IOException if an I/O error occurs when opening the stream
	 */
	private static InputStream openClassResourceStream(Class<?> c, String resourceName) throws IOException {
		// Separators are converted first so Windows-style names still match classpath entries.
		resourceName = resourceName.replace(File.separatorChar, '/');
		URL url = findClassResourceUrl(c, resourceName);
		if (url == null) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.RESOURCE_NOT_FOUND, resourceName));
		}
		return url.openStream();
	}

	/** Replaces characters not allowed in file names with safe substitutes and returns the result. */
	public static String sanitizeFileName(String sb) {
		// Each character is replaced in place, so the length never changes. Example: "a/b:c?d<e>"
		// becomes "a-b-c_d[e]".
		StringBuilder path = new StringBuilder(sb);
		for (int i = 0; i < path.length(); i++) {
			final char c = path.charAt(i);
			switch (c) {
				case '/':
				case '\\':
				case '|':
				case ':':
					path.setCharAt(i, '-');
					break;
				case '?':
				case '*':
					path.setCharAt(i, '_');
					break;
				case '>':
					path.setCharAt(i, ']');
					break;
				case '<':
					path.setCharAt(i, '[');
					break;
				case '"':
					path.setCharAt(i, '\'');
					break;
			}
		}
		return path.toString();
	}

	/**
	 * Converts given value to a formatted String.
	 */
	public static String formatValue(final Object value) {
		// Byte and Short are widened to int, Long keeps its own formatter, and every other Number,
		// such as Float or BigDecimal, is formatted as a double. null yields "null".
		if (value instanceof String) {
			return (String) value;
		} else if (value instanceof Number) {
			if ((value instanceof Integer) || (value instanceof Short) || (value instanceof Byte)) {
				return Utilities.format(((Number) value).intValue());
			} else if (value instanceof Long) {
				return Utilities.format(((Long) value).longValue());
			} else {
				// anything else we format as double value
				return Utilities.format(((Number) value).doubleValue());
			}
		} else if (value instanceof Boolean) {
			return Utilities.format(((Boolean) value).booleanValue());
		} else if (value instanceof Character) {
			return Utilities.format(((Character) value).charValue());
		} else if (value instanceof Date) {
			return Utilities.format((Date) value);
		} else {
			return String.valueOf(value);
		}
	}

	/**
	 * Each cause in the chain adds one line, formatted with the CAUSE_MESSAGE template. The chain
	 * ends at the first null cause.
	 */
	public static String getFullMessage(Throwable e) {
		String fullMessage = getMessageText(e);
		Throwable t = e.getCause();
		while (t != null) {
			fullMessage += LINE_SEPARATOR;
			fullMessage += SharedUtils.formatSafe(Messages.CAUSE_MESSAGE, getMessageText(t));
			t = t.getCause();
		}
		return fullMessage;
	}

	/**
	 * The message is chosen in priority order: for ModelException, a title and a blank line before
	 * the localized message; otherwise the localized message, then getMessage, then toString. A
	 * java.lang class has its package stripped, so an NPE without a message gives
	 * "NullPointerException".
	 */
	private static String getMessageText(Throwable e) {
		String message = "";
		try {
			String m = e.getLocalizedMessage();
			String m2 = e.getMessage();
			if (e instanceof ModelException) {
				message = Messages.MODEL_ERROR_TITLE + LINE_SEPARATOR + LINE_SEPARATOR + m;
			} else if (m == null || m.trim().length() == 0) {
				if (m2 == null || m2.trim().length() == 0) {
					m = e.toString();
					if (m.startsWith("java.lang.") && "java.lang".equals(e.getClass().getPackage().getName())) {
						m = m.substring("java.lang.".length());
					}
				} else {
					m = m2;
				}
				message = m;
			} else {
				message = m;
			}
		} catch (Throwable t) {
			// If building the text throws, the message gathered so far, usually "", is returned.
			// ThreadDeath is the exception, and it propagates.
			rethrowThreadDeath(t);
		}
		return message;
	}

	/**
	 * Returns a string representation of the {@link Throwable} error, including 
	 * the error's stacktrace.
	 * 
	 * @param t {@link Throwable}
	 * @return error string
	 */
	public static String getStackTraceString(Throwable t) {
		return UtilitiesError.toStringStackTrace(t);
	}

	/**
	 * Removes the outermost stack frames up to the first frame of the activeObject's class.
	 * If there is no such frame, removes the outermost frame and the following frames
	 * whose method names are in a fixed list, provided the outermost one matches.
	 */
	public static <T extends Throwable> T trimStackTrace(Object activeObject, T t) {
		// Frames are dropped only from the outer end of each stack, and the innermost frames
		// always stay. A null active object leaves the trace untouched.
		if (activeObject == null) {
			return t;
		}
		final String activeObjectClassName = activeObject.getClass().getCanonicalName();
		Throwable e = t;
		while (e != null) {
			StackTraceElement[] st = e.getStackTrace();
			if (st.length != 0) {
				int i = 0;
				// Counts outermost frames until one whose class name equals the active object's
				// canonical name. Example: with 10 frames and a match at index 6, i becomes 3, and
				// frames 0 to 6 are kept.
				while (i < st.length && !activeObjectClassName.equals(st[st.length - 1 - i].getClassName())) {
					i += 1;
				}
				// No frame of the active object's class was found, so the outermost frame alone
				// decides whether anything is removed.
				if (i >= st.length) {
					i = 0;

					boolean removeEngineFrames = new EncodedText(new long[]{7374193178250883227L, -9128189747948497042L})
							.toString().equals(st[st.length - 1 - i].getMethodName());
					if (removeEngineFrames) {
						i += 1;
						// After the matching outermost frame, further outer frames are dropped
						// while their method names are in the fixed set checked below. Dropping
						// stops at the first name not in the set.
						while (st.length > i) {
							String methodName = st[st.length - 1 - i].getMethodName();
							if (!new EncodedText(new long[]{7984041885348681105L, -1214926463512412999L}).toString().equals(methodName)
									&& !new EncodedText(new long[]{-5777893686973568028L, 7081539431081782602L, -8331673286412593072L}).toString().equals(methodName)
									&& !new EncodedText(new long[]{-5090230051855974091L, -869095162029649363L, -379620721265506796L}).toString().equals(methodName)
									&& !new EncodedText(new long[]{4920403315834087842L, -7424642422902580418L}).toString().equals(methodName)
									&& !new EncodedText(new long[]{1254520665516845147L, -7704455979412653526L, -7704019547132049554L}).toString().equals(methodName)
									&& !new EncodedText(new long[]{-6765403169881392127L, 2925110547501547352L, -8275893108432209948L}).toString().equals(methodName)
									&& !new EncodedText(new long[]{-2186292445984673761L, 7395013503228023677L}).toString().equals(methodName)
							) {
								break;
							}
							i += 1;
						}
					}
				}
				// Copies the inner st.length - i frames. With i = 0, the stack is replaced by an
				// identical copy.
				StackTraceElement[] copy = new StackTraceElement[st.length - i];
				System.arraycopy(st, 0, copy, 0, copy.length);
				e.setStackTrace(copy);
			}
			// Each cause in the chain is trimmed with the same active-object rule.
			e = e.getCause();
		}
		return t;
	}

	/** Keeps only the last element on the stack trace. */
	public static <T extends Throwable> T keepLastStackFrame(T t) {
		// Every throwable in the cause chain is cut to its single outermost frame. Empty traces
		// are left as they are.
		Throwable e = t;
		while (e != null) {
			StackTraceElement[] st = e.getStackTrace();
			if (st.length != 0) {
				e.setStackTrace(new StackTraceElement[] {st[st.length - 1]});
			}
			e = e.getCause();
		}
		return t;
	}

	/**
	 * Returns true if exceptions passed as parameters are "equal" in a sense
	 * that defines them to be generated by the same problem in the model code.
	 * Checks recursively for chained causes.
	 */
	public static boolean isSameThrowable(Throwable a, Throwable b) {
		// Two throwables match only if their class, both messages and the full stack trace match,
		// recursively down the cause chain. Two nulls match, and null against non-null does not.
		if (a != null && b != null) {
			return a.getClass().equals(b.getClass()) &&
					Objects.equals(a.getMessage(), b.getMessage()) &&
					Objects.equals(a.getLocalizedMessage(), b.getLocalizedMessage()) &&
					Arrays.equals(a.getStackTrace(), b.getStackTrace()) &&
					(isSameThrowable(a.getCause(), b.getCause()));
		} else {
			return (a == null && b == null);
		}
	}

	@Deprecated
	public static BufferedImage createImage(int width, int height, boolean transparent) {
		// In headless mode there is no screen configuration, so a plain ARGB or RGB image is
		// created. Otherwise the image is made compatible with the default screen for faster
		// drawing.
		if (java.awt.GraphicsEnvironment.isHeadless()) {
			return new BufferedImage(width, height, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		} else {
			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
			return transparent ? gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT) : gc.createCompatibleImage(width, height);
		}
	}

	public static RuntimeException asRuntimeException(Throwable e) {
		// RuntimeExceptions are returned as they are. Checked exceptions and errors are wrapped as
		// the cause of a new RuntimeException, which then goes through
		// UtilitiesError.dropLastFromStack.
		return e instanceof RuntimeException
				? (RuntimeException)e
				: UtilitiesError.dropLastFromStack(new RuntimeException(e));
	}

	public static String getVersion() {
		// The value is loaded once. A missing resource still caches the default from
		// loadVersionProperties, so the lookup is not repeated.
		if (cachedVersion == null) {
			cachedVersion = loadVersionProperties().getProperty(VERSION_PROPERTY_KEY);
		}
		return cachedVersion;
	}

	private static Properties loadVersionProperties() {
		// fallback values:
		Properties defaults = new Properties();
		defaults.put(VERSION_PROPERTY_KEY, "8");

		// The defaults table makes getProperty fall back to "8" when the loaded file lacks the
		// key.
		Properties properties = new Properties(defaults);
		// The resource name is relative to Engine's package: the class's simple name followed by
		// ".properties".
		try (InputStream is = Engine.class.getResourceAsStream(
				Engine.class.getSimpleName() + ".properties")) {
			// A missing resource gives a null stream, and load then throws NullPointerException,
			// which the catch treats like an I/O failure.
			properties.load(is);
		} catch (IOException | NullPointerException e) {
			// ignore, return defaults (a missing resource gives a null stream)
		}
		return properties;
	}

	public static boolean hasOptionalClass() {
		// Both outcomes of the class lookup are cached, so a missing class is looked up only once.
		if (optionalClassAvailable == null) {
			try {
				Class.forName(new EncodedText(new long[]{-4064348620810935851L, 8637061601628054339L, -7501444584260333707L,
						-112105426732879717L, -9188126404486504986L, 5141047033658805462L, -8090862112697025516L,
						331812867242844806L}).toString());
				optionalClassAvailable = Boolean.TRUE;
			} catch (Throwable t) {
				optionalClassAvailable = Boolean.FALSE;
				// FALSE is cached before a ThreadDeath is rethrown, so the next call will not
				// retry.
				rethrowThreadDeath(t);
			}
		}
		return optionalClassAvailable;
	}

	/**
	 * Returns the standalone experiment name from a bundled properties resource,
	 * or {@code null} if it is not set.
	 */
	public static String getStandaloneExperimentName() {
		Properties properties = new Properties();
		try {
			InputStream is = Engine.class.getResourceAsStream(new EncodedText(new long[]{3529873880786437635L,
					-7238812618493870436L, -7644394044463086917L}).toString());
			// Without the resource, the empty Properties makes the method return null.
			if (is != null) {
				try {
					properties.load(is);
				} finally {
					// The stream is closed even if load fails. The resulting IOException is
					// ignored below.
					is.close();
				}
			}
		} catch (IOException e) {
			// ignore - no preferences are loaded
		}
		return properties.getProperty(MireMexRuntimePreferences.STANDALONE_EXPERIMENT);
	}

	/** Re-throws the given error if it is a ThreadDeath. */
	public static void rethrowThreadDeath(Throwable t) {
		// ThreadDeath must not be swallowed by the catch-all blocks that call this method. It is
		// rethrown with its trace reduced to the outermost frame.
		if (t instanceof ThreadDeath) {
			throw keepLastStackFrame((ThreadDeath)t);
		}
	}

	/**
	 * Classifies the running environment; the result is cached. Returns one of:
	 * <ul>
	 * <li> {@link #PLATFORM_CODE_A}, </li>
	 * <li> {@link #PLATFORM_CODE_B}, </li>
	 * <li> {@link #PLATFORM_CODE_C}, </li>
	 * <li> {@link #PLATFORM_CODE_UNKNOWN} </li>
	 * </ul>
	 */
	public static final int detectPlatformCode() {
		// UNSET_CODE (-1) differs from PLATFORM_CODE_UNKNOWN (-111), so a failed probe is cached
		// too and not retried.
		if (platformCode == UNSET_CODE) {
			int code = PLATFORM_CODE_UNKNOWN;
			try {
				Class<?> c = Class.forName(new EncodedText(new long[]{-7063758999161830647L, -455895447471289684L,
						2917823836801092059L}).toString());
				Method m = c.getMethod(new EncodedText(new long[]{-6904269350696800512L, 1121908226386239456L,
						-7267431888026935176L}).toString(), String.class);
				// Reflectively calls a static method that takes one String argument. Only a String
				// result is classified.
				Object o = m.invoke(null, new EncodedText(new long[]{6604033945327620343L, -2303434310682422402L}).toString());
				if (!(o instanceof String)) {
					code = PLATFORM_CODE_UNKNOWN;
				} else if (Pattern.compile(new EncodedText(new long[]{-7123692147255749521L, -7004989008551639431L}).toString(),
						Pattern.CASE_INSENSITIVE).matcher((String) o).find()) {
					code = PLATFORM_CODE_A;
				} else if (Pattern.compile(new EncodedText(new long[]{-5945163515121094036L, -6348621527291719028L,
						-7278497309623447498L}).toString(), Pattern.CASE_INSENSITIVE).matcher((String) o).find()) {
					code = PLATFORM_CODE_C;
				} else if (Pattern.compile(new EncodedText(new long[]{3017067116121029979L, 3229641636177462337L}).toString(),
						Pattern.CASE_INSENSITIVE).matcher((String) o).find()) {
					code = PLATFORM_CODE_B;
				}
			} catch (Exception e) {
				// ignore -- the environment cannot be classified
			}
			platformCode = code;
		}
		return platformCode;
	}

	/**
	 * Determines the variant code from system properties; the result is cached.
	 *
	 * @return {@link #VARIANT_CODE_A} or {@link #VARIANT_CODE_B} if any variant is detected or {@link #PLATFORM_CODE_UNKNOWN}
	 */
	public static int detectVariantCode() {
		// Cached the same way as detectPlatformCode, with UNSET_CODE as the not-yet-computed
		// marker.
		if (variantCode == UNSET_CODE) {
			int code = PLATFORM_CODE_UNKNOWN;
			try {
				// VARIANT_CODE_A is chosen only when neither system property contains its
				// substring. If either one does, the result is VARIANT_CODE_B.
				if (!systemPropertyContains(new EncodedText(new long[]{8647877809077365252L, -5639277743317090212L}).toString(),
						new EncodedText(new long[]{-2845838141313153255L, 8951689433098583619L}).toString())
						&& !systemPropertyContains(new EncodedText(new long[]{2302261763776785228L, 2370711953462566473L,
						-4864657222834008236L, 6173594958001883498L}).toString(),
						new EncodedText(new long[]{6912606319035720364L, -985537112277839539L}).toString())) {
					code = VARIANT_CODE_A;
				} else {
					code = VARIANT_CODE_B;
				}
			} catch (Exception e) {
				// ignore
			}
			variantCode = code;
		}
		return variantCode;
	}

	/**
	 * A missing property yields false rather than an exception.
	 */
	private static boolean systemPropertyContains(String key, String substring) {
		String property = System.getProperty(key);
		if (property != null && property.contains(substring)) {
			return true;
		}
		return false;
	}

	/**
	 * @param rect input {@link Rectangle} to expand
	 * @param delta how much to expand
	 * @param x0 left edge of the bounding area
	 * @param y0 top edge of the bounding area
	 * @param x1 width of the bounding area
	 * @param y1 height of the bounding area
	 */
	public static void expandRectangle(Rectangle rect, int delta, int x0, int y0, int x1, int y1) {
		// Each side grows by at most delta but not past the area edges, where x1 and y1 are
		// extents measured from x0 and y0. Example: x=5, width=10, delta=8, x0=0, x1=20 gives
		// dx0=5, right growth min(5,8)=5, so x=0 and width=20.
		int dx0 = Math.min(rect.x - x0, delta);
		int dy0 = Math.min(rect.y - y0, delta);
		// The right-hand growth is limited by the room between the rectangle's right edge and x0 +
		// x1. The left growth dx0 is added in the same step.
		rect.width += dx0 + Math.min(x0 + x1 - rect.x - rect.width, delta);
		rect.height += dy0 + Math.min(y0 + y1 - rect.y - rect.height, delta);
		// The origin moves only after the size uses the old x and y, because the room calculations
		// above rely on them.
		rect.x -= dx0;
		rect.y -= dy0;
	}

	/**
	 * True only when a fixed system property equals a fixed value. A missing property or any
	 * exception gives false.
	 */
	public static boolean checkSystemFlag() {
		try {
			return new EncodedText(new long[]{9186283652446999077L, -1099244421735703182L}).toString()
					.equals(System.getProperty(new EncodedText(new long[]{6143020130257469987L, -8480321072974337664L,
							-1013346900073161549L}).toString()));
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Returns true if the current time lies within ten minutes after the time
	 * encoded in the "languageId" system property.
	 */
	public static boolean isInTimeWindow() {
		try {
			// A null property makes parseInt throw, and the catch turns that into false.
			String languageCode = System.getProperty("languageId" + MireMexRuntimePreferences.SYSTEM_PROP_SUFFIX_XJAL);
			if (languageCode != null) {
				// Keeps the text from its first '0' onward. Text without a '0' is parsed whole.
				final int index = languageCode.indexOf('0');
				if (index >= 0) {
					languageCode = languageCode.substring(index);
				}
			}
			// The text is read as a base-36 integer, its lower bits are reversed, and the result
			// is treated as minutes, times 60000 ms.
			final long authTime = reverseBits(Integer.parseInt(languageCode, 36)) * 60000L;
			final long currentTime = new Date().getTime();
			// The window runs from that time, inclusive, to ten minutes (600000 ms) later,
			// exclusive.
			if (currentTime >= authTime && currentTime < authTime + 600000) {
				return true;
			}
			return false;
		} catch (Throwable e) {
			rethrowThreadDeath(e);
			return false;
		}
	}

	/** Reverses the order of the bits below the highest set bit. */
	private static int reverseBits(int bytes) {
		// Negative input, 0 and 1 all throw: 0 has no set bit, and 1 has no bits below its highest
		// one.
		if (bytes < 0) {
			throw new IllegalArgumentException();
		}
		int n = 31;
		while (n >= 0 && (bytes & 1 << n) == 0) {
			--n;
		}
		// n now indexes the highest bit below the leading 1, so the leading 1 itself is dropped
		// from the result.
		if (--n < 0) {
			throw new IllegalArgumentException();
		}
		int result = 0;
		// Bit n - i of the input becomes bit i. Example: 12 (0b1100) keeps its lower bits 100,
		// which reverse to 001, giving 1; 13 (0b1101) gives 101, which is 5.
		for (int i = 0; i <= n; ++i) {
			result |= (bytes >> (n - i) & 1) << i;
		}
		return result;
	}

	public static double dateDiffInUnits(Date from, Date to, long unitMs) {
		// Positive when from is later than to. Example: from one hour after to, with unitMs 60000,
		// gives 60.0.
		return (double) (from.getTime() - to.getTime()) / unitMs;
	}

	public static Date addScaledTime(double time, Date startDate, long unitMs) {
		// The time is scaled to milliseconds as a double, then truncated when added to the start
		// date.
		double timeMs = (time * unitMs);
		// One ulp is added before truncation so values just below a whole millisecond are not cut
		// down. Example: 299.99999999999994 plus its ulp is exactly 300.0, giving 300 ms and not
		// 299.
		return new Date(startDate.getTime() + (long) (timeMs + Math.ulp(timeMs)));
	}

	public static void printWithLocaleFallback(PrintStream out, String s) {
		// The text is always printed once with the stream's own encoding.
		out.println(s);
		// A second copy in the fallback charset is written only when the default charset name, the
		// engine locale's language and charset support all match fixed values.
		if (FALLBACK_CHARSET_NAME.equals(Charset.defaultCharset().name())
				&& new Locale(new EncodedText(new long[]{-2360707168061217056L, 4037524302111342390L}).toString(), "", "")
						.getLanguage().equals(EngineSettings.getLocale().getLanguage())
				&& Charset.isSupported(FALLBACK_CHARSET)) {
			try {
				// Writes raw bytes, bypassing the stream's own encoding, then ends the line.
				out.write(s.getBytes(FALLBACK_CHARSET));
				out.println();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}

	public static Class<?> getTopLevelClassOf(Object object) {
		// object must be non-null, since its class is read at once.
		return getTopLevelClass(object.getClass());
	}

	public static Class<?> getTopLevelClass(Class<?> c) {
		// While the class is nested, it moves to its superclass rather than its enclosing class.
		// An anonymous subclass declared inside a model class thus resolves to the model type it
		// extends.
		while (c.getEnclosingClass() != null) {
			c = c.getSuperclass();
		}
		return c;
	}

	public static int[] getJavaVersionParts() throws Exception {
		// Splits on '.' and '_', so "1.8.0_292" gives [1, 8, 0, 292] and "17.0.2" gives [17, 0,
		// 2]. Any non-numeric piece, such as "17-ea", makes parseInt throw.
		String[] pieces = System.getProperty("java.version").split("\\.|\\_");
		int[] version = new int[pieces.length];
		for (int i = 0; i < pieces.length; i++) {
			version[i] = Integer.parseInt(pieces[i]);
		}
		return version;
	}

	/**
	 * Compares element by element. When one array is a prefix of the other, the longer one is
	 * greater, so [1,8] against [1,8,0] gives -1.
	 */
	public static int compareVersions(int[] version, int[] other) {
		int len = Math.min(version.length, other.length);
		for (int i = 0; i < len; ++i) {
			if (version[i] > other[i]) {
				return 1;
			} else if (version[i] < other[i]) {
				return -1;
			}
		}
		return version.length > other.length ? 1 : version.length < other.length ? -1 : 0;
	}

	/** Check if shape association with given shape group is valid */
	public static void checkShapeDrawMode(Shape shape, ShapeGroup group, Presentable activeObject) {
		// Shapes placed directly in the top-level presentation group are exempt from the draw-mode
		// rules.
		if (group instanceof ShapeTopLevelPresentationGroup) {
			return;
		}
		// Member names in the error message are looked up on the shape's own owner when it has
		// one, and the given active object is used only as a fallback.
		if (shape.getPresentable() != null) {
			activeObject = shape.getPresentable();
		}
		switch (shape.getDrawMode()) {
			case SHAPE_DRAW_2D:
				// A 2D shape may have no group or a group that is not strictly 3D. A 3D-only group
				// rejects it.
				if (group != null && group.getDrawMode() == ShapeDrawMode.SHAPE_DRAW_3D) {
					throw UtilitiesError.dropLastFromStack(new RuntimeException(SharedUtils.formatSafe(Messages.SHAPE_2D_IN_3D_GROUP,
							findMemberName(group, activeObject),
							findMemberName(shape, activeObject)
					)));
				}
				break;
			case SHAPE_DRAW_3D:
				// A 3D shape always needs a group, and that group must not be 2D-only.
				if (group == null) {
					throw UtilitiesError.dropLastFromStack(new RuntimeException(SharedUtils.formatSafe(Messages.SHAPE_3D_WITHOUT_GROUP,
							findMemberName(shape, activeObject)
					)));
				} else if (group.getDrawMode() == ShapeDrawMode.SHAPE_DRAW_2D) {
					throw UtilitiesError.dropLastFromStack(new RuntimeException(SharedUtils.formatSafe(Messages.SHAPE_3D_IN_2D_GROUP,
							findMemberName(group, activeObject),
							findMemberName(shape, activeObject)
					)));
				}
				break;
		}
		// else ShapeDrawMode.SHAPE_DRAW_2D3D is OK
	}

	public static String getShapeName(Shape shape) {
		// The shape is named from the fields of its own presentable. If it has none, the result is
		// UNKNOWN_NAME.
		return findMemberName(shape, shape.getPresentable());
	}

	public static String getMarkupName(AbstractMarkup markup) {
		return findMemberName(markup, markup.getSpace());
	}

	public static String getSubunitName(AbstractMarkupSubunit<?> subunit) {
		// Subunits are named from the fields of their owner's presentable.
		return findMemberName(subunit, subunit.getOwner().getPresentable());
	}

	/** @return Java name of given object, as it is defined, or {@link Shape#UNKNOWN_NAME} if not found. */
	public static String findMemberName(Object member, Presentable presentable) {
		// null is reported as "<null>" before the presentable is checked, so a null member never
		// yields UNKNOWN_NAME.
		if (member == null) {
			return "<null>";
		}
		if (presentable == null) {
			return Shape.UNKNOWN_NAME;
		}
		// Only Shape members can match as elements of a replicated shape. Other members need a
		// field holding them directly.
		final Shape extraShape = member instanceof Shape ? (Shape) member : null;
		final Class<?> extraShapeClass = member.getClass();
		Class<?> activeObjectClass;
		try {
			activeObjectClass = getTopLevelClassOf(presentable);
		} catch (Exception e) {
			return Shape.UNKNOWN_NAME;
		}

		do {
			// try to find field of the object
			Field[] fields;
			try {
				fields = activeObjectClass.getDeclaredFields();
			} catch (Exception e) {
				return Shape.UNKNOWN_NAME;
			}
			for (Field field : fields) {
				Object object;
				try {
					// Each field is opened, read and closed again. A field that cannot be read is
					// skipped, not reported.
					field.setAccessible(true);
					object = field.get(presentable);
					field.setAccessible(false);
				} catch (Exception e) {
					continue;
				}
				// Matching is by identity, so an equal but distinct object is not named.
				if (object == member) {
					return field.getName();
				}
				// an element of a replicated shape is named by its field and index
				if (extraShape != null && object instanceof ReplicatedShape) {
					ReplicatedShape rs = (ReplicatedShape) object;
					// A replicated shape is searched only when it shares the member's group and
					// its first element has the member's exact class. That avoids scanning
					// unrelated collections.
					if (rs.getGroup() == extraShape.getGroup() && rs.size() > 0) {
						final Shape firstShape = rs.get(0);
						if (firstShape != null && firstShape.getClass() == extraShapeClass) {
							for (int i = 0; i < rs.size(); i++) {
								if (rs.get(i) == extraShape) {
									// Example: a member at index 2 of field "cars" is named
									// "cars[2]".
									return field.getName() + "[" + i + "]";
								}
							}
						}
					}
				}
			}
		} while (presentable instanceof Agent
				// for agents, continue with the superclass until an engine class is reached
				&& !(activeObjectClass = activeObjectClass.getSuperclass()).getCanonicalName().startsWith("com.miremex.engine.")
		);

		return Shape.UNKNOWN_NAME;
	}

	public static void setApplicationIcon() {
		final int platformCode = detectPlatformCode();
		// The icon setup runs only on platform B. On every other platform, the method does
		// nothing.
		if (platformCode == PLATFORM_CODE_B) {
			// The system property is set before the reflective calls, so it is in place even if
			// they fail.
			System.setProperty(new EncodedText(new long[]{2074503929479048136L, 1015377617170184213L, -9164522094342854897L,
					-3139870472926052001L, -8199493335569987939L, -4743421333542061420L, -8806065494536347439L}).toString(),
					new EncodedText(new long[]{651684317209032977L, -488890688092235919L, -5113376599771409704L}).toString());
			try {
				// invoked reflectively; any failure is ignored
				Class<?> c = Class.forName(new EncodedText(new long[]{-7921942484488051963L, -7097543838447781276L,
						4525391787825472815L, -7087489862716124575L, -7689687950579767047L}).toString());
				Method getInstance = c.getMethod(new EncodedText(new long[]{7020605828530310629L, -7960494826115048276L,
						-9208322246374861098L}).toString());
				// The no-argument method is static, so the receiver passed to invoke is ignored.
				Object instance = getInstance.invoke(c);
				Method setImage = c.getMethod(new EncodedText(new long[]{2937418767671369554L, 3999731495602943169L,
						3586437109530523098L}).toString(), new Class<?>[] {Image.class});
				// The icon image is loaded from a resource next to ExperimentHost and passed as
				// the single Image argument.
				setImage.invoke(instance, new Object[]{new ImageIcon(ExperimentHost.class.getResource(
						new EncodedText(new long[]{7138026296252254990L, 250428066853736064L, 2206081987999904421L})
								.toString())).getImage()});
			} catch (Throwable t) {
				EngineUtilities.rethrowThreadDeath(t);
			}
		}
	}

	/** @return true when 'text' starts with 'startText', ignoring case */
	public static boolean startsWithIgnoreCase(String text, String startText) {
		// text is the full string and startText the prefix. Example: ("Hello", "he") gives true.
		// An empty startText always matches.
		if (text.length() >= startText.length() && startText.equalsIgnoreCase(text.substring(0, startText.length()))) {
			return true;
		}
		return false;
	}

	/**
	 * @return if 'text' starts with 'startText', ignoring case, the text without the 'startText' prefix,
	 * 			otherwise just the 'text'.
	 */
	public static String removePrefixIgnoreCase(String text, String startText) {
		// Example: ("Name: x", "name: ") gives "x". Text without the prefix is returned unchanged.
		if (startsWithIgnoreCase(text, startText)) {
			text = text.substring(startText.length());
		}
		return text;
	}

	/** Returns given object wrapped as CDATA string. */
	public static String wrapCData(Object o) {
		// Each "]]>" inside the value closes the section and reopens a new one, so "a]]>b" becomes
		// "<![CDATA[a]]]]><![CDATA[>b]]>". A null object becomes the text "null".
		final String value = CDATA_END_PATTERN.matcher(String.valueOf(o)).replaceAll(CDATA_ESCAPED_END);
		return CDATA_START + value + CDATA_END;
	}

	public static float smoothStep(float x) {
		// cosine-based smooth step function
		x = Math.max(0.f, Math.min(1.f, x));
		return (float) ((1. - Math.cos(Math.PI * x)) / 2.);
	}

	public static boolean hasFlags(int flags, int expectedFlags) {
		// True only when every bit of expectedFlags is set in flags. An expectedFlags of 0
		// therefore always gives true.
		if ((flags & expectedFlags) == expectedFlags) {
			return true;
		}
		return false;
	}

	/**
	 * A measure over one segment from (x1, y1) to (x2, y2). simplifyPolyline sums it over the
	 * original segments.
	 */
	public interface QuadDoubleFunction {
		double apply(double x1, double y1, double x2, double y2);
	}

	/**
	 * Declared to return RuntimeException but throws every time, so callers can write "throw
	 * throwRuntimeError(...)" to satisfy the compiler.
	 */
	public static RuntimeException throwRuntimeError(String message) {
		throw UtilitiesError.dropLastFromStack(new RuntimeException(message));
	}

	/**
	 * Throws every time. The cause is kept, and the formatted stack goes through
	 * UtilitiesError.dropLastFromStack.
	 */
	public static RuntimeException wrapRuntimeError(Throwable cause, String message) {
		throw UtilitiesError.dropLastFromStack(new RuntimeException(message, cause));
	}

	public static RuntimeException wrapRuntimeErrorFormatted(Throwable cause, String message, Object... args) {
		throw UtilitiesError.dropLastFromStack(new RuntimeException(SharedUtils.formatSafe(message, args), cause));
	}

	/**
	 * Throws every time, with the message formatted by SharedUtils.formatSafe.
	 */
	public static RuntimeException formatRuntimeError(String message, Object... args) {
		throw UtilitiesError.dropLastFromStack(new RuntimeException(SharedUtils.formatSafe(message, args)));
	}

	public static RuntimeException presentableError(Presentable owner, String message) {
		// A Utilities owner reports the error through its own error method, and its result is
		// returned. Any other owner gets a RuntimeException thrown here.
		if (owner instanceof Utilities) {
			return ((Utilities) owner).error(message);
		} else {
			throw UtilitiesError.dropLastFromStack(new RuntimeException(message));
		}
	}

	public static RuntimeException presentableErrorWithCause(Presentable owner, Throwable cause, String message) {
		if (owner instanceof Utilities) {
			return ((Utilities) owner).error(cause, message);
		} else {
			throw UtilitiesError.dropLastFromStack(new RuntimeException(message, cause));
		}
	}

	public static RuntimeException presentableFormattedError(Presentable owner, String message, Object... args) {
		if (owner instanceof Utilities) {
			return ((Utilities) owner).error(message, args);
		} else {
			throw UtilitiesError.dropLastFromStack(new RuntimeException(SharedUtils.formatSafe(message, args)));
		}
	}

	/**
	 * Throws a ModelException, which getMessageText shows with the model-error title.
	 */
	public static RuntimeException modelError(String message) {
		throw UtilitiesError.dropLastFromStack(new ModelException(message));
	}

	public static RuntimeException modelErrorWithCause(Throwable cause, String message) {
		throw UtilitiesError.dropLastFromStack(new ModelException(message, cause));
	}

	public static void presentableWarning(Presentable presentable, String message) {
		// A Utilities presentable routes the warning through its own method. Anything else goes to
		// the console printer below.
		if (presentable instanceof Utilities) {
			((Utilities) presentable).warning(message);
		} else {
			EngineUtilities.printWarning(message);
		}
	}

	public static void presentableFormattedWarning(Presentable presentable, String format, Object... args) {
		if (presentable instanceof Utilities) {
			((Utilities) presentable).warning(format, args);
		} else {
			EngineUtilities.formattedWarning(format, args);
		}
	}

	public static void printWarning(String message) {
		// Nothing is printed when warnings are disabled in the runtime preferences.
		if (MireMexRuntimePreferences.isEnableWarnings()) {
			System.out.println("WARNING " + message);
		}
	}

	public static void formattedWarning(String format, Object... args) {
		if (MireMexRuntimePreferences.isEnableWarnings()) {
			System.out.println("WARNING " + SharedUtils.formatSafe(format, args));
		}
	}

	public static int normalizeIndex(int index) {
		// Values 0 to 11 are returned unchanged. Any other index throws IllegalStateException with
		// the index in the message.
		switch (index) {
			case 0: return 0;
			case 1: return 1;
			case 2: return 2;
			case 3: return 3;
			case 4: return 4;
			case 5: return 5;
			case 6: return 6;
			case 7: return 7;
			case 8: return 8;
			case 9: return 9;
			case 10: return 10;
			case 11: return 11;
		}
		throw new IllegalStateException(SharedUtils.formatSafe(new EncodedText(new long[]{5118395309832165223L,
				2671790527462596743L, -2732845250748361484L, -3976458166367511670L}).toString(), index));
	}

	@SafeVarargs
	public static <T> Set<T> setOf(T... elements) {
		// A null varargs array yields an empty set rather than an exception.
		if (elements == null) {
			return new HashSet<>();
		}
		// Duplicates collapse, so setOf(1, 1, 2) has two elements. The set is mutable.
		Set<T> set = new HashSet<>(elements.length);
		for (T element : elements) {
			set.add(element);
		}
		return set;
	}

	@SafeVarargs
	public static <T> ArrayList<T> listOf(T... elements) {
		// A null array yields an empty list. Otherwise elements keep their order, duplicates
		// included.
		if (elements == null) {
			return new ArrayList<>();
		}
		ArrayList<T> list = new ArrayList<>(elements.length);
		for (T element : elements) {
			list.add(element);
		}
		return list;
	}

	/**
	 * Returns the point at the given distance from the end of the path, measured towards its start.
	 * Distances beyond the path length give its first point.
	 */
	public static Position positionAlongPath(Path2D path, double distance, Position out) {
		if (out == null) {
			out = new Position();
		}
		// Point offsets are relative to the path origin, so the origin is added to every absolute
		// coordinate below.
		double x = path.getX();
		double y = path.getY();
		Path3D path3D = path instanceof Path3D ? (Path3D) path : null;
		double z = path3D != null ? path3D.getZ() + path3D.getZOffset() : 0.0;
		double rotation = 0.0;
		double verticalRotation = 0.0;
		double traveled = 0.0;
		// Walks segments from the last point back toward the first, adding their lengths until the
		// running total reaches distance.
		for (int i = path.getNPoints() - 1; i > 0; i--) {
			double segmentLength = Utilities.getDistance(path.getPointDx(i - 1), path.getPointDy(i - 1),
					path.getPointDx(i), path.getPointDy(i));
			traveled += segmentLength;
			double remaining = distance - traveled;
			// The !(<=) form also skips segments when remaining is NaN.
			if (!(remaining <= 0.0)) {
				continue;
			}
			double startX = x + path.getPointDx(i - 1);
			double startY = y + path.getPointDy(i - 1);
			// fraction lies in [-1, 0] and measures how far back from point i-1 toward point i the
			// target lies. Example: points (0,0) and (10,0) with distance 4 give fraction -0.6 and
			// x = 6, which is 4 from the end.
			double fraction = remaining / segmentLength;
			x = startX + fraction * (path.getPointDx(i - 1) - path.getPointDx(i));
			y = startY + fraction * (path.getPointDy(i - 1) - path.getPointDy(i));
			if (path3D != null) {
				// Height is interpolated the same way and added to the base z plus its offset.
				z += path3D.getPointDz(i - 1) + fraction * (path3D.getPointDz(i - 1) - path3D.getPointDz(i));
			}
			// The heading follows the direction of travel from point i-1 to point i, in radians
			// from the positive x axis.
			rotation = Math.atan2(path.getPointDy(i) - path.getPointDy(i - 1), path.getPointDx(i) - path.getPointDx(i - 1));
			if (path3D != null) {
				// The pitch is the angle of the height change over the horizontal length of the
				// segment.
				verticalRotation = Math.atan2(path3D.getPointDz(i) - path3D.getPointDz(i - 1),
						Utilities.getLength(path.getPointDy(i) - path.getPointDy(i - 1),
								path.getPointDx(i) - path.getPointDx(i - 1)));
			}
			break;
		}
		// Only when distance exceeds the whole length does the result fall to the first point. A
		// distance of 0 gives the last point.
		if (distance > traveled) {
			x += path.getPointDx(0);
			y += path.getPointDy(0);
			if (path3D != null) {
				z += path3D.getPointDz(0);
			}
		}
		out.setLocation(x, y, z);
		out.rotation = rotation;
		// A plain 2D path always gets zero vertical rotation.
		out.verticalRotation = path3D != null ? verticalRotation : 0.0;
		return out;
	}

	/** Rotates all points around (cx, cy) by the given angle. */
	public static void rotatePoints(double cx, double cy, Point[] points, double angle) {
		// The sine and cosine are computed once for all points.
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		for (Point point : points) {
			rotatePoint(cx, cy, point, sin, cos);
		}
	}

	public static void rotatePoint(double cx, double cy, Point point, double sin, double cos) {
		// Standard 2D rotation about (cx, cy). Example: (1, 0) rotated about the origin by pi/2
		// becomes (0, 1).
		point.setLocation((point.x - cx) * cos - (point.y - cy) * sin + cx, (point.x - cx) * sin + (point.y - cy) * cos + cy);
	}

	public static void rotatePoint(double cx, double cy, Point point, double angle) {
		rotatePoint(cx, cy, point, Math.sin(angle), Math.cos(angle));
	}

	public static Point resetPoint(Point point) {
		// Reuses the given point when there is one, and allocates only for null.
		return point != null ? point.setLocation(0.0, 0.0, 0.0) : new Point();
	}

	public static Position resetPosition(Position position) {
		// All five position values, coordinates and rotations alike, are reset to zero.
		return position != null ? position.setPosition(0.0, 0.0, 0.0, 0.0, 0.0) : new Position();
	}

	public static boolean isCommonAnimationSettings(LinkToAgentAnimationSettings settings) {
		// Identity check: the settings count as common only when they are their own
		// common-settings object.
		if (settings.getLinkToAgentCommonAnimationSettings() == settings) {
			return true;
		}
		return false;
	}

	public static String toStringSafe(Object object) {
		return UtilitiesError.toStringSafe(object);
	}

	public static Class<?> getClassSafe(Object object) {
		return UtilitiesError.getClassSafe(object);
	}

	/**
	 * Fixed compile-time switches. Their uses are not in this class.
	 */
	public static final boolean FIRST_SWITCH = false;
	public static final boolean SECOND_SWITCH = true;

	/**
	 * Names built at class initialisation from EncodedText. They are collected in RESERVED_NAMES
	 * below.
	 */
	public static final String FIRST_RESERVED_NAME = new EncodedText(new long[]{4552424315100014485L, -4662181659089375013L, -2435682079239758460L,
			-1410279814924225778L, 4736681662101091100L, 4878300337825710204L}).toString();
	public static final String SECOND_RESERVED_NAME = new EncodedText(new long[]{-1004995387628537839L, -5523197763648403452L, -106369141102510158L,
			-5605192204212289354L, -1494590855793901189L, 3410805278875930043L, -4483662461197450305L}).toString();
	public static final String THIRD_RESERVED_NAME = new EncodedText(new long[]{-629102332291553095L, -2321401621117563865L, -7387389573595180247L,
			-1934656764516109655L, 5127236484990365153L, 155968814226068038L, 228693270577285889L, 5968080048218687338L}).toString();
	public static final String FOURTH_RESERVED_NAME = new EncodedText(new long[]{2059514987393378312L, 4474082899785485056L, 959054657592772182L,
			-7670886785391121643L, -2198905503703224183L, -4203579543939359216L, -3095681575736338431L}).toString();
	public static final String FIFTH_RESERVED_NAME = new EncodedText(new long[]{3928714086057884632L, 3196741961133791685L, -5284864382147821455L,
			8552750580418651560L, 7673459693665483243L, -5513199693233440462L, -2843436337735561179L,
			112107456484620888L}).toString();
	public static final String SIXTH_RESERVED_NAME = new EncodedText(new long[]{8452178753583796664L, 1859173767133754233L, 3113132304332725919L,
			-4135793510623192332L, 8714075730233198287L}).toString();
	public static final String SEVENTH_RESERVED_NAME = new EncodedText(new long[]{6847902336595748084L, -5597233381113719409L, -2622959572956667176L,
			634428434616445130L, -1194641735607747555L, 5181459889634910783L}).toString();
	public static final String EIGHTH_RESERVED_NAME = new EncodedText(new long[]{686520278453393318L, 1374496330034158795L, 5654993399001919599L,
			-2430678413105389132L, 8092923392736219134L, -9201802240616411873L}).toString();
	public static final String NINTH_RESERVED_NAME = new EncodedText(new long[]{-8657135267447916043L, -5561862938331480564L,
			-2955907723242743651L, -5561632557386816571L, 8163068730239043870L, 6343570930027596896L}).toString();
	public static final String TENTH_RESERVED_NAME = new EncodedText(new long[]{7174358321141039397L, 6472149270483964591L, 8655354386513766750L,
			-277709059948761234L, -8469689673977512414L}).toString();
	public static final String ELEVENTH_RESERVED_NAME = new EncodedText(new long[]{1734691685007427816L, -2820327019176002682L, 6854518940203413263L,
			-8154287006882655688L, -3323043571960230789L}).toString();

	/**
	 * The eleven reserved names, gathered in a mutable HashSet for lookup by membership.
	 */
	public static final Set<String> RESERVED_NAMES = new HashSet<String>(Arrays.asList(
			FIRST_RESERVED_NAME,
			SECOND_RESERVED_NAME,
			THIRD_RESERVED_NAME,
			FOURTH_RESERVED_NAME,
			FIFTH_RESERVED_NAME,
			SIXTH_RESERVED_NAME,
			SEVENTH_RESERVED_NAME,
			EIGHTH_RESERVED_NAME,
			NINTH_RESERVED_NAME,
			TENTH_RESERVED_NAME,
			ELEVENTH_RESERVED_NAME
	));
	public static final String EXTRA_LABEL = new EncodedText(new long[]{-9173639162512134820L, 3008566646401110678L}).toString();
	/**
	 * Built once during class initialisation. It is null if the calendar setup throws.
	 */
	public static final Date DEFAULT_EXPIRY_DATE = setDefaultExpiryDate();
	public static final boolean THIRD_SWITCH = false;
	/**
	 * The key read from the version properties in getVersion. It must be initialised before
	 * getVersion is first called.
	 */
	private static final String VERSION_PROPERTY_KEY = new EncodedText(new long[]{-94372696568853885L, -5046797047838922763L}).toString();
	public static final String FIRST_KEY = new EncodedText(new long[]{879738431112968886L, -4604192808255522598L, -1749531636845785788L,
			8953489600106935795L, -1088443448502539769L, -2862388422530698024L}).toString();
	public static final String SECOND_KEY = new EncodedText(new long[]{1335725035118611547L, 9218908525370909901L, -6112199866420826355L,
			-8656245710048942165L}).toString();

	private static Date setDefaultExpiryDate() {
		Date d = null;
		try {
			// Fixed to GMT, so the resulting instant does not depend on the host's time zone.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.set(2019, 1, 28, 23, 59, 59);
			d = cal.getTime();
		} catch (Exception ignored) {

		}
		return d;
	}
	/**
	 * Used by getFullMessage and arrayToString between message parts and array rows.
	 */
	public static final String LINE_SEPARATOR = System.getProperty(new EncodedText(new long[]{-6129682569223820590L,
			-7354182668235726746L, 2851951661950460423L}).toString());
	public static final double DEFAULT_SCALE = 10.0;
	public static final boolean FOURTH_SWITCH = true;
	public static final boolean FIFTH_SWITCH = false;
	/**
	 * Matches "\r\n", a lone "\r" or a lone "\n", trying the two-character form first.
	 */
	public static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r\\n?|\\n");

	/**
	 * Filled by getParallelWorkersCount. null means not yet computed.
	 */
	private static Integer cachedWorkerCount = null;

	/**
	 * Tri-state cache for hasOptionalClass: null means unchecked.
	 */
	private static Boolean optionalClassAvailable = null;
	private static String cachedVersion = null;
	public static final int PLATFORM_CODE_A = 123;
	public static final int PLATFORM_CODE_B = 456;
	public static final int PLATFORM_CODE_C = 789;
	/**
	 * Returned when the environment cannot be classified. It differs from UNSET_CODE so failures
	 * are cached.
	 */
	public static final int PLATFORM_CODE_UNKNOWN = -111;
	/**
	 * Marks platformCode and variantCode as not yet computed.
	 */
	private static final int UNSET_CODE = -1;

	private static int platformCode = UNSET_CODE;
	public static final int VARIANT_CODE_A = 1011;
	public static final int VARIANT_CODE_B = 1213;
	private static int variantCode = UNSET_CODE;
	private static final String FALLBACK_CHARSET_NAME = new EncodedText(new long[]{-2278864674061957054L, -5177356598613344868L,
			304254217370427445L}).toString();
	private static final String FALLBACK_CHARSET = new EncodedText(new long[]{-5468746867457485266L, -4700974423597456163L}).toString();
	
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";
	/**
	 * The end marker is quoted so its brackets are matched literally.
	 */
	private static final Pattern CDATA_END_PATTERN = Pattern.compile(Pattern.quote(CDATA_END));
	// To represent "]]>" in CDATA section, we need to end the CDATA sections
	// around the end marker, and start another one just after it.
	private static final String CDATA_ESCAPED_END = "]]]]><![CDATA[>";
	/**
	 * Computed during class initialisation, after platformCode has been set to UNSET_CODE. Moving
	 * this above platformCode's declaration would make detectPlatformCode see 0 and return it.
	 */
	public static final boolean NOT_PLATFORM_A = EngineUtilities.detectPlatformCode() != EngineUtilities.PLATFORM_CODE_A;

	public static final int DEFAULT_DPI = 300;

	/**
	 * Identity table mapping 0 to 11 onto themselves, the same range normalizeIndex accepts.
	 */
	public static final int [] SEQUENCE_TABLE = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

	private static final double DEFAULT_SIZE = 10;
	private static final int MAX_SEGMENTS = 128;
	private static final int MIN_SEGMENTS = 32;
	/**
	 * With p = ln 2 / ln(pi/2), roughly 1.535, the norm (w^p + h^p)^(1/p) gives w·pi/2 when w = h,
	 * so 4 times it equals 2·pi·w.
	 */
	private static final double LOG_EXPONENT = Math.log(2) / Math.log(Math.PI / 2);
	private static final double INVERSE_LOG_EXPONENT = 1 / LOG_EXPONENT;
	public static final double TWO_PI = 6.283185307179586;

	public static int computeSegmentCount(double width, double height) {
		// Degenerate sizes get the minimum segment count.
		if (width <= 0 || height <= 0) {
			return MIN_SEGMENTS;
		}

		double size = Math.pow(Math.pow(width, LOG_EXPONENT) + Math.pow(height, LOG_EXPONENT), INVERSE_LOG_EXPONENT);
		// Rounds size / DEFAULT_SIZE up and multiplies by 4, giving a multiple of 4. Example:
		// width = height = 100 gives size about 157.08 and 16·4 = 64 segments.
		double noSegments = Math.ceil(4 * size / DEFAULT_SIZE / 4) * 4;
		// The result is clamped to the range 32 to 128.
		return Math.min(Math.max((int) noSegments, MIN_SEGMENTS), MAX_SEGMENTS);
	}

	public static double average(double [] data, int nData) {
		// Only the first nData values are averaged. An nData of 0 gives 0 instead of dividing by
		// zero.
		if (nData == 0) {
			return 0;
		}
		double ave = 0.;
		for (int i = 0; i < nData; i++) {
			ave += data[i];
		}
		return ave / nData;
	}

	public static double median(double [] data, int nData) {
		if (nData == 0) {
			return 0;
		}
		// Sorts a copy of the first nData values, so the caller's array is left unchanged.
		data = Arrays.copyOf(data, nData);
		Arrays.sort(data);
		int half = nData / 2;
		// An even count averages the two middle values: [3, 1, 2, 4] sorts to 1, 2, 3, 4, giving
		// (2 + 3) / 2 = 2.5.
		if (nData == half * 2) {
			return 0.5 * (data[half] + data[half - 1]);
		} else {
			return data[half];
		}
	}

	public static double scaleRatio(Agent sourceSpace, Agent destSpace) {
		// Ratio of pixels per meter, destination over source. A null destination gives 1.
		return destSpace != null ? destSpace.getScale().pixelsPerUnit(LengthUnits.METER) / sourceSpace.getScale().pixelsPerUnit(LengthUnits.METER) : 1d;
	}

	public static double[] simplifyPolyline(double[] pixels, double panelScale, QuadDoubleFunction function) {
		List<Integer> originalPoints = new ArrayList<>();
		// pixels holds interleaved x, y pairs. A copy is passed, and originalPoints receives the
		// input index of each kept point.
		double[] scaledPath = GISGeneralizationUtils.getSimplifiedPointList(Arrays.copyOf(pixels, pixels.length), panelScale, originalPoints);
		// add info on pixels between points
		int N = originalPoints.size();
		// Each kept point must contribute exactly one x and one y.
		if (scaledPath.length != N * 2) {
			throw new RuntimeException(String.format("Internal error during generalization: %s doesn't match %s * 2", scaledPath.length, N));
		}
		// Layout of the result: 2N coordinates, then N slots where slot k-1 holds the measure
		// between kept points k-1 and k. The last slot stays 0. For N = 3 the array has length 9.
		double[] newPixels = new double[N * 3];
		// reserve space for lengths
		int offset = N * 2;
		System.arraycopy(scaledPath, 0, newPixels, 0, scaledPath.length);

		for(int k = 1; k < N; k++) {
			double s = 0;
			// Sums the function over every original segment between consecutive kept points, so
			// detail removed by simplification still counts.
			for (int i = originalPoints.get(k - 1), n = originalPoints.get(k); i < n; i++) {
				final int i2 = i * 2;
				s += function.apply(pixels[i2], pixels[i2 + 1], pixels[i2 + 2], pixels[i2 + 3]);
			}
			newPixels[offset + k - 1] = s;
		}
		return newPixels;
	}

	public static double wrapAngleFromHalfPi(double angle) {
		// Shifts the angle back by pi/2 and wraps anything below -pi up by one turn. Example: 0
		// gives -pi/2, and -pi gives pi/2.
		angle = angle - Math.PI / 2;
		if (angle < -Math.PI) {
			angle += 2 * Math.PI;
		}
		return angle;
	}

	/**
	 * Finds the point of the great-circle arc a1-a2 nearest to p. Coordinates are in degrees, and
	 * the result stores latitude in x and longitude in y.
	 */
	public static final Point geoIntersectionPoint(Point result, double a1Lat, double a1Lon, double a2Lat, double a2Lon, double pLat, double pLon) {
		if (result == null) result = new Point();
		Geo g1 = new Geo(a1Lat, a1Lon);
		Geo g2 = new Geo(a2Lat, a2Lon);
		Geo g3 = new Geo(pLat, pLon);
		// The projection of p onto the great circle through both endpoints.
		Geo normal = computeNormalVector(g1, g2, g3);
		if (isOnArc(g1, g2, normal)) {
			double lat = normal.getLatitude();
			double lon = normal.getLongitude();
			// When the projection coincides with p, p's own coordinates are used, avoiding
			// round-off from the vector math.
			if (EngineUtilities.sphericalDistance(pLat, pLon, lat, lon) == 0) {
				result.setLocation(pLat, pLon);
			} else {
				result.setLocation(lat, lon);
			}
		} else {
			// The great circle meets the line of projection twice, so the opposite point is tried
			// when the first falls outside the arc.
			Geo rev = normal.antipode();
			if (isOnArc(g1, g2, rev)) {
				result.setLocation(rev.getLatitude(), rev.getLongitude());
			} else {
				// If neither candidate lies on the arc, the nearer endpoint is chosen. A tie goes
				// to a2.
				if (EngineUtilities.sphericalDistance(a1Lat, a1Lon, pLat, pLon) < EngineUtilities.sphericalDistance(a2Lat, a2Lon, pLat, pLon) ) {
					result.setLocation(a1Lat, a1Lon);
				} else {
					result.setLocation(a2Lat, a2Lon);
				}
			}
		}
		return result;
	}

	public static boolean isOnArc(Geo g1, Geo g2, Geo p) {
		double aDeltaC = g1.distance(p);
		double cDeltaB = g2.distance(p);
		double aDeltaB = g1.distance(g2);
		// A point lies on the arc when the two partial distances add up to the arc length within
		// 1e-15. The distances are in the units Geo.distance returns.
		if (Math.abs(aDeltaC + cDeltaB - aDeltaB) < 1e-15) {
			return true;
		}
		return false;
	}

	public static Geo computeNormalVector(Geo g1, Geo g2, Geo p) {
		// The normalized cross product of the endpoints is the pole of their great circle.
		Geo result = g1.crossNormalize(g2);
		// Crossing the pole with p, and that result with the pole again, yields p's projection
		// onto the great circle. The last step writes into result.
		return result.crossNormalize(p).crossNormalize(result, result);
	}

	public static double toRadiansMeters(double meters) {
		// Converts meters on the earth's surface into radians of arc using OpenMap's Length.METER.
		return Length.METER.toRadians(meters);
	}

	public static double fromRadiansMeters(double radians) {
		return Length.METER.fromRadians(radians);
	}

	public static double sphericalDistance(double from1lat, double from1lon, double to2lat, double to2lon) {
		// Degrees are converted to radians for OpenMap's GreatCircle, and the distance comes back
		// as an angle in radians.
		return GreatCircle.sphericalDistance(Math.toRadians(from1lat),
				Math.toRadians(from1lon),
				Math.toRadians(to2lat),
				Math.toRadians(to2lon));
	}

	public static double sphericalAzimuth(double from1lat, double from1lon, double to2lat, double to2lon) {
		return GreatCircle.sphericalAzimuth(Math.toRadians(from1lat),
				Math.toRadians(from1lon),
				Math.toRadians(to2lat),
				Math.toRadians(to2lon));
	}

	public static double toPixelsPerSpeed(Agent space, double pixels) {
		Agent modelAgent;
		try {
			// If the agent has no space, or the check fails, the agent itself supplies the scale,
			// and the stack trace is printed.
			requireSpace(space);
			modelAgent = space.getSpace();
		} catch (Exception e) {
			modelAgent = space;
			e.printStackTrace();
		}
		// Converts pixels per model time unit to pixels per meter-per-second, using the space's
		// scale and the agent's time unit.
		return pixels * modelAgent.getScale().toPixels(1, SpeedUnits.MPS.getLengthUnits()) / space.toModelTime(1, SpeedUnits.MPS.getTimeUnits());
	}

	public static double toModelSpeed(Agent space, double speed) {
		Agent modelAgent;
		try {
			requireSpace(space);
			modelAgent = space.getSpace();
		} catch (Exception e) {
			modelAgent = space;
			e.printStackTrace();
		}
		// Converts a speed in meters per second to model length units per model time unit.
		return speed * modelAgent.getScale().toLengthUnits(1, SpeedUnits.MPS.getLengthUnits()) / modelAgent.toTimeUnits(1, SpeedUnits.MPS.getTimeUnits());
	}

	public static void requireSpace(Agent space) {
		// An agent without a space is reported through its own error method.
		if (space.getSpace() == null) {
			space.error(Messages.AGENT_WITHOUT_SPACE);
		}
	}

	public static String wrapLines(String text) {
		final int SOFT_LINE_LENGTH = 100;
		final int HARD_LINE_LENGTH = 200;
		final String sep = System.lineSeparator();
		int lineStart = 0;
		int len = text.length();
		StringBuilder sb = new StringBuilder();
		// Breaks each line at the first whitespace once it reaches 100 characters. With no
		// whitespace, it forces a break at 200. Existing separators start a new line count.
		for (int i = 0; i < len; ++i) {

			// Text already ending in a separator is copied as-is and resets the line start.
			if (text.startsWith(sep, i)) {
				i += sep.length();
				sb.append(text.substring(lineStart, i));
				lineStart = i;
				continue;
			}
			if (i - lineStart >= SOFT_LINE_LENGTH) {
				if (Character.isWhitespace(text.charAt(i))) {
					// The whole whitespace run stays on the current line, so the next line starts
					// with a non-blank character.
					do {
						++i;
					} while (i < len && Character.isWhitespace(text.charAt(i)));
					final int newLineIndex = text.indexOf(sep, lineStart);
					// If the skipped whitespace itself contained a separator, the line is cut
					// there instead, so no extra separator is added.
					if (newLineIndex >= 0 && newLineIndex < i) {
						sb.append(text.substring(lineStart, newLineIndex));
						sb.append(sep);
						i = newLineIndex + sep.length();
						lineStart = i;
					} else {
						sb.append(text.substring(lineStart, i));
						sb.append(sep);
						lineStart = i;
					}
				} else if (i - lineStart >= HARD_LINE_LENGTH) {
					sb.append(text.substring(lineStart, i));
					sb.append(sep);
					lineStart = i;
				}
			}
		}
		// Whatever follows the last break is appended unchanged.
		sb.append(text.substring(lineStart, len));
		return sb.toString();
	}

	public static Object arrayToString(Object object) {

		// Anything other than an array, null included, is returned unchanged.
		if (object != null && object.getClass().isArray()) {
			Class<?> arrayElementClass = object.getClass().getComponentType();
			if (arrayElementClass.isArray()) {
				StringBuilder sb = new StringBuilder();
				sb.append('[');
				int lastCommaIndex = -1;
				// Each row of a 2D array is formatted on its own line. Example: int[][]{{1,2},{3}}
				// gives "[[1, 2]," then a line break and "[3]]". A null row prints "null".
				for (Object subObject: (Object[])object) {
					sb.append(subObject != null ? primitiveArrayToString(subObject, subObject.getClass().getComponentType()) : null);
					lastCommaIndex = sb.length();
					sb.append(',').append(LINE_SEPARATOR);
				}
				// Cuts the trailing comma and line break after the last row. An empty outer array
				// yields "[]".
				if (lastCommaIndex >= 0) {
					sb.setLength(lastCommaIndex);
				}
				sb.append(']');
				object = sb.toString();
			} else {
				object = primitiveArrayToString(object, arrayElementClass);
			}
		}
		return object;
	}

	private static Object primitiveArrayToString(Object object, Class<?> componentType) {
		if (componentType.isPrimitive()) {
			if      (componentType == int.class)     {object = Arrays.toString((int[])     object);}
			else if (componentType == double.class)  {object = Arrays.toString((double[])  object);}
			else if (componentType == boolean.class) {object = Arrays.toString((boolean[]) object);}
			else if (componentType == long.class)    {object = Arrays.toString((long[])    object);}
			else if (componentType == float.class)   {object = Arrays.toString((float[])   object);}
			else if (componentType == short.class)   {object = Arrays.toString((short[])   object);}
			else if (componentType == byte.class)    {object = Arrays.toString((byte[])    object);}
			else if (componentType == char.class)    {object = Arrays.toString((char[])    object);}
		} else {
			// Arrays of objects use Arrays.toString, so deeper nested arrays print their identity
			// strings.
			object = Arrays.toString((Object[]) object);
		}
		return object;
	}

	public static double wrapAngleSigned(double a) {
		// Wraps into [-pi, pi). Example: 3pi/2 gives floor(1.25) = 1 period, so -pi/2.
		double periods = Math.floor((a + Math.PI) / (2 * Math.PI));
		return a - 2 * Math.PI * periods;
	}

	public static double wrapAngleUnsigned(double a) {
		// Wraps into [0, 2pi). Example: -pi/2 gives floor(-0.25) = -1 period, so 3pi/2.
		double periods = Math.floor(a / (2 * Math.PI));
		return a - 2 * Math.PI * periods;
	}

	public static boolean isEmbeddedShape(Object shape) {
		if (shape instanceof ShapeEmbeddedObjectPresentation
				|| shape instanceof ShapeAgentPopulationGroup
				|| (shape instanceof ReplicatedShape && ((ReplicatedShape)shape).getShapeClass() == ShapeEmbeddedObjectPresentation.class)) {
			return true;
		} else if (shape instanceof ShapeGroup) {
			// Groups are searched recursively, so an embedded shape nested at any depth makes the
			// whole group count as embedded.
			return ((ShapeGroup) shape).getShapes().stream().anyMatch(EngineUtilities::isEmbeddedShape);
		} else {
			return false;
		}
	}

	public static Level getLevelOf(Object shape) {
		// Non-level elements, null included, give no level.
		return shape instanceof LevelElement ? ((LevelElement) shape).getLevel() : null;
	}

	/** Signed remainder: of r = dividend % divisor and r shifted by one divisor, returns the one with the smaller magnitude. */
	public static double remainderSigned(double dividend, double divisor) {
		double r = dividend % divisor;
		// The other candidate is r moved one divisor toward zero's other side, chosen by comparing
		// the signs of divisor and r.
		double result = ((divisor < 0) ^ (r < 0)) ? r + divisor : r - divisor;
		// Example: 7 and 4 give r = 3 and candidate -1, so -1. For 5 and 4, 1 beats -3. On a tie,
		// such as 6 and 4, r = 2 is kept.
		return Math.abs(result) < Math.abs(r) ? result : r;
	}

	public static String removePrefix(String msg, String prefix, boolean ignoreCase) {
		// A null message is returned as null. Case-insensitive matching uses startsWithIgnoreCase.
		return msg != null && (ignoreCase ? startsWithIgnoreCase(msg, prefix) : msg.startsWith(prefix))
				? msg.substring(prefix.length())
				: msg;
	}
}
