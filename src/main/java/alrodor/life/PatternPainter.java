package alrodor.life;

/**
 * Receives the cells of a pattern one at a time while it is painted.
 */
public interface PatternPainter {
	/**
	 * fr is the fragment given to paint, passed on unchanged with each cell.
	 */
	public void paintCell(Object fr, int x, int y);
}
