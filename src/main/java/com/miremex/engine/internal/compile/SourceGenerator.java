package com.miremex.engine.internal.compile;

import com.miremex.engine.internal.invoke.CallKey;
import com.miremex.engine.internal.invoke.ModelImports;

/**
 * This class generates the source of classes that wrap a piece of code into the 'execute' method of a nested
 * 'Performer' class.
 */
public class SourceGenerator
{
	/*
	 * The package name used for generated expressions without a declaring class.
	 */
	private static final String DEFAULT_PACKAGE = "com.miremex.engine.expressions";
	
	/**
	 * The default import statement. This will be inserted between the package statement and the class declaration
	 * when no other imports are available.
	 */
	private static final String DEFAULT_IMPORTS = "import static java.lang.Math.*;";
	
	/**
	 * A format string for the names of generated classes.
	 */
	private static final String CLASS_NAME_FORMAT = "Expression_%s_xjal";
	
	/**
	 * A format string describing the basic structure of the nested class containing the expression implementation.
	 * Its seven format parameters are:
	 * <ol>
	 * <li>The name of the package declared at the top of the class.</li>
	 * <li>An expression describing supplemental import statements.
	 * <li>The name of the implementation class.</li>
	 * <li>An optional 'extends' clause for the implementation class.</li>
	 * <li>The return type of the 'execute' method.</li>
	 * <li>The parameters for the 'execute' method.</li>
	 * <li>The body of the 'execute' method.</li>
	 * </ol>
	 */
	private static final String SOURCE_TEMPLATE =
		"package %s;\n" +
		"%s\n" +
		"public class %s%s{\n" +
		"\tpublic class Performer {\n" +
		"\t\tpublic %s execute(%s) {\n" +
		"\t\t\t%s;\n" +
		"\t\t}\n" +
		"\t}\n" +
		"}\n";
	
	/**
	 * Used as a provider of supplemental imports for the model and its agent classes.
	 */
	private final ModelImports importProvider;
	
