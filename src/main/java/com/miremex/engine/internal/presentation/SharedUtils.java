package com.miremex.engine.internal.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.UtilitiesError;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.GeoUtils;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.SystemSettings;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Object3DAxisOrder;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.Texture;
import com.bbn.openmap.proj.GeoProj;
import com.bbn.openmap.proj.Planet;
import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@MireMexInternalAPI
public final class SharedUtils extends SVGUtils {

	private SharedUtils() {
	}

	public static int getPPM(Object proj) {
		return (proj instanceof GeoProj) ? (int)(((GeoProj)proj).getPPM()) : Planet.defaultPixelsPerMeter;
	}

	@MireMexInternalAPI	
	@Deprecated
	public static void drawGISRuler(Graphics2D g, Projection proj, int width, int height, double scale) {
		int barSize = 80;
		int rulerWidth = 10;
		int intHeight = 20;
		Point2D latLon1 = proj.inverse((width -rulerWidth - barSize),height - rulerWidth);
		Point2D latLon2 = proj.inverse((width -rulerWidth ),height- rulerWidth);
		double lenght = Utilities.getDistanceGIS(latLon1.getY(),latLon1.getX(), latLon2.getY(), latLon2.getX());
		double scaleValue = lenght / (barSize);

		double realLength = lenght;


		double dp = Math.pow(10., Math.floor(Math.log10(realLength)));
		long fivelen = (long) (Math.round(realLength / dp) * dp);
		int length = Utilities.roundToInt(fivelen / scaleValue);
		if ((height < intHeight) || (width < length + intHeight)) { 
			return;	
		}

		GeneralPath rs = DefaultStyles.sharedPath.get();

		java.awt.Stroke os = g.getStroke();
		Font of = g.getFont();
		Color oc = g.getColor();

		int x0, y0, w, d;
		x0 = width - length - rulerWidth;
		y0 = height - rulerWidth;
		w = length;
		d = 3;

		rs.reset();
		
		rs.moveTo(x0, y0 - d);
		rs.lineTo(x0, y0);
		rs.lineTo(x0 + w, y0);
		rs.lineTo(x0 + w, y0 - d);

		g.setColor(Color.WHITE );

		g.setStroke(GIS_RULER_STROKE);
		g.draw(rs);

		g.setStroke(DefaultStyles.defaultStroke());
		String str  = formatRulerLabel( fivelen );

		Font newFont = DefaultStyles.defaultFont();
		int border = 2;
		double strLen = DefaultStyles.textWidth(str, newFont);
		g.setFont(newFont);
		int fontHeight = (int) DefaultStyles.textHeight(newFont, str);
		int textX = (int) ((x0 + x0 + w - strLen) / 2);
		int textY = y0- border;
		g.fillRect(textX - border, textY - fontHeight, (int)strLen + 2* border, fontHeight + 1);
		
		g.setColor( Color.black );
		g.drawString(str, textX, textY);
		g.draw(rs);

		g.setStroke(os);
		g.setFont(of);
		g.setColor(oc);
	}

	private static String formatRulerLabel(long value) {
		return value < 1000 ? value + Messages.unitMeters : (value / 1000) + Messages.unitKilometers;
	}

	@MireMexInternalAPI
	public static String getInternalCADFileName(String fileName) {
		return ILLEGAL_FILENAME_CHARS.matcher(fileName).replaceAll("_") + "_xjal";
	}

	@MireMexInternalAPI
	public static String get3DObjectImageFileName(String fileName, Object3DAxisOrder axisOrder, double min_x, double max_x, double min_y, double max_y, Long cachetime ) {
		StringBuilder sb = new StringBuilder();
		sb.append(ILLEGAL_FILENAME_CHARS.matcher(fileName).replaceAll("_"));
		sb.append('_');
		switch (axisOrder) {
			case OBJECT_3D_XYZ_AXIS_ORDER:
				sb.append("xyz");
				break;
			case OBJECT_3D_YZX_AXIS_ORDER:
				sb.append("yzx");
				break;
			case OBJECT_3D_ZXY_AXIS_ORDER:
				sb.append("zxy");
				break;
			default:
				break;
		}
		sb.append('_').append((int)min_x).append('_').append((int)max_x);
		sb.append('_').append((int)min_y).append('_').append((int)max_y);
		if (cachetime != null) {
			sb.append('_').append(cachetime);
		}
		sb.append(".png");
		return sb.toString();
	}
	
