package com.miremex.engine.internal.compile;

import java.net.URI;
import java.net.URISyntaxException;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * A "virtual" source file that holds Java source text in memory, for handing to a compiler.
 */
public class SourceFileObject
	extends SimpleJavaFileObject
{
	private final String className;
	private final String source;
	
	
	/**
	 * @param className The binary name of the top-level class the source declares.
	 * @param source The source text.
	 * @throws URISyntaxException If the class name cannot form a file URI.
	 */
	public SourceFileObject(String className, String source) throws URISyntaxException
	{
		super(new URI("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
			JavaFileObject.Kind.SOURCE);
		this.className = className;
		this.source = source;
	}
	
	
	public String getClassName()
	{
		return className;
	}
	
	
	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors)
	{
		return source;
	}
}
