/*
 * Loads a properties resource found from a package name and keeps two views of it: the raw string
 * map and a typed map of recognized keys, in which "true" and "false" become Boolean. Lookups try
 * the typed value first and fall back to the raw string, and setters write both maps so they stay
 * in step. Logging types are worked out lazily on first request from a boolean property, the
 * experiment kind and a database query, then cached. A later load replaces both maps but not the
 * cached logging types.
 */
package com.miremex.engine;

import com.miremex.engine.database.DatabaseLogViews;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.internal.EngineUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;

/**
 * Model properties, contains information about model, which was designed by modeler in MireMex IDE and
 * loaded to {@code model.properties} file.
 * <p/>
 * User of Engine API should be very careful with methods of this class.
 * Any updates on controlling to this object can cause unexpected results.
 */
@MireMexInternalAPI
public class ModelProperties {

    public static final String FILE_NAME = "model.properties";

    /**
     * Typed values of known properties.
     */
    private final EnumMap<ModelPropertyName, Object> typedValues = new EnumMap<>(ModelPropertyName.class);

    /**
     * Generic map of properties.
     */
    private final Properties properties = new Properties();
    private EnumSet<LoggingType> loggingTypes = null;

    public void load(String name) throws IOException {
        Properties properties = new Properties();

        // Dots become slashes so a package name maps to its resource folder, e.g. "com.acme.model"
        // gives "com/acme/model/model.properties".
        String path = EngineUtilities.removePrefix(name, "/", false).replace('.', '/');
        // Class loader resource names use '/', so the platform separator that Paths inserts (such
        // as '\' on Windows) is replaced.
        String resource = Paths.get(path, FILE_NAME).toString().replace(File.separatorChar, '/');
        try(InputStream s = this.getClass().getClassLoader().getResourceAsStream(resource)) {
            // A missing resource is not an error: an empty Properties is applied, which clears any
            // values loaded before.
            if (s != null) {
                properties.load(s);
            }
        }
        applyProperties(properties);
    }

    public void load(Class<?> model) throws IOException {
        load(model.getPackageName());
    }

    private void applyProperties(Properties properties) {
        // Both maps are cleared first so keys absent from the new set do not survive a reload.
        typedValues.clear();
        this.properties.clear();
        this.properties.putAll(properties);

        for (Map.Entry<?, ?> prop : this.properties.entrySet()) {
            // The keys read from the file are Strings; only the names of known properties are typed.
            ModelPropertyName key = ModelPropertyName.fromKey(prop.getKey());
            if (key == null) {
                continue;
            }
            Object value = prop.getValue();

            // Only the exact lowercase strings are converted; other values, including "TRUE", stay
            // as strings in the typed map.
            if (value instanceof String) {
                switch ((String) value) {
                    case "true":
                        value = true;
                        break;
                    case "false":
                        value = false;
                        break;
                }
            }
            this.typedValues.put(key, value);
        }
    }

    public void store(OutputStream out) throws IOException {
        properties.store(out, null);
    }

    public String getStringProperty(Object key) {
        // typedValues is an EnumMap, so a key that is not a ModelPropertyName simply misses here
        // and is looked up in the raw map by its String.valueOf form.
        Object val = typedValues.get(key);
        if (val instanceof String) {
            return (String) val;
        }
        return properties.getProperty(keyToString(key));
    }

    public void setStringProperty(Object key, String value) {
        // Keys that are not ModelPropertyName are stored only in the raw map.
        if (key instanceof ModelPropertyName) {
            typedValues.put((ModelPropertyName) key, value);
        }
        properties.put(keyToString(key), value);
    }

    public boolean getBooleanProperty(Object key) {
        Object val = typedValues.get(key);
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        return Boolean.parseBoolean(properties.getProperty(keyToString(key)));
    }

    public void setBooleanProperty(Object key, boolean value) {
        if (key instanceof ModelPropertyName) {
            typedValues.put((ModelPropertyName) key, value);
        }
        // The raw map holds strings, so store writes the value as "true" or "false".
        properties.put(keyToString(key), String.valueOf(value));
    }

    private static String keyToString(Object key) {
        return String.valueOf(key);
    }
    
    public EnumSet<LoggingType> getLoggingTypes(Engine model) {
    	// Computed once; later property changes or a different model argument do not alter the
    	// cached set.
    	if (loggingTypes == null) {
    	    loggingTypes = EnumSet.noneOf(LoggingType.class);
    	    // Logging stays off for ExperimentMultipleRuns even when the LOGGING property is true,
    	    // leaving the set empty.
    	    if (this.getBooleanProperty( ModelPropertyName.LOGGING) && ! (model.getExperiment() instanceof ExperimentMultipleRuns)) {
    	        loggingTypes.add(LoggingType.LOGGING);

    	        // Each selected view adds the logging types it needs on top of LOGGING.
    	        EnumSet<DatabaseLogViews> selectedLogViews = this.getSelectedLogViews(model);
    	        for (DatabaseLogViews logView : selectedLogViews) {
    	            EnumSet<LoggingType> loggingTypesOfView = logView.getLoggingTypes();
    	            loggingTypes.addAll(loggingTypesOfView);
    	        }
    	    }
    	}
        return loggingTypes;
    }
    
    private EnumSet<DatabaseLogViews> getSelectedLogViews(Engine model) {
        EnumSet<DatabaseLogViews> logViews = EnumSet.noneOf(DatabaseLogViews.class);
        try {
            try (Statement stmt = model.getModelDatabase().getConnection().createStatement()) {
                // The ResultSet is closed together with its Statement when the try-with-resources
                // block ends.
                ResultSet rs = stmt.executeQuery("SELECT NAME FROM AL_SELECTED_LOG_OBJECTS WHERE TYPE= 'VIEW'");
                while (rs.next()) {
                    String viewName = rs.getString("NAME");
                    try {
                        // View names the enum does not know are skipped instead of ending the
                        // loop.
                        DatabaseLogViews logView = DatabaseLogViews.value(viewName);
                        logViews.add(logView);
                    } catch (EnumConstantNotPresentException ignored) {
                        // unknown view name
                    }
                }
            }
        } catch (SQLException e) {
            // A SQL failure is reported to the model, and the views collected up to that point are
            // still returned.
            model.errorInModel(e, e.getLocalizedMessage());
        }

        return logViews;
    }
}
