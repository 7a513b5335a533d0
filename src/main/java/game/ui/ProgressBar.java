/*
 * Draws a vertical scroll indicator whose fill block is value/max of the inner height and whose
 * top moves with an offset from 0 to max - value. setBounds lays out the frame and inner area from
 * padding, setValue sizes the fill and hides the bar when value reaches max, and setOffset,
 * moveOffset or a tap above or below the fill move it, a tap by sending key 1 or 2 to the canvas.
 * Both images are loaded on the first render.
 */
package game.ui;

import game.GameFonts;
import game.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import util.GameDrawer;
import util.KeyState;

public class ProgressBar implements GameFonts {
	int left, top, width, height;
	int innerLeft, innerTop, innerWidth, innerHeight;
	private int offset;
	int total, value, max, fillHeight, fillY, pixelsPerUnit;
	boolean visible;
	public int[] padding = new int[4];// 边界
	public Image endImage, fillImage;
	int color;
	KeyState input;
	MainCanvas listener;
	public boolean enabled;

	public ProgressBar(KeyState input, MainCanvas listener) {
		this.input = input;
		this.listener = listener;
	}

	// 初始化进度条的位置和大小
	public void setBounds(int x, int y, int w, int h, int[] padding, int color) {
		left = x;
		top = y;
		width = w;
		height = h;
		System.arraycopy(padding, 0, this.padding, 0, this.padding.length);
		this.color = color;
		// padding is left, top, right, bottom, giving the inner area.
		innerLeft = left + this.padding[0];
		innerTop = top + this.padding[1];
		innerWidth = width - this.padding[0] - this.padding[2];
		innerHeight = height - this.padding[1] - this.padding[3];
		enabled = true;
	}

	// 设置进度条的数值
	public void setValue(int value, int max, int total) {
		this.value = value;
		this.max = max;
		this.total = total;
		// Hidden once value reaches max; then setOffset, moveOffset, handlePointer and the drawing
		// part of render do nothing.
		if (this.value >= max) {
			visible = false;
		} else {
			visible = true;
		}
		// 若不可见则直接退出
		if (!visible)
			return;

		// 计算填充部分的高度和数值与像素的转换比例
		fillHeight = this.value * 1000 / max * innerHeight / 1000 + 1;
		// Pixels per offset unit times 1000: 100*1000/10 = 10000, so offset 2 puts the fill 20
		// pixels down.
		pixelsPerUnit = innerHeight * 1000 / max;
		offset = 0;
		updatePosition();
		enabled = true;
	}

	// 更新填充部分的位置
	private void updatePosition() {
		if (!visible)
			return;
		fillY = innerTop + offset * pixelsPerUnit / 1000;
	}

	// 设置进度条的偏移量
	public void setOffset(int position) {
		if (!visible || !enabled)
			return;
		// Clamped to 0..max-value so the fill stays inside: with value 3 and max 10, 9 becomes 7.
		this.offset = Math.min(max - value, Math.max(0, position));
		updatePosition();
	}

	// 移动偏移量
	public void moveOffset(int amount) {
		if (!visible || !enabled)
			return;
		if (input.isPressed(1)) {
			setOffset(getOffset() - amount);
		} else if (input.isPressed(2)) {
			setOffset(getOffset() + amount);
		}
	}

	public int getOffset() {
		return offset;
	}

	public void render(Graphics g) {
		if (fillImage == null)
			fillImage = GameDrawer.loadImage("bar.png");
		if (endImage == null)
			endImage = GameDrawer.loadImage("barEnd.png");
		// 若不可见则直接退出
		if (!visible)
			return;
		int preClipX = g.getClipX();
		int preClipY = g.getClipY();
		int preClipW = g.getClipWidth();
		int preClipH = g.getClipHeight();
		// 绘制背景
		if (color >= 0) {
			g.setClip(left, top, width, height);
			g.setColor(color);
			g.fillRect(innerLeft + 1, innerTop, innerWidth - 2, innerHeight);
		}
		// 绘制边框
		g.drawImage(endImage, left, top, Graphics.TOP | Graphics.LEFT);
		// Drawn again flipped vertically, anchored at the bottom edge.
		g.drawRegion(endImage, 0, 0, endImage.getWidth(),
				endImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, left, top + height,
				Graphics.BOTTOM | Graphics.LEFT);
		// 绘制填充
		int tileHeight = fillImage.getHeight();
		g.setClip(innerLeft, fillY, innerWidth, fillHeight);
		// One tile more than fillHeight/tileHeight covers a partial last tile; the clip trims the
		// excess.
		for (int i = 0; i <= fillHeight / tileHeight; i++) {
			g.drawImage(fillImage, innerLeft, fillY + i * tileHeight,
					Graphics.TOP | Graphics.LEFT);
		}
		// Restores the caller's clip, which was narrowed for the fill.
		g.setClip(preClipX, preClipY, preClipW, preClipH);
	}

	public void handlePointer(int x, int y) {
		if (!visible || !enabled)
			return;
		// Taps above the fill scroll up, taps below it scroll down, and taps on the fill do
		// nothing.
		if (GameDrawer.pointInRect(left, top, left + width, fillY, x, y)) {
			listener.keyPressed(1);
			System.out.println("ProgressBar: tap above the fill, scrolling up");
		} else if (GameDrawer.pointInRect(left, fillY + fillHeight, left + width,
				top + height, x, y)) {
			listener.keyPressed(2);
			System.out.println("ProgressBar: tap below the fill, scrolling down");
		}
	}
}
