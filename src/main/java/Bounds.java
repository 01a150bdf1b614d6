/**
 * A rectangle: position and size of a scrolling text area.
 */
public final class Bounds {
	public int x, y, width, height;

	public Bounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Copies the four values, so later changes to either rectangle leave the other as it was.
	 */
	public Bounds(Bounds other) {
		this(other.x, other.y, other.width, other.height);
	}
}