	// Cuts the text at the first line break.
	@MireMexInternalAPI
    public static String trimToLineBreak(String input) {
        if (input != null){
            int posCR = input.indexOf(0x0D);
            int posLR = input.indexOf(0x0A);
            int pos;
            if (posCR < 0 || (posLR >= 0 && posLR < posCR))
                pos = posLR;
            else
                pos = posCR;
            if (pos >= 0)
                input = input.substring(0, pos);
        }
        return input;
    }
    
	
	public static long measureExecutionTime(Runnable cmd) {
		final long time1 = System.currentTimeMillis();
		cmd.run();		
		final long time2 = System.currentTimeMillis();
		return time2 - time1;
	}
	
	public static double getGISRegionArea(double[] points) {
		return GeoUtils.polygonArea(points);
	}
		
	public static double[] calculateDefaultGISSearchBounds(double lat1, double lon1, double lat2, double lon2, double additionalRadius) {
		return GeoUtils.projectedBounds(lat1, lon1, lat2, lon2, additionalRadius);
	}

	public static void setProxySettings() {
		String useProxy = SystemSettings.get("useProxy", null);

		if (useProxy == null) return;

		String proxyString = SystemSettings.get("proxy", "");
		String proxyPort = SystemSettings.get("proxyPort", "8080");
		String bypassAddresses = SystemSettings.get("proxyBypassAddresses", "");
		String username = SystemSettings.get("proxyLogin", "");
		char[] password = SystemSettings.get("proxyPassword", "").toCharArray();
		boolean skipBasicAuth = Boolean.parseBoolean(SystemSettings.get("proxySkipBasicAuth", "true"));

		setProxySettings(Boolean.parseBoolean(useProxy), proxyString, proxyPort, bypassAddresses, username, password, skipBasicAuth);

		// wipe out password variable
		Arrays.fill(password, '\u0000');
	}

	public static void setProxySettings(boolean useProxy, String proxyString, String proxyPort, String bypassAddresses, String username, char[] password, boolean skipBasicAuth) {
		try {
			if (!useProxy) {
				proxyString = null;
				proxyPort = null;
				bypassAddresses = null;
				username = null;
				password = null;
			}

			setSystemProperty("http.proxyHost", proxyString);
			setSystemProperty("http.proxyPort", proxyPort);
			setSystemProperty("https.proxyHost", proxyString);
			setSystemProperty("https.proxyPort", proxyPort);
			setSystemProperty("http.nonProxyHosts", normalizeProxyBypass(bypassAddresses));

			try {
				Object auth = Authenticator.class.getMethod("getDefault").invoke(Authenticator.class);
				if (auth instanceof ProxyAuthenticator)
					((ProxyAuthenticator)auth).clearPassword();
			} catch (Exception ignore) {}

			if (username == null || username.isEmpty()) {
				Authenticator.setDefault(null);
			} else {
				Authenticator.setDefault(new ProxyAuthenticator(username, password));

				if (skipBasicAuth) {
					// Allows use basic authentication schema over HTTPS proxy tunnel(CONNECT)
					System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
					// Allows use basic authentication schema over HTTP proxy
					System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
				}
			}
		}catch (AccessControlException e) {
			// Not permitted to set proxy system properties
		}
	}

	/** Normalize bypass list */
	private static String normalizeProxyBypass(String bypassArg) {
		if (bypassArg == null) return null;

		String bypass = bypassArg.trim();
		if (bypass.isEmpty()) return null;

		// Support ';' as bypass list delimiter
		if (bypass.contains(";") && !bypass.contains("|")) bypass = bypass.replace(';', '|');

		if (bypass.contains("|")) {
			// Trim the bypass list
			bypass = Pattern.compile("\\|")
				.splitAsStream(bypass)
				.map(String::trim)
				.collect(Collectors.joining("|"));
		}

		return bypass;
	}

	private static void setSystemProperty(String key, String value) throws AccessControlException {
		if (value != null)
			System.setProperty(key, value);
		else System.clearProperty(key);
	}

	public static String getChromiumPackFolderName() {
		return "chromium";
	}

	public static String getChromiumExecutablePath(String chromiumPath) {
		// Search in 64bit folder first
		boolean is64bit = (EngineUtilities.detectVariantCode() == 1213);
		String execPath = chromiumPath + "/" + getChromiumExecutableName(is64bit);
		// Fall back to search in alternative (32/64bit) folder
		if (!(new File(execPath)).exists()) {
			String alternativeExecPath = chromiumPath + "/" + getChromiumExecutableName(!is64bit);
			if ((new File(alternativeExecPath)).exists()) {
				execPath = alternativeExecPath;
			}
		}

		return execPath;
	}

