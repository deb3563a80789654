package com.miremex.engine.internal.compile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * A "virtual" class file that stores the output written to it into memory rather than putting it into a file.
 */
public class InMemoryClassFile
	extends SimpleJavaFileObject
{
	private String className;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private byte[] bytes;
	
	
	public InMemoryClassFile(String className) throws URISyntaxException
	{
		// The URI is built directly from the binary name, so getName returns that name.
		super(new URI(className), JavaFileObject.Kind.CLASS);
		this.className = className;
	}
	
	
	public String getClassName()
	{
		return className;
	}
	
	
	@Override
	public OutputStream openOutputStream() throws IOException
	{
		// The same buffer is returned on every call, so repeated writes accumulate.
		return buffer;
	}
	
	
	public byte[] getBytes()
	{
		// Bytes set through setBytes take precedence over the compiler output.
		return ((bytes != null) ? bytes : buffer.toByteArray());
	}
	
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
}
