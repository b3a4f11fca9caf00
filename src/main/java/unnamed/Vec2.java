package unnamed;

/**
 * Integer 2D point or vector. Angles are whole degrees, 0 pointing up and growing clockwise.
 */
public class Vec2 {
	public int posX;
	public int posY;

	public Vec2() {
	}

	public Vec2(int x, int y) {
		posX = x;
		posY = y;
	}

	public void set(int x, int y) {
		posX = x;
		posY = y;
	}

	public void translate(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	public void rotate(int degrees) {
		int angle = RenderUtil.degreesToFixed(RenderUtil.wrapAngle(degrees % 360));
		int sin = FixedMath.sin(angle);
		int cos = FixedMath.cos(angle);
		// In long, so that 16.16 vectors (PlayScene's velocity) rotate as well as pixel ones.
		long x = posX;
		long y = posY;
		// Adding 32768 rounds to nearest before the 16 fraction bits are dropped, e.g. 1.5
		// (0x18000) becomes 2.
		posX = (int) ((x * cos - y * sin + 32768) >> 16);
		posY = (int) ((x * sin + y * cos + 32768) >> 16);
	}
}