	/**
	 * A long counter used for generating unique class names.
	 */
	private long counter = 0;
	
	
	/**
	 * The generator is created by CompilerDriver. The import provider is only consulted when a
	 * call has a declaring class.
	 */
	SourceGenerator(ModelImports importProvider)
	{
		this.importProvider = importProvider;
	}
	
	
	/**
	 * Generate an implementation class for the expression described by the given CallKey.
	 * 
	 * @param ckey A CallKey instance describing the call an expression needs to access.
	 * @param body The code placed into the 'execute' method.
	 * @return The generated source together with the names of its classes.
	 */
	public GeneratedSource generate(CallKey ckey, String body)
	{
		// The class name is built once and used for both the source and the returned names, so the
		// compiled output matches the registered file names.
		String packageName = resolvePackage(ckey);
		String className = buildClassName(ckey);
		String binaryName = packageName + "." + className;
		// "$Performer" is the binary name of the nested class, for example
		// "com.miremex.engine.expressions.Expression_0_xjal$Performer".
		String performerName = binaryName + "$Performer";
		String source =
			String.format(
				SOURCE_TEMPLATE,
				packageName,
				buildImports(ckey),
				className,
				buildSuperClause(ckey),
				buildReturnType(ckey),
				buildParameters(ckey),
				buildBody(ckey, body)
			);
		
		return new GeneratedSource(packageName, binaryName, performerName, source);
	}
	
	
	private String resolvePackage(CallKey ckey)
	{
		Class<?> clazz = ckey.getDeclaringClass();
		
		if(clazz == null)
		{
			return DEFAULT_PACKAGE;
		}
		else
		{
			// Putting the class in the declaring class's package gives it access to that package's
			// package-private members.
			return clazz.getPackage().getName();
		}
	}
	
	
	private String buildImports(CallKey ckey)
	{
		Class<?> clazz = ckey.getDeclaringClass();
		
		if(clazz == null)
		{
			// When a declaring class exists, the static Math import is used only if both import
			// sources return null.
			return DEFAULT_IMPORTS;
		}
		
		StringBuilder bldr = new StringBuilder();
		String modelImports = importProvider.getModelImports();
		
		if(modelImports != null)
		{
			// Model imports go before agent imports, and each block ends with a newline.
			bldr.append(modelImports);
			bldr.append("\n");
		}
		
		String classImports = importProvider.getAgentImports(clazz);
		
		if(classImports != null)
		{
			bldr.append(classImports);
			bldr.append("\n");
		}
		
		if(bldr.length() == 0)
		{
			return DEFAULT_IMPORTS;
		}
		else
		{
			return bldr.toString();
		}
	}
	
	
	private String buildClassName(CallKey ckey)
	{
		// The name depends only on the counter. For example, id 0 gives "Expression_0_xjal". Names
		// are unique only within this generator instance.
		return String.format(CLASS_NAME_FORMAT, nextId());
	}
	
	
	private String buildSuperClause(CallKey ckey)
	{
		Class<?> clazz = ckey.getDeclaringClass();
		
		if(clazz == null)
		{
			return "";
		}
		
		// The leading space is required because the template puts this right after the class name,
		// as in "Expression_0_xjal extends pkg.Agent{".
		return " extends " + clazz.getTypeName();
	}
	
	
	private String buildReturnType(CallKey ckey)
	{
		Class<?> returnType = ckey.getReturnType();
		
		// getTypeName gives source syntax, for example "double[]" instead of "[D".
		return returnType.getTypeName();
	}
	
	
	private String buildParameters(CallKey ckey)
	{
		// Null parameter types produce an execute method with no parameters.
		if(ckey.getParameterTypes() == null)
		{
			return "";
		}
		
		StringBuffer bldr = new StringBuffer();
		
		for(int i = 0; i < ckey.getParameterTypes().length; i++)
		{
			if(i != 0)
			{
				bldr.append(", ");
			}
			
			// The names array is indexed in parallel with the types and must be at least as long.
			// Example output: "double x, int n".
			bldr.append(ckey.getParameterTypes()[i].getTypeName());
			bldr.append(" ");
			bldr.append(ckey.getParameterNames()[i]);
		}
		
		return bldr.toString();
	}
	
	
	private String buildBody(CallKey ckey, String jMethodCall)
	{
		StringBuffer bldr = new StringBuffer();
		Class<?> returnType = ckey.getReturnType();
		
		// Only non-void calls get "return ". The template adds the trailing semicolon, so the body
		// is a single expression or statement without one.
		if(!void.class.equals(returnType))
		{
			bldr.append("return ");
		}
		
		bldr.append(jMethodCall);
		
		return bldr.toString();
	}
	
	
	private long nextId()
	{
		long result = counter;
		
		counter++;
		
		return result;
	}
	
	
	/**
	 * Represents a generated source file, and some related artifacts that are created using the source file.
	 */
	public class GeneratedSource
	{
		private final String packageName;
		/**
		 * This holds the fully qualified binary name, not the simple class name.
		 */
		private final String className;
		private final String performerName;
		private final String source;

		
		GeneratedSource(String packageName, String className, String performerName, String source)
		{
			this.packageName = packageName;
			this.className = className;
			this.performerName = performerName;
			this.source = source;
		}
		
		/**
		 * The name of the package the source was generated in.
		 * @return The source package name.
		 */
		public String getPackageName()
		{
			return packageName;
		}
		
		/**
		 * The binary name of the top-level implementation class.
		 * @return The implementation class name.
		 */
		public String getClassName()
		{
			return className;
		}
		
		/**
		 * The binary name of the nested 'Performer' class.
		 * @return The performer class name.
		 */
		public String getPerformerName()
		{
			return performerName;
		}
		
		/**
		 * The generated source code describing the implementation class and its nested performer class.
		 * @return The generated source code.
		 */
		public String getSource()
		{
			return source;
		}
	}
}
