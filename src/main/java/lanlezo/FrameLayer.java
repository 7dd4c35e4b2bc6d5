/*
 * Holds and draws the per-frame pixel buffers of one SimObject, and the object's kind number
 * decides the behaviour. The constructors pick a helper renderer and size the frame array from the
 * kind. The copy constructor shares the base layer's array for image-like kinds. drawLayer fills
 * the current frame slot on demand, either through loadFrame for stored data or by building an
 * icon, then blits it with an integer-offset fast path or an affine mapping, optionally through a
 * transition effect. loadFrame decodes a loader record, takes colour from an image and alpha from
 * run-length data, and lets frames without data reuse an earlier frame's canvas.
 */
package lanlezo;

import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

public class FrameLayer {
	/**
	 * The object this layer draws; its kind, size, frameIndex, loader and applet are read
	 * throughout.
	 */
	SimObject sprite;
	/**
	 * One canvas slot per frame; null or the applet's FreeImg both mean not yet loaded, and
	 * several slots, or several layers, can hold the same canvas.
	 */
	PixelCanvas[] frames = null;
	Object renderer = null;// 種別ごとの描画補助オブジェクト
	/**
	 * Created on first use by updateAudio for kinds 10 and 11, then kept for later play and stop
	 * calls.
	 */
	AudioClip audioClip = null;
	/**
	 * When set, the next drawLayer rebuilds the generated frame for kinds 6, 7 and 12 and clears
	 * it again.
	 */
	boolean dirty = false;

	/**
	 * When true, a layer copied from this one gets its own copy of frame 0's pixels, shared by
	 * every slot, instead of this layer's frame array.
	 */
	boolean copied = false;

	/**
	 * @param sprite
	 *            対象オブジェクト
	 */
	FrameLayer(SimObject sprite) {
		this.sprite = sprite;
		// Kinds 2 to 5 keep no frames here; kinds 6, 7 and 12 get one slot plus a helper; kinds 8
		// to 11 get one slot per frame name; kinds 1, 13 and 14 get one slot; any other kind
		// leaves frames null.
		switch (this.sprite.kind) {
		case 2:
			this.renderer = new ShadedImageBuilder(this.sprite);
			break;
		case 3:
			this.renderer = new ShapeBrush(this.sprite);
			break;
		case 4:
			this.renderer = new PathRenderer(this.sprite);
			break;
		case 5:
			this.renderer = new FormControl(this.sprite, null);
			break;
		case 6:
			// 画像用Renderer(ScriptRunner)の作成と初期化
			this.frames = new PixelCanvas[1];
			this.frames[0] = null;
			this.renderer = new ScriptRunner(this.sprite);
			break;
		case 7:
			this.frames = new PixelCanvas[1];
			this.frames[0] = null;
			this.renderer = new TextRenderer(this.sprite, null);
			break;
		case 8:
			// 画像用フレーム固有情報の作成と初期化
			this.frames = new PixelCanvas[this.sprite.frameNames.length];
			for (int i = 0; i < this.sprite.frameNames.length; ++i) {
				this.frames[i] = null;
			}
			break;
		case 9:
			this.frames = new PixelCanvas[this.sprite.frameNames.length];
			break;
		case 10:
			this.frames = new PixelCanvas[this.sprite.frameNames.length];
			break;
		case 11:
			this.frames = new PixelCanvas[this.sprite.frameNames.length];
			break;
		case 12:
			this.frames = new PixelCanvas[1];
			this.frames[0] = null;
			this.renderer = new ChartRenderer(this.sprite, null);
			break;
		case 1:
		case 13:
		case 14:
			this.frames = new PixelCanvas[1];
			break;
		}
	}

	/**
	 * レイヤーからの複写用のため、描画データはコピーせず参照する
	 * 
	 * @param sprite
	 *            複写先のオブジェクト
	 * @param base
	 *            複写元オブジェクトのレイヤー
	 */
	FrameLayer(SimObject sprite, FrameLayer base) {
		this.sprite = sprite;
		// Helpers are built from the base layer's helper, while kinds 1, 8 to 11, 13 and 14 take
		// the base's frames array itself, so a frame loaded through either layer appears in both.
		switch (this.sprite.kind) {
		case 2:
			this.renderer = new ShadedImageBuilder(this.sprite);
			break;
		case 3:
			this.renderer = new ShapeBrush(this.sprite);
			break;
		case 4:
			this.renderer = new PathRenderer(this.sprite);
			break;
		case 5:
			this.renderer = new FormControl(this.sprite, (FormControl) base.renderer);
			break;
		case 6:
			// 画像用Renderer(ScriptRunner)の作成と初期化
			this.frames = new PixelCanvas[1];
			this.frames[0] = null;
			this.renderer = new ScriptRunner(this.sprite, (ScriptRunner) base.renderer);
			break;
		case 7:
			this.frames = new PixelCanvas[1];
			this.frames[0] = null;
			this.renderer = new TextRenderer(this.sprite, (TextRenderer) base.renderer);
			break;
		case 8:
			this.frames = base.frames;
			break;
		case 9:
			this.frames = base.frames;
			break;
		case 10:
			this.frames = base.frames;
			this.audioClip = null;
			break;
		case 11:
			this.frames = base.frames;
			this.audioClip = null;
			break;
		case 12:
			this.frames = new PixelCanvas[1];
			this.frames[0] = null;
			this.renderer = new ChartRenderer(this.sprite, (ChartRenderer) base.renderer);
			break;
		case 1:
		case 13:
		case 14:
			this.frames = base.frames;
			break;
		}
		// 複写元がコピーされたオブジェクトなら、先頭フレームの画素を複製し、
		// 全フレームで共有する
		if (base.copied) {
			// Replaces the array taken above; base's frame 0 must already be loaded, since its
			// size and pixels are read. A base with 5 slots yields 5 slots that all reference one
			// new canvas.
			this.copied = true;
			PixelCanvas basePict = base.frames[0];
			this.frames = new PixelCanvas[base.frames.length];
			this.frames[0] = new PixelCanvas(0, 0, basePict.width, basePict.height);
			System.arraycopy(basePict.pixels, 0, this.frames[0].pixels, 0,
					basePict.pixels.length);
			for (int i = 1; i < this.frames.length; ++i) {
				this.frames[i] = this.frames[0];
			}
		}
	}

