// Stand-in for achartengine (a chart renderer): a plain View that keeps its dataset and renderer and
// draws them simply (axes, grid, lines, points or bars in the renderers' colours). The last touch
// picks the nearest point within the renderer's selectable buffer.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	/** One chart type a series ("Line", "Cubic", "Scatter", "Bar"), repeated over the series. */
	private final String[] types;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean touched;
	private float touchX;
	private float touchY;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.types = types;
	}

	/** The dataset the chart shows (test hook). */
	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	public void repaint() {
		postInvalidate();
	}

	/** The point nearest the last touch, if within the selectable buffer; otherwise null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (!touched) {
			return null;
		}
		double[] range = range();
		SeriesSelection best = null;
		double bestDistance = renderer.getSelectableBuffer();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double dx = screenX(series.getX(i), range) - touchX;
				double dy = screenY(series.getY(i), range) - touchY;
				double distance = Math.sqrt(dx * dx + dy * dy);
				if (distance <= bestDistance) {
					bestDistance = distance;
					best = new SeriesSelection(s, series.getX(i), series.getY(i));
				}
			}
		}
		return best;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touched = true;
			touchX = event.getX();
			touchY = event.getY();
		}
		super.onTouchEvent(event);
		return true;
	}

	/** x min, x max, y min, y max: the renderer's bounds, or the data's where unset. */
	private double[] range() {
		double[] r = { renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax() };
		double[] data = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				data[0] = Math.min(data[0], series.getX(i));
				data[1] = Math.max(data[1], series.getX(i));
				data[2] = Math.min(data[2], series.getY(i));
				data[3] = Math.max(data[3], series.getY(i));
			}
		}
		for (int i = 0; i < 4; i++) {
			if (Double.isNaN(r[i])) {
				r[i] = data[i] == Double.MAX_VALUE || data[i] == -Double.MAX_VALUE ? i % 2 : data[i];
			}
		}
		for (int i = 0; i < 4; i += 2) {
			if (r[i + 1] <= r[i]) {
				r[i + 1] = r[i] + 1;
			}
		}
		return r;
	}

	private float screenX(double x, double[] range) {
		int[] m = renderer.getMargins();
		float width = getWidth() - m[1] - m[3];
		return (float) (m[1] + (x - range[0]) / (range[1] - range[0]) * width);
	}

	private float screenY(double y, double[] range) {
		int[] m = renderer.getMargins();
		float height = getHeight() - m[0] - m[2];
		return (float) (getHeight() - m[2] - (y - range[2]) / (range[3] - range[2]) * height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] m = renderer.getMargins();
		int left = m[1];
		int top = m[0];
		int right = getWidth() - m[3];
		int bottom = getHeight() - m[2];
		canvas.drawColor(renderer.getMarginsColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		if (renderer.isShowGrid()) {
			paint.setColor(renderer.getGridColor());
			for (int i = 0; i <= 4; i++) {
				float y = top + (bottom - top) * i / 4f;
				float x = left + (right - left) * i / 4f;
				canvas.drawLine(left, y, right, y, paint);
				canvas.drawLine(x, top, x, bottom, paint);
			}
		}
		if (renderer.isShowAxes()) {
			paint.setColor(renderer.getAxesColor());
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);
		}
		double[] range = range();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
			String type = types == null || types.length == 0 ? "Line" : types[s % types.length];
			paint.setColor(r.getColor());
			paint.setStrokeWidth(r.getLineWidth());
			float lastX = 0;
			float lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = screenX(series.getX(i), range);
				float y = screenY(series.getY(i), range);
				if ("Bar".equals(type)) {
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(x - 8, y, x + 8, bottom, paint);
				} else {
					if (!"Scatter".equals(type) && i > 0) {
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawLine(lastX, lastY, x, y, paint);
					}
					if ("Scatter".equals(type) || r.getPointStyle() == PointStyle.CIRCLE) {
						paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
						canvas.drawCircle(x, y, renderer.getPointSize(), paint);
					}
				}
				lastX = x;
				lastY = y;
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(renderer.getXTitle(), (left + right) / 2f, getHeight() - 2, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(renderer.getYTitle(), left + 4, top + renderer.getLabelsTextSize(), paint);
	}
}
