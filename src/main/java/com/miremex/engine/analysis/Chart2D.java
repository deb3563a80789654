package com.miremex.engine.analysis;

import com.miremex.engine.Presentable;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.util.List;

/**
 * Base class of the charts that show data sets against a horizontal and a vertical scale.
 */
public abstract class Chart2D extends Chart {

	private static final long serialVersionUID = 2460219516395851711L;

	public static final InterpolationType INTERPOLATION_LINEAR = InterpolationType.INTERPOLATION_LINEAR;
	public static final PointStyle POINT_NONE = PointStyle.POINT_NONE;

	/** The data sets: the items of the chart. */
	protected final List<DataSet> dataSets;

	/**
	 * The vertical scale is given by {@code scale}, {@code scaleMin} and {@code scaleMax}; the horizontal one is automatic
	 * until a subclass sets it.
	 */
	@SuppressWarnings("unchecked")
	protected Chart2D(Presentable owner, boolean visible, double x, double y, double width, double height,
			Color fillColor, Color lineColor,
			double paddingTop, double paddingLeft, double paddingBottom, double paddingRight,
			Color titleColor, Color labelsColor, Color ticksColor, double labelSpace, Direction direction,
			ScaleType scale, double scaleMin, double scaleMax,
			GridPosition gridX, GridPosition gridY, Color gridLineColor, Color gridLineColor2,
			List<DataSet> dataSets, List<String> legends) {
		super(owner, visible, x, y, width, height, fillColor, lineColor, paddingTop, paddingLeft, paddingBottom, paddingRight,
				titleColor, labelsColor, ticksColor, labelSpace, direction, dataSets, legends);
		this.dataSets = (List<DataSet>) (List<?>) items;
		settings.scaleType = ScaleType.SCALE_AUTO;
		settings.scaleTypeY = scale;
		settings.scaleMinY = scaleMin;
		settings.scaleMaxY = scaleMax;
		settings.gridPosition = gridX;
		settings.gridPositionY = gridY;
		settings.gridLineColor = gridLineColor;
		settings.gridLineColor2 = gridLineColor2;
	}

	/**
	 * Adds a data set with its legend.
	 */
	public void addDataSet(DataSet data, String legend) {
		dataSets.add(data);
		legends.add(legend);
	}

	@Override
	protected void writeState(List<String> names, List<String> values, boolean forRecord) {
		super.writeState(names, values, forRecord);
		if (isDirty(DefaultStyles.SCALE) || isDirty(DefaultStyles.PROPERTY_SCALE))
			addSpecificAttributes(names, values);
	}

	/**
	 * Writes the points of the data sets, one {@code data} attribute per data set.
	 * @param onlyNew whether only the points not sent yet are written
	 */
	protected void writeDataState(List<String> names, List<String> values, boolean onlyNew) {
		for (int i = 0; i < dataSets.size(); i++)
			DefaultStyles.addAttribute(names, values, "data", i + "#" + dataSets.get(i).getSVGDeltaAndMarkSynced(onlyNew));
	}
}