	/**
	 * Draws the current frame into target within bounds. matrix entries 0 to 5 map target
	 * coordinates into sprite coordinates centred on the sprite, and entries 6 to 11 map back the
	 * other way; alpha scales opacity. Kinds 4 and 5 hand the whole draw to their helper, and
	 * kinds with no case here, such as 2 and 3, draw nothing.
	 */
	void drawLayer(PixelCanvas target, Rectangle bounds, double[] matrix,
			int alpha, PageDialog dialog) {
		int frameIndex = this.sprite.frameIndex;
		if (!bounds.intersects(target.bounds)) {
			return;
		}
		// The part of the target that bounds covers; helpers and the source rectangle below both
		// start from it.
		final Rectangle targetBounds = bounds.intersection(target.bounds);
		switch (this.sprite.kind) {
		case 1:
		case 13:
			// Kinds 1 and 13 load slot 0 from the record stored under key 1.
			this.loadFrame(0, 1, null);
			break;
		case 4: {
			PathRenderer ren = (PathRenderer) this.renderer;
			ren.drawIntoBuffer(target, targetBounds, matrix, alpha, 1.0, 1.0, dialog);
			return;
		}
		case 5: {
			FormControl ren = (FormControl) this.renderer;
			ren.render(target, targetBounds, matrix, alpha, dialog);
			return;
		}
		case 6: {
			// Rebuilt when marked dirty or empty; the script helper's icon is redrawn at the
			// sprite's size when the sizes differ.
			if (this.dirty || this.frames[0] == null
					|| this.frames[0] == this.sprite.applet.FreeImg) {
				this.dirty = false;
				PixelCanvas icon = ((ScriptRunner) this.renderer).buildIcon();
				if (icon.width != this.sprite.width
						|| icon.height != this.sprite.height) {
					// アイコンを素材の大きさに合わせて描き直す
					double scale[] = new double[12];
					PixelCanvas scaled = new PixelCanvas(0, 0, this.sprite.width,
							this.sprite.height);
					for (int i = 0; i < 12; ++i) {
						scale[i] = 0;
					}
					// Only the two diagonal entries are set, as icon-over-sprite ratios with zero
					// offsets: a 64-wide icon on a 32-wide sprite gives scale[0] = 64 / 32 = 2.0.
					scale[0] = (double) (icon.width) / this.sprite.width;
					scale[4] = (double) (icon.height) / this.sprite.height;
					icon.drawTransformed(scaled, scaled.bounds, scale, 255, 0, 0);
					this.frames[0] = scaled;
				} else {
					this.frames[0] = icon;
				}
			}
			break;
		}
		case 7: {
			// A dirty text layer redraws into slot 0, allocating a sprite-sized canvas if the slot
			// is empty; otherwise slot 0 comes from stored data.
			if (this.dirty) {
				this.dirty = false;
				if (this.frames[0] == null
						|| this.frames[0] == this.sprite.applet.FreeImg) {
					this.frames[0] = new PixelCanvas(0, 0, this.sprite.width,
							this.sprite.height);
				}
				TextRenderer ren = (TextRenderer) this.renderer;
				ren.redrawText(this.frames[0]);
			} else {
				this.loadFrame(0, 1, null);
			}
			// The helper's fade value scales alpha out of 255 with integer division: alpha 200 and
			// fade 128 give 200 * 128 / 255 = 100.
			alpha = alpha * ((TextRenderer) this.renderer).fadeAlpha(target, matrix, alpha) / 255;
			break;
		}
		case 8:
			// 画像
			// 未ロードなら，JPEGをロード
			this.loadFrame(frameIndex, -1, null);
			break;
		case 9:
			// Pixels whose x and y share parity get 0x80000000 and the rest 0x80FFFFFF, so both
			// colours carry alpha 0x80.
			if (this.frames[frameIndex] == null
					|| this.frames[frameIndex] == this.sprite.applet.FreeImg) {
				// 半透明の市松模様
				PixelCanvas icon = new PixelCanvas(0, 0, this.sprite.width,
						this.sprite.height);
				int ptr = 0;
				for (int y = 0; y < icon.height; ++y) {
					for (int x = 0; x < icon.width; ++x) {
						if ((y & 0x1) == (x & 0x01)) {
							icon.pixels[ptr++] = 0x80000000;
						} else {
							icon.pixels[ptr++] = 0x80FFFFFF;
						}
					}
				}
				this.frames[frameIndex] = icon;
			}
			break;
		case 10:
			if (this.frames[frameIndex] == null
					|| this.frames[frameIndex] == this.sprite.applet.FreeImg) {
				// Frame 0 uses applet icon slot 0 and any other frame uses slot 1; a missing icon
				// becomes a grey sprite-sized canvas.
				PixelCanvas icon = this.sprite.applet.ObjIconImg[frameIndex == 0 ? 0
						: 1];
				if (icon == null) {
					icon = new PixelCanvas(0, 0, this.sprite.width,
							this.sprite.height);
					icon.fill(0xFF808080);
				}
				// When startOnShow or loop is set, the recoloured variant is built once and cached
				// in the applet's ObjIconImg2, so later kind-10 layers reuse it.
				if (this.sprite.startOnShow || this.sprite.loop) {
					// 指定領域内の灰色画素を青緑に置き換えたアイコンを作成する
					PixelCanvas icon2 = this.sprite.applet.ObjIconImg2[frameIndex == 0 ? 0
							: 1];
					if (icon2 == null) {
						icon2 = new PixelCanvas(0, 0, icon.width, icon.height);
						icon2.fill(0xFF808080);
						this.sprite.applet.ObjIconImg2[frameIndex == 0 ? 0 : 1] = icon2;
						int srcPtr;
						// Copying starts at index 1 and stops before the last index, so the first
						// and last pixels keep the 0xFF808080 fill.
						for (srcPtr = 1; srcPtr < icon.width * icon.height - 1; ++srcPtr) {
							icon2.pixels[srcPtr] = icon.pixels[srcPtr];
						}
						for (srcPtr = 1; srcPtr < icon.width * icon.height - 1; ++srcPtr) {
							// x and y are computed as if rows were 64 pixels wide; inside the area
							// the condition selects, only pixels equal to 0xFFC0C0C0 become
							// 0xFF00C6C6.
							int x = srcPtr % 64;
							int y = srcPtr / 64;
							if ((x > 7 && x < 26 ? (x < 14 ? y <= 25 || y >= 39
									: y > 35 || y <= 32 - x + 5)
									: x <= 25 || x >= 32
									|| (x != 26 && x != 27 || y != 13 && y != 14 && y != 15)
									&& (y <= 25 || y >= 39))
									&& icon2.pixels[srcPtr] == 0xFFC0C0C0) {
								icon2.pixels[srcPtr] = 0xFF00C6C6;
							}
						}
					}
					icon = icon2;
				}
				// 素材の大きさに合わせる
				if (icon.width != this.sprite.width
						|| icon.height != this.sprite.height) {
					double scale[] = new double[12];
					PixelCanvas scaled = new PixelCanvas(0, 0, this.sprite.width,
							this.sprite.height);
					for (int i = 0; i < 12; ++i) {
						scale[i] = 0;
					}
					scale[0] = (double) (icon.width) / this.sprite.width;
					scale[4] = (double) (icon.height) / this.sprite.height;
					icon.drawTransformed(scaled, scaled.bounds, scale, 255, 0, 0);
					this.frames[frameIndex] = scaled;
				} else {
					this.frames[frameIndex] = icon;
				}
			}
			break;
		case 11:
			if (this.frames[frameIndex] == null
					|| this.frames[frameIndex] == this.sprite.applet.FreeImg) {
				// Same flow as kind 10, but with icon slots 2 and 3, and every matching pixel is
				// recoloured rather than a region.
				PixelCanvas icon = this.sprite.applet.ObjIconImg[frameIndex == 0 ? 2
						: 3];
				if (icon == null) {
					icon = new PixelCanvas(0, 0, this.sprite.width,
							this.sprite.height);
					icon.fill(0xFF808080);
				}
				if (this.sprite.startOnShow || this.sprite.loop) {
					PixelCanvas icon2 = this.sprite.applet.ObjIconImg2[frameIndex == 0 ? 2
							: 3];
					if (icon2 == null) {
						icon2 = new PixelCanvas(0, 0, icon.width, icon.height);
						icon2.fill(0xFF808080);
						this.sprite.applet.ObjIconImg2[frameIndex == 0 ? 2 : 3] = icon2;
						// 灰色画素を青緑に置き換える
						int srcPtr;
						for (srcPtr = 1; srcPtr < icon.width * icon.height - 1; ++srcPtr) {
							icon2.pixels[srcPtr] = icon.pixels[srcPtr];
						}
						for (srcPtr = 1; srcPtr < icon.width * icon.height - 1; ++srcPtr) {
							if (icon2.pixels[srcPtr] == 0xFFC0C0C0) {
								icon2.pixels[srcPtr] = 0xFF00C6C6;
							}
						}
					}
					icon = icon2;
				}
				if (icon.width != this.sprite.width
						|| icon.height != this.sprite.height) {
					double scale[] = new double[12];
					PixelCanvas scaled = new PixelCanvas(0, 0, this.sprite.width,
							this.sprite.height);
					for (int i = 0; i < 12; ++i) {
						scale[i] = 0;
					}
					scale[0] = (double) (icon.width) / this.sprite.width;
					scale[4] = (double) (icon.height) / this.sprite.height;
					icon.drawTransformed(scaled, scaled.bounds, scale, 255, 0, 0);
					this.frames[frameIndex] = scaled;
				} else {
					this.frames[frameIndex] = icon;
				}
			}
			break;
		case 12:
			// An empty chart slot gets a fresh canvas and is marked dirty, so layout draws into it
			// in the same call.
			if (this.frames[0] == null
					|| this.frames[0] == this.sprite.applet.FreeImg) {
				this.sprite.applet.CheckFreeObjDataImg();
				this.frames[0] = new PixelCanvas(0, 0, this.sprite.width,
						this.sprite.height);
				this.dirty = true;
			}
			if (this.dirty) {
				this.dirty = false;
				((ChartRenderer) this.renderer).layout(this.frames[0]);
			}
			break;
		case 14:
			this.loadFrame(0, 1, null);
			break;
		default:
			return;
		}
		// Layers with a single slot draw slot 0 whatever the sprite's frame index.
		if (frameIndex >= this.frames.length) {
			frameIndex = 0;
		}
		// A failed or interrupted load leaves the slot null, and then nothing is drawn.
		if (this.frames[frameIndex] == null) {
			return;
		}
		final Rectangle frameBounds = new Rectangle(0, 0, this.sprite.width,
				this.sprite.height);
		final Rectangle srcRect = targetBounds.intersection(target.bounds);
		Rectangle clipBounds = null;
		// Fast path for an identity linear part with whole-number offsets. Example: target bounds
		// (0,0,100,100), width 40 and matrix[2] = -30 shift the clip by -10 into sprite space,
		// giving x = -10. srcX becomes 0, intersecting with the 40-wide frame gives x 0 and width
		// 40, and shifting back places it at target x 10.
		if (matrix[0] == 1.0 && matrix[1] == 0 && matrix[3] == 0
				&& matrix[4] == 1.0 && Math.floor(matrix[2]) == matrix[2]
				&& Math.floor(matrix[5]) == matrix[5]) {
			clipBounds = new Rectangle(target.bounds);
			clipBounds.x += (int) (matrix[2] + this.sprite.width / 2);
			clipBounds.y += (int) (matrix[5] + this.sprite.height / 2);
			if (!clipBounds.intersects(frameBounds)) {
				return;
			}
			// Offsets into the frame are taken before clipping: a positive shifted origin means
			// drawing starts that far into the frame, and a negative one means it starts at the
			// frame's edge.
			int srcX = clipBounds.x > 0 ? clipBounds.x : 0;
			int srcY = clipBounds.y > 0 ? clipBounds.y : 0;
			clipBounds = clipBounds.intersection(frameBounds);
			clipBounds.x -= (int) (matrix[2] + this.sprite.width / 2);
			clipBounds.y -= (int) (matrix[5] + this.sprite.height / 2);
			// A transition runs only when both the low byte and the third byte of transition are
			// nonzero and frame progress is above a tiny threshold; otherwise the plain frame is
			// drawn.
			if ((this.sprite.transition & 255) != 0 && (this.sprite.transition & 16711680) != 0) {
				double time = this.sprite.getFrameProgress();
				if (time > 0.0000000001) {
					// The effect works on a copy, so the cached frame stays untouched. For kind 8
					// the next frame, wrapping to 0 after the last, is loaded and passed in; other
					// kinds pass null.
					PixelCanvas transitionFrame = new PixelCanvas(this.frames[frameIndex].bounds);
					System.arraycopy(this.frames[frameIndex].pixels, 0, transitionFrame.pixels, 0,
							transitionFrame.pixels.length);
					int nextFrame = (this.sprite.frameIndex + 1)
							% this.sprite.frameNames.length;
					PixelCanvas nextRaw = null;
					if (this.sprite.kind == 8
							&& nextFrame < this.sprite.frameNames.length) {
						this.loadFrame(nextFrame, -1, null);
						nextRaw = this.frames[nextFrame];
						this.sprite.applet.AnimEffect.apply(transitionFrame,
								nextRaw, this.sprite.transition, time, this.sprite);
					} else {
						this.sprite.applet.AnimEffect.apply(transitionFrame, null,
								this.sprite.transition, time, this.sprite);
					}
					transitionFrame.drawAt(target,
							clipBounds, alpha, srcX, srcY);
					transitionFrame = null;
				} else {
					this.frames[frameIndex].drawAt(target,
							clipBounds, alpha, srcX, srcY);
				}
			} else {
				this.frames[frameIndex].drawAt(target, clipBounds, alpha, srcX,
						srcY);
			}
		} else {
			// General path: the corners of the visible target area are mapped into sprite space
			// with entries 0 to 5. They are offset by half the sprite size, padded by one pixel
			// and clipped to the frame.
			double[] cornersX = new double[4];
			double[] cornersY = new double[4];
			clipBounds = new Rectangle();
			cornersX[0] = matrix[0] * srcRect.x
					+ matrix[1] * srcRect.y + matrix[2];
			cornersX[1] = matrix[0] * (srcRect.x + srcRect.width) + matrix[1]
					* srcRect.y + matrix[2];
			cornersX[2] = matrix[0] * srcRect.x + matrix[1]
					* (srcRect.y + srcRect.height) + matrix[2];
			cornersX[3] = matrix[0] * (srcRect.x + srcRect.width) + matrix[1]
					* (srcRect.y + srcRect.height) + matrix[2];
			cornersY[0] = matrix[3] * srcRect.x + matrix[4]
					* srcRect.y + matrix[5];
			cornersY[1] = matrix[3] * (srcRect.x + srcRect.width) + matrix[4]
					* srcRect.y + matrix[5];
			cornersY[2] = matrix[3] * srcRect.x + matrix[4]
					* (srcRect.y + srcRect.height) + matrix[5];
			cornersY[3] = matrix[3] * (srcRect.x + srcRect.width) + matrix[4]
					* (srcRect.y + srcRect.height) + matrix[5];
			clipBounds.x = (int) Math.floor(ValueUtil.minOf(cornersX) + this.sprite.width
					/ 2.0) - 1;
			clipBounds.y = (int) Math.floor(ValueUtil.minOf(cornersY) + this.sprite.height / 2.0)
					- 1;
			clipBounds.width = (int) Math.ceil(ValueUtil
					.maxOf(cornersX)
					+ this.sprite.width / 2.0) + 1 - clipBounds.x;
			clipBounds.height = (int) Math.ceil(ValueUtil.maxOf(cornersY)
					+ this.sprite.height / 2.0) + 1 - clipBounds.y;
			if (!clipBounds.intersects(frameBounds)) {
				return;
			}
			clipBounds = clipBounds.intersection(frameBounds);
			// Back to centred coordinates. Half sizes use integer division, so odd widths and
			// heights get one extra pixel on each side.
			clipBounds.x -= this.sprite.width / 2;
			clipBounds.y -= this.sprite.height / 2;
			if ((this.sprite.width & 1) != 0) {
				--clipBounds.x;
				clipBounds.width += 2;
			}
			if ((this.sprite.height & 1) != 0) {
				--clipBounds.y;
				clipBounds.height += 2;
			}
			// The clipped frame area is mapped back to target space with entries 6 to 11, padded
			// by two pixels before the minimum and one after the maximum, then clipped to the
			// target.
			cornersX[0] = matrix[6] * clipBounds.x + matrix[7]
					* clipBounds.y + matrix[8];
			cornersX[1] = matrix[6] * (clipBounds.x + clipBounds.width)
					+ matrix[7] * clipBounds.y + matrix[8];
			cornersX[2] = matrix[6] * clipBounds.x + matrix[7]
					* (clipBounds.y + clipBounds.height) + matrix[8];
			cornersX[3] = matrix[6] * (clipBounds.x + clipBounds.width)
					+ matrix[7] * (clipBounds.y + clipBounds.height) + matrix[8];
			cornersY[0] = matrix[9] * clipBounds.x + matrix[10]
					* clipBounds.y + matrix[11];
			cornersY[1] = matrix[9] * (clipBounds.x + clipBounds.width)
					+ matrix[10] * clipBounds.y + matrix[11];
			cornersY[2] = matrix[9] * clipBounds.x + matrix[10]
					* (clipBounds.y + clipBounds.height) + matrix[11];
			cornersY[3] = matrix[9] * (clipBounds.x + clipBounds.width)
					+ matrix[10] * (clipBounds.y + clipBounds.height) + matrix[11];
			srcRect.x = (int) Math.floor(ValueUtil.minOf(cornersX)) - 2;
			srcRect.y = (int) Math.floor(ValueUtil.minOf(cornersY)) - 2;
			srcRect.width = (int) Math.ceil(ValueUtil
					.maxOf(cornersX))
					+ 1 - srcRect.x;
			srcRect.height = (int) Math.ceil(ValueUtil.maxOf(cornersY)) + 1 - srcRect.y;
			if (!srcRect.intersects(target.bounds)) {
				return;
			}
			clipBounds = srcRect.intersection(target.bounds);
			// Same transition handling as the fast path, but drawn through drawTransformed with
			// the sprite's half size as the frame centre.
			if ((this.sprite.transition & 255) != 0 && (this.sprite.transition & 16711680) != 0) {
				double time = this.sprite.getFrameProgress();
				if (time > 0.0000000001) {
					PixelCanvas transitionFrame = new PixelCanvas(this.frames[frameIndex].bounds);
					System.arraycopy(this.frames[frameIndex].pixels, 0, transitionFrame.pixels, 0,
							transitionFrame.pixels.length);
					int nextFrame = (this.sprite.frameIndex + 1)
							% this.sprite.frameNames.length;
					PixelCanvas nextRaw = null;
					if (this.sprite.kind == 8
							&& nextFrame < this.sprite.frameNames.length) {
						this.loadFrame(nextFrame, -1, null);
						nextRaw = this.frames[nextFrame];
						this.sprite.applet.AnimEffect.apply(transitionFrame,
								nextRaw, this.sprite.transition, time, this.sprite);
					} else {
						this.sprite.applet.AnimEffect.apply(transitionFrame, null,
								this.sprite.transition, time, this.sprite);
					}
					transitionFrame.drawTransformed(target,
							clipBounds, matrix, alpha, this.sprite.width / 2.0,
							this.sprite.height / 2.0);
					transitionFrame = null;
				} else {
					this.frames[frameIndex].drawTransformed(target, clipBounds,
							matrix, alpha, this.sprite.width / 2.0,
							this.sprite.height / 2.0);
				}
			} else {
				this.frames[frameIndex].drawTransformed(target, clipBounds,
						matrix, alpha, this.sprite.width / 2.0,
						this.sprite.height / 2.0);
			}
		}
	}

