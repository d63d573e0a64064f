package app.game;

// đường bay thẳng của hiệu ứng: từ (x,y) tới (toX,toY) trong steps bước, sau đó đứng ở điểm cuối
public final class Trail {
	private int x;
	private int y;
	private int toX;
	private int toY;
	private int steps;

	public Trail(final int x, final int y, final int toX, final int toY, final int steps) {
		reset(x, y, toX, toY, steps);
	}

	public final void reset(final int x, final int y, final int toX, final int toY, final int steps) {
		this.x = x;
		this.y = y;
		this.toX = toX;
		this.toY = toY;
		this.steps = steps;
	}

	public final int frameCount() {
		return steps + 1;
	}

	public final int xAt(final int i) {
		return x + (toX - x) * clamp(i) / steps;
	}

	public final int yAt(final int i) {
		return y + (toY - y) * clamp(i) / steps;
	}

	private int clamp(final int i) {
		return i < 0 ? 0 : (i > steps ? steps : i);
	}
}