	private static String getChromiumExecutableName(boolean is64bit) {

		String folderName;
		switch (EngineUtilities.detectPlatformCode()) {
			case 123: // Windows
				folderName = is64bit ? "chromium-win64" : "chromium-win32";
				folderName += "/chrome.exe";
				break;
			case 456: // macOS
				folderName = "chromium-mac/Chromium.app/Contents/MacOS/Chromium";
				break;
			case 789: // Linux
				folderName = is64bit ? "chromium-linux64" : "chromium-linux32";
				folderName += "/chrome";
				break;
			default:
				System.err.println("Unknown OS");
				folderName = null;
				break;
		}

		return folderName;
	}

	public static String getChromiumExecutableArguments() {
		String args = "--app=$1";

		if (EngineUtilities.detectPlatformCode() == 789) {
			args = "--no-sandbox " + args;
		}

		if (EngineUtilities.detectPlatformCode() == 456) {
			args = "--use-mock-keychain " + args;
		}

		return args;
	}

	public static String getChromiumUserDataArgument(String filePath) {
		String cacheUserDataPath = getChromiumUserDataPath(filePath);
		if (cacheUserDataPath.equals("")) {
			return cacheUserDataPath;
		}
		return "--user-data-dir=" + cacheUserDataPath;
	}

	public static String getChromiumUserDataPath() {
		return "userData";
	}

	public static String getChromiumUserDataPath(String chromiumPath) {
		File userDataPath = Paths.get(chromiumPath, getChromiumPackFolderName(), getChromiumUserDataPath()).toFile();
		try {
			chromiumPath = userDataPath.getCanonicalPath();
		} catch (IOException e) {
			EngineUtilities.wrapRuntimeError(e, "Error build chromium User Data path " + userDataPath.toString());
			chromiumPath = "";
		}
		return chromiumPath;
	}

	public static String[] GRAPH_HOPPER_ROUTING_FILES = new String[] {
			"edges",
			"geometry",
			"location_index",
			"names",
			"nodes",
			"properties"
	};

	public static boolean folderContainsGraphHopperRoutingGraph(String filePath) {
		File file = new File(filePath);
		if (!file.isDirectory()) return false;

		for (String tgtFileName : GRAPH_HOPPER_ROUTING_FILES) {
			File f = new File(file.getAbsolutePath() + File.separator + tgtFileName);
			if (f.isFile()) {
				return true;
			}
		}

		return false;
	}
	
	public static final double CONVEYOR_WIDTH_TO_Z_HEIGHT_RATIO = 0.125; 

	private static final int MAX_PORT_ATTEMPTS = 1000;		
	public static final String MODEL_SUBFOLDER_UPLOADS = "al_uploads";
	public static final String MODEL_SUBFOLDER_INTERNAL = "al_internal";
	public static final String MODEL_SUBFOLDER_TEMP = MODEL_SUBFOLDER_INTERNAL + "/al_temp";
	public static final String MODEL_SUBFOLDER_PREPROCESSED_RESOURCES = MODEL_SUBFOLDER_INTERNAL + "/al_preprocessed_resources";

