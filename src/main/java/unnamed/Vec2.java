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
		int x = posX << 16;
		int y = posY << 16;
		posX = (FixedMath.mulFix(x, cos) - FixedMath.mulFix(y, sin) + 32768) >> 16;
		posY = (FixedMath.mulFix(x, sin) + FixedMath.mulFix(y, cos) + 32768) >> 16;
	}
}
