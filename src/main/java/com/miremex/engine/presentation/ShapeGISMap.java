/*
 * Draws a geographic map widget: shapefile layers and GIS markup are rendered through a Mercator
 * projection into an offscreen raster, optionally above a raster of web map tiles, and the result
 * is scaled onto the caller's Graphics2D. The view is held as center latitude, center longitude
 * and mapScale. The setters clamp these values, mark the SVG state dirty and invalidate the
 * projection, and the next draw or conversion rebuilds it through ensureProjection and
 * updateProjection. scaleX2 and scaleY2 link local map units to raster pixels, so every coordinate
 * conversion depends on the size of the last rendered image. Layers load lazily on the first
 * rebuild; custom serialization writes the markup elements after the default fields and rebuilds
 * transient state on read.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.AbstractShapeGISMap;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.GISGeneralizationUtils;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.gis.AbstractGISRouteProvider;
import com.miremex.engine.gis.GISMultiRegion;
import com.miremex.engine.gis.GISRouteNotFoundBehavior;
import com.miremex.engine.gis.IGISRouteProvider;
import com.miremex.engine.gis.IImageLoadedListener;
import com.miremex.engine.gis.ITileURLProvider;
import com.miremex.engine.gis.NominatimSearch;
import com.miremex.engine.gis.PlainGISRouteProvider;
import com.miremex.engine.gis.TileFactory;
import com.miremex.engine.gis.TileImageProvider;
import com.miremex.engine.gis.TileURLProvider;
import com.miremex.engine.gis.TileURLProviderType;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.SynchronizedList;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.PoliticalAreaHandler;
import com.miremex.engine.internal.presentation.PoliticalAreaLayer;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.GISMarkupElement;
import com.miremex.engine.markup.GISNode;
import com.miremex.engine.markup.GISPoint;
import com.miremex.engine.markup.GISRegion;
import com.miremex.engine.markup.GISRoute;
import com.bbn.openmap.Environment;
import com.bbn.openmap.MoreMath;
import com.bbn.openmap.io.BinaryFile;
import com.bbn.openmap.layer.imageTile.MapTileLayer;
import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.layer.shape.areas.AreaShapeLayer;
import com.bbn.openmap.layer.shape.areas.PoliticalArea;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMList;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.MercatorLoader;
import com.bbn.openmap.proj.Planet;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.ProjectionFactory;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShapeGISMap extends AbstractShapeGISMap {
	
	private static final long serialVersionUID = 8850502783383997658L;
	
	/**
	 * Shared by all maps. The Mercator loader is registered in the static block below, so
	 * makeProjection can build Mercator.class projections.
	 */
	private static final ProjectionFactory projectionFactory = new ProjectionFactory();
	
	static {
		projectionFactory.addProjectionLoader(new MercatorLoader());
	}
	
	/**
	 * Equatorial radius in meters (the WGS84 semi-major axis) converted to projection pixels. It
	 * feeds fitBounds and BASE_RESOLUTION, so the zoom and scale conversions use this same radius.
	 */
	private static final double earthRadiusPixels = 6378137.0 * Planet.defaultPixelsPerMeter;
	
	/** border color for shape map, {@code null} means invisible */
	private final Color borderColor;
	/** background color for shape map */
	private final Color backgroundColor;
	/** layers of map */
	private final Layer[] layers;
	/** the flag indicates whether layers are loaded already */
	private transient boolean layersLoaded = false;
	
	/** the minimum and maximum map scale, derived from layers */
	private transient double minScaleLimit, maxScaleLimit;
	
	private Point anchorPoint;
	private int  pixelBudget;

	/** width of map */
	private double width = 50.0;
	/** height of map */
	private double height = 50.0;
	
	/**
	 * Local map units per raster pixel horizontally, set in draw as width divided by the image
	 * width. It is 1.0 until the first draw, which matches the width-by-height projection built in
	 * the constructor and in readObject.
	 */
	private double scaleX2 = 1.0;

	/**
	 * Vertical counterpart of scaleX2; the forward conversions multiply by it and the inverse
	 * conversions divide by it.
	 */
	private double scaleY2 = 1.0;
	
	/** projection center longitude, in degrees */
	private double centerLongitude;
	/** projection center latitude, in degrees */
	private double centerLatitude;
	
	 /** Scale factor of current map projection. */
	private double mapScale;
	/**
	 * Raster holding the visible shapefile layers with the markup drawn on top; it is replaced
	 * whole by renderRasterImage.
	 */
	private transient BufferedImage projectedImage;
	/**
	 * Projection the raster and the conversions use. It is swapped only after a rebuild has
	 * rendered successfully.
	 */
	private transient Projection projection;
	/**
	 * Starts true, so the first ensureProjection or draw always builds and renders, even though
	 * the constructor already assigned a projection.
	 */
	private transient boolean projectionDirty = true;
	/**
	 * Set when a tile image arrives. It stays set while tiles keep arriving during a render, so
	 * that the next updateProjection renders the tiles again.
	 */
	private AtomicBoolean tilesLoadedFlag = new AtomicBoolean();
	/**
	 * Guards against a burst of tile arrivals each starting a rebuild: only the arrival that flips
	 * it from false starts one, and renderTiles clears it again.
	 */
	private AtomicBoolean redrawPendingFlag = new AtomicBoolean();
	
	/** Maximum number of pixels in map layout that we can handle based on any failure which previously occurred. (optimization) */
	private transient long maxPixelCount;
	
	/** Caching for last conversion forward to reduce the number of calls */
	private transient volatile CachedPoint forwardCacheEntry;
	
	/** Caching for last conversion inverse to reduce the number of calls */
	private transient volatile CachedPoint inverseCacheEntry;

	/** Tile layer that draws raster tiles */
	private transient MapTileLayer tileLayer;
	
	
	public ShapeGISMap(Presentable presentable, 
			ShapeDrawMode drawMode, 
			boolean publicAccess, 
			double x, 
			double y, 
			double width,
			double height, 
			String basePath,
			Layer[] layers,
			double centerLatitude,
			double centerLongitude,
			double mapScale,
			Color borderColor,
			Color backgroundColor,
			boolean showTiles,
			TileURLProviderType tileURLProviderType,
			IGISRouteProvider routeProvider,
			int precisionInMeters,
			boolean routeNotFoundThrowsError) 
	{
		// Tile source by type; customURLs is passed as null, so tile URLs come from the type's own
		// provider.
		this(presentable, drawMode, publicAccess, x, y, width, height, basePath, layers, 
				centerLatitude, centerLongitude, mapScale,
				borderColor, backgroundColor, showTiles,
				tileURLProviderType, null, 
				routeProvider, precisionInMeters, routeNotFoundThrowsError);
	}
	
	public ShapeGISMap(Presentable presentable, 
			ShapeDrawMode drawMode, 
			boolean publicAccess, 
			double x, 
			double y, 
			double width,
			double height, 
			String basePath,
			Layer[] layers,
			double centerLatitude,
			double centerLongitude,
			double mapScale,
			Color borderColor,
			Color backgroundColor,
			boolean showTiles,
			String[] customURLs,
			IGISRouteProvider routeProvider,
			int precisionInMeters,
			boolean routeNotFoundThrowsError) 
	{
		// Forces the CUSTOM type so that the given URLs become the tile source.
		this(presentable, drawMode, publicAccess, x, y, width, height, basePath, layers, 
				centerLatitude, centerLongitude, mapScale,
				borderColor, backgroundColor, showTiles,
				TileURLProviderType.CUSTOM, customURLs,
				routeProvider, precisionInMeters, routeNotFoundThrowsError);
	}
	
	private ShapeGISMap(Presentable presentable, 
			ShapeDrawMode drawMode, 
			boolean publicAccess, 
			double x, 
			double y, 
			double width,
			double height, 
			String basePath,
			Layer[] layers,
			double centerLatitude,
			double centerLongitude,
			double mapScale,
			Color borderColor,
			Color backgroundColor,
			boolean showTiles,
			TileURLProviderType tileURLProviderType,
			String[] customURLs,
			IGISRouteProvider routeProvider,
			int precisionInMeters,
			boolean routeNotFoundThrowsError) 
	{
		this.presentable = presentable;
		this.showTiles = showTiles;
		this.tileURLProviderType = tileURLProviderType;
		this.customTileUrls = customURLs;
		// A CUSTOM type is built from the given URLs; for any other type the type supplies its
		// provider. With CUSTOM and null URLs the TileURLProvider receives null.
		this.tileURLProvider = tileURLProviderType == TileURLProviderType.CUSTOM ? 
				new TileURLProvider(customURLs) : tileURLProviderType.getProvider();
		this.routeProvider = routeProvider;
		this.precisionInMeters = precisionInMeters;
		// Only AbstractGISRouteProvider instances take behavior and precision settings. A
		// PlainGISRouteProvider is never switched to throwing on a missing route, though it still
		// receives the precision.
		if(routeProvider != null && routeProvider instanceof AbstractGISRouteProvider) {
			AbstractGISRouteProvider rp = (AbstractGISRouteProvider) routeProvider;
			if(routeNotFoundThrowsError && !(rp instanceof PlainGISRouteProvider)) 
				rp.setRouteNotFoundBehavior(GISRouteNotFoundBehavior.THROW_ERROR);
			rp.setPrecisionInMeters(precisionInMeters);
		}
		
		// A null layer array becomes empty, so loadLayers, renderLayers and the SVG loops iterate
		// nothing instead of failing.
		if (layers == null) layers = new Layer[0];

		// OpenMap Environment properties must exist before its layers and projections are created.
		initEnvironment();

		// Drops one leading slash so that the path resolves relative to the model; for example
		// "/maps/world" becomes "maps/world".
		if(basePath.length() > 0 && basePath.charAt(0)=='/') {
			basePath = basePath.substring(1);
		}
		
	    this.basePath = basePath;
	    this.publicAccess = publicAccess;
	    this.x	= x;
	    this.y	= y;
	    this.width = width;
	    this.height = height;
	    // The center is stored normalized and clamped to [-90, 90], the same as the setters do,
	    // but the search bounds below use the raw arguments.
	    this.centerLongitude = normalizeLongitude(centerLongitude);
	    this.centerLatitude = clampToPoles(centerLatitude);
	    this.mapScale = mapScale;
	    this.layers = layers;
	    this.borderColor = borderColor;
	    this.backgroundColor = backgroundColor;
	    // Needs presentable, because initTileLayer asks it for the experiment.
	    initTileLayer();
	    
	    // Default search rectangle from the initial view; 1.0 / mapScale is the world-to-screen
	    // factor. setSearchBounds later changes this array in place.
	    searchBounds = SharedUtils.calculateDefaultGISSearchBounds(centerLatitude, centerLongitude, width, height, 1.0 / mapScale);
	    SharedUtils.setProxySettings();
	    // Also sets maxPixelCount to Long.MAX_VALUE and creates the cache sentinels. Without this,
	    // the first updateProjection would see a pixel limit of 0 and forwardCache would read a
	    // null entry.
	    initSearch();
	    // initial projection for add() and early conversions, as readObject builds it
	    projection = createProjection((int)width, (int)height);
	}

	/**
	 * Builds the chain MapTileLayer, TileFactory, TileImageProvider, ITileURLProvider. It is
	 * called from the constructor and again from restoreOwner after deserialization, because
	 * tileLayer is transient.
	 */
	private void initTileLayer() {
		tileLayer = new MapTileLayer();
		TileImageProvider tileImageProvider = new TileImageProvider(tileURLProvider);
		TileFactory factory = new TileFactory(tileImageProvider);
		tileLayer.setTileFactory(factory);
		// Tiles that arrive in the background redraw the map only when the presentable has no
		// experiment; otherwise arrivals are picked up only by a later rebuild.
		if(presentable.getExperiment() == null) {
			tileImageProvider.addImageLoadedListener(new IImageLoadedListener() {
				
				private static final long serialVersionUID = 6588694594262395619L;

				@Override
				public void imageLoaded() {
					tilesLoadedFlag.set(true);
					// getAndSet lets only the first arrival since the last renderTiles start a
					// rebuild. The rebuild uses the current raster size, because width / scaleX2
					// is the last image width.
					if(!redrawPendingFlag.getAndSet(true))
						updateProjection((int)(width/scaleX2), (int)(height/scaleY2));
				}
			});
		}
	}
	
	private Point projectToLatLon(Point wgs84, Projection projection) {
		// OpenMap returns longitude in x and latitude in y; the result swaps them so that x holds
		// latitude and y holds longitude.
		Point2D pt = projection.inverse(wgs84.x, wgs84.y);
		return new Point(pt.getY(), pt.getX());
	}
	
	private void ensureLayersLoaded() {
		// Fast path once loading has finished. The second check inside the lock stops a waiting
		// thread from loading again, which would throw LAYER_ALREADY_IN_USE because each layer's
		// owner is already set.
		if(layersLoaded){
			return;
		}
		synchronized(layers){
			if(layersLoaded){
				// already done
				return;
			}
			loadLayers();

			layersLoaded = true;
		}
	}
	
	/** Loads set of layers for the shape map */
	private void loadLayers(){
		// Fills each Layer with an OpenMap PoliticalAreaLayer configured by Properties. It also
		// narrows the scale limits: the largest layer minimum and the smallest layer maximum are
		// kept, then inverted into mapScale limits. With no layers the limits become about
		// 5.6e-309 and Infinity, so only the projection limits apply.
		if (layers == null) throw new IllegalArgumentException(Messages.LAYERS_NOT_SET);
		double maxScale = Double.MAX_VALUE, minScale = Double.MIN_VALUE;
		for(Layer layer : layers) {
			
			// A Layer may belong to one map only. owner is transient, so a deserialized Layer can
			// be loaded again.
			if(layer.owner != null) {
				throw new RuntimeException(Messages.LAYER_ALREADY_IN_USE);
			}
			layer.owner = this;
		
			String shapefileName = EngineUtilities.resolveResourcePath(presentable, basePath, layer.shapeFileName);
			
			PoliticalAreaLayer shapeLayer = new PoliticalAreaLayer();
			// A failure to locate the shape data is printed and swallowed; the layer keeps going
			// without a spatial index.
			try {
				shapeLayer.setSpatialIndex(SpatialIndex.locateAndSetShapeData(shapefileName));
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// collection of properties for layer
			int idx = shapefileName.length() - SHAPE_FILE_EXTENSION.length();
			if(idx < 0 || !SHAPE_FILE_EXTENSION.equalsIgnoreCase(shapefileName.substring(idx))){
				throw new IllegalArgumentException(SharedUtils.formatSafe(Messages.NOT_A_SHAPE_FILE, SHAPE_FILE_EXTENSION, shapefileName));
			}
			Properties layerProperties = new Properties();
			layerProperties.setProperty("shapeFile", shapefileName);
			
			String indexFile = layer.dbfFileName;
			String resolvedDbfFile = null;
			if(indexFile != null){
				resolvedDbfFile = EngineUtilities.resolveResourcePath(presentable, basePath, indexFile);
			}
			// The dbf entry is added only when the resolved file exists, so a layer without a
			// readable dbf gets no dbfFile property.
			if(resolvedDbfFile != null && BinaryFile.exists(resolvedDbfFile)){
				layerProperties.setProperty("dbfFile", resolvedDbfFile);
			}
			// The same column serves as both the name and the key index of the area handler.
			String nameIndex = String.valueOf(layer.nameIndex);
			layerProperties.setProperty("nameIndex", nameIndex);
			layerProperties.setProperty("keyIndex", nameIndex);
			
			String lineColorHex = colorToHex(layer.lineColor);
			layerProperties.setProperty("lineColor", lineColorHex);
			String fillColorHex = colorToHex(layer.fillColor);
			layerProperties.setProperty("fillColor", fillColorHex);
			
			shapeLayer.setProperties(layerProperties);
			// For example, layer scale ranges [1e3, 1e8] and [1e4, 1e7] leave minScale 1e4 and
			// maxScale 1e7, giving minScaleLimit 1e-7 and maxScaleLimit 1e-4.
			minScale = Math.max(minScale, shapeLayer.getMinScale());
			maxScale = Math.min(maxScale, shapeLayer.getMaxScale());
			
			layer.shapeLayer = shapeLayer;
		}
		minScaleLimit = 1.0 / maxScale;
		maxScaleLimit = 1.0 / minScale;
	}
	
	private static String colorToHex(Color color) {
		// A null color becomes fully transparent black. Otherwise the ARGB int is written in hex;
		// opaque red, for example, gives "ffff0000".
		if(color == null) return "00000000";
		int c = color.getRGB();
		return Integer.toHexString(c);
	}
	
	public void setWidth(double width) {
		// An unchanged width skips both the SVG update and the projection rebuild.
		if(width == this.width)
			return;
		
		this.width = width;
		markDirty(DefaultStyles.SIZE_CHANGED);
		
		invalidateProjection();
	}
	
	public double getWidth() {return width;}
	
	public void setHeight(double height) {
		if(height == this.height)
			return;
		
		this.height = height;
		markDirty(DefaultStyles.SIZE_CHANGED);

		invalidateProjection();
	}
	
	public double getHeight() {return height;}
	
	private void inverseInto(double width, double height, Point dest) {
		// Inverts projection pixel coordinates into dest, with latitude in x and longitude in y.
		// Callers must call ensureProjection first and must already have divided by scaleX2 and
		// scaleY2.
		java.awt.geom.Point2D.Double pt = new java.awt.geom.Point2D.Double();
		this.projection.inverse(width, height, pt);
		dest.x = pt.y;
		dest.y = pt.x;
	}
	
	private void forwardInto(double latitude, double longitude, Point dest) {
		// Forward projection into projection pixels, without scaling; callers multiply by scaleX2
		// and scaleY2 to get local units.
		java.awt.geom.Point2D.Double pt  = new java.awt.geom.Point2D.Double();
		this.projection.forward(latitude, longitude, pt);
		dest.x = pt.x;
		dest.y = pt.y;
	}
	
	@MireMexInternalAPI
	@Override
	public boolean updateDynamicPropertiesStructural(boolean checkPublic) {
		// Child markup updates only when the base update reports that the map itself is active.
		if (!super.updateDynamicPropertiesStructural(checkPublic)) {
			return false;
		}
		
		updateStructuralGraphics(markupGraphics, checkPublic);
		return true;
	}

	/**
	 * updates dynamic properties for graphic elements of the Shapemap
	 * recursively for all sub-groups
	 */
	private void updateStructuralGraphics(OMGraphicList omGraphics, boolean checkPublic) {
		// Walks the markup tree depth-first. Nested OMLists are entered as well, so elements
		// grouped inside lists also receive the update.
		for (Iterator<OMGraphic> iter = omGraphics.iterator(); iter.hasNext();) {
			final OMGraphic g2 = iter.next();
			GISMarkupElement el = GISMarkupElement.getFromOMGraphic(g2);
			if (el != null) {
				el.updateDynamicPropertiesStructural(checkPublic);
			}
			if (g2 instanceof OMList<?>) {
				updateStructuralGraphics((OMGraphicList) g2, checkPublic);
			}
		}
	}

	@Override
	public boolean contains(double mouseX, double mouseY) {
		// Maps the mouse point into the map's unrotated, unscaled frame, then tests it against the
		// 0..width by 0..height rectangle.
		double x = DefaultStyles.toLocalX(mouseX, mouseY, this.x, this.y, this.rotation, this.scaleX);
		double y = DefaultStyles.toLocalY(mouseX, mouseY, this.x, this.y, this.rotation, this.scaleY);
		return DefaultStyles.isInsideRectangle(x, y, this.width, this.height);
	}
	
	@Deprecated
	private boolean canDraw2D(boolean considerPublicAccess) {
		// Drawing needs 2D mode, a displayed shape, non-zero scales and, when asked for, public
		// access.
		if(!getDrawMode().has2D() || !canDraw(considerPublicAccess) || (this.scaleZ == 0)) return false;
		
		return true;
	}
	
	@Deprecated
	private boolean canDraw(boolean considerPublicAccess) {
		if(considerPublicAccess && !this.publicAccess) return false;
		if(!isDisplayed()) return false;
		if(this.scaleX != 0 && this.scaleY != 0) return true;
		return false;
	}
	
	@MireMexInternalAPI
	@Deprecated
	public void draw(Graphics2D mainGraphics, AffineTransform privateTransform, boolean considerPublicAccess) {
		// Renders at the device resolution of the current transform, shrinking on out-of-memory.
		// The background, tiles, raster, scale ruler and border are then drawn stretched to width
		// by height in local units.
		if(!canDraw2D(considerPublicAccess)) return;
		
		if (this.width == 0 || this.height == 0) {
            return;
        }
		double requestedImageScale = 1;
		
		AffineTransform xForm = mainGraphics.getTransform();
		double[] pts = DefaultStyles.TEMP_POINTS.get();
		// Transforms the three points at the start of the shared TEMP_POINTS buffer into slots 6
		// to 11. l0 and l1 are the device-space distances from the first transformed point to the
		// second and to the third.
		xForm.transform(pts, 0, pts, 6, 3);
		double l0 = Utilities.getLength(pts[8] - pts[6], pts[9] - pts[7]), l1 = Utilities.getLength(pts[10] - pts[6], pts[11] - pts[7]);
		// Scales below one pixel per unit are raised so that the smaller one is 1 and their ratio
		// is kept. For example, l0=0.5 and l1=2 become l0=1 and l1=4, while equal values below 1
		// both become 1.
		if (l0 < 1.0 || l1 < 1.0) {
			if (l0 == l1) {
				l0 = l1 = 1.0;
			} else if (l0 < l1) {
				l1 /= l0;
				l0 = 1.0;
			} else {
				l0 /= l1;
				l1 = 1.0;
			}
		}
		
		double imageReqLocalScaleX = this.width * l0;
		double imageReqLocalScaleY = this.height * l1;
		
		int imageReqW;
		int imageReqH;
		
		// attempt to render the image, with progressively smaller rendering size on failure
		while (true) {
			// Each failed attempt divides requestedImageScale by 1.5, so the pixel area shrinks
			// 1.5 times. For example, 400x300 becomes 327x245. The loop ends only when
			// updateProjection succeeds.
			imageReqW = Utilities.roundToInt(Math.sqrt(requestedImageScale) * imageReqLocalScaleX);
			imageReqH = Utilities.roundToInt(Math.sqrt(requestedImageScale) * imageReqLocalScaleY);
			if(updateProjection(imageReqW, imageReqH)) {
				break;
			}
			
			requestedImageScale /= 1.5;
		}

		// Recomputed after every draw, so the conversions below reflect the raster that was
		// actually rendered.
		scaleX2 = this.width / projectedImage.getWidth();
		scaleY2 = this.height / projectedImage.getHeight();
		
		// Any cached conversion may have used the previous scaleX2 and scaleY2.
		resetCaches();
		int globalScaleX = (int) this.width, globalScaleY = (int) this.height;
		Rectangle2D.Double r2d = null;
		if(backgroundColor != null) {
			r2d = DefaultStyles.TEMP_RECTANGLE.get();
			r2d.setRect(0,0, this.width, this.height);
			mainGraphics.setColor(backgroundColor);
			mainGraphics.fill(r2d);
		}
		
		// The tile image goes under the projected raster, which is created with transparency.
		if(showTiles)
			mainGraphics.drawImage(this.tileLayerImage, 0, 0, globalScaleX, globalScaleY, null);
		
		mainGraphics.drawImage(this.projectedImage, 0, 0, globalScaleX, globalScaleY, null);
		if(projection != null)
			SharedUtils.drawGISRuler(mainGraphics, projection, globalScaleX, globalScaleY, scaleX2);
		
		if(this.borderColor != null) {
			if(r2d == null) {
				r2d = DefaultStyles.TEMP_RECTANGLE.get();
				r2d.setRect(0,0, this.width, this.height);
			}
			mainGraphics.setColor(borderColor);
			mainGraphics.draw(r2d);
		}
	}
	
	/**
	 * Get current map scale factor
	 * @return map view scale.
	 * @deprecated  use mapScale property now.
     */
    @Override
	@Deprecated
    public double getMapScale() {
        return mapScale;
    }

    @Override
	public void setMapScale(double scale) {
    	// Clamps into the combined layer and projection limits before comparing, so a request
    	// beyond a limit that is already reached changes nothing. For example, with a maximum of
    	// 1e-3, requesting 1 stores 1e-3.
    	double newScale = Math.min(getMaxMapScale(), Math.max(getMinMapScale(), scale));
        if (newScale != mapScale){
            mapScale = newScale;
            invalidateProjection();
            markDirty(DefaultStyles.VIEW_CHANGED);
        }
    }
    
    @Override
	public double getMinMapScale() {
    	ensureProjection();
		// OpenMap's projection scale is the inverse of mapScale, and the factor width / projection
		// width undoes the raster downsizing applied in createProjection. Otherwise the limit
		// would depend on the render size.
		return Math.max(minScaleLimit, 1.0/projection.getMaxScale() * (width/projection.getWidth()));
	}
	
	@Override
	public double getMaxMapScale() {
		ensureProjection();
		return Math.min(maxScaleLimit, 1.0/projection.getMinScale() * (width/projection.getWidth()));
	}

	@Override
	public void zoomIn() {
		// Pending tile downloads are for the old view; they are cancelled before the scale
		// changes.
		cancelTileLoading();
		// Doubling mapScale is one zoom level, because scaleToZoom is log2 of mapScale /
		// BASE_RESOLUTION.
		setMapScale(getMapScale() * 2.0);
	}

	@Override
	public void zoomOut() {
		cancelTileLoading();
		setMapScale(getMapScale() / 2.0);
	}
	
	@Override
	public void pan(double dx, double dy) {
		// pan reads projectedImage below, so a rendered raster must exist.
		ensureProjection();
		
		double newLon = centerLongitude, newLat = centerLatitude;
		
		java.awt.Point globalPoint = new java.awt.Point();
		LatLonPoint llp = new LatLonPoint.Double();
		if(dx != 0) {
			// dx > 0 probes the rightmost pixel of the middle row, and dx < 0 the leftmost. The
			// center moves by half the distance to that edge for each unit of |dx|.
			globalPoint.setLocation(dx > 0 ? (projectedImage.getWidth() - 1) : 0, projectedImage.getHeight() / 2);
			projection.inverse(globalPoint, llp);
			double delta_lon = llp.getLongitude() - centerLongitude;
			if(dx > 0) {
				// Wraps across the antimeridian. For example, with the center at 170 and the right
				// edge at -160, delta -330 becomes 30, so dx=1 gives 185, which
				// setProjectionCenter then passes through normalizeLongitude.
				if(delta_lon < 0) delta_lon = 360 + delta_lon;
			} else if(dx < 0) {
				if(delta_lon > 0) delta_lon = delta_lon - 360;
			}
			newLon = centerLongitude + 0.5 * delta_lon * Math.abs(dx);
		}
		
		if(dy != 0) {
			// dy > 0 probes the top row, which is north in Mercator, and dy < 0 the bottom row. As
			// with dx, the center moves half the distance to that edge for each unit of |dy|.
			globalPoint.setLocation(projectedImage.getWidth() / 2, dy > 0 ? 0 : (projectedImage.getHeight() - 1));
			projection.inverse(globalPoint, llp);
			double delta_lat = 0.5 * (llp.getLatitude() - centerLatitude);
			newLat = centerLatitude + delta_lat * Math.abs(dy);
		}

		setProjectionCenter(newLat, newLon);
	}
	
	/**
	 * Get center latitude
	 * @return  Center latitude.
	 * @deprecated  use centerLatitude property now.
	 */
	@Override
	@Deprecated
	public double getCenterLatitude() {return centerLatitude;}
	
	/**
	 * Get center longitude
	 * @return  Center longitude.
	 * @deprecated use centerLongitude property now.
	 */
	@Override
	@Deprecated
	public double getCenterLongitude() {return centerLongitude;}
	
	@Override
	public void setProjectionCenter(double latitude, double longitude) {
		setProjectionCenterInternal(latitude, longitude, true);
	}
	
	private void setProjectionCenterInternal(double latitude, double longitude, boolean invalidateProjection) {
		// Cancelled even when the center ends up unchanged.
		cancelTileLoading();
	    // Clamps and normalizes before comparing, so a request that lands on the current center
	    // after clamping changes nothing.
	    latitude = clampToPoles(latitude);
	    longitude = normalizeLongitude(longitude);
	    if (longitude != this.centerLongitude || latitude != this.centerLatitude) {
	        this.centerLongitude = longitude;
	        // With maxLatitude at 90 this gives the same result as clampToPoles.
	        this.centerLatitude = clampLatitude(latitude);
	        // fitBounds passes false and relies on its following setMapScale to invalidate the
	        // projection when the scale changes.
	        if (invalidateProjection) invalidateProjection();
	        markDirty(DefaultStyles.VIEW_CHANGED);
	    }
	}
	
	private double clampLatitude(double lat){
            // restrict latitude on areas where mercator projecton is representable
            if (lat > maxLatitude) {
                // Clamps to ±maxLatitude, the latitude range used for the Mercator projection.
                lat = maxLatitude;
			} else if (lat < -maxLatitude) {
				lat = -maxLatitude;
			}
		return lat;
	}
	
	@Override
	public void setCenterLatitude(double latitude) {
		// Unlike setProjectionCenter, this does not cancel tile loading.
		latitude = clampToPoles(latitude);
		if (latitude != this.centerLatitude) {
			this.centerLatitude = clampLatitude(latitude);
			invalidateProjection();
			markDirty(DefaultStyles.VIEW_CHANGED);
		}
	}

	@Override
	public void setCenterLongitude(double longitude) {
		longitude = normalizeLongitude(longitude);
		if (longitude != this.centerLongitude) {
			this.centerLongitude = longitude;
    		invalidateProjection();
    		markDirty(DefaultStyles.VIEW_CHANGED);
		}
	}
	
	/**
	 * Convert latitude and longitude to @{code X} coordinate in the screen space
	 * @param latitude Latitude of point
	 * @param longitude Longitude of point
	 * @return @{code X} coordinate in the screen space
	 */
	@Override
	@Deprecated
	public double convertXForward(double latitude, double longitude) {
		// The shared cache entry makes convertXForward followed by convertYForward with the same
		// arguments project only once.
		return forwardCache(latitude, longitude).x * scaleX2;
	}
	
	/**
	 * Convert latitude and longitude to @{code Y} coordinate in the screen space
	 * @param latitude Latitude of point
	 * @param longitude Longitude of point
	 * @return {@code Y} coordinate in the screen space
	 */
	@Override
	@Deprecated
	public double convertYForward(double latitude, double longitude) {
		// Reuses the point cached by a preceding convertXForward for the same latitude and
		// longitude.
		return forwardCache(latitude, longitude).y * scaleY2;
	}
	
	/**
	 * Convert latitude and longitude to coordinates in the screen space
	 * @param phi Latitude of point
	 * @param lambda Longitude of point
	 * @return point coordinates in the screen space
	 */
	@Override
	@Deprecated
	public Point convertForward(double phi, double lambda) {
		Point pt = forwardCache(phi, lambda);
		// Copies, because the cached point is shared and must not be scaled in place.
		return new Point(pt.x * scaleX2, pt.y * scaleY2);
	}
	
	@Override
	@Deprecated
	public Point convertForward(double phi, double lambda, Point dest) {
		if (dest == null) {
			dest = new Point();
		}
		// Bypasses the cache and writes straight into dest, so the caller's point is not shared
		// with the cache.
		ensureProjection();
		forwardInto(phi, lambda, dest);
		dest.x *= scaleX2;
		dest.y *= scaleY2;
		return dest;
	}
	
	@Override
	@Deprecated
	public double convertRotationAngleForward(double phi, double lambda, double angle) {
		return -angle;
	}
	
	@Override
	@Deprecated
	public double convertXInverse(double x, double y) {
		final Point pt = inverseCoords(x, y);
		return pt.x;
	}
	
	@Override
	@Deprecated
	public double convertYInverse(double x, double y) {
		final Point pt = inverseCoords(x, y);
		return pt.y;
	}
	
	@Override
	@Deprecated
	public Point convertInverse(double x, double y) {
		CachedPoint cachedPoint = inverseCoords(x, y);
		// Copies the cached point so that callers cannot change the cache entry.
		return new Point(cachedPoint);
	}
	
	@Override
	@Deprecated
	public Point convertInverse(double x, double y, Point dest) {
		if (dest == null) {
			dest = new Point();
		}
		ensureProjection();
		// Divides into projection pixels first, as inverseCoords does, but without touching the
		// cache.
		inverseInto(x/scaleX2, y/scaleY2, dest);
		return dest;
	}
	
	private CachedPoint inverseCoords(double x, double y) {
		// Converts local units into projection pixels, so the cache key is the pixel position and
		// not the local one.
		return inverseCache(x / scaleX2, y / scaleY2);
	}
	
	@Override
	@Deprecated
	public double convertRotationAngleInverse(double x, double y, double angle) {
		return -angle;
	}
	
	@Override
	@Deprecated
	public boolean projectionContains(double latitude, double longitude){
		final Point pt = forwardCache(latitude, longitude);
		// Compares projection pixels, which are not yet scaled by scaleX2, against the projection
		// size. This tells whether the point falls inside the rendered raster.
		if(pt.x >= 0 && pt.x < this.projection.getWidth() && pt.y >= 0 && pt.y < this.projection.getHeight()){
			return true;
		}
		return false;
	}
	
	@Override
	@Deprecated
	public float[] createTrajectory(double latitude1, double longitude1, double latitude2, double longitude2, int vertices) {
		return Utilities.createTrajectoryGIS(latitude1, longitude1, latitude2, longitude2, vertices);
	}

	@Override
	public double getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
		return Utilities.getDistanceGIS(latitude1, longitude1, latitude2, longitude2);
	}

	@Override
	public double getDistance(GISPoint point1, GISPoint point2) {
		return Utilities.getDistanceGIS(point1.getLatitude(), point1.getLongitude(), 
			point2.getLatitude(), point2.getLongitude());
	}
	
	@Override
	public double getDistanceByRoute(double latitude1, double longitude1, double latitude2, double longitude2) {
		return getRouteProvider().getDistance(latitude1, longitude1, latitude2, longitude2);
	}

	@Override
	public double getDistanceByRoute(GISPoint point1, GISPoint point2) {
		return getRouteProvider().getDistance(
				point1.getLatitude(), point1.getLongitude(), 
				point2.getLatitude(), point2.getLongitude());
	}

	/**
	 * Layers for this shape map, list of layers unmodifiable at runtime.
	 * @return list of layers
	 */
	public Layer[] getLayers(){
		// Loads layers on first access so that each Layer's area lookups have a shapeLayer.
		ensureLayersLoaded();
		return this.layers;
	}
	
	/**
	 * Request redraw for map
	 * @deprecated
	 */
	@Deprecated
	public void requestRedraw() {
		// Only marks the projection dirty; the redraw happens on the next draw or conversion.
		invalidateProjection();
	}
	
	
	/** Layer of shape map */
	public static class Layer implements Serializable {
		
		/**
		 * Only the file names, colors, visibility and per-area color overrides are serialized. The
		 * OpenMap layer and owner are transient and are rebuilt by loadLayers on the owning map.
		 */
		private static final long serialVersionUID = -7736077865162188752L;
		
		/** name of shape file */
		private final String shapeFileName;
		/** name of index file */
		private final String dbfFileName;
		/** color of line */
		private final Color lineColor;
		/** color of region */
		private final Color fillColor;
		/** name index */
	    private final int nameIndex;
	    
	    /** shape layer */
	    private transient PoliticalAreaLayer shapeLayer;
	    
	    /**
	     * Set by loadLayers and used there to refuse a second map. It is transient, so it resets
	     * to null after deserialization.
	     */
	    private transient ShapeGISMap owner;
	    
	    private boolean visible;
	    
	    /**
	     * Per-area line color overrides, keyed by area id in the shape file. The whole map is sent
	     * to SVG when the size changes.
	     */
	    private Map<Integer, Color> lineColors;
		private Map<Integer, Color> fillColors;

		/**
		 * Ids whose overrides changed since the last collectSVGAttributes, which sends only these
		 * and then clears the set. It is transient and recreated in readObject, so it is never
		 * null.
		 */
		private transient Set<Integer> changedKeys;
	    
	    public Layer(String shapeFileName, String dbfFileName, Color lineColor, Color fillColor, int nameIndex, boolean visible){
	       this.shapeFileName = shapeFileName;
	       this.dbfFileName = dbfFileName;
	       this.lineColor = lineColor;
	       this.fillColor = fillColor;
	       this.nameIndex = nameIndex;
	       this.visible = visible;
			this.lineColors = new HashMap<>();
			this.fillColors = new HashMap<>();
			initChangedKeys();
	    }

		private void initChangedKeys() {
			changedKeys = new HashSet<>();
		}

		private void readObject(java.io.ObjectInputStream in)
				throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			// Deserialization does not run field initializers or the constructor, so the set of
			// changed keys must be rebuilt here.
			initChangedKeys();
		}

		/**
		 * Get all political areas of the layer.
		 * @return collection of political area
		 * @deprecated
		 */
		@Deprecated
	    public Collection<PoliticalArea> getPoliticalAreas(){
	    	// Requires the layer to have been loaded by its map; otherwise shapeLayer is null.
	    	return shapeLayer.getPoliticalAreaHandler().getAllAreas();
	    }
	    
		/**
		 * Find political area by name
		 * @param name Name of the political area
		 * @return political area
		 * @deprecated
		 */
		@Deprecated
	    public PoliticalArea findPoliticalArea(String name){
	    	return shapeLayer.getPoliticalAreaHandler().findPoliticalArea(name);
	    }
	    
		/**
		 * Find political area by x, y
		 * @param x X-coordinate
		 * @param y Y-coordinate
		 * @return political area
		 */
		@Deprecated
	    public PoliticalArea[] findPoliticalAreas(double x, double y){
	    	// x and y are taken in the coordinates of the projection last given to this layer by
	    	// renderLayers.
	    	return shapeLayer.getPoliticalAreaHandler().getAreasAt(x,y,shapeLayer.getProjection());
	    }
	    
		/**
		 * Find political area by x, y
		 * @param x X-coordinate
		 * @param y Y-coordinate
		 * @return political area
		 */
		@Deprecated
	    public PoliticalArea findPoliticalArea(double x, double y){
	    	return shapeLayer.getPoliticalAreaHandler().getAreaAt(x,y,shapeLayer.getProjection());
	    }
	    
		/**
		 * Find OMGraphic object by x,y
		 * @param x X-coordinate
		 * @param y Y-coordinate
		 * @return the OMGraphic
		 * @deprecated
		 */
		@Deprecated
	    public OMGraphicList getObjects(double x, double y){
	    	// Throws UnsupportedOperationException with LAYER_NOT_LOADED until the owning map has
	    	// loaded its layers.
	    	ensureShapeLayer();
			PoliticalAreaHandler handler = shapeLayer.getPoliticalAreaHandler();
	    	if(handler != null){
	    		// Queries a thin band around the point, from y minus locEps to y plus the second
	    		// margin below, using the layer's last projection.
	    		final double locEps = 0.0005000000237487257;
	    		return handler.getGraphics(x,y-locEps,x,y+0.0005099999834783375,shapeLayer.getProjection());
	    	}
	    	return new OMGraphicList();
	    }
	    
		/**
		 * Get OMGraphic objects by name
		 * @param name - Name to search
		 * @return the OMGraphic objects
		 * @deprecated
		 */
		@Deprecated
	    public OMGraphicList getObjects(String name){
	    	ensureShapeLayer();
			PoliticalAreaHandler handler = shapeLayer.getPoliticalAreaHandler();
	    	OMGraphicList result = new OMGraphicList();
	    	if(handler != null){
	    		OMGraphicList g = handler.getGraphics();
	    		int cnt, i;
	    		if(g != null){
	    			// Area names are looked up by a 1-based index, while the graphic list is
	    			// 0-based, hence getOMGraphicAt(i-1). Matching ignores case, and a matching
	    			// OMGraphicList is flattened by one level into the result.
	    			for(i=1;i<=g.size();i++){
	    				String nm = handler.getName(i);
	    				if(nm == null) continue;
	    				if(nm.equalsIgnoreCase(name)){
	    					OMGraphic go = g.getOMGraphicAt(i-1);
	    					if(go instanceof OMGraphicList){
	    						OMGraphicList glist = (OMGraphicList)go;
	    						for(cnt=0;cnt<glist.size();cnt++){
	    							result.add(glist.getOMGraphicAt(cnt));
	    						}
	    					}else{
	    						result.add(go);
	    					}
	    				}
	    			}
	    		}
	    	}
	    	return result;
	    }
	    
	    /**
	     * Get layer shape object
	     * @return  the layer object
	     * @deprecated
	     */
	    @Deprecated
	    public AreaShapeLayer getLayerObject(){
	    	ensureShapeLayer();
	    	return shapeLayer;
	    }
	    
	    private void ensureShapeLayer() {
	    	if(shapeLayer == null) {
	    		throw new UnsupportedOperationException(Messages.LAYER_NOT_LOADED);
	    	}
		}

		public boolean isVisible() {
	    	return visible;
	    }
	    
	    public void setVisible(boolean visible) {
	    	this.visible = visible;
	    }
	    
	    /**
	     * Changes line colors for political areas specified by {@code areaIds}.
	     * @param areaIds  ids of political areas, in the corresponding shape file, to change the line color for.
	     * @param color  the new line color; null will make it transparent.
	     */
		public void setLineColor(List<Integer> areaIds, Color color) {
			// Records both the color and the id, so the next SVG update sends this override; a
			// repeated id keeps only the last color.
			areaIds.forEach(it -> {
				lineColors.put(it, color);
				changedKeys.add(it);
			});
		}

	    /**
		 * Changes fill colors for political areas specified by {@code areaIds}.
		 * @param areaIds  ids of political areas, in the corresponding shape file, to change the fill color for.
		 * @param color - the new fill color; null will make it transparent.
		 */
		public void setFillColor(List<Integer> areaIds, Color color) {
			areaIds.forEach(it -> {
				fillColors.put(it, color);
				changedKeys.add(it);
			});
		}
	}

	/**
	 * Cleanup shapefiles caches (to release lock on file).
	 */
	public void destroy() {
		// Closing each spatial index releases its shapefile. Layers never loaded have no
		// shapeLayer and are skipped.
		for(Layer layer : layers){
			AreaShapeLayer sl = layer.shapeLayer;
			if(sl != null) {
				SpatialIndex spatialIndex = sl.getSpatialIndex();
				if (spatialIndex != null){
					spatialIndex.close(true);
				}
			}
		}
		
		// Null when tiles are off, so there is nothing to release.
		TileImageProvider imageProvider = getTileImageProvider();
		if(imageProvider != null) {
			imageProvider.destroy();
		}
	}
	
	/** Init OpenMap environment (just in case) */
	private static void initEnvironment() {
		// Initializes the OpenMap environment only when it has no properties yet, so repeated
		// construction does not initialize it again.
		Properties props = Environment.getProperties();
		if (props == null) {
			Environment.init();
		}
	}
	
	/**
	 * A Point that also remembers the inputs it was computed from. forwardCache and inverseCache
	 * each hold one of these as a single-entry cache.
	 */
	private static class CachedPoint extends Point {
		
		private static final long serialVersionUID = 5617126723210331856L;
		private final double inputX;
		private final double inputY;
		
		private CachedPoint(double inputX, double inputY) {
			this.inputX = inputX;
			this.inputY = inputY;
		}

		private boolean matchesInput(double x ,double y){
			// Exact double equality. A NaN input never matches, which is why resetCaches uses NaN
			// for the forward entry.
			return this.inputX == x && this.inputY == y;
		}

	}
	
	
	/**
	 * Reads the volatile entry once, so a concurrent resetCaches cannot swap it between the check
	 * and the return. On a miss it projects into a fresh entry and publishes it. The result is in
	 * projection pixels, not local units.
	 */
	private CachedPoint forwardCache(double x, double y) {
		CachedPoint cachedPoint = this.forwardCacheEntry;
		if (!cachedPoint.matchesInput(x, y)) {
			ensureProjection();
			final CachedPoint pt2 = cachedPoint = new CachedPoint(x, y);
			forwardInto(x, y, pt2);
			this.forwardCacheEntry = pt2;
		}
		return cachedPoint;
	}
	
	/**
	 * Same single-entry scheme for inverse conversions. The key is projection pixels, and the
	 * value holds latitude in x and longitude in y.
	 */
	private CachedPoint inverseCache(double x, double y) {
		CachedPoint cachedPoint = this.inverseCacheEntry;
		if(!cachedPoint.matchesInput(x, y)) {
			ensureProjection();
			final CachedPoint pt = cachedPoint = new CachedPoint(x, y);
			inverseInto(x, y, pt);
			this.inverseCacheEntry = pt;
		}
		return cachedPoint;
	}
	
	private static double clampToPoles(double lat) {
		// Limits latitude to [-90, 90]; for example, 95 becomes 90.
		return Math.max(-90, Math.min(90, lat));
	}
	
	/** Maximum (absolute) latitude for the current projection. */
	private static int maxLatitude = 90;
	
	/**
	 * Returns false when the requested pixel area is at or above the remembered limit, or when
	 * rendering runs out of memory. Returns true after rendering, or when nothing needed
	 * rendering.
	 */
	private boolean updateProjection(int screenWidth, int screenHeight) {
		// Sizes within one pixel count as the same. For example, a 400x300 projection serves a
		// 401x300 request, while 402x300 forces a new projection.
		boolean sameScale = projectionDirty == false && projection != null && Math.abs(projection.getWidth() - screenWidth) <= 1 && Math.abs(projection.getHeight() - screenHeight) <= 1;
		boolean tilesChanged = tilesLoadedFlag.get();
		// Work is needed for a new size or a dirty projection, for changed markup, or for newly
		// arrived tiles while tiles are shown.
		if (!sameScale || markupChanged || (showTiles && tilesChanged)) {
			ensureLayersLoaded();
	        // Multiplying as long prevents int overflow for large width-by-height requests.
	        if (screenWidth * (long) screenHeight < maxPixelCount) {
	        	// use optimization for many OpenMap objects:
		        // put everything in the same image first to avoid synchronization conflicts internally
				try {
					// With an unchanged projection, only the parts that changed are rendered
					// again: tiles, the raster of layers and markup, or both.
					if (sameScale) {
						if(tilesChanged)
							renderTiles(projection, screenWidth, screenHeight);
						if (markupChanged)
							renderRasterImage(projection, screenWidth, screenHeight);
					} else {
						// Renders into the new projection before assigning it, so an
						// OutOfMemoryError leaves the previous projection, images and caches in
						// use.
						Projection proj = createProjection(screenWidth, screenHeight);
						
						renderTiles(proj, screenWidth, screenHeight);
						renderRasterImage(proj, screenWidth, screenHeight);
						projection = proj;
						projectionDirty = false;
						resetCaches();
					}
					
					notifyImageChanged();
	        		return true;
		        } catch (OutOfMemoryError e) {
		        	// remember largest failed pixel count
		        	maxPixelCount = Math.min(maxPixelCount, screenWidth * (long) screenHeight);
		            return false;
		        }
	        } else {
	        	return false;
			}
		}
		return true;
	}

	private void renderRasterImage(Projection proj, int screenWidth, int screenHeight) {
		// Transparent image, so the tile image drawn beneath stays visible where no layer or
		// markup paints.
		BufferedImage image = EngineUtilities.createImage(screenWidth, screenHeight, true);
		Graphics2D g = image.createGraphics();
		try {
			renderLayers(proj, g);
			renderMarkup(proj, g, true);
		} finally {
			g.dispose();
		}

		this.projectedImage = image;
	}

	private Projection createProjection(int screenWidth, int screenHeight) {
		// Multiplying by width / screenWidth keeps the same geographic extent when the raster is
		// smaller than the local size. For example, width 500 drawn into 250 pixels doubles the
		// projection scale.
		double worldScreenScale = 1 / mapScale;
		double screenScaleX = width / screenWidth;
		double projectionScale = worldScreenScale * screenScaleX;
		return makeProjection(centerLatitude, centerLongitude, projectionScale, screenWidth, screenHeight);
	}
	
	@MireMexInternalAPI
	public static Projection makeProjection(double lat, double lon, double scale, int screenWidth, int screenHeight) {
		// The scale is narrowed to float, as the OpenMap factory requires.
		return projectionFactory.makeProjection(Mercator.class, 
				new LatLonPoint.Double(lat, lon), 
				(float) scale, 
				screenWidth, 
				screenHeight);
	}
	
	private void renderTiles(Projection projection, int screenWidth, int screenHeight) {
		if(!showTiles) return;
		// Cleared before rendering, so any tile that arrives during this render sets it again.
		redrawPendingFlag.set(false);
		BufferedImage img = EngineUtilities.createImage(screenWidth, screenHeight, true);
		// The tile layer gets its own clone, so it does not share the projection object with the
		// map or other layers.
		tileLayer.setProjection(projection.makeClone());
		OMGraphicList omGraphics = tileLayer.prepare();
		tileLayer.setList(omGraphics);
		
		Graphics2D g = img.createGraphics();
		try {
			omGraphics.render(g);
		} finally {
			g.dispose();
		}
		
		this.tileLayerImage = img;
		// tilesLoadedFlag is cleared only if no tile arrived during the render; otherwise it stays
		// set, so the next update draws the late tiles.
		if(!redrawPendingFlag.get())
			tilesLoadedFlag.set(false);
	}
	
	private void renderMarkup(Projection proj, Graphics2D g, boolean fullUpdate) {
		// Locks the markup list, so add and remove by the list's own rules cannot change it
		// mid-render. The flag is cleared only after a render that used the current list.
		synchronized (markupGraphics) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (fullUpdate) {
				// Regenerates every markup graphic for the new projection. fullUpdate=false would
				// redraw graphics with their earlier geometry.
				markupGraphics.generate(proj.makeClone());
			}
			markupGraphics.render(g);
			markupChanged = false;
		}
	}
	
	private void renderLayers(Projection proj, Graphics2D g) {
		for(Layer layer : layers){
			// Hidden layers are skipped. This is why setLayerVisibility sets markupChanged: the
			// layers live in the same raster as the markup.
			if(layer.visible) {
				final PoliticalAreaLayer sl = layer.shapeLayer;
				sl.setProjection(proj.makeClone());
				OMGraphicList omGraphics = sl.prepare();
				sl.setList(omGraphics);
				omGraphics.render(g);
			}
		}
	}
	
	/**
	 * Synchronized so that two callers do not rebuild at once. The rebuild keeps the last raster
	 * size, because width / scaleX2 is the last image width.
	 */
	private synchronized void ensureProjection() {
		if (projectionDirty) {
			if(!updateProjection((int)(this.width/scaleX2), (int)(this.height/scaleY2))) {
				// Failure here means that even the last raster size could not be rendered under
				// the pixel limit or in memory.
				throw new RuntimeException("Internal error when trying to create projection");
			}
		}
	}
	
	private void invalidateProjection(){
		// Only flags the rebuild; the work is deferred to the next draw or conversion. Caches are
		// cleared at once so that no stale conversion is returned meanwhile.
		projectionDirty = true;
		resetCaches();
	}

    /**
     * Not serialized. restoreOwner sets it after deserialization and builds the tile layer at that
     * point.
     */
    @MireMexCustomSerialization
    private transient Presentable presentable;

	@Override
	public Presentable getPresentable() {
		return presentable;
	}
	
    @Deprecated
    @MireMexInternalCodegenAPI
    @Override
    public void restoreOwner(Object presentable) {
        // Any other owner type goes to the superclass; only a Presentable also triggers creation
        // of the tile layer.
        if (presentable instanceof Presentable) {
            this.presentable = (Presentable) presentable;
            // the tile layer of a deserialized map needs the owner, so it is built here
            if (tileLayer == null) {
                initTileLayer();
            }
        } else {
            super.restoreOwner(presentable);
        }
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
		// Markup graphics are transient, so their top-level GISMarkupElements follow the default
		// fields, ending with a null that readObject uses as the terminator.
		out.defaultWriteObject();

		for (Iterator<OMGraphic> iter = markupGraphics.iterator(); iter.hasNext();) {
			OMGraphic omGraphics = iter.next();
			GISMarkupElement element = GISMarkupElement.getFromOMGraphic(omGraphics);
			if (element != null) {
				out.writeObject(element);
			}
		}
		out.writeObject(null);
	}
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Transient fields come back as defaults: maxPixelCount 0, null caches and a null markup
		// list. They are restored below before any call to add.
		in.defaultReadObject();
		
		initSearch();

		// initial projection for inverse conversions
		projection = createProjection((int)width, (int)height);
		// The projection assigned above exists only so that add() can generate graphics; the dirty
		// flag makes the first draw or conversion rebuild and render properly.
		projectionDirty = true;
		
		markupGraphics = new OMGraphicList();
		Object obj;		
		// Reads until the null written by writeObject; add() places each element on the new list
		// and marks the markup as changed.
		while ((obj = in.readObject()) instanceof GISMarkupElement) {
			GISMarkupElement el = (GISMarkupElement) obj;
			add(el);
		}
	}

    private transient NominatimSearch nominatimSearch;
	private double[] searchBounds;
	/**
	 * Also given to NominatimSearch in initSearch and to the route provider in the constructor.
	 */
	private int precisionInMeters;
	private final IGISRouteProvider routeProvider;
	private boolean showTiles;
	private TileURLProviderType tileURLProviderType;
	private String[] customTileUrls;
	private ITileURLProvider tileURLProvider;
	/**
	 * Raster of web map tiles drawn under projectedImage in draw; it is replaced whole by
	 * renderTiles.
	 */
	private transient BufferedImage tileLayerImage;
	
	private void initSearch() {
		// Resets the out-of-memory pixel limit, which must be positive for any rendering to start.
		maxPixelCount = Long.MAX_VALUE;
		resetCaches();
		nominatimSearch = new NominatimSearch(this, basePath);
		nominatimSearch.setPrecisionInMeters(precisionInMeters);
	}
	
    private void resetCaches() { // reset the cache so that it doesn't hold spurious cached values
    	// NaN never equals anything, so the next forward lookup always recomputes. The inverse
    	// entry uses Integer.MIN_VALUE inputs, so an ordinary pixel lookup also misses.
    	forwardCacheEntry = new CachedPoint(Double.NaN, Double.NaN);
		inverseCacheEntry = new CachedPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	/** Search pattern (filter) for shape files */
	private static final String SHAPE_FILE_EXTENSION = ".shp";

	/** Extension for spatial index for the shape files */
	private static final String SPATIAL_INDEX_EXTENSION = ".ssx";
	
	/**
	 * The leading slash is stripped by the constructor, and every resource path is resolved
	 * against it.
	 */
	private final String basePath;
	
	public List<GISNode> search(String pattern, boolean toRegions, boolean isNamePattern) {
		// Name patterns are limited to the current search bounds (bounds 0 to 3 come from the
		// constructor or setSearchBounds); other patterns use the unbounded search overload.
		if(isNamePattern) {
			double[] bounds = getSearchBounds();
			return nominatimSearch.search(pattern, toRegions, bounds[0], bounds[1], bounds[2], bounds[3]);
		} else {
			return nominatimSearch.search(pattern, toRegions);
		}
	}
	
	public List<GISPoint> search(String namePattern) {
		double[] bounds = getSearchBounds();
		return nominatimSearch.search(namePattern, bounds[0], bounds[1], bounds[2], bounds[3], false);
	}
	
	public List<GISRegion> searchRegion(String namePattern) {
		double[] bounds = getSearchBounds();
		return nominatimSearch.searchRegion(namePattern, bounds[0], bounds[1], bounds[2], bounds[3], false);
	}
	
	public List<GISMultiRegion> searchMultiRegion(String namePattern) {
		double[] bounds = getSearchBounds();
		return nominatimSearch.searchMultiRegion(namePattern, bounds[0], bounds[1], bounds[2], bounds[3], false);
	}
	
	@Override
	public GISPoint searchFirst(String namePattern) {
		double[] bounds = getSearchBounds();
		// The trailing true is passed only by the searchFirst methods. Each returns the first
		// match, or null for an empty list.
		List<GISPoint> points = nominatimSearch.search(namePattern, bounds[0], bounds[1], bounds[2], bounds[3], true);
		return points.size() > 0 ? points.get(0) : null;
	}
	
	public GISRegion searchFirstRegion(String namePattern) {
		double[] bounds = getSearchBounds();
		List<GISRegion> points = nominatimSearch.searchRegion(namePattern, bounds[0], bounds[1], bounds[2], bounds[3], true);
		return points.size() > 0 ? points.get(0) : null;
	}
	
	public GISMultiRegion searchFirstMultiRegion(String namePattern) {
		double[] bounds = getSearchBounds();
		List<GISMultiRegion> points = nominatimSearch.searchMultiRegion(namePattern, bounds[0], bounds[1], bounds[2], bounds[3], true);
		return points.size() > 0 ? points.get(0) : null;
	}
	
	private double[] getSearchBounds() {
		return searchBounds;
	}
	public boolean isLayerVisible(String shapefileName) {
		// Matches on the exact shape file name as it was given to the Layer, not the resolved
		// path. Returns false when no layer matches.
		for(Layer l : layers) {
			if(l.shapeFileName.equals(shapefileName)) {
				return l.isVisible();
			}
		}
		return false;
	}
	public void setLayerVisibility(String shapefileName, boolean isVisible) {
		for(Layer l : layers) {
			if(l.shapeFileName.equals(shapefileName)) {
				// Only a real change marks the raster for re-render and flags LAYERS_CHANGED for
				// SVG. The first matching layer ends the search.
				if(l.isVisible() != isVisible) {
					l.setVisible(isVisible);
					this.markupChanged = true;
					markDirty(DefaultStyles.LAYERS_CHANGED);
				}
				return;
			}
		}
	}

	private void cancelTileLoading() {
		TileImageProvider imageProvider = getTileImageProvider();
		if(imageProvider != null)
			imageProvider.cancelLoading();
	}
	
	private TileImageProvider getTileImageProvider() {
		// Returns null when tiles are hidden or when the tile layer's factory is not a
		// TileFactory.
		if(!showTiles) return null;
		
		TileImageProvider imageProvider = null;
		if(tileLayer.getTileFactory() instanceof TileFactory) {
			imageProvider = ((TileFactory)tileLayer.getTileFactory()).getTileImageProvider();
		}
		return imageProvider;
	}
	
	@Override
	public IGISRouteProvider getRouteProvider() {
		return this.routeProvider;
	}
	
	public GISRoute getRoute(GISPoint point1, GISPoint point2, boolean oneWay) {
		// Throws if the map was created with a null route provider, since getRouteProvider returns
		// the stored value as is.
		return getRouteProvider().getRoute(this, point1, point2, oneWay);
	}
	
	public GISRoute getRoute(double latitude1, double longitude1, double latitude2, double longitude2, boolean oneWay) {
		return getRouteProvider().getRoute(this, latitude1, longitude1, latitude2, longitude2, oneWay);
	}
	
	
	@Override
	public GISRoute getRoute(GISPoint point1, GISPoint point2) {
		return getRoute(point1, point2, false);
	}

	@Override
	public GISRoute getRoute(double latitude1, double longitude1, double latitude2, double longitude2) {
		return getRoute(latitude1, longitude1, latitude2, longitude2, false);
	}
	
	@MireMexInternalAPI
	@Deprecated
	public void addImageChangedListener(ImageChangedListener listener) {
		imageChangedListeners.addSynchronized(listener);
	}

	@MireMexInternalAPI
	@Deprecated
	public void removeImageChangedListener(ImageChangedListener listener) {
		imageChangedListeners.removeSynchronized(listener);
	}
	
	@Deprecated
	private void notifyImageChanged() {
		// Called after each successful render in updateProjection.
		for (ImageChangedListener listener : imageChangedListeners) {
			listener.imageChanged();
		}
	}
	
	/**
	 * Listeners notified whenever updateProjection renders new images.
	 */
	@Deprecated
	SynchronizedList<ImageChangedListener> imageChangedListeners = new SynchronizedList<>();

	@Override
	public double getMPP() {
		// Derived only from mapScale and the display's pixels per meter; for a fixed display,
		// doubling mapScale halves the result.
		return 1 / mapScale / GISGeneralizationUtils.getDisplayPPM() / 2.0;
	}
	
	/**
	 * Top-level markup graphics, possibly nested OMLists. The field is transient and recreated by
	 * readObject, because initializers do not run on deserialization.
	 */
	private transient OMGraphicList markupGraphics = new OMGraphicList();
	/**
	 * True when the raster must be rendered again because markup or layer visibility changed. It
	 * is cleared in renderMarkup.
	 */
	private boolean markupChanged = true;
	
	@MireMexInternalAPI
	public void onMarkupChanged() {
		if(!markupChanged) {
			this.markupChanged = true;
		}
	}
	
	public void add(GISMarkupElement markupElement) {
		OMGraphic graphic = markupElement.getOmGraphic(true);
		// Generated against the current projection so that the graphic has geometry before the
		// next full render regenerates it.
		graphic.generate(projection);
		boolean markupChanged = markupGraphics.add(graphic);
		markupElement.setVisible(true);
		if (markupChanged) {
			onMarkupChanged();
		}
	}
	
	public void remove(GISMarkupElement markupElement) {
		// The element loses its owner only when its graphic was actually on the list.
		boolean markupChanged = markupGraphics.remove(markupElement.getOmGraphic(false));
		if (markupChanged) {
			markupElement.discardOwner();
			onMarkupChanged();
		}
	}
	
	public void add(GISMultiRegion markupElement) {
		boolean markupChanged = false;
		for(GISRegion el : markupElement) {
			OMGraphic graphic = el.getOmGraphic(true);
			graphic.generate(projection);
			// The |= keeps the flag set if any region was added. All regions are marked visible
			// together after the loop.
			markupChanged |= markupGraphics.add(graphic);
		}
		markupElement.setVisible(true);
		
		if (markupChanged) {
			onMarkupChanged();
		}
	}
	
	public void remove(GISMultiRegion markupElement) {
		boolean markupChanged = false;
		for(GISRegion el : markupElement) {
			markupChanged |= markupGraphics.remove(el.getOmGraphic(false));
		}
		if (markupChanged) {
			onMarkupChanged();
		}
	}
	
	public double toLengthUnits(double value, LengthUnits lengthUnit) {
		// Values are in meters, so this converts meters into the given unit and fromLengthUnits
		// goes the other way.
		return LengthUnits.METER.convertTo(value, lengthUnit);
	}
	
	public double fromLengthUnits(double value, LengthUnits lengthUnit) {
		return lengthUnit.convertTo(value, LengthUnits.METER);
	}
	
	public void setSearchBounds(double minX, double minY, double maxX, double maxY) {
		// Writes into the existing four-element array in place; searches read indices 0 to 3 in
		// this order.
		this.searchBounds[0] = minX;
		this.searchBounds[1] = minY;
		this.searchBounds[2] = maxX;
		this.searchBounds[3] = maxY;
	}
	
	public boolean isMouseNavigationEnabled() {
		return mouseNavigationEnabled;
	}
	
	private boolean mouseNavigationEnabled = true;
	
	public void setMouseNavigationEnabled(boolean enabled) {
		// An unchanged value does not mark the view dirty.
		if(enabled == mouseNavigationEnabled) return; 
		mouseNavigationEnabled = enabled;
		markDirty(DefaultStyles.VIEW_CHANGED);
	}
	
    public void fitBounds(double southLatitude, double westLongitude, double northLatitude, double eastLongitude){
        // Mercator y is asinh(tan(latitude)); south and north are the bounds in these units.
        double solt = Math.tan(Math.toRadians(southLatitude));
        double noslt = Math.tan(Math.toRadians(northLatitude));
        
        double south = MoreMath.asinh(solt);
        double north = MoreMath.asinh(noslt);
        
        // Pixels per Mercator unit that fit the latitude span exactly into the map height. s is
        // the matching world-to-screen factor.
        double yScale = this.height / (north - south);
        double s = earthRadiusPixels/yScale; // worldScreenScale
        
        double pixelCentreY = south + (this.height / 2) / yScale;
        
        double e = Math.exp(2*pixelCentreY);
        // (e^(2y)−1)/(2e^y) is sinh(y), so this is the inverse Mercator atan(sinh(y)) at the
        // vertical middle.
        double centreLat = Math.atan((e - 1) / (2 * Math.exp(pixelCentreY)));
        centreLat = Math.toDegrees(centreLat);
        
        double centreLon;
        // A west bound at or past the east bound means the box crosses the antimeridian. For
        // example, west 170 and east -170 become 170 and 190, centered at 180.
        if(westLongitude >= eastLongitude) eastLongitude += 360;
        
        // Bounds equal to four decimals are treated as a zero-width box, and the center is offset
        // by 90 degrees as shown.
        if(Math.round(westLongitude * Math.pow(10, 4)) == Math.round(eastLongitude * Math.pow(10, 4))) {
        	if(eastLongitude > 90) {
        		centreLon = eastLongitude - 90;
        	} else if(eastLongitude < -90) {
        		centreLon = eastLongitude + 90;
        	} else centreLon = eastLongitude;
        } else {
        	centreLon = (eastLongitude + westLongitude)/2;
        }
        if(centreLon > 180) centreLon -=360;
        
        this.setProjectionCenterInternal(centreLat, centreLon, false);
        
        // The inverse of the world-to-screen factor becomes mapScale; setMapScale then clamps it
        // to the limits.
        double zoom = 1/s;
        setMapScale(zoom);
    }
    
    @Override
    protected String getSVGTag() {
    	return "ShapeGISMap";
    }

	@MireMexInternalAPI
	@Override
	public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode requestedDrawMode, boolean isRun, SVGElement svgGroup, SVGElement currentElement) {
		// A null from the base class means the map produced no SVG element, so its markup is
		// skipped too.
		if(super.updateSVGProperties(commands, requestedDrawMode, isRun, svgGroup, currentElement) == null) {
			return null;
		}
		
		// Children are updated only in the draw modes that both the map and the request allow.
		applySVGProperties(markupGraphics, commands, getDrawMode().intersection(requestedDrawMode), isRun);
		return svgGroup;
	}

	private void applySVGProperties(OMGraphicList graphics, List<SVGCommand> commands, ShapeDrawMode requestedDrawMode, boolean isRun) {
		// Recursive like updateStructuralGraphics. Each element is given this map as its SVG
		// group.
		for (Iterator<OMGraphic> iter = graphics.iterator(); iter.hasNext();) {
			final OMGraphic g = iter.next();
			GISMarkupElement el = GISMarkupElement.getFromOMGraphic(g);
			if (el != null) {
				el.updateSVGProperties(commands, requestedDrawMode, isRun, this, null);
			}
			if (g instanceof OMList<?>) {
				applySVGProperties((OMGraphicList) g, commands, requestedDrawMode, isRun);
			}
		}
	}
	
	
	@MireMexInternalAPI
	@Override
	public void resetSVGState() {
		super.resetSVGState();
		resetGraphicsSVGState(markupGraphics);
	}
	
	private void resetGraphicsSVGState(OMGraphicList graphics) {
		for (Iterator<OMGraphic> iter = graphics.iterator(); iter.hasNext();) {
			final OMGraphic g = iter.next();
			GISMarkupElement el = GISMarkupElement.getFromOMGraphic(g);
			if (el != null) {
				el.resetSVGState();
			}
			if (g instanceof OMList<?>) {
				resetGraphicsSVGState((OMGraphicList) g);
			}
		}
	}

	@Override
	public void postSVGShapeSpecificAttributes(List<String> changed, List<String> values, boolean isRun) {
		super.postSVGShapeSpecificAttributes(changed, values, isRun);
		
		DefaultStyles.addAttribute(changed, values, "width", getWidth());
		DefaultStyles.addAttribute(changed, values, "height", getHeight());
		// Marker attribute sent after width and height.
		DefaultStyles.addAttribute(changed, values, "size-completed");
		
		DefaultStyles.addAttribute(changed, values, "background-color", backgroundColor);
		DefaultStyles.addAttribute(changed, values, "border-color", borderColor);
		
		DefaultStyles.addAttribute(changed, values, "show-tiles", Boolean.valueOf(showTiles));
		DefaultStyles.addAttribute(changed, values, "navigation-enabled", Boolean.valueOf(mouseNavigationEnabled));
		
		DefaultStyles.addAttribute(changed, values, "tile-url-provider-type", this.tileURLProviderType);

		// The custom URLs are joined with a space after each; for example, two URLs give "u1 u2 ".
		if(tileURLProviderType == TileURLProviderType.CUSTOM) {
			StringBuilder urls = new StringBuilder();
			for(int i = 0; i < customTileUrls.length; i++) {
				urls.append(customTileUrls[i] + " ");
			}
			DefaultStyles.addAttribute(changed, values, "custom-tile-url", urls.toString());
		}
	}
	
	@Override
	protected void collectSVGAttributes(List<String> changed, List<String> values, boolean isRun) {
		super.collectSVGAttributes(changed, values, isRun);
		// The view is sent as center and zoom level; scaleToZoom turns mapScale into a fractional
		// zoom level.
		if(isDirty(DefaultStyles.VIEW_CHANGED)) {
			DefaultStyles.addAttribute(changed, values, "center-lat", Double.toString(this.centerLatitude));
			DefaultStyles.addAttribute(changed, values, "center-lon", Double.toString(this.centerLongitude));
			DefaultStyles.addAttribute(changed, values, "zoom", Double.toString(scaleToZoom(this.mapScale)));
			DefaultStyles.addAttribute(changed, values, "map-completed");
		}
		
		if (isDirty(DefaultStyles.SHAPEFILES_CHANGED)) {
			for(Layer l : layers) {
				String fileName = SharedUtils.shapeFileNameToSVGFileName(l.shapeFileName);
				DefaultStyles.addAttribute(changed, values, "shapefile", EngineUtilities.resolveResourcePath(presentable, basePath, fileName));
			}
		} 
		
		if(layers.length > 0) {
			if(isDirty(DefaultStyles.LAYERS_CHANGED)) {
				StringBuilder layersVisibility = new StringBuilder();
				for(Layer l : layers) {
					// One space-separated entry per layer of the form visibility|line|fill, in
					// layer order.
					layersVisibility.append((l.visible ? "inherit" : "hidden") + "|" + SVGUtils.svgColor(l.lineColor) + "|" + SVGUtils.svgColor(l.fillColor) + " ");
				}
				DefaultStyles.addAttribute(changed, values, "shapefiles-properties", layersVisibility.toString());
			}
		}
		
		for(int i = 0; i < layers.length; i++) {
			Layer l = layers[i];
			final String fileName = SharedUtils.shapeFileNameToSVGFileName(l.shapeFileName);
			String resolvedFileName = EngineUtilities.resolveResourcePath(presentable, basePath, fileName);
			// A size change sends every per-area override of each layer, and a plain update sends
			// only the changed ids. Both paths clear changedKeys. For example, a fill override on
			// id 7 sends "path|7|fill|color".
			if(isDirty(DefaultStyles.SIZE_CHANGED)) {
				l.lineColors.forEach((it, color) ->{
					DefaultStyles.addAttribute(changed, values, "shape-properties", resolvedFileName + "|" + it + "|" + "stroke" + "|" + SVGUtils.svgColor(color));
				});
				l.fillColors.forEach((it, color) ->{
					DefaultStyles.addAttribute(changed, values, "shape-properties", resolvedFileName + "|" + it + "|" + "fill" + "|" + SVGUtils.svgColor(color));
				});
				l.changedKeys.clear();
			} else {
				if(l.changedKeys.size() > 0) {
					l.changedKeys.forEach(it -> {							
						if(l.lineColors.containsKey(it)) {
							DefaultStyles.addAttribute(changed, values, "shape-properties", resolvedFileName + "|" + it + "|" + "stroke" + "|" + SVGUtils.svgColor(l.lineColors.get(it)));
						}
						if(l.fillColors.containsKey(it)) {
							DefaultStyles.addAttribute(changed, values, "shape-properties", resolvedFileName + "|" + it + "|" + "fill" + "|" + SVGUtils.svgColor(l.fillColors.get(it)));
						}
					});
					l.changedKeys.clear();
				}
			}
		}
		
	}
	
	public void changeViewPosition(double newLatitude, double newLongitude, double zoom) {
		// Assigns the center and scale as given. Unlike the setters, it neither clamps, normalizes
		// nor marks VIEW_CHANGED, so collectSVGAttributes does not report it.
		this.centerLatitude = newLatitude;
		this.centerLongitude = newLongitude;
		this.mapScale = zoomToScale(zoom);
	}
	
	@MireMexInternalAPI
	@Override
	public SVGElement findSVGElement(long id) {
		// The map's own elements are checked first, then the markup tree depth-first; the first
		// match wins.
		SVGElement el = super.findSVGElement(id);
		if(el != null) return el;
		return findGraphicSVGElement(this.markupGraphics, id);
	}
	
	private SVGElement findGraphicSVGElement(OMGraphicList graphics, long id) {
		for (Iterator<OMGraphic> iter = graphics.iterator(); iter.hasNext();) {
			final OMGraphic g = iter.next();
			GISMarkupElement el = GISMarkupElement.getFromOMGraphic(g);
			if (el != null) {
				SVGElement svgEl = el.findSVGElement(id);
				if(svgEl != null) return svgEl;
			}
			if (g instanceof OMList<?>) {
				SVGElement nested = findGraphicSVGElement((OMGraphicList) g, id);
				if(nested != null) return nested;
			}
		}
		return null;
	}

	
	// web map tile logic 
	public static final ITileURLProvider
		CLASSIC = new TileURLProvider(
				"https://a.tile.openstreetmap.org/[zoom]/[x]/[y].png", 
				"https://b.tile.openstreetmap.org/[zoom]/[x]/[y].png", 
				"https://c.tile.openstreetmap.org/[zoom]/[x]/[y].png"),
				
		GERMANSTYLE = new TileURLProvider(
				"https://a.tile.openstreetmap.de/tiles/osmde/[zoom]/[x]/[y].png", 
				"https://b.tile.openstreetmap.de/tiles/osmde/[zoom]/[x]/[y].png", 
				"https://c.tile.openstreetmap.de/tiles/osmde/[zoom]/[x]/[y].png",
				"https://d.tile.openstreetmap.de/tiles/osmde/[zoom]/[x]/[y].png"),
		
		TRANSPORT = new TileURLProvider(
				"http://www.openptmap.org/tiles/[zoom]/[x]/[y].png"),
		
		HUMANITARIAN = new TileURLProvider(
				"https://tile-a.openstreetmap.fr/hot/[zoom]/[x]/[y].png",
				"https://tile-b.openstreetmap.fr/hot/[zoom]/[x]/[y].png",
				"https://tile-c.openstreetmap.fr/hot/[zoom]/[x]/[y].png");

	/**
	 * Shared straight-line provider. The constructor never switches a PlainGISRouteProvider to
	 * throwing on a missing route.
	 */
	public static final AbstractGISRouteProvider STRAIGHT = new PlainGISRouteProvider();
	
	/**
	 * Zoom level to mapScale: zoom 0 is BASE_RESOLUTION, and each level doubles it. For example,
	 * zoom 3 gives 8 × BASE_RESOLUTION.
	 */
	static double zoomToScale(double zoom) {
				return BASE_RESOLUTION * Math.pow(2, zoom);
	}
	
	/**
	 * Inverse of zoomToScale, log2 of the ratio, and fractional in general. For example, 8 ×
	 * BASE_RESOLUTION gives 3.
	 */
	static double scaleToZoom(double scale) {
				return Math.log(scale / BASE_RESOLUTION) / LOG2;
	}
	
	/**
	 * Pixel width of one web map tile; BASE_RESOLUTION fits the full equator into one tile at zoom
	 * 0.
	 */
	private static final int TILE_SIZE = 256;
	/** map scale of the whole world at zoom level 0 */
	private static final double BASE_RESOLUTION = TILE_SIZE / (2 * Math.PI * earthRadiusPixels);
	
	private static final double LOG2 = Math.log(2);
	
	/**
	 * Adds exponent to the IEEE 754 exponent field of BASE_RESOLUTION, giving BASE_RESOLUTION ×
	 * 2^exponent while the result stays a normal double. For example, 3 equals zoomToScale(3).
	 */
	static double exponentToScale(int exponent) {
		final double v = BASE_RESOLUTION;
		return Double.longBitsToDouble(Double.doubleToLongBits(v) + (((long)exponent) << MANTISSA_BITS));
	}
	
	private static final int MANTISSA_BITS = 52;
	
	static int scaleToZoomLevel(double scale) {
		// The biased exponent minus 1022 is one more than floor(log2) of the ratio, and a zero
		// mantissa marks an exact power of two. For example, ratio 1.0 gives 0, ratio 2.0 gives 1
		// and ratio 3.0 gives 2.
		long bits = Double.doubleToLongBits(scale / BASE_RESOLUTION);
		int exponent = ((int) (bits >>> MANTISSA_BITS)) - 1022;
		long mantissa = bits & 0xffffffffffffcL;
		return mantissa == 0 ? exponent-1 : exponent;
	}
	
	@MireMexInternalAPI
	public void dispose() {
		// Releases shapefiles and tile loading first, then the listeners, images, projection, tile
		// layer and search. The map is not meant to be drawn or converted afterwards.
		destroy();
		this.imageChangedListeners.clearSynchronized();
		if(projectedImage != null)
			projectedImage.flush();
		projectedImage = null;
		
		if(tileLayerImage != null)
			tileLayerImage.flush();
		tileLayerImage = null;
		projection = null;
		tileLayer = null;
		nominatimSearch = null;
	}
}
