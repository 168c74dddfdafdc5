package alrodor.life;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The basic Life pattern class, subclassed to provide the actual cell storage.
 */
abstract public class LifePattern {

	/* Life rule lookup for a 3x3 neighbourhood (9 bits, centre cell is bit 4):
	 * a cell is on with a total of 3, or a total of 4 when the centre is on.
	 */
	protected final static int[] genTable3x3 = buildGenTable3x3();
	
	/**
	 * Indexed by the 9 neighbourhood bits; for example 0x07 has three bits set and gives 1, and
	 * 0x0F with bit 4 clear gives 0.
	 */
	private static int[] buildGenTable3x3() {
		int[] result = new int[512];
		for (int i = 0; i < result.length; i++) {
			int t = Integer.bitCount(i);
			result[i] = (t == 3
					|| (t == 4 && (i & 0x10) != 0))?
							1 : 0;
		}
		return result;
	}
	
	/*-------------------------
	 * Comparators
	 * -------------------------
	 */
	
	/**
	 * Orders cells by row, then by column.
	 */
	final static Comparator cellComparator = new Comparator<Cell>() {
		@Override
		public int compare(Cell c1, Cell c2) {
			// Plain subtraction can overflow when coordinates lie more than about 2^31 apart.
			return (c1.y != c2.y)? c1.y - c2.y : c1.x - c2.x;
		}
	};

	/*-------------------------
	 * RLE
	 * -------------------------
	 */

	/**
	 * Add a run to the specified RLE builder. A run of 1 is written as the
	 * bare symbol (<tt>o</tt>), longer runs with their count (<tt>3b</tt>).
	 * 
	 * If the run length is 0 or less, nothing is done.
	 * 
	 * @param builder
	 *            to add the RLE fragment to
	 * @param field
	 *            the length of the run
	 * @param symbol
	 *            the cell type (e.g. 'o', 'b', 'A', 'B', etc.)
	 */
	private static void addRLEField(StringBuilder builder, int field, char symbol) {
		// Zero or negative lengths add nothing, so callers can flush an empty run without
		// checking.
		if (field == 1) {
			builder.append(symbol);
		}
		else if (field > 1) {
			builder.append(field).append(symbol);
		}
	}

	/**
	 * Formats a raw RLE string with an "x = .., y = .., rule = .." header,
	 * wrapped to lines of at most "cols" characters.
	 * 
	 * @param rle
	 *            the raw RLE string to format
	 * @param box
	 *            the bounding box of the pattern, used for the size in the header
	 * @param rule
	 *            the Life rule of the pattern
	 * @param cols
	 *            the number of columns the pattern should be wrapped to (not
	 *            including the newline)
	 */
	public static String toFormattedRLE(String rle, Box box, String rule, int cols) {
		StringBuilder result = new StringBuilder();
		int n;
		
		result.append("x = ").append(box.width()).append(", y = ").append(
				box.height()).append(", rule = ").append(rule).append("\n");

		// Assumes the rle ends with a non-digit (such as '!'); a long run of digits at a break
		// could walk n back to i and loop forever.
		for (int i = 0; i < rle.length(); i = n) {
			// Do not break a line right after a digit, so a count stays with its symbol.
			for (n = Math.min(i + cols, rle.length()); Character.isDigit(rle.charAt(n - 1)); n--)
				;
			result.append(rle.substring(i, n)).append("\n");
		}

		return result.toString();
	}
	
