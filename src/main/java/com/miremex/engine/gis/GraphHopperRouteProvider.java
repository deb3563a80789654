/*
 * Computes road routes and distances from a local GraphHopper routing graph, feeding the cached
 * route provider base class. fetchDistance and fetchRouteCoords both send the flat
 * latitude/longitude array through route, which builds a request from the current algorithm and
 * routing method. Distances go through the base class's distance storage, while route coordinates
 * are framed with the requested endpoints. getGraphHopper opens the graph from disk on first use
 * and keeps it until the provider is serialized away. The cache ids include the path, algorithm
 * and method, so changing a setter makes later lookups use separate cache entries.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * GraphHopper based route provider for {@link ShapeGISMap}.
 */
public class GraphHopperRouteProvider extends AbstractGISRouteProviderWithCache {
	/**
	 * Passed to setPreciseIndexResolution when each GraphHopper instance is built.
	 */
	private static final int PRECISE_INDEX_RESOLUTION = 4000;
	private static final long serialVersionUID = 4444172578851461686L;

	/**
	 * Not serialized. It is rebuilt lazily by getGraphHopper after deserialization.
	 */
	private transient GraphHopper graphHopper;

	/**
	 * Folder holding the prepared routing graph, tried first as given and then by its last name
	 * under the working directory.
	 */
	private final String graphFilesPath;
	private String pathFindingAlgorithm;
	private RoutingMethod routingMethod;

	/**
	 * Shared first part of both cache ids below.
	 */
	public static final String miremexRouteCache = "MireMexGraphhopperCache";

	public GraphHopperRouteProvider(String graphFilesPath, String pathFindingAlgorithm, RoutingMethod routingMethod) {
		this.graphFilesPath = graphFilesPath;
		this.pathFindingAlgorithm = pathFindingAlgorithm;
		this.routingMethod = routingMethod;
	}

	@Override
	OptionalDouble fetchDistance(double[] coordinates) {
		// The loader runs only when the storage has no entry for these coordinates, and an error
		// response is turned into an empty result rather than thrown.
		return getDistanceStorage().getOrLoad(coordinates, coordinates2 -> {
			GHResponse routeData = route(coordinates2);
			if (routeData.hasErrors() && (routeData.getErrors().size() > 0)) {
				return OptionalDouble.empty();
			}
			return OptionalDouble.of(routeData.getBest().getDistance());
		});
	}

	private GHResponse route(double... coordinates) {
		// Coordinates are read as consecutive latitude/longitude pairs, so {10, 20, 11, 21} gives
		// two points, (10, 20) and (11, 21).
		List<GHPoint> list = new ArrayList<>();
		for (int i = 0; i < coordinates.length; i += 2) {
			list.add(new GHPoint(coordinates[i], coordinates[i + 1]));
		}
		GHRequest request = new GHRequest(list);
		request.setAlgorithm(pathFindingAlgorithm);
		request.getHints().put("simplifyRequest", true);
		request.getHints().put("douglas.minprecision", getPrecisionInMeters());
		request.getHints().put("instructions", false);
		// Only "fastest" or "shortest" is requested, and these are the two weightings prepared for
		// contraction hierarchies in createGraphhopperInstance.
		request.setWeighting(routingMethod == RoutingMethod.FASTEST ? "fastest" : "shortest");
		return getGraphHopper().route(request);
	}

	@Override
	Optional<double[]> fetchRouteCoords(double[] coordinates) {
		GHResponse routeData = route(coordinates);
		if (routeData.hasErrors()) {
			return Optional.empty();
		} else {
			PointList points = routeData.getBest().getPoints();
			int size = points.size();
			if (size == 0) {
				return Optional.empty();
			} else {
				double startLat = coordinates[0];
				double startLon = coordinates[1];
				double endLat = coordinates[coordinates.length - 2];
				double endLon = coordinates[coordinates.length - 1];
				int roadStartPointPos = 0;
				int roadEndPointPos = 0;
				// The route is snapped to the road network, so its first or last point can differ
				// from the requested one, and the requested point is then added as an extra pair;
				// for example, three route points with both ends differing give five pairs, ten
				// doubles.
				if ((points.getLat(0) != startLat) || (points.getLon(0) != startLon)) {
					roadStartPointPos = 1;
				}
				if ((points.getLat(size - 1) != endLat) || (points.getLon(size - 1) != endLon)) {
					roadEndPointPos = 1;
				}

				double[] result = new double[(size + roadStartPointPos + roadEndPointPos) * 2];
				int i = 0;
				if (roadStartPointPos != 0) {
					result[i++] = startLat;
					result[i++] = startLon;
				}
				for (int j = 0; j < points.getSize(); j++) {
					result[i++] = points.getLat(j);
					result[i++] = points.getLon(j);
				}
				if (roadEndPointPos != 0) {
					result[i++] = endLat;
					result[i++] = endLon;
				}
				return Optional.of(result);
			}
		}
	}


