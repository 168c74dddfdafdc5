/*
 * Integer grid coordinate that doubles as a 2D vector; fields are final and every arithmetic
 * method returns a new Cell, and Box builds its corners and unions from min/max.
 */
package alrodor.life;

import java.io.Serializable;

public class Cell implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public final int x, y;
	
	public Cell(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * A null argument gives false rather than throwing.
	 */
	public boolean equals(Cell p) {
		return (p != null) && (x == p.x) && (y == p.y);
	}
	
	public Cell plus(Cell p) {
		return new Cell(this.x + p.x, this.y + p.y);
	}
	
	public Cell minus(Cell p) {
		return new Cell(this.x - p.x, this.y - p.y);
	}
	
	public Cell negated() {
		return new Cell(-this.x, -this.y);
	}
	
	public Cell times(int n) {
		return new Cell(n * this.x, n * this.y);
	}

	public Cell plus(int x, int y) {
		return new Cell(this.x + x, this.y + y);
	}
	
	public Cell minus(int x, int y) {
		return new Cell(this.x - x, this.y - y);
	}
	
	/**
	 * Works per axis, so the result may match neither input: (1,5).min((3,2)) gives (1,2).
	 */
	public Cell min(Cell p) {
		return new Cell(Math.min(this.x, p.x), Math.min(this.y, p.y));
	}

	public Cell max(Cell p) {
		return new Cell(Math.max(this.x, p.x), Math.max(this.y, p.y));
	}

	/**
	 * Box.isEmpty counts a box as empty only when both corners pass this test.
	 */
	boolean isZero() {
		return x == 0 && y == 0;
	}
	
	@Override
	public String toString() {
		return "(" + this.x + "," + this.y + ")";
	}
}