	/**
	 * Returns a LifeHistory RLE of a pattern and its smear. Pattern cells are
	 * written as <tt>A</tt>, smear cells as <tt>B</tt> and gaps as <tt>.</tt>.
	 * 
	 * @param pattern
	 *            the cells written as state A
	 * @param smear
	 *            the cells written as state B
	 * @return a LifeHistory RLE string ending with '!'
	 */
	public static String toLifeHistoryRLE(LifePattern pattern, LifePattern smear) {
		StringBuilder result = new StringBuilder();
		Cell[] pCells = pattern.toCellArray();
		Cell[] sCells = smear.toCellArray();
		Box box = pattern.getBoundingBox().union(smear.getBoundingBox());
		int x0 = box.left();
		int y0 = box.top();
		char currentType = ' ';
		int n = 0;
		
		int ip = 0, is = 0;

		// Both arrays are sorted by cellComparator, so this merge visits cells row by row, left to
		// right.
		while (ip < pCells.length || is < sCells.length) {
			char newType;
			Cell cell;
			// take whichever cell comes first; on a tie the pattern cell is taken and the smear cell
			// skipped, so a cell in both is written once, as A
			if (is == sCells.length ||(ip < pCells.length && cellComparator.compare(pCells[ip], sCells[is]) <= 0)) {
				if (is < sCells.length && cellComparator.compare(pCells[ip], sCells[is]) == 0)
					is++;
				cell = pCells[ip++];
				newType = 'A';
			} else {
				cell = sCells[is++];
				newType = 'B';
			}
			int x = cell.x;
			int y = cell.y;
			
			// new line
			if (y != y0) {
				addRLEField(result, n, currentType);
				addRLEField(result, y - y0, '$');
	
				x0 = box.left();
				y0 = y;
				n = 0;
			}
			// gap or change of type ends the current run
			if (x != x0 || newType != currentType) {
				addRLEField(result, n, currentType);
				addRLEField(result, x - x0, '.');
				n = 1;
	
				currentType = newType;
			} else { // run continues
				n++;
			}
				
			// next expected cell is just right of this one
			x0 = x + 1;
		}
		// flush the last run
		addRLEField(result, n, currentType);
		
		// end the RLE with a bang and return it as a String
		return result.append('!').toString();
	}

	/**
	 * Returns a pattern of the same type as this one holding the single cell (x, y).
	 */
	protected abstract LifePattern newPattern(int x, int y);

	/*-------------------------
	 * Pattern Queries
	 * -------------------------
	 */

	/**
	 * Returns an empty pattern of the same type as this one.
	 */
	public abstract LifePattern getEmpty();
	
	/*-------------------------
	 * Pattern Editing
	 * -------------------------
	 */
	
	/**
	 * @return this ∪ patt
	 */
	public abstract LifePattern or(LifePattern patt);
	
	/**
	 * @return this ∩ patt
	 */
	public abstract LifePattern and(LifePattern patt);

	/**
	 * @return this \ patt
	 */
	public abstract LifePattern andNot(LifePattern patt);

	/*-------------------------
	 * Common Generations and Steps
	 * -------------------------
	 */
	/**
	 * Compute the next generation.
	 */
	public abstract LifePattern next();

	/**
	 * Compute the generation <n> steps after this one (this itself for n <= 0).
	 */
	public LifePattern next(int n) {
		LifePattern result = this;
		// Each step builds a new pattern; this object itself is never changed.
		for(int i = 0; i < n; i++) {
			result = result.next();
		}
		
		return result;
	}
	
	/**
	 * Returns this pattern translated by <tt>(dx, dy)</tt>.
	 */
	public abstract LifePattern translate(int dx, int dy);
	
	/**
	 * Returns this pattern translated by p.
	 */
	public LifePattern translate(Cell p) {
		return translate(p.x, p.y);
	}
	
	/**
	 * Applies one smudge step.
	 */
	public abstract LifePattern smudge();
	
	/**
	 * <tt>smudge()</tt> <em>n</em> times.
	 * @param n
	 * @return the smudged state
	 */
	public LifePattern smudge(int n) {
		LifePattern result = this;
		
		for(int i = 0; i < n; i++) {
			result = result.smudge();
		}
		
		return result;
	}
	
	/**
	 * Returns this pattern together with its copies shifted one cell
	 * up, left, right and down (a + shape around every cell).
	 */
	public LifePattern smut() {
		return
			this.or(translate(0, -1))
				.or(translate(-1, 0))
				.or(translate(1, 0))
				.or(translate(0, 1));
	}
	
	/**
	 * <tt>smut()</tt> followed by one <tt>smudge()</tt>.
	 */
	public LifePattern smooch() {
		return smut().smudge();
	}
	
	/**
	 * Builds a pattern from the cell part of a standard Life RLE string.
	 * Only digits, 'b', 'o' and '$' are interpreted; anything else is skipped.
	 * 
	 * @param rle
	 *            the RLE string
	 * @return the parsed pattern
	 */
	public LifePattern newPatternFromRLE(String rle) {
		LifePattern result = getEmpty();
		int x = 0, y = 0, n = 0;

		// A count carries over until the next b, o or $; a count before any other character stays
		// pending.
		for (int i = 0; i < rle.length(); i++) {
			char c = rle.charAt(i);
			if (Character.isDigit(c))
				n = 10 * n + Character.digit(c, 10);
			else if (c == 'b' || c == 'o' || c == '$') {
				// A missing count means 1, so "o" and "1o" are the same.
				n = (n != 0)? n : 1;
				if (c == 'b') {
					x += n;
					n = 0;
				}
				else if (c == '$') {
					y += n;
					x = 0;
					n = 0;
				}
				else if (c == 'o') {
					for (int x0 = x; x0 < x + n; x0++)
						result = result.or(newPattern(x0, y));
					x += n;
					n = 0;
				}
			}
		}
		return result;
	}
	