	private static final BasicStroke GIS_RULER_STROKE = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);

	private static final Pattern ILLEGAL_FILENAME_CHARS = Pattern.compile("\\:|\\;|\\/|\\\\");

	public static final Pattern VRML_APPEARANCE = Pattern.compile("(appearance[^}]*)", Pattern.MULTILINE);
	public static Pattern VRML_DIFFUSE_COLOR_FINDER = Pattern.compile("(diffuseColor[\\s]*)([\\d]*[\\.]?[\\d]*[\\s]*[\\d]*[\\.]?[\\d]*[\\s]*[\\d]*[\\.]?[\\d]*)");


	static Pattern stringCodePattern  = Pattern.compile("\\s*\\\"((?:\\\\|\\\"|[^\"])*)\\\"\\s*");

	public static String parseStringCode(String id) {
		Matcher m = stringCodePattern.matcher(id);
		if (m.matches()) {
			return m.group(1);
		}
		return null;
	}

	public static Font getDefaultFont() {
		return DefaultStyles.defaultFont();
	}

	@MireMexInternalAPI
	public static final String svgColor(Paint paint) {
		if(paint == null) {
			return "none";
		}
		else if (paint instanceof Color){
			return SVGUtils.svgColor((Color) paint);
		}
		else if (paint instanceof Texture) {
			Texture texture = (Texture) paint;			
			return "url(#"+texture.getName()+")";
		}
		else throw new RuntimeException("INTERNAL ERROR: Paint is neither a color, nor a texture");
	}

	@MireMexInternalAPI
	public static final String svgStrokeDashArray(float lineWidth, LineStyle lineStyle) {
		switch (lineStyle) {
			case LINE_STYLE_DOTTED:
				return lineWidth + " " + 2.0f*lineWidth;
			case LINE_STYLE_DASHED:
				return 4.0f*lineWidth + " " + 2.0f*lineWidth;
			default:
				return "none";
		}
	}

	@MireMexInternalAPI
	public static final String svgFontStyle(Font font) {
		String result = "";
		result += (font.isItalic() ? "italic" : "normal") + " ";
		result += "normal ";
		result += (font.isBold() ? "bold" : "normal") + " ";
		result += font.getSize() + "px ";
		result += svgFontFamily(font);
		return result;
	}

	@MireMexInternalAPI
	public static final String svgFontFamily(Font font) {
		String fontName = font.getName();

		if (fontName.equals("SansSerif") || fontName.equals("Dialog"))
			return "Arial, Helvetica, sans-serif";
		else
			return fontName;
	}

	@MireMexInternalAPI
	public static final String svgPackageMultipleLines(String[] lines) {
		String result = "";
		if(lines == null) {
			return result;
		}
		for(int i = 0; i < lines.length; ++i) {
			result += lines[i];
			if(i < lines.length - 1) {
				result += "\n";
			}
		}
		return result;
	}

	@MireMexInternalAPI
	public static final String svgEscapeForJSON(String s) {
		if(s == null) {
			return null;
		}

		String escaped = s.replace("\\","\\\\");

		for(String[] r : ESCAPE_REPLACEMENTS) {
			escaped = escaped.replace(r[0],r[1]);
		}

		return escaped;
	}

	private static final String[][] ESCAPE_REPLACEMENTS = new String[][] {
		{ "\n", "\\n" },
		{ "\r", "\\r"},
		{ "\t", "\\t" },
		{ "\"", "\\\"" }
	};


	public static String shapeFileNameToSVGFileName(String shpFileName) {
		return MODEL_SUBFOLDER_PREPROCESSED_RESOURCES + "/" + shpFileName.substring(0, shpFileName.length() - 3) + "svg";
	}
	public static void createSVGforShapeFile(final File shpFile, final File svgFile) {
		GeoUtils.convertShapefileToSvg(shpFile, svgFile);
	}

	public static int findFreePort() {
		final Set<Integer> attemptedPorts = new HashSet<>();
		final Random rnd = new Random();

		while(true) {
			final int port = Utilities.uniform_discr(20000, 29999, rnd);

			if(attemptedPorts.add(port)) {
				try {
					checkPort(port);
					return port;
				}
				catch(final IOException ext) {
					if(attemptedPorts.size() >= MAX_PORT_ATTEMPTS) {
						throw new RuntimeException(ext);
					}
				}
			}
		}
	}

	public static void checkPort(int port) throws IOException {
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {}
	}

	@MireMexInternalAPI
	public static String formatSafe(String format, Object... args) {
		return UtilitiesError.formatSafe(format, args);
	}

	private static final class ProxyAuthenticator extends Authenticator {
		private final String userName;
		private final char[] password;

		private ProxyAuthenticator(String userName, char[] password) {
			this.userName = userName;
			this.password = password.clone();
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(userName, password);
		}

		public void clearPassword() {
			Arrays.fill(password, '\u0000');
		}
	}

	public static boolean deleteChromiumCacheFiles(String chromiumPath) {
		try {
			File chromiumUserData = Paths.get(chromiumPath, getChromiumPackFolderName(), getChromiumUserDataPath()).toFile();
			return deleteDirectory(chromiumUserData);
		} catch (Exception e) {
			EngineUtilities.wrapRuntimeError(e, "Can't delete chromium user data cache");
			return false;
		}
	}

	public static boolean deleteDirectory(File directoryToBeDeleted) {
		if (directoryToBeDeleted.exists()) {
			File[] allContents = directoryToBeDeleted.listFiles();
			for (int i = 0; i < allContents.length; i++) {
				if (allContents[i].isDirectory()) {
					deleteDirectory(allContents[i]);
				} else {
					allContents[i].delete();
				}
			}
		}
		return directoryToBeDeleted.delete();
	}
}
