/*
 * Builds a pixel canvas for a SimObject: either the object drawn at its scaled size or a flat
 * colour block. The drawn version can be recoloured or blended over a tint, and then the canvas is
 * faded row by row towards its top and bottom edges. The constructor reads the settings once from
 * the owner's loader record, named by its path plus "!0". buildShadedImage can then run with
 * different scale factors, and it briefly changes the owner's position, angle and kind while
 * drawing.
 */
package lanlezo;

class ShadedImageBuilder {
	SimObject owner;
	int mode;
	int shape;
	int colorRgb;
	int tintRgb;
	boolean recolour;
	boolean tinted;
	int strength;

	ShadedImageBuilder(SimObject owner) {
		this.owner = owner;
		// Fields are read one after another from position 0 of that record, so the read order must
		// match its layout: two bytes, two little-endian ints, a two-byte strength and two
		// booleans.
		int index = this.owner.loader.indexOf(new StringBuffer().append(this.owner.getPath()).append("!0").toString());
		this.owner.loader.setPosition(index, 0);
		this.mode = this.owner.loader.readByte(index);
		this.shape = this.owner.loader.readByte(index);
		// OR-ing with -16777216, which is 0xFF000000, makes both colours fully opaque.
		this.colorRgb = this.owner.loader.readIntLE(index) | -16777216;
		this.tintRgb = this.owner.loader.readIntLE(index) | -16777216;
		// strength is stored as two bytes, low byte first
		this.strength = this.owner.loader.readByte(index) & 0xff;
		// For bytes 44 and 1 this gives 44 | 256 = 300.
		this.strength |= this.owner.loader.readByte(index) << 8;
		this.recolour = this.owner.loader.readBoolean(index);
		this.tinted = this.owner.loader.readBoolean(index);
	}

	PixelCanvas buildShadedImage(double scale) {
		// Canvas size is the owner's size times its own scale times the requested scale, taken as
		// absolute so negative scales still give a positive size, then rounded up. Width 10,
		// scaleX 1.5 and scale 1 give 15.
		double scaledW = Math.abs(this.owner.width * this.owner.scaleX * scale);
		double scaledH = Math.abs(this.owner.height * this.owner.scaleY * scale);
		double ceilW = Math.ceil(scaledW);
		double ceilH = Math.ceil(scaledH);
		int halfW = (int) (ceilW / 2.0);
		int halfH = (int) (ceilH / 2.0);
		// Shape 3 forces an empty result through the zero-width check below.
		if (this.shape == 3)
			ceilW = 0.0;
		PixelCanvas result;
		if (ceilW == 0.0 || ceilH == 0.0) {
			// Degenerate sizes yield a 1x1 canvas at (-1,-1) filled with 0, which is fully
			// transparent.
			result = new PixelCanvas(-1, -1, 1, 1);
			result.fill(0);
			return result;
		}
		// These ratios map the owner's unscaled size onto the canvas size for drawScaled.
		double ratioX = ceilW / this.owner.width;
		double ratioY = ceilH / this.owner.height;
		if (this.mode >= 2) {
			this.owner.applet.CheckFreeObjDataImg();
			result = new PixelCanvas(-halfW, -halfH, (int) ceilW, (int) ceilH);
			double savedPosX = this.owner.posX;
			double savedPosY = this.owner.posY;
			double savedAngle = this.owner.angle;
			double savedScaleX = this.owner.scaleX;
			double savedScaleY = this.owner.scaleY;
			this.owner.kind = 0;
			// Centres the drawing on a canvas whose origin is at minus half its size. For width 7,
			// halfW is 3 and posX becomes (7 - 6) / 2 = 0.5.
			this.owner.posX = (ceilW - 2 * halfW) / 2.0;
			this.owner.posY = (ceilH - 2 * halfH) / 2.0;
			this.owner.angle = 0.0;
			this.owner.drawScaled(this.owner, result, -1.0, ratioX, ratioY, null);
			this.owner.posX = savedPosX;
			this.owner.posY = savedPosY;
			this.owner.angle = savedAngle;
			// Position and angle get their saved values back, while kind is set to 2.
			this.owner.kind = 2;
			if (this.recolour) {
				// keep each pixel's alpha and replace its colour
				int mask = this.colorRgb & 0xffffff;
				for (int k = 0; k < result.width * result.height; k++)
					result.pixels[k] = result.pixels[k] & ~0xffffff | mask;
			}
			if (this.tinted) {
				// blend each pixel over the tint colour by its alpha, result is opaque
				int tintR = this.tintRgb & 0xff;
				int tintG = this.tintRgb >> 8 & 0xff;
				int tintB = this.tintRgb >> 16 & 0xff;
				// Each colour byte becomes tint*(255-a)/255 + pixel*a/255, using the matching byte
				// of tintRgb. At alpha 0 the pixel turns fully into the tint, and at alpha 255 it
				// keeps its own colour.
				for (int k = 0; k < result.width * result.height; k++) {
					int pixel = result.pixels[k];
					int alpha = pixel >> 24 & 0xff;
					int red = pixel >> 16 & 0xff;
					int green = pixel >> 8 & 0xff;
					int blue = pixel & 0xff;
					int inv = 255 - alpha;
					int packed = (tintR * inv + blue * alpha) / 255 | (tintG * inv + green * alpha) / 255 << 8
							| (tintB * inv + red * alpha) / 255 << 16;
					result.pixels[k] = packed | ((255) << (24));
				}
			}
		} else {
			this.owner.applet.CheckFreeObjDataImg();
			result = new PixelCanvas(-halfW, -halfH, (int) ceilW, (int) ceilH);
			// Modes below 2 skip drawing and fill the canvas with the opaque base colour.
			result.fill(this.colorRgb | -16777216);
		}
		int baseAlpha = this.owner.opacity;
		double fade = this.strength / 100.0;
		double fadeStart;
		// A zero strength puts fadeStart beyond any reachable t, so every row keeps full alpha and
		// the division by fade below is never reached.
		if (fade == 0.0) {
			fadeStart = 100.0;
		} else {
			fadeStart = 1.0 - fade;
		}
		// Canvases two pixels tall or less are never faded.
		if (ceilH <= 2.0)
			fadeStart = 100.0;
		// fade the alpha out towards the top and bottom edges
		for (int row = 0; row < ceilH; row++) {
			// t is the row's distance from the centre relative to half the height: 0 in the
			// middle, 1 at row 0. With height 10 and strength 40, fadeStart is 0.6. Row 0 gets t
			// 1.0 and alpha 0, row 1 gets t 0.8 and half the opacity, and row 2 onwards gets the
			// full opacity.
			double t = 2.0 * Math.abs(row - ceilH / 2.0) / ceilH;
			int rowAlpha;
			if (t > 1.0) {
				rowAlpha = 0;
			} else if (t < fadeStart) {
				rowAlpha = baseAlpha;
			} else {
				rowAlpha = (int) (baseAlpha * (1.0 - t) / fade);
			}
			for (int col = 0; col < ceilW; col++) {
				int pixel = result.pixels[row * result.width + col];
				// The row alpha scales each pixel's own alpha instead of replacing it, so a pixel
				// with alpha 128 under a row alpha of 255 stays at 128.
				result.pixels[row * result.width + col] = pixel & 0xffffff
						| rowAlpha * (pixel >> 24 & 0xff) / 255 << 24;
			}
		}
		return result;
	}
}
