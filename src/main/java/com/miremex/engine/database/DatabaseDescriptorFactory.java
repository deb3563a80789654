/*
 * Builds DatabaseDescriptor instances for three cases. A custom descriptor takes the driver and
 * URL as given, and an MS SQL Server descriptor gets a jTDS URL on port 1433 that a system
 * property can replace. A file descriptor picks Excel or Access from the file extension. For
 * files, a path that does not exist is retried as a bare name in the working directory, and large
 * .xlsx files are switched to streaming reads. User and password go into the connection properties
 * only when they are non-null.
 */
package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.connectivity.DatabaseExcelStreamingMode;

import java.io.File;
import java.util.Properties;

@MireMexInternalAPI
public class DatabaseDescriptorFactory {

    /**
     * System property that, when set, gives the JDBC URL of the MS SQL Server database in place of
     * the one built from host and database name (e.g. to point tests at a database on this machine).
     */
    public static final String MSSQL_URL_PROPERTY = "miremex.database.mssqlUrl";

    public static DatabaseDescriptor createCustomDescriptor(String driverClassName, String url, String user, String password) {
        return new DatabaseDescriptor(DatabaseType.CUSTOM, driverClassName, url, buildProperties(user, password));
    }

    public static DatabaseDescriptor createMSSQLDescriptor(String host, String databaseName, String user, String password) {
        return new DatabaseDescriptor(
                DatabaseType.MSSQL,
                DatabaseType.MSSQL.getDefaultDriverName(),
                buildUrl(DatabaseType.MSSQL, null, host, databaseName),
                buildProperties(user, password));
    }

    public static DatabaseDescriptor createFileDescriptor(String fileName, String user, String password) {
        return createFileDescriptor(fileName, user, password, null);
    }
    public static DatabaseDescriptor createFileDescriptor(String fileName, String user, String password, DatabaseExcelStreamingMode writeExcelMode) {
        DatabaseType type;

        // Extensions are matched case-sensitively, so "data.xlsx" is Excel, "data.mdb" is Access,
        // and "Data.XLSX" or "data.csv" returns null.
        if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx") || fileName.endsWith(".xlsb") || fileName.endsWith(".xlsm")) {
            type = DatabaseType.EXCEL;
        } else if (fileName.endsWith(".mdb") || fileName.endsWith(".accdb")) {
            type = DatabaseType.ACCESS;
        } else return null;

        return createDescriptor(type, fileName, buildProperties(user, password), writeExcelMode);
    }

    private static DatabaseDescriptor createDescriptor(DatabaseType databaseType, String fileName, Properties properties, DatabaseExcelStreamingMode writeExcelMode) {
        // If "C:/old/data.xlsx" is missing but "data.xlsx" exists in the working directory, the
        // local file's canonical path is used; if neither exists the original name is kept.
        File file = new File(fileName);
        if (!file.exists()) {
            // try the bare file name relative to the current directory
            File localizedFile = new File(file.getName());
            if (localizedFile.exists()) {
                file = localizedFile;
                fileName = Utilities.getCanonicalPath(file); // ensure the canonical path
            }
        }

        DatabaseDescriptor databaseDescriptor = new DatabaseDescriptor(
                databaseType,
                databaseType.getDefaultDriverName(),
                buildUrl(databaseType, fileName, null, null),
                properties,
                fileName);

        // WRITE always wins. Otherwise only an existing .xlsx larger than 65536 bytes streams
        // reads, e.g. a 100000-byte .xlsx gets "?readStreaming=true", while a .xls or a 65536-byte
        // .xlsx does not.
        if (writeExcelMode == DatabaseExcelStreamingMode.WRITE) {
            databaseDescriptor.setExcelStreamingMode(DatabaseExcelStreamingMode.WRITE);
        } else if (databaseType == DatabaseType.EXCEL
                && file.exists()
                && file.length() > 65536L
                && file.getName().endsWith(".xlsx")) {
            databaseDescriptor.setExcelStreamingMode(DatabaseExcelStreamingMode.READ);
        }

        return databaseDescriptor;
    }

    /**
     * fileName is used only for ACCESS and EXCEL, host and databaseName only for MSSQL; any other
     * type, including CUSTOM, throws.
     */
    private static String buildUrl(DatabaseType databaseType, String fileName, String host, String databaseName) {
        String url;
        switch (databaseType) {
            case ACCESS:
                url = new StringBuilder()
                        .append("jdbc:ucanaccess://")
                        .append(fileName)
                        .append(";jackcessOpener=com.miremex.database.CryptCodecOpener")
                        .toString();
                break;
            case MSSQL:
                // When the system property is set, its value replaces the whole built URL,
                // ignoring host and database name.
                url = System.getProperty(MSSQL_URL_PROPERTY, new StringBuilder()
                        .append("jdbc:jtds:sqlserver://")
                        .append(host)
                        .append(":1433")
                        .append("/")
                        .append(databaseName)
                        .toString());
                break;
            case EXCEL:
                url = new StringBuilder()
                        .append("jdbc:xls:file:")
                        .append(fileName)
                        .toString();
                break;
            default:
                throw new UnsupportedOperationException("DatabaseType " + databaseType + " not implemented");
        }
        return url;
    }

    /**
     * Null values are skipped because Properties, being a Hashtable, throws on a null value.
     */
    private static Properties buildProperties(String user, String password) {
        Properties properties = new Properties();
        if (user != null) {
            properties.put("user", user);
        }
        if (password != null) {
            properties.put("password", password);
        }
        return properties;
    }
}
