/*
 * Defines classes from in-memory class files registered with addClassFile, checking them before
 * the parent loader; a name that matches no registered file is delegated to the parent unchanged.
 */
package com.miremex.engine.internal.compile;

import java.util.ArrayList;
import java.util.List;

/**
 * A "virtual" class loader that defines classes from in-memory 'InMemoryClassFile' instances.
 */
public class InMemoryClassLoader
	extends ClassLoader
{
	/**
	 * Files are scanned in insertion order, so with duplicate names the first registered file
	 * wins.
	 */
	private final List<InMemoryClassFile> classFiles = new ArrayList<>(2);

	
	public InMemoryClassLoader(ClassLoader parent)
	{
		super(parent);
	}
	
	
	public void addClassFile(InMemoryClassFile file)
	{
		classFiles.add(file);
	}
	
	
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		// Registered files shadow the parent for their names, because they are looked up before
		// super.loadClass delegates.
		Class<?> clazz = defineInMemoryClass(name);
		
		return ((clazz != null) ? clazz : super.loadClass(name, resolve));
	}
	
	
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		Class<?> clazz = defineInMemoryClass(name);
		
		return ((clazz != null) ? clazz : super.findClass(name));
	}
	
	
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		Class<?> clazz = defineInMemoryClass(name);
		
		return ((clazz != null) ? clazz : super.loadClass(name));
	}
	
	
	private Class<?> defineInMemoryClass(String name) throws ClassFormatError
	{
		InMemoryClassFile file = findClassFile(name);
		
		if(file == null)
		{
			return null;
		}
		
		// getBytes returns any patched bytes set on the file, otherwise the compiler's raw output.
		byte[] bytes = file.getBytes();
		return defineClass(name, bytes, 0, bytes.length);
	}
	
	
	private InMemoryClassFile findClassFile(String className)
	{
		for(InMemoryClassFile file : classFiles)
		{
			if(file.getName().equals(className))
			{
				return file;
			}
		}
		
		return null;
	}
}