	/**
	 * Runs <em>n</em> generations and collects every generation passed through.
	 * @param n
	 *            the number of generations
	 * @return an array where the first element is the <em>n</em>th generation and the
	 *         second is the union of all generations from this one up to it
	 */
	public LifePattern[] smear(int n) {
		// Generation 0 is the starting value of evenSmear; i even gives odd generations 1, 3, 5.
		LifePattern result = this, evenSmear = this, oddSmear = getEmpty();

		for (int i = 0; i < n; i++) {
			result = result.next();

			// collect odd and even generations separately
			if ((i & 1) == 0)
				oddSmear = oddSmear.or(result);
			else
				evenSmear = evenSmear.or(result);
		}
		return new LifePattern[] { result, evenSmear.or(oddSmear) };
	}

	/**
	 * Paint my cells onto a painter
	 * @param painter
	 *            receives each cell
	 * @param fragment
	 *            passed on to the painter with each cell
	 * @param clip
	 *            the area to paint
	 */
	public abstract void paint(PatternPainter painter, Object fragment, Box clip);

	/*-------------------------
	 * Pattern Queries
	 * -------------------------
	 */
	
	protected Box boundingBox = null;

	public Box getBoundingBox() {
		return boundingBox;
	}

	public boolean isEmpty() {
		// Throws if the subclass left boundingBox null.
		return getBoundingBox().isEmpty();
	}
	
	/*------------------------------
	 * Other Things
	 * ------------------------------
	 */

	public Cell[] toCellArray() {
		// This is a temp list to hold Cell objects
		ArrayList<Cell> list = new ArrayList<Cell>();

		// Collects cells in whatever order paint gives them; the sort below fixes row-major order.
		PatternPainter painter = new PatternPainter() {
			@Override
			public void paintCell(Object dummy, int x, int y) {
				list.add(new Cell(x, y));
			}
		};
		paint(painter, null, getBoundingBox());

		Cell[] result = list.toArray(new Cell[0]);
		Arrays.sort(result, cellComparator);
		return result;
	}
	
	/**
	 * Renders this pattern to RLE format without a header, relative to its bounding box
	 * @return the RLE cell data of this pattern, ending with '!'
	 */
	public String toRawRLE() {
		StringBuilder result = new StringBuilder();

		Cell[] cells = toCellArray();
			
		// Runs start at the bounding box corner, so the output is relative to it: a cell at (5,7)
		// in box (5,7,..) becomes "o".
		int x0 = getBoundingBox().left(), y0 = getBoundingBox().top();
		int n = 0;
		
		for(int i = 0; i < cells.length; i++) {
			Cell cell = cells[i];
			int x = cell.x, y = cell.y;

			// new line
			if (y != y0) {
				addRLEField(result, n, 'o');
				addRLEField(result, y - y0, '$');

				x0 = getBoundingBox().left();
				y0 = y;
				n = 0;
			}
			// a gap ends the current run
			if (x != x0) {
				addRLEField(result, n, 'o');
				addRLEField(result, x - x0, 'b');
				n = 1;
			} else { // run continues
				n++;
			}
				
			// next expected cell is just right of this one
			x0 = x + 1;
		}
		// flush the last run
		addRLEField(result, n, 'o');
		// end the RLE with a bang and return it as a String
		return result.append('!').toString();
	}

	/**
	 * Renders this pattern to RLE format with a header for rule B3/S23
	 * @return the formatted RLE of this pattern
	 */
	public String toFormattedRLE(int cols) {
		 return toFormattedRLE(this.toRawRLE(), getBoundingBox(), "B3/S23", cols);
	}
	
	/**
	 * Returns this pattern translated so that its bounding box starts at (0,0).
	 */
	public LifePattern homed() {
		// Moves the left/top corner to (0,0).
		return translate(getBoundingBox().leftTop.negated());
	}
	
}
