package alrodor.seedsOfDestruction.ui;

import alrodor.life.Box;
import alrodor.life.Cell;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Scaling and related geometrical mapping for Life patterns. The patterns are
 * displayed in boxes. A Metrics object adapts the size of the box to make it
 * fit a panel so that it has the correct aspect ratio.
 */
public final class Metrics
{   /**
     * Euclidean modulus. The result is always in [0, y) for y > 0, unlike %. For example,
     * mod(-3, 4) = (-3 + 4) % 4 = 1, and mod(5, 4) = (5 + 0) % 4 = 1.
     */
    private static int mod(int x, int y)
    {   return (x + Math.max((-x/y + 1)*y, 0))%y;
    }

    /** Current active box. */
    private Box box = null;
    /** Scale (cell side length in pixels). */
    private int scale;
    /** Is panel centered over cell vertex. */
    private final boolean vertexCentered;
    /** Origin of box on screen. */
    private Point origin;

    /**
     * Creates a Metrics object.
     *
     * @param box the viewing box.
     * @param scale the side length of a cell in pixels.
     * @param vertexCentered {@code true} if panel is centered over a cell
     * vertex, {@code false} if centered over cell.
     */
    Metrics(Box box, int scale, boolean vertexCentered)
    {   this.box = box;
        this.scale = scale;
        this.vertexCentered = vertexCentered;
        // An arbitrary 256x256 size makes box and origin valid until the panel reports its real
        // size.
        update(new Dimension(256, 256));
    }

    /**
     * Recalculates the box and screen origin for a new panel size.
     *
     * @param size the panel dimensions.
     */
    public void update(Dimension size)
    {   int w = size.width;
        int h = size.height;
        // "+" binds tighter than "&", so this is the parity of left+right. An odd sum means the
        // box centre falls mid-cell, so the grid must be shifted half a cell.
        int px = vertexCentered ? 0 : box.left() + box.right() & 1;
        int py = vertexCentered ? 0 : box.top() + box.bottom() & 1;
        // x0 is in (-scale, 0], so the first column may be partly off-screen. With w=256 and
        // scale=16: px=0 gives x0=0, and px=1 gives mod(-120,16)=8, so x0=-8 and a cell is centred
        // on the panel.
        int x0 = -mod((px*scale - w)/2, scale);
        int y0 = -mod((py*scale - h)/2, scale);
        // This keeps the box centre and widens the box to cover the panel. For a box 0..10, w=256,
        // scale=16 and x0=0: left=(10-16)/2=-3 and right=-3+16=13.
        int left = (box.left() + box.right() + (2*x0 - w)/scale)/2;
        int top = (box.top() + box.bottom() + (2*y0 - h)/scale)/2;
        int right = left + (w - 2*x0)/scale;
        int bottom = top + (h - 2*y0)/scale;
        origin = new Point(x0, y0);
        // The box is replaced by the visible one, so repeated updates recentre on the previous
        // visible box rather than on the original.
        box = new Box(left, top, right, bottom);
    }

    /**
     * Updates the Metrics to a new scale and panel size.
     *
     * @param scale The new scale (cell side length in pixels).
     * @param size The panel dimensions.
     */
    public void update(int scale, Dimension size)
    {   this.scale = scale;
        update(size);
    }

    /**
     * The current box.
     *
     * @return Cell bounding box.
     */
    public Box getBox()
    {   return box;
    }

    /**
     *  The current scale.
     *
     * @return The cell side length in pixels.
     */
    public int getScale()
    {   return scale;
    }

    /**
     * The cell at a given point.
     *
     * @param p The screen point.
     * @return The cell.
     */
    public Cell cellAt(Point p)
    {
        // p is in panel pixels and is measured from origin, whose offset may be negative.
        return new Cell(
            box.left() + (p.x - origin.x)/scale,
            box.top() + (p.y - origin.y)/scale);
    }

    /**
     * The screen rectangle of a given cell.
     *
     * @param x Column of cell.
     * @param y Row of cell.
     * @return The screen rectangle.
     */
    public Rectangle cellRect(int x, int y)
    {   return new Rectangle(
            origin.x + (x - box.left())*scale,
            origin.y + (y - box.top())*scale, scale, scale);
    }

    /**
     * Paints the grid lines.
     *
     * @param g The graphics context.
     */
    protected void paintGrid(Graphics g)
    {   g.setColor(new Color(64, 64, 64));
        int h = box.height()*scale;
        // Lines are drawn only at interior cell edges from left to right-1, and each spans the
        // full box height.
        for (int x = box.left(); x < box.right(); x++)
        {   int x0 = origin.x + (x - box.left())*scale;
            g.drawLine(x0, origin.y, x0, origin.y + h);
        }
        int w = box.width()*scale;
        for (int y = box.top(); y < box.bottom(); y++)
        {   int y0 = origin.y + (y - box.top())*scale;
            g.drawLine(origin.x, y0, origin.x + w, y0);
        }
    }

    void translateBox(Cell offset)
    {   box = box.translate(offset);
    }

}
