package alrodor.life;

/**
 * Axis-aligned rectangle given by two corner cells; right and bottom are exclusive, as contains()
 * shows.
 */
public class Box {
	/**
	 * Both corners at the origin; isEmpty() tests for exactly this shape, so any box with zero
	 * corners counts as empty.
	 */
	final public static Box empty = new Box(0, 0, 0, 0);
	
	final public Cell leftTop;
	final public Cell rightBottom;

	public Box(Cell leftTop, Cell rightBottom) {
		this.leftTop = leftTop;
		this.rightBottom = rightBottom;
	}
	
	public Box(int left, int top, int right, int bottom) {
		this.leftTop = new Cell(left, top);
		this.rightBottom = new Cell(right, bottom);
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so collections and hashing still use
	 * identity.
	 */
	public boolean equals(Box box) {
		return this.leftTop.equals(box.leftTop)
				&& this.rightBottom.equals(box.rightBottom);
	}

	/**
	 * Takes the smallest left/top and largest right/bottom; union with Box.empty gives the other
	 * box, so an empty pattern does not pull the box out to the origin.
	 */
	public Box union(Box box) {
		if (isEmpty())
			return box;
		if (box.isEmpty())
			return this;
		return new Box(leftTop.min(box.leftTop),
				rightBottom.max(box.rightBottom));
	}

	public int left() {
		return leftTop.x;
	}

	public int top() {
		return leftTop.y;
	}

	public int right() {
		return rightBottom.x;
	}

	public int bottom() {
		return rightBottom.y;
	}
	
	public int width() {
		return rightBottom.x - leftTop.x;
	}
	
	public int height() {
		return rightBottom.y - leftTop.y;
	}

	/**
	 * Returns true if both corners of the box are at the origin,
	 * as in Box.empty.
	 */
	public boolean isEmpty() {
		return leftTop.isZero() && rightBottom.isZero();
	}

	public Box plus(int x, int y) {
		return new Box(leftTop.plus(x,  y), rightBottom.plus(x,  y));
	}
	
	public Box plus(Cell p) {
		return plus(p.x, p.y);
	}
	
	public Cell extent() {
		return rightBottom.minus(leftTop);
	}
	
	@Override
	public String toString() {
		return "[" + left() + "," + top() + "," + right() + "," + bottom()
				+ '}';
	}

	/**
	 * Returns true if the cell (x, y) is inside this box.
	 * Cells on the right and bottom edges are not included.
	 * 
	 * @param x
	 * @param y
	 */
	public boolean contains(int x, int y) {
		return x >= left() && x < right() && y >= top() && y < bottom();
	}

	public boolean intersects(Box box) {
		// Uses <=, so boxes that only touch along an edge count as intersecting, unlike the
		// exclusive contains().
		return Math.max(left(), box.left()) <= Math.min(right(), box.right())
				&& Math.max(top(), box.top()) <= Math.min(bottom(), box.bottom());
	}

	/**
	 * Returns the center of the box, using integer division.
	 */
	public Cell center() {
		// Integer division rounds toward zero, so the centre of (-3..0) is -1, while that of
		// (0..3) is 1.
		return new Cell((left() + right()) / 2, (top() + bottom()) / 2);
	}
	
	/**
	 * Return a new box translated by (x, y)
	 * @param x
	 * @param y
	 */
	public Box translate(int x, int y) {
		return new Box(this.leftTop.plus(x, y), this.rightBottom.plus(x, y));
	}
	
	/**
	 * Return a new box translated by p
	 * @param p
	 */
	public Box translate(Cell p) {
		return translate(p.x, p.y);
	}
}
