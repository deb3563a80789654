package com.miremex.engine.internal.compile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

/**
 * A file manager wrapper that allows us to insert virtual files into the compilation process and ensures that output
 * written to the files is correctly gathered up for linking into class loaders.
 */
public class InMemoryFileManager
	extends ForwardingJavaFileManager<JavaFileManager>
{
	private final List<InMemoryClassFile> outputs;
	private final InMemoryClassLoader loader;
	
	
	protected InMemoryFileManager(JavaFileManager fileManager, InMemoryClassLoader loader, InMemoryClassFile... outputs)
	{
		super(fileManager);
		this.loader = loader;
		// An empty source path lets the compiler ask contains() about the in-memory sources.
		if(fileManager instanceof StandardJavaFileManager && !fileManager.hasLocation(StandardLocation.SOURCE_PATH))
		{
			try
			{
				((StandardJavaFileManager) fileManager).setLocation(StandardLocation.SOURCE_PATH, Collections.<File>emptyList());
			}
			catch(IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		// Each output is also registered with the loader, so the loader can later define whatever
		// the compiler writes into it.
		this.outputs = new ArrayList<>(outputs.length);
		
		for(InMemoryClassFile file : outputs)
		{
			registerOutput(file);
		}
	}
	
	
	@Override
	public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String name, JavaFileObject.Kind kind,
		FileObject sibling) throws IOException
	{
		// Only files registered up front are returned; location, kind and sibling are ignored. Any
		// other class name yields null.
		return findOutput(name);
	}
	
	
	/**
	 * The in-memory sources count as lying on the source path, because the Eclipse compiler accepts a
	 * handed-in source only if the file manager contains it there or it exists as a file.
	 */
	@Override
	public boolean contains(JavaFileManager.Location location, FileObject fo) throws IOException
	{
		if(fo instanceof SourceFileObject)
		{
			return location == StandardLocation.SOURCE_PATH;
		}
		return super.contains(location, fo);
	}
	
	
	@Override
	public ClassLoader getClassLoader(JavaFileManager.Location location)
	{
		// The in-memory loader is returned for every location.
		return loader;
	}
	
	
	private InMemoryClassFile findOutput(String name)
	{
		// The compiler may pass names with '/' separators. getName on a SimpleJavaFileObject is
		// its URI path, which here is the dotted binary name given to the constructor.
		String className = name.replace('/', '.');
		
		for(InMemoryClassFile c : outputs)
		{
			if(c.getName().equals(className))
			{
				return c;
			}
		}
		
		return null;
	}
	
	
	private void registerOutput(InMemoryClassFile file)
	{
		loader.addClassFile(file);
		outputs.add(file);
	}
}