	/**
	 * Loads a frame from an image the caller already has, and does nothing if the slot is filled.
	 * For kind 8 it walks back from frameIndex to the nearest frame whose loader entry exists with
	 * positive size, stopping at 0. If frames 3 and 2 have no data but 1 does, frame 1 is loaded
	 * from pct. Other kinds load slot 0 with key 1.
	 */
	void loadFrameImage(Image pct, int frameIndex) {
		if (this.frames[frameIndex] != null
				&& this.frames[frameIndex] != this.sprite.applet.FreeImg) {
			return;
		}
		if (this.sprite.kind == 8) {
			int iFrame = frameIndex;
			int entry = this.sprite.loader.indexOf(new StringBuffer()
					.append(this.sprite.getPath()).append("!").append(iFrame)
					.toString());
			while ((entry == -1 || this.sprite.loader.sizes[entry] <= 0)
					&& iFrame > 0) {
				--iFrame;
				entry = this.sprite.loader.indexOf(new StringBuffer()
						.append(this.sprite.getPath()).append("!")
						.append(iFrame).toString());
			}
			loadFrame(iFrame, -1, pct);
		} else {
			if (this.sprite.kind != 13) {
				loadFrame(0, 1, pct);
			} else {
				loadFrame(0, 1, pct);
			}
		}
	}

