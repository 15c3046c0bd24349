// Stand-in for the Baidu map SDK (a renderer): the colours and widths a Graphic is drawn with.
package com.baidu.mapapi.map;

public class Symbol {
	Color color;
	int width;
	int surfaceStatus;
	Stroke stroke;

	public class Color {
		public int alpha;
		public int red;
		public int green;
		public int blue;

		public Color() {
		}

		/** From a packed 0xAARRGGBB value. */
		public Color(int argb) {
			alpha = (argb >>> 24) & 0xff;
			red = (argb >> 16) & 0xff;
			green = (argb >> 8) & 0xff;
			blue = argb & 0xff;
		}
	}

	public static class Stroke {
		public int strokeWidth;
		public Color color;

		public Stroke(int strokeWidth, Color color) {
			this.strokeWidth = strokeWidth;
			this.color = color;
		}
	}

	public void setLineSymbol(Color color, int width) {
		this.color = color;
		this.width = width;
	}

	public void setSurface(Color color, int status, int width, Stroke stroke) {
		this.color = color;
		this.surfaceStatus = status;
		this.width = width;
		this.stroke = stroke;
	}
}
