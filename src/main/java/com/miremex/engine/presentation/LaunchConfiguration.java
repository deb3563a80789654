/*
 * Mutable holder, with public fields, for launch flags and environment strings covering debug and
 * developer panel state, start origin, edition and version details, platform and language. Its
 * main prints the configuration returned by EngineSettings.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.EngineSettings;

@MireMexInternalAPI
public class LaunchConfiguration {

	public boolean debug = false;
	
	public boolean developerPanelEnabled;
	
	public boolean developerPanelVisibleOnStart;

	public String startOrigin;
	
	public String edition;
	public String editionModification;
	public String version;
	public String versionModification;
	public String javaVersion;

	public String platform;
	public String architecture;
	
	public String language;
	
	
	public static void main(String[] args) {
		System.out.println(EngineSettings.getLaunchConfiguration().toString());
	}
	
}
