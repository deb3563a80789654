package com.miremex.engine.internal.compile;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import com.miremex.engine.internal.invoke.CallKey;
import com.miremex.engine.internal.invoke.ModelImports;

import org.eclipse.jdt.internal.compiler.tool.EclipseCompiler;

/**
 * This class compiles generated sources in memory, using the Eclipse compiler if it's available, and the default
 * system compiler otherwise.
 */
public class CompilerDriver
{
	/**
	 * The compiler is looked up once, when the class is initialized. If none is found, the
	 * IllegalStateException surfaces as an ExceptionInInitializerError.
	 */
	private static final JavaCompiler COMPILER = findCompiler();
	/**
	 * A single standard file manager is shared and wrapped anew for each compilation.
	 */
	private static final StandardJavaFileManager FILE_MANAGER =
		COMPILER.getStandardFileManager(null, null, null);
	private static final Charset UTF8 = Charset.forName("UTF8");
	private static final byte DOLLAR = '$';
	private static final List<String> OPTIONS =
		Arrays.asList
		(
		"-source", "1.8", "-target", "1.8", // Specify source compatibility (both ecj and javac accept this form)
		"-Xlint:none",
		"-nowarn"
		);
	
	private final SourceGenerator generator;
	
	
	/**
	 * Create a new instance.
	 * @param modelImports An object describing supplemental imports to add to compiled classes.
	 */
	public CompilerDriver(ModelImports modelImports)
	{
		this.generator = new SourceGenerator(modelImports);
	}
	
	
	private static JavaCompiler findCompiler()
	{
		// Use the Eclipse compiler if it's present.
		Iterator<JavaCompiler> cit = ServiceLoader.load(JavaCompiler.class).iterator();
		
		while(cit.hasNext())
		{
			JavaCompiler c = cit.next();
			
			if(c instanceof EclipseCompiler)
			{
				return c;
			}
		}
		
		// Fall back to using the system compiler.
		JavaCompiler c = ToolProvider.getSystemJavaCompiler();
		
		if(c != null)
		{
			return c;
		}
		else
		{
			throw new IllegalStateException("Java compiler not found");
		}
	}
	
	
	/**
	 * Generate a source snippet from the given arguments and compile it. The given body is wrapped into the
	 * 'execute' method of a nested 'Performer' class.
	 * 
	 * @param ckey The CallKey describing the Java call the generated class needs to perform.
	 * @param body The code placed into the 'execute' method.
	 * @return An array containing exactly two objects: The instantiable implementation class at index 0 and the
	 *   nested 'Performer' class at index 1.
	 * @throws ClassNotFoundException If a required class couldn't be found.
	 * @throws URISyntaxException If a required virtual file couldn't be created.
	 */
	public Class<?>[] compile(CallKey ckey, String body)
		throws ClassNotFoundException, URISyntaxException
	{
		SourceGenerator.GeneratedSource source = generator.generate(ckey, body);
		SourceFileObject sourceFile = new SourceFileObject(source.getClassName(), source.getSource());
		// The output files are named by binary name so that findOutput matches the class names the
		// compiler requests.
		InMemoryClassFile classFile = new InMemoryClassFile(source.getClassName());
		InMemoryClassFile supportClassFile = new InMemoryClassFile(source.getPerformerName());
		// A new loader per compilation keeps each pair of generated classes separate. The parent
		// resolves every class that is not generated.
		InMemoryClassLoader classLoader = new InMemoryClassLoader(CompilerDriver.class.getClassLoader());
		InMemoryFileManager fileManager =
			new InMemoryFileManager(FILE_MANAGER, classLoader, classFile, supportClassFile);
		
		List<SourceFileObject> compilationUnits = 
			Arrays.asList
			(
				sourceFile	
			);
		
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		JavaCompiler.CompilationTask compilation =
			COMPILER.getTask
			(
				null,
				fileManager,
				diagnostics,
				OPTIONS,
				null,
				compilationUnits
			);
		
		// The compiler instance is shared, so compilations are serialized on it.
		boolean success;
		synchronized(COMPILER)
		{
			success = compilation.call();
		}
		
		if(!success)
		{
			// The diagnostics of the Eclipse compiler have no readable toString, so their messages
			// are collected.
			StringBuilder errors = new StringBuilder();
			
			for(Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics())
			{
				errors.append('\n').append(diagnostic.getMessage(null));
			}
			
			throw new ClassNotFoundException(
				"Compilation of " + source.getClassName() + " failed:" + errors);
		}
		
		// Only the Performer is patched, and only when a declaring class exists. Patching happens
		// before loadClass because the loader reads the bytes at definition time.
		if(ckey.getDeclaringClass() != null)
		{
			patchClassReferences(supportClassFile, ckey, source);
		}
		
		return
			new Class<?>[]
			{
				classLoader.loadClass(source.getClassName()),
				classLoader.loadClass(source.getPerformerName())
			};
	}
	
	
	/**
	 * Replace references to the generated implementation class in the given class file with references to the
	 * declaring class of the call.
	 */
	private void patchClassReferences(InMemoryClassFile out, CallKey ckey, SourceGenerator.GeneratedSource source)
	{
		String impClassName = source.getClassName();
		String pubClassName = ckey.getDeclaringClass().getName();
		byte[] impBinName = impClassName.replace('.', '/').getBytes(UTF8);
		byte[] pubBinName = pubClassName.replace('.', '/').getBytes(UTF8);
		byte[] bytes = out.getBytes();
		// The patched output must fit in twice the original size.
		ByteBuffer buffer = ByteBuffer.allocate(2 * bytes.length);
		int length = replaceNames(bytes, impBinName, pubBinName, buffer);
		
		out.setBytes(Arrays.copyOf(buffer.array(), length));
	}
	
	
	private static int replaceNames(byte[] bytes, byte[] name1, byte[] name2, ByteBuffer buffer)
	{
		// i1 marks the end of the last copied span, and i2 is the search position.
		int i1 = 0;
		int i2 = 0;
		int resLength = 0;
		
		while(true)
		{
			i2 = indexOfBytes(bytes, i2, name1);
			
			if(i2 < 0)
			{
				break;
			}
			
			// Names of nested classes are left untouched.
			if(bytes[i2 + name1.length] == DOLLAR)
			{
				i2 += name1.length;
				continue;
			}
			
			if(i2 > i1)
			{
				// The bytes between the previous match and this one are copied unchanged.
				buffer.put(bytes, i1, i2 - i1);
				resLength += (i2 - i1);
			}
			
			// The constant-pool length is fixed in the already-copied bytes before the new name is
			// written.
			adjustLengthByte(buffer, resLength, name2.length - name1.length);
			buffer.put(name2, 0, name2.length);
			resLength += name2.length;
			i2 += name1.length;
			i1 = i2;
		}
		
		// The remaining tail after the last match is copied.
		buffer.put(bytes, i1, bytes.length - i1);
		resLength += (bytes.length - i1);
		
		return resLength;
	}
	
	
	/**
	 * Look back for the length of the constant pool entry that precedes the replaced name and adjust it by delta.
	 */
	private static void adjustLengthByte(ByteBuffer byteBuf, int old, int delta)
	{
		for(int i = 0; i < 5; i++)
		{
			// A constant-pool Utf8 entry is tag 1 followed by a two-byte big-endian length. The
			// scan goes back up to 5 bytes to skip prefixes such as 'L' before the name. Only the
			// low byte is adjusted.
			if((byteBuf.get(old - i - 1) == 0) && (byteBuf.get(old - i - 2) == 1))
			{
				// For example, replacing "pkg/Expression_0_xjal" (21 bytes) with "pkg/Agent" (9
				// bytes) gives a delta of -12, so the length byte goes from 21 to 9.
				byteBuf.put(old - i, (byte)(byteBuf.get(old - i) + delta));
				

				return;
			}
		}
		
		// This is thrown when no tag is found within 5 bytes before the name.
		throw new RuntimeException("Unknown case");
	}
	
	
	private static int indexOfBytes(byte[] bytes, int from, byte[] toFind)
	{
		// Returns the first match at or after from, or -1 if there is none.
		for(int i = from; i < bytes.length; i++)
		{
			boolean found = true;
			
			for(int j = 0; j < toFind.length; j++)
			{
				if(toFind[j] != bytes[i + j])
				{
					found = false;
					
					break;
				}
			}
			
			if(found)
			{
				return i;
			}
		}
		
		return -1;
	}
}
