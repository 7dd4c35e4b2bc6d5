/*
 * Builds the pixels of a text object from a string. The constructor takes font size, colour, style
 * and alignment either from another renderer or from the object's '!0' record. drawText renders
 * each line with AWT and grabs the result, then turns the darkness of each pixel into alpha over
 * the set colour. Both redrawText variants only pick the canvas and the text.
 */
package lanlezo;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * 種別7(文字オブジェクト)の描画補助。
 * '!1' に画像がないとき、または文字列が変わったときに、オブジェクトの文字列から画像を作る。
 * 設定 '<path>!0': s32 文字サイズ(px), s32 文字色(0x00RRGGBB), u8 書体(1:太字 2:斜体), u8 揃え(0:左 1:中央 2:右)
 */
public class TextRenderer {
	SimObject owner;
	int fontSize = 16;
	int color = 0;
	int style = 0;
	int align = 0;

	/**
	 * @param owner
	 *            対象オブジェクト
	 * @param source
	 *            複写元 (nullなら '!0' から設定を読む)
	 */
	TextRenderer(SimObject owner, TextRenderer source) {
		this.owner = owner;
		// A copied renderer takes all four settings from the source and never reads the record.
		if (source != null) {
			this.fontSize = source.fontSize;
			this.color = source.color;
			this.style = source.style;
			this.align = source.align;
			return;
		}
		int index = this.owner.loader.indexOf(new StringBuffer()
				.append(this.owner.getPath()).append("!0").toString());
		// The record is read only when it exists and is non-empty, in the order int, int, byte,
		// byte. Otherwise the defaults of 16 px, black, plain and left stay.
		if (index != -1 && this.owner.loader.sizes[index] > 0) {
			this.owner.loader.setPosition(index, 0);
			this.fontSize = this.owner.loader.readInt(index);
			this.color = this.owner.loader.readInt(index);
			this.style = this.owner.loader.readByte(index);
			this.align = this.owner.loader.readByte(index);
		}
	}

	// オブジェクトの文字列を描き直す
	void redrawText(PixelCanvas canvas) {
		this.drawText(canvas, this.owner.text);
	}

	// 渡された文字列を先頭フレームに描く
	void redrawText(String text) {
		this.drawText(this.owner.behavior.frames[0], text);
	}

	// 表示時の不透明度の係数 (フェード状態はないので常に255)
	int fadeAlpha(PixelCanvas target, double[] matrix, int alpha) {
		return 255;
	}

	void drawText(PixelCanvas canvas, String text) {
		// Clearing first means empty text and every early return below leave the canvas fully
		// transparent.
		canvas.fill(0);
		if (text == null || text.length() == 0) {
			return;
		}
		int w = canvas.width;
		int h = canvas.height;
		Image img;
		Graphics g;
		try {
			img = this.owner.applet.createImage(w, h);
			g = img.getGraphics();
		} catch (Exception e) {
			return;
		}
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.black);
		// Masking with 3 keeps only the bold (1) and italic (2) bits of Font.
		Font font = new Font("Dialog", this.style & 3, this.fontSize);
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics(font);
		// 改行ごとに1行ずつ描く
		int y = metrics.getAscent();
		int start = 0;
		// Using <= lets a trailing newline produce one last empty line. Once no newline remains,
		// end is the length and start passes it, which ends the loop. "a\nb" draws "a", then "b"
		// one line height lower.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int x = 0;
			if (this.align == 1) {
				x = (w - metrics.stringWidth(line)) / 2;
			} else if (this.align == 2) {
				x = w - metrics.stringWidth(line);
			}
			g.drawString(line, x, y);
			y += metrics.getHeight();
			start = end + 1;
		}
		g.dispose();
		int[] pixels = new int[w * h];
		PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		// 黒の濃さを不透明度にして文字色で塗る
		for (int i = 0; i < w * h; i++) {
			// Only the low byte of the grey image is used. White (0xFF) gives alpha 0, black gives
			// alpha 255, and anti-aliased greys give partial alpha.
			canvas.pixels[i] = (255 - (pixels[i] & 0xff)) << 24
					| (this.color & 0xffffff);
		}
		// 描き直した画像にも効果を適用
		if (this.owner.loader.versionMinor >= 300) {
			int index = this.owner.loader.indexOf(new StringBuffer()
					.append(this.owner.getPath()).append("!Effect").toString());
			if (index != -1) {
				new ImageEffects(this.owner, index).render(this.owner, canvas);
			}
		}
	}
}
