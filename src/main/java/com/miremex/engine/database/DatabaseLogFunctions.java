/*
 * Each constant defines one SQL function for the logging database: a name with "_log" appended,
 * its parameter-and-body text, and a CREATE FUNCTION statement built once from both.
 * FORMAT_AGENT_TYPE_NAME returns the text after the last dot, or the whole value when there is no
 * dot. FORMAT_AGENT_NAME strips a leading "root." and, when a '[' remains, appends " : " and the
 * id. For example, "root.people[3]" with id 7 gives "people[3] : 7".
 */
package com.miremex.engine.database;

public enum DatabaseLogFunctions implements DatabaseLoggingObjectDescriptor {

	FORMAT_AGENT_TYPE_NAME("al_format_agent_type_name",
			"(agentType LONGVARCHAR) RETURNS LONGVARCHAR\n" +
			"BEGIN ATOMIC\n" +
			"	DECLARE dotIndex INT;\n" +
			"	SET dotIndex = LOCATE ('.', REVERSE (agentType));\n" +
			"	IF dotIndex = 0 THEN\n" +
			"		RETURN agentType;\n" +
			"	END IF;\n" +
			"	RETURN REVERSE (SUBSTRING (REVERSE (agentType), 0, dotIndex));\n" +
			"END"),
	FORMAT_AGENT_NAME("al_format_agent_name",
			"(name LONGVARCHAR, id INT) RETURNS LONGVARCHAR\n" +
			"BEGIN ATOMIC\n" +
			"	DECLARE index INT;\n" +
			"	DECLARE result LONGVARCHAR;\n" +
			"	SET result = name;\n" +
			"	SET index = LOCATE ('root.', name);\n" +
			"	IF index = 1 THEN\n" +
			"		SET result = SUBSTRING (result, LENGTH('root.') + 1, LENGTH(result));\n" +
			"	END IF;\n" +
			"	SET index = LOCATE('[', result);" +
			"	IF index > 0 THEN\n" +
			"		SET result = CONCAT (result, ' : ', id);\n" +
			"	END IF;\n" +
			"	RETURN result;\n" +
			"END");


	private String functionName;
	private String functionDefinition;
	private String createSql;

	private DatabaseLogFunctions(String name, String definition) {
		// e.g. "al_format_agent_type_name" becomes "al_format_agent_type_name_log", and this
		// suffixed name is what getName() and the CREATE statement use.
		this.functionName = name + "_log";
		this.functionDefinition = definition;
		// Runs after functionName is set, so the statement carries the suffixed name.
		this.createSql = buildCreateSql(functionName, definition);
	}

	@Override
	public String getName() {
		return functionName;
	}

	public String getFunctionDefinition() {
		return functionDefinition;
	}

	private static String buildCreateSql(String name, String definition) {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE FUNCTION ");
		builder.append(name);
		builder.append(" ");
		builder.append(definition);
		return builder.toString();
	}

	@Override
	public String getType() {
		return "FUNCTION";
	}

	@Override
	public String getCreateSQL() {
		return createSql;
	}

}