	/**
	 * Empties every slot so the next draw or read reloads them; with a shared array, this also
	 * empties the slots of every layer sharing it.
	 */
	void clearFrames() {
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; ++i) {
				this.frames[i] = null;
			}
		}
	}

	/**
	 * @param frameIndex
	 *            フレームindex
	 * @param keyIndex
	 *            キーindex (自動フレームの場合は「-1」を指定する)
	 * @param pct
	 *            読み込み済みの画像 (nullなら読み込む)
	 */
	void loadFrame(int frameIndex, int keyIndex, Image pct) {
		// Precondition: frameIndex lies within frames. A filled slot is kept as it is, so repeated
		// calls cost only this check.
		if (this.frames[frameIndex] != null
				&& this.frames[frameIndex] != this.sprite.applet.FreeImg) {
			return;
		}
		int entry;
		String path;
		// Automatic frames are looked up as path!frameIndex and read from origId-frameIndex.jpg;
		// keyed ones are looked up as path!keyIndex and read from origId.jpg.
		if (keyIndex == -1) {
			entry = this.sprite.loader.indexOf(new StringBuffer()
					.append(this.sprite.getPath()).append("!")
					.append(frameIndex).toString());
			path = new StringBuffer().append(this.sprite.applet.Base_FolderName)
					.append(this.sprite.origId).append("-").append(frameIndex)
					.append(".jpg").toString();
		} else {
			entry = this.sprite.loader.indexOf(new StringBuffer()
					.append(this.sprite.getPath()).append("!")
					.append(keyIndex).toString());
			path = new StringBuffer().append(this.sprite.applet.Base_FolderName)
					.append(this.sprite.origId).append(".jpg").toString();
		}
		if (entry == -1 || this.sprite.loader.sizes[entry] <= 0) {
			// データがなければ前のフレームの素材を代用する
			if (frameIndex > 0) {
				// The recursion walks down to a frame with data or to frame 0, and each level
				// shares that canvas. With no data for frames 2 and 1, both end up holding frame
				// 0's canvas.
				this.loadFrame(frameIndex - 1, keyIndex, null);
				this.frames[frameIndex] = this.frames[frameIndex - 1];
			} else {
				// Frame 0 without data becomes a blank sprite-sized canvas, after which a text
				// layer redraws its text.
				this.sprite.applet.CheckFreeObjDataImg();
				this.frames[0] = new PixelCanvas(0, 0, this.sprite.width,
						this.sprite.height);
				if (this.sprite.kind == 7) {
					TextRenderer ren = (TextRenderer) this.renderer;
					ren.redrawText(this.sprite.text);
				}
			}
			return;
		}
		this.sprite.applet.CheckFreeObjDataImg();
		this.frames[frameIndex] = new PixelCanvas(0, 0, this.sprite.width,
				this.sprite.height);
		// Each record starts with a mode byte. Mode 114 fills the canvas with a three-byte RGB
		// colour; because 114 is also 'r', it then continues into the alpha decoding below.
		byte[] data = this.sprite.loader.data;
		int ptr = this.sprite.loader.starts[entry];
		byte imgMode = data[ptr++];
		if (imgMode == 114) {
			int rgb = ((data[ptr++] & 255) << 16)
					| ((data[ptr++] & 255) << 8) | (data[ptr++] & 255);

			this.frames[frameIndex].fill(rgb);
		} else if (imgMode == 115) {
			// 他のオブジェクトのフレームを参照する
			int aliasID = (data[ptr++] & 255) << 24
					| (data[ptr++] & 255) << 16 | (data[ptr++] & 255) << 8
					| data[ptr++] & 255;
			// Mode 115 reads a four-byte big-endian object index and then a frame number. It loads
			// that frame on the other object's layer and shares its canvas, skipping the alpha
			// step.
			FrameLayer aliasLayer = this.sprite.applet.ObjTbl[aliasID].behavior;
			int aliasFrame = (data[ptr++] & 255) << 24
					| (data[ptr++] & 255) << 16 | (data[ptr++] & 255) << 8
					| data[ptr++] & 255;
			aliasLayer.loadFrame(aliasFrame, -1, null);
			this.frames[frameIndex] = aliasLayer.frames[aliasFrame];
			return;
		} else {
			// Other modes take colour from an image. This is the caller's pct if given; otherwise
			// a preloaded table image after waiting on tracker ID 200 + index; otherwise an image
			// fetched from the code base and waited on under tracker ID 1.
			if (pct != null) {
				// 渡された画像をそのまま使う
			} else {
				int imgIndex = this.sprite.applet.GetPreLoadIdx(
						this.sprite, frameIndex);
				try {
					if (imgIndex != -1) {
						pct = this.sprite.applet.PreLoadImageTbl[imgIndex];
						this.sprite.applet.mediaTracker.waitForID(200
								+ imgIndex);
					} else {
						pct = this.sprite.applet.getImage(
								this.sprite.applet.getCodeBase(), path);
						this.sprite.applet.mediaTracker.addImage(pct, 1);
						this.sprite.applet.mediaTracker.waitForID(1);
						this.sprite.applet.mediaTracker.removeImage(pct, 1);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					// On interruption the slot is cleared so a later call retries, and the
					// thread's interrupt flag is set again.
					this.frames[frameIndex] = null;
					Thread.currentThread().interrupt();
					return;
				}
			}

			// Copies the top-left width by height area of the image into the slot's pixels, one
			// sprite-width row after another.
			PixelGrabber pg = new PixelGrabber(pct, 0, 0, this.sprite.width,
					this.sprite.height, this.frames[frameIndex].pixels, 0,
					this.sprite.width);

			try {
				pg.grabPixels();
			} catch (InterruptedException e) {
				e.printStackTrace();
				this.frames[frameIndex] = null;
				Thread.currentThread().interrupt();
				return;
			}

			pg = null;
			pct = null;
		}
		int runLen = 0;
		int runCode = 0;
		int pixelPos = 0;
		int[] rgba = this.frames[frameIndex].pixels;
		// アルファ値をランレングス展開する
		if (imgMode == 'q' || imgMode == 'r') {
			pixelPos = 0;
			// The first byte seeds the previous value. A byte equal to the previous one starts a
			// run: a count byte follows. A count of 255 means a 16-bit count in the next two
			// bytes, or a 32-bit count in the following four when the first of those is 255.
			// Example: seed 5, then bytes 5 and 3 set alpha 5 on three pixels.
			runCode = data[ptr++] & 0x000000FF;
			for (int i = 0; i < this.sprite.width * this.sprite.height; ++i) {
				int runPix = data[ptr++] & 0x000000FF;
				if (runPix == runCode) {
					int runCount = data[ptr++] & 255;
					if (runCount == 255) {
						runCount = (data[ptr++] & 255) << 8;
						if ((runCount & 65280) != 65280) {
							runCount |= data[ptr++] & 255;
						} else {
							runCount = (data[ptr++] & 255) << 24
									| (data[ptr++] & 255) << 16
									| (data[ptr++] & 255) << 8
									| data[ptr++] & 255;
						}
					}
					int limit = i + runCount;
					for (int j = i; j < limit; ++j) {
						// The left index is evaluated before pixelPos++ on the right, so each step
						// keeps the pixel's RGB, sets its alpha and moves to the next pixel.
						rgba[pixelPos] = rgba[pixelPos++] & 16777215 | runPix << 24;
					}
					// Advances by runCount - 1 so the loop's own increment lands on the pixel
					// after the run.
					i += runCount - 1;
				} else {
					rgba[pixelPos] = rgba[pixelPos++] & 16777215 | runPix << 24;
					runCode = runPix;
				}
			}
		} else {
			if (imgMode == 'p') {
				// Mode 'p' reads one byte ahead. A byte repeated at once is followed by a count N
				// and covers N + 1 pixels, where count 0 means 256. Example: bytes 7, 7, 2, 9 give
				// three pixels of alpha 7 and then one of alpha 9.
				int nextPix = data[ptr++] & 255;
				for (int i = 0; i < this.sprite.width * this.sprite.height; ++i) {
					if (runLen-- == 0) {
						runLen++;
						int pix = nextPix;
						runCode = pix << 24;
						nextPix = data[ptr++] & 255;
						if (nextPix == pix) {
							int count = data[ptr++] & 255;
							if (count == 0) {
								runLen = 255;
							} else {
								runLen = count;
							}
							// The next lookahead byte is read only when the run ends before the
							// last pixel.
							if (i + runLen < this.sprite.width * this.sprite.height - 1) {
								nextPix = data[ptr++] & 255;
							}
						}
					}
					rgba[i] = rgba[i] & 16777215 | runCode;
				}
			} else {
				// Any other mode is reported and the method returns, leaving the slot with the
				// grabbed colours and skipping the steps below.
				System.out
						.println(new StringBuffer()
								.append("File Err ImgMode is Not Support ImgMode = ")
								.append(imgMode).toString());

				return;
			}
		}

		// 自動フレーム対応のため
		if (keyIndex == -1) {
			// データのない後続フレームはこのフレームの素材を代用する
			for (int i = frameIndex + 1; i < this.sprite.frameNames.length; ++i) {
				// Stops at the first slot already filled or the first frame with data of its own.
				// Example: loading frame 2 with no data for 3 and 4 but data for 5 makes slots 3
				// and 4 share frame 2's canvas.
				if (this.frames[i] != null) {
					break;
				}
				int nextEntry = this.sprite.loader.indexOf(new StringBuffer()
						.append(this.sprite.getPath()).append("!").append(i)
						.toString());
				if (nextEntry == -1 || this.sprite.loader.sizes[nextEntry] <= 0) {
					this.frames[i] = this.frames[frameIndex];
				} else {
					break;
				}
			}
		}

		// フェードの効果を適用
		if (this.sprite.kind == 7
				&& this.sprite.loader.versionMinor >= 300) {
			// Only kind 7 with a loader versionMinor of 300 or more applies the stored path!Effect
			// entry, and only to slot 0.
			entry = this.sprite.loader.indexOf(new StringBuffer()
					.append(this.sprite.getPath()).append("!Effect")
					.toString());
			if (entry != -1) {
				new ImageEffects(this.sprite, entry).render(this.sprite,
						this.frames[0]);
			}
		}
	}

	/**
	 * The clip is created on first use for a non-zero frame: kind 10 loads origId.au and kind 11
	 * loads origId.mid from the base folder; other kinds get no clip.
	 */
	void updateAudio() {
		if (this.audioClip == null) {
			if (this.sprite.frameIndex == 0) { // 無音フレームの場合は何もしない
				return;
			}
			String path;
			switch (this.sprite.kind) {
			case 10:
				path = new StringBuffer()
						.append(this.sprite.applet.Base_FolderName)
						.append(this.sprite.origId).append(".au").toString();
				this.audioClip = this.sprite.applet.getAudioClip(
						this.sprite.applet.getCodeBase(), path);
				break;
			case 11:
				path = new StringBuffer()
						.append(this.sprite.applet.Base_FolderName)
						.append(this.sprite.origId).append(".mid").toString();
				this.audioClip = this.sprite.applet.getAudioClip(
						this.sprite.applet.getCodeBase(), path);
				break;
			}
		}
		if (this.audioClip != null) {
			// On frame 0 the clip is stopped only when scaleX is negative. Other frames start it,
			// looping when scaleX is negative and playing once otherwise.
			if (this.sprite.frameIndex == 0) {
				if (sprite.scaleX < 0) {
					this.audioClip.stop();
				}
			} else {
				// 再生中の曲を止めて登録
				if (this.sprite.kind == 11) {
					// The applet's SimMainF holds one kind-11 clip at a time; the previous one is
					// stopped before this one takes its place.
					if (sprite.applet.SimMainF.audioClip != null) {
						sprite.applet.SimMainF.audioClip.stop();
					}
					sprite.applet.SimMainF.audioClip = audioClip;
				}
				// 再生・ループ再生
				if (sprite.scaleX < 0) {
					this.audioClip.loop();
				} else {
					this.audioClip.play();
				}
			}
		}
	}

	void stopAudio() {
		// Only stops a clip that already exists; no clip is created here.
		if (this.audioClip != null) {
			this.audioClip.stop();
		}
	}

	void refreshAudio() {
		// On a non-zero frame, audio is restarted only when bit 16 of flags is set. On frame 0 it
		// is stopped when scaleX is negative or the sprite is not playing.
		if (this.sprite.frameIndex != 0) {
			if ((this.sprite.flags & 16) != 0) {
				this.updateAudio();
			}
		} else {
			if (this.sprite.scaleX < 0 || !sprite.playing) {
				this.stopAudio();
			}
		}
	}

	int getPixel(int x, int y) {
		// Returns the current frame's pixel at (x, y), clamping each coordinate to the frame: x =
		// -5 reads column 0, and x = width + 3 reads the last column. Indexes past the array use
		// slot 0. Empty slots are loaded for kinds 8 and 13 only, and 0 is returned if the slot
		// stays empty.
		int frameIndex = this.sprite.frameIndex;

		if (frameIndex >= this.frames.length) {
			frameIndex = 0;
		}
		PixelCanvas frame = this.frames[frameIndex];
		if (frame == null) {
			switch (this.sprite.kind) {
			case 8:
				this.loadFrame(frameIndex, -1, null);
				break;
			case 13:
				this.loadFrame(0, 1, null);
				break;
			}
			frame = this.frames[frameIndex];
			if (frame == null) {
				return 0;
			}
		}
		if (x < 0) {
			x = 0;
		} else if (x >= frame.width) {
			x = frame.width - 1;
		}
		if (y < 0) {
			y = 0;
		} else if (y >= frame.height) {
			y = frame.height - 1;
		}
		return frame.pixels[y * frame.width + x];
	}

	// 2つのフレームが同じ画像を共有しているか
	boolean isSameFrame(int frameA, int frameB) {
		// Compares identity, not pixels: true when both slots hold the same canvas, as after
		// loadFrame lets frames without data reuse another's. It is false when frameA is empty.
		return this.frames[frameA] != null && this.frames[frameA] == this.frames[frameB];
	}
}
