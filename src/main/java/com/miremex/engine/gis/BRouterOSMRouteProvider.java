/*
 * Fetches a route between two points from a BRouter HTTP service and turns the returned XML track
 * into a flat latitude/longitude array. It also caches the track length it finds in the response
 * text. Both fetchRouteCoords and fetchDistance go through openRouteStream, which uses only the
 * first and last coordinate pairs of the input and picks a profile from the transport type. On a
 * connection failure it disables the provider for five minutes through a daemon thread that resets
 * the shared volatile serviceAvailable flag. The whole response is buffered so it can be read
 * twice, once as XML for trkpt points and once as text for the length.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.presentation.NetworkActivityMonitorService;
import com.miremex.engine.presentation.NetworkConnectionHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@MireMexInternalAPI
public class BRouterOSMRouteProvider extends AbstractGISRouteProviderWithCache {
	private static final long serialVersionUID = 9162402779658487890L;
	private final RouteProviderTransportType transportType;
	/**
	 * Volatile because request threads clear it and the executor thread sets it back to true;
	 * while it is false, openRouteStream returns null without connecting.
	 */
	private transient volatile boolean serviceAvailable = true;
	/**
	 * Created lazily by getExecutor and not serialized.
	 */
	private transient ExecutorService executor;

	public static final String bRouteOSMCache = "BRouteOSMCache";

	public BRouterOSMRouteProvider(RouteProviderTransportType transportType) {
        super();
		this.transportType = transportType;
	}
	
	/**
	 * Returns null when no stream could be opened or any other throwable occurs, and
	 * Optional.empty on an XML or I/O error while reading. Otherwise it returns lat/lon pairs that
	 * begin at the requested start and end at the requested end; intermediate input pairs are
	 * ignored.
	 */
	@Override
	Optional<double[]> fetchRouteCoords(double[] fromToCoords) {
        ByteArrayOutputStream contentStream;
        try {
			InputStream in = openRouteStream(fromToCoords[0], fromToCoords[1], fromToCoords[fromToCoords.length - 2], fromToCoords[fromToCoords.length - 1]);
			if (in==null) {
				return null;
			}
            // The body is buffered because two readers need it: the XML parser and
            // parseTrackLength.
            contentStream = new ByteArrayOutputStream();
            try {
                try {
                    int value;
                    while ((value = in.read()) != -1) {
                        // read returns 0 to 255, so the cast leaves the byte unchanged.
                        contentStream.write((char) value);
                    }

                    XMLInputFactory factory = XMLInputFactory.newInstance();
                    // the route response needs neither DTDs nor external entities
                    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                    XMLStreamReader parser = factory.createXMLStreamReader(new ByteArrayInputStream(contentStream.toByteArray()));
                    // Slots 0 and 1 hold the start point and track points are written from index
                    // 2; the array grows by 500 slots when full.
                    double[] r = new double[500];
                    int i = 0, r_st = 2;
                    // points to add and check for equality
                    r[i++] = fromToCoords[0];
                    r[i++] = fromToCoords[1];
                    while (parser.hasNext()) {
                        if (parser.isStartElement()) {
							switch (parser.getLocalName()) {
								case "trkpt":
									// r_st is always even and r.length is a multiple of 500, so
									// whenever r_st < r.length the second slot r_st+1 fits too.
									if (r_st >= r.length) {
										r = Arrays.copyOf(r, r_st + 500);
									}
									// The first attribute goes to the longitude slot and the
									// second to the latitude slot, keeping the lat, lon order of
									// the start point.
									r[r_st + 1] = Double.valueOf(parser.getAttributeValue(0));
									r[r_st] = Double.valueOf(parser.getAttributeValue(1));
									r_st += 2;
									break;
							}
                        }
                        parser.next();
                    }
                    // The two extra slots after the last track point receive the requested end
                    // point.
                    double[] route = Arrays.copyOf(r, r_st + 2); // make a copy of exact length
                    // add end point to be sure it is ok to compare with
                    route[route.length - 2] = fromToCoords[fromToCoords.length - 2];
                    route[route.length - 1] = fromToCoords[fromToCoords.length - 1];
                    boolean startEqualsToBorder = route[0] == route[2] && route[1] == route[3];
                    boolean endEqualsToBorder = route[route.length - 4]== route[route.length - 2]
                            && route[route.length - 3]== route[route.length - 1];
                    // Drops the requested start or end when the track already begins or ends at
                    // exactly that point, so it is not doubled; e.g. a start (52.5, 13.4) followed
                    // by trkpt (52.5, 13.4) loses its first pair.
                    if (startEqualsToBorder || endEqualsToBorder) {
                        route = Arrays.copyOfRange(route, startEqualsToBorder?2:0, endEqualsToBorder?route.length-2:route.length);
                    }
                    // Stored as {current time in ms, length}, keyed by the full input array.
                    OptionalDouble dist = parseTrackLength(new ByteArrayInputStream(contentStream.toByteArray()));
                    if (dist.isPresent()) {
                    	// add received value to distance cache 
    					getDistanceStorage().store(fromToCoords, new double[]{System.currentTimeMillis(), dist.getAsDouble()});
                    }
                    
                    return Optional.of(route);
                } finally {
                    in.close();
                }
            } catch (XMLStreamException| IOException e) {
                return Optional.empty();
            }
        } catch (Throwable ex1) {
            return null;
        }
	}
	
	/**
	 * Maps the transport type to a BRouter profile name; any other constant falls back to
	 * car-test.
	 */
	private String getProfileName() {
		switch (transportType) {
			case CAR:
				return "car-test";
			case BIKE:
				return "fastbike";
			case FOOT:
				return "trekking";
			case RAIL:
				return "rail";
		}
	
		return "car-test";
	}
	private InputStream openRouteStream(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
		// The network monitor closes when this method returns, so it covers opening the connection
		// but not reading the stream.
		try (NetworkConnectionHandler ignored = NetworkActivityMonitorService
				.createNetworkConnectionStatusMonitor()) {
			// The URL lists longitude before latitude, the reverse of the parameter order. %f
			// writes six decimals in the default locale.
			String urlString = String.format(GisConstants.serverAddress("http://brouter.example/cgi-bin/brouter.sh?coords=" +
					"%f_%f_%f_%f_%s_0", GisConstants.ROUTE_SERVER_PROPERTY),
					fromLongitude, fromLatitude, toLongitude, toLatitude, getProfileName());
			if (!serviceAvailable) {
				return null;
			}
			URL url;
            try {
				url = new URL(urlString.replace(',', '.')); // replace because ignore locale - prevent exception if locale with other decimal separator 
				// Open a stream from the URL
				URLConnection con = url.openConnection();
				con.setConnectTimeout(GisConstants.ROUTE_CONNECT_TIMEOUT);
				return con.getInputStream();

			} catch (Exception e) {
				// Avoid further connection attempts with this provider. Try again in 5 minutes.
				serviceAvailable = false;
				// The reset runs in finally, so an interrupted sleep also re-enables the provider,
				// just sooner.
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {
							TimeUnit.MINUTES.sleep(5);
						} catch (InterruptedException e) {
							
						} finally {
							serviceAvailable = true;
						}
					}
				});
				System.err.println(Messages.nme);
			}
		}
		
		return null;		
	}
	
	@Override
	@MireMexInternalAPI
	public String getRouteCacheId() {
		return bRouteOSMCache + this.transportType.toString();
	}
	
	/**
	 * Synchronized so that concurrent failures create only one executor; its single daemon thread
	 * does not keep the JVM alive.
	 */
	private synchronized ExecutorService getExecutor() {
		if (executor == null) {
			// NOTE: a thread will start when the first task is created!
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
		}
		return executor;
	}

	/**
	 * Sends a new request on each call and reads only the length from the response; an unavailable
	 * service gives empty.
	 */
	@Override
	OptionalDouble fetchDistance(double[] fromToCoords) {
		return parseTrackLength(openRouteStream(fromToCoords[0], fromToCoords[1], fromToCoords[fromToCoords.length - 2], fromToCoords[fromToCoords.length - 1]));
	}

	private OptionalDouble parseTrackLength(InputStream stream) {
		if (stream == null) {
			return OptionalDouble.empty();
		}
		// read the beginning of the response to find the track length
		StringBuilder responseStringBuilder = new StringBuilder();
		try (Reader in = new BufferedReader(new InputStreamReader(stream,
				Charset.forName(StandardCharsets.UTF_8.name())))) {
			for (int i = 0; i++ < 100;) {
				char ch = (char) in.read();
				responseStringBuilder.append(ch);
			}
		} catch (IOException e) {
			return OptionalDouble.empty();
		}
		String response = responseStringBuilder.toString();
		final Matcher matcher = Pattern.compile("track-length\\s*=\\s*(\\d+)")
				.matcher(response);
		// Only whole digits are captured, e.g. "track-length = 1234" gives 1234.0.
		if (matcher.find() && matcher.groupCount() == 1) {
			return OptionalDouble.of(Double.parseDouble(matcher.group(1)) );
		}
		return OptionalDouble.empty();
	}

}