	private GraphHopper getGraphHopper() {
		if (graphHopper == null) {
			String folderAbsolutePath = new File(graphFilesPath).getAbsolutePath();

			if (!SharedUtils.folderContainsGraphHopperRoutingGraph(folderAbsolutePath)) {
				// Fallback: a folder with the same last name under the working directory, so
				// "/x/graphs/city" is retried as "<cwd>/city".
				String f = new File(new File(graphFilesPath).getName()).getAbsolutePath();
				if (SharedUtils.folderContainsGraphHopperRoutingGraph(f)) {
					folderAbsolutePath = f;
				} else {
					throw new RuntimeException(SharedUtils.formatSafe(Messages.graphNotFoundInFolder, folderAbsolutePath));
				}
			}

			// make an instance of GraphHopper
			graphHopper = createGraphhopperInstance();
			graphHopper.setMemoryMapped();
			boolean loaded = false;
			try {
				loaded = graphHopper.load(folderAbsolutePath);
			} catch (Exception ex) {
				// The half-built instance is closed and cleared so that the next call starts a
				// fresh load attempt.
				graphHopper.close();
				graphHopper = null;
				// A graph written in an unsupported format is reported with its folder path
				// instead of the library's own message.
				if ((ex instanceof IllegalStateException) && ex.getLocalizedMessage() != null && ex.getLocalizedMessage().startsWith("Version of nodes unsupported")) {
					throw new IllegalStateException(SharedUtils.formatSafe(Messages.unsupportedGraphVersion, folderAbsolutePath), ex);
				} else {
					throw ex;
				}
			}

			if (!loaded) {
				graphHopper.close();
				graphHopper = null;
				// GraphHopper.load returns false if no data was loaded.
				throw new RuntimeException(Messages.graphNotLoaded);
			}
		}
		return graphHopper;
	}

	/**
	 * This factory method creates and configures {@link GraphHopper} instance responsible for the routing logic.
	 * Please do not use any methods of the instance except for explicitly listed above
	 * <code>setMemoryMapped</code> and <code>load</code>, otherwise you can break the model!
	 */
	@MireMexInternalAPI
	public static GraphHopper createGraphhopperInstance() {
		// Contraction hierarchies are prepared for both weightings, which is why route can switch
		// between fastest and shortest without rebuilding the graph.
		GraphHopper graphHopper = new GraphHopperOSM().forDesktop();
		graphHopper.setPreciseIndexResolution(PRECISE_INDEX_RESOLUTION);
		graphHopper.setCHEnabled(true); // Using contraction hierarchy or not.
		graphHopper.getCHFactoryDecorator().setWeightingsAsStrings("shortest", "fastest");
		return graphHopper;
	}

	@MireMexInternalAPI
	public String getGraphFilesPath() {
		return graphFilesPath;
	}

	@MireMexInternalAPI
	public RoutingMethod getRoutingMethod() {
		return routingMethod;
	}

	@MireMexInternalAPI
	public void setRoutingMethod(RoutingMethod routingMethod) {
		this.routingMethod = routingMethod;
	}

	@MireMexInternalAPI
	public String getPathFindingAlgorithm() {
		return pathFindingAlgorithm;
	}

	@MireMexInternalAPI
	public void setPathFindingAlgorithm(String pathFindingAlgorithm) {
		this.pathFindingAlgorithm = pathFindingAlgorithm;
	}

	@MireMexInternalAPI
	public void close() {
		// The instance is closed but the field is not cleared.
		if (graphHopper != null) {
			graphHopper.close();
		}
	}

	@MireMexInternalAPI
	@Override
	public String getRouteCacheId() {
		// The pieces are joined with colons: the cache name, graphFilesPath, pathFindingAlgorithm
		// and routingMethod's string form.
		return String.join(":", miremexRouteCache, graphFilesPath, pathFindingAlgorithm, routingMethod.toString());
	}

	@Override
	String getDistanceCacheId() {
		// Same as the route cache id plus a "distance" suffix, so distances and route coordinates
		// are kept apart.
		return String.join(":", miremexRouteCache, graphFilesPath, pathFindingAlgorithm, routingMethod.toString(), "distance");
	}
}
