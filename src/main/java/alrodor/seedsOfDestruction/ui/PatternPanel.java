/*
 * Draws a Life puzzle board in a Swing panel and turns mouse and button input into calls on a
 * shared PuzzleTree. Mouse handlers keep mouseCell and dragCell current and call repaint.
 * paintComponent then pans the view, asks the puzzle for the seed preview, smears, forbidden zone
 * and debris, and draws them bottom to top through PatternPainter objects that receive a Params
 * bundle of metrics and Graphics. The overlay buttons change seed, generation and copy or paste
 * settings on the puzzle, then refresh their own labels through the update methods. Pasting checks
 * clipboard text against two RLE regexes, parses it into a PuzzleNode and hands it to the puzzle
 * as a new puzzle or as a seed.
 */
package alrodor.seedsOfDestruction.ui;

import alrodor.life.Box;
import alrodor.life.Cell;
import alrodor.life.LifePattern;
import alrodor.life.PatternPainter;
import alrodor.seedsOfDestruction.PuzzleNode;
import alrodor.seedsOfDestruction.PuzzleTree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Holds one Metrics view for the board plus nine overlay buttons. The panel uses a null layout, so
 * every button is positioned by hand; placeButtons moves eight of them into a right-hand column
 * whenever the panel is resized or shown.
 */
public final class PatternPanel extends JPanel {

	/**
	 * Smallest cell size in pixels that zooming out can reach: mouseWheelMoved only shrinks the
	 * scale while it is above this value. Zooming in is capped separately at 128.
	 */
	private static final int MIN_SCALE = 3;

	private static final Color gridColor = Color.DARK_GRAY;
	private static final Color originalColor = new Color(0,192,255);
	private static final Color placedSeedColor = new Color(0,192,0);
	private static final Color lastSeedColor = new Color(0,255,0);
	/**
	 * The alpha of 96 keeps the forbidden fill translucent, so the smear shading painted before it
	 * still shows underneath.
	 */
	private static final Color forbiddenColor = new Color(255,255,0,96);
	private static final Color accessibleDebrisColor = new Color(255,128,160);
	private static final Color inaccessibleDebrisColor = new Color(255,64,64);
	private static final Color seedOutlineColor = Color.BLACK;
	private static final Color activeSeedFillColor = Color.GREEN;
	private static final Color suppressedSeedFillColor = Color.GRAY;
	private static final Color forbiddenSeedFillColor = Color.RED;

	/**
	 * Shared painters reused on every repaint. Each one casts its context to Params, so whatever
	 * drives them must pass a Params instance.
	 */
	private static final PatternPainter originalPainter = new TargetPainter(originalColor,originalColor);
	private static final PatternPainter placedSeedPainter = new TargetPainter(placedSeedColor,placedSeedColor);
	private static final PatternPainter lastSeedPainter = new TargetPainter(Color.BLACK,lastSeedColor);
	private static final PatternPainter forbiddenPainter = new FillPainter(forbiddenColor);
	private static final PatternPainter accessibleDebrisPainter = new FillPainter(accessibleDebrisColor);
	private static final PatternPainter inaccessibleDebrisPainter = new FillPainter(inaccessibleDebrisColor);
	private static final PatternPainter activeSeedPainter = new TargetPainter(seedOutlineColor,activeSeedFillColor);
	private static final PatternPainter suppressedSeedPainter = new TargetPainter(seedOutlineColor,suppressedSeedFillColor);
	private static final PatternPainter forbiddenSeedPainter = new TargetPainter(seedOutlineColor,forbiddenSeedFillColor);

	/**
	 * Hand cursor shown while a right-button drag pans the view; mouseReleased swaps it back to
	 * the default.
	 */
	private static final Cursor dragCursor = new Cursor(Cursor.HAND_CURSOR);

	/**
	 * Context passed through LifePattern.paint to each painter: the metrics that map a cell to its
	 * pixel rectangle, and the Graphics to draw on. paintPattern builds a new one for every call
	 * because the Graphics differs from paint to paint.
	 */
	private static final class Params {
			Metrics metrics;
			Graphics g;
			public Params(Metrics metrics, Graphics g) {
				this.metrics = metrics;
				this.g = g;
			}
		}


	private static class SmearPainter implements PatternPainter {

		private final Color color;

		public SmearPainter(Color color) {
			this.color = color;
		}

		@Override
		public void paintCell(Object context, int x, int y) {
			Params params = (Params)context;
			Graphics g = params.g;
			Rectangle rect = params.metrics.cellRect(x,y);
			int scale = params.metrics.getScale() >> 1;
			g.setColor(color);
			g.fillOval(rect.x + 1 - scale, rect.y + 1 - scale, rect.width - 1 + 2 * scale, rect.height - 1 + 2 * scale);
		}

	}


	/**
	 * Paints one cell as an oval centred on the cell and sized by radius rather than by the cell,
	 * which is how the concentric smear rings are drawn.
	 */
	private static class SmearPainterNEW implements PatternPainter {

		private final Color color;
		private final int radius;
		
		public SmearPainterNEW(Color color, int radius) {
			this.color = color;
			this.radius = radius;
		}

		@Override
		public void paintCell(Object context, int x, int y) {
			Params params = (Params)context;
			Graphics g = params.g;
			int scale = params.metrics.getScale() >> 1;
			Rectangle rect = params.metrics.cellRect(x,y);
			// Each side moves by radius minus half the scale. At scale 8 that half is 4, so radius
			// 7 grows each side by 3 pixels and radius 1 shrinks each side by 3.
			rect.grow(radius - scale, radius - scale);
			g.setColor(color);
			g.fillOval(rect.x, rect.y, rect.width, rect.height);
		}

	}

	
	/**
	 * Starts one pixel in from the rectangle's top-left corner and is one pixel smaller, which
	 * keeps the cell's edge row and column free for the grid line.
	 */
	private static class FillPainter implements PatternPainter {

		private final Color color;

		public FillPainter(Color color) {
			this.color = color;
		}

		@Override
		public void paintCell(Object context, int x, int y) {
			Params params = (Params)context;
			Graphics g = params.g;
			Rectangle rect = params.metrics.cellRect(x,y);
			g.setColor(color);
			g.fillRect(rect.x + 1, rect.y + 1, rect.width - 1, rect.height - 1);
		}

	}


	private static class GridPainter implements PatternPainter {

		private final Color color;

		public GridPainter(Color color) {
			this.color = color;
		}

		@Override
		public void paintCell(Object context, int x, int y) {
			Params params = (Params)context;
			Graphics g = params.g;
			Rectangle rect = params.metrics.cellRect(x,y);
			g.setColor(color);
			g.drawRect(rect.x,rect.y,rect.width,rect.height);
		}

	}


	/**
	 * Marks a cell with a small shape whose style depends on the zoom level. Scale 4 gets a thin
	 * bar, 16 and up a filled oval with a contrasting outline, and any other scale a filled oval
	 * outlined in its own fill colour.
	 */
	private static class TargetPainter implements PatternPainter {

		private final Color outlineColor;
		private final Color fillColor;

		public TargetPainter(Color outlineColor, Color fillColor) {
			this.outlineColor = outlineColor;
			this.fillColor = fillColor;
		}

		@Override
		public void paintCell(Object context, int x, int y) {
			Params params = (Params)context;
			Graphics g = params.g;
			Rectangle rect = params.metrics.cellRect(x,y);
			int scale = params.metrics.getScale();
			// At scale 4 there is no room for an oval, so a 1-by-3-pixel bar is drawn 2 pixels
			// right of and 1 pixel below the cell's corner.
			if (scale==4) {
				rect.translate(2,1);
				rect.setSize(1,3);
				g.setColor(fillColor);
				g.fillRect(rect.x,rect.y,rect.width,rect.height);
			} else {
				Color color = this.outlineColor;
				if (scale>=16) {
					// The inset grows with the scale: at 24 pixels each side shrinks by 24/6+1 =
					// 5, and at 16 by 3.
					rect.grow(-scale/6-1,-scale/6-1);
				} else {
					// Below 16 pixels the outline uses the fill colour, so only a plain dot shows;
					// the inset is a fixed 2 pixels.
					color = this.fillColor;
					rect.grow(-2,-2);
				}
				g.setColor(fillColor);
				g.fillOval(rect.x,rect.y,rect.width,rect.height);
				g.setColor(color);
				g.drawOval(rect.x,rect.y,rect.width,rect.height);
			}
		}

	}


	/**
	 * The whole help page is loaded once, when the class initialises. On a read error the
	 * exception is logged and the text stays null.
	 */
	public static final String helpText = buildHelpText();
	private static String buildHelpText() {
		try (InputStream is = PatternPanel.class.getResourceAsStream("html/help.html")) {
			// The \A delimiter matches only at the start of input, so next() returns the entire
			// stream as one token.
			return new Scanner(is).useDelimiter("\\A").next();
    } catch (FileNotFoundException ex) {
        Logger.getLogger(PatternPanel.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
			Logger.getLogger(PatternPanel.class.getName()).log(Level.SEVERE, null, ex);
    }
		return null;
	}


	/**
	 * Accepts standard Life RLE text. It allows optional #C comment lines, then a header with x, y
	 * and a B3/S23 or S23/B3 rule, then rows of counts, dots, o or b cells and $ row ends.
	 * Everything from "!" on is accepted freely. The whole text must match, with lines ending in
	 * \n.
	 */
	static Pattern lifePattern = Pattern.compile("(#C.*\n)*[Xx] *= *\\d*, *[Yy] *= *\\d*, *[Rr][Uu][Ll][Ee] *= *([Bb]3/[Ss]23|[Ss]23/[Bb]3)\n([\\d\\.OoBb$]*\\n)*([\\d\\.OoBb$]*!\\n?)*(.*\n)*");
	/**
	 * Same layout for the LifeHistory rule, whose rows use the characters ".", A, B and D instead
	 * of o and b. A match here gives parseRLE the match code 4.
	 */
	static Pattern lifeHistoryPattern = Pattern.compile("(#C.*\n)*[Xx] *= *\\d*, *[Yy] *= *\\d*, *[Rr][Uu][Ll][Ee] *= *LifeHistory\n([\\d\\.ABD$]*\\n)*([\\d\\.ABD$]*!\\n?)*(.*\n)*");


	/**
	 * A single popup window shared by the help and info buttons; htmlPopup swaps its text, title
	 * and bounds on each use. The content pane's first component must stay the scroll pane,
	 * because htmlPopup finds the editor through it.
	 */
	private static JFrame popupFrame = buildPopupFrame();
	private static JFrame buildPopupFrame() {
		JEditorPane editor = new JEditorPane("text/html", "");
		editor.setEditable(false);
		editor.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only activated links are opened, in the system browser; enter and exit events
				// are ignored. Failures to convert or open the URL are logged.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (URISyntaxException | IOException ex) {
						Logger.getLogger(PatternPanel.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}
		});
		JScrollPane scroll = new JScrollPane(editor);
		JFrame result = new JFrame();
		result.add(scroll);
		result.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent we) {
				super.windowOpened(we);
				// Scrolls the page back to the top when the window opens, so the text starts at
				// its beginning.
				scroll.getVerticalScrollBar().setValue(0);
			}
		});
		return result;
	}


// Variable declarations

	private final ImageIcon seedButtonIcon = new ImageIcon(new BufferedImage(64,64,BufferedImage.TYPE_INT_ARGB));
	/**
	 * Maps between cells and panel pixels through its scale and visible box. Painting, hit
	 * testing, zooming and panning all share it.
	 */
	private final Metrics metrics;
	/**
	 * Flashes the paste button after a rejected paste. Ticks 1 to 4 alternate the background:
	 * light red on odd counts, the saved colour on even counts. The fifth tick stops the timer and
	 * resets the count, so the next flash starts fresh. With a 250 ms delay the flash lasts about
	 * one second.
	 */
	private final ActionListener pasteButtonFlashTimerListener = new ActionListener() {
		int count = 0;
		@Override
		public void actionPerformed(ActionEvent evt) {
			if (count==4) {
				((Timer)evt.getSource()).stop();
				count = 0;
			} else {
				count++;
				pasteButton.setBackground((count & 1) != 0 ? new Color(255,128,128) : pasteButtonBackColor);
				updatePasteButton();
			}
		}
	};
	/**
	 * One timer serves every flash; flashPasteButton will not restart it while it is running.
	 */
	private final Timer pasteButtonFlashTimer = new Timer(250,pasteButtonFlashTimerListener);

	private PuzzleTree puzzle;
	/**
	 * Cell under the pointer, or null while the pointer is outside the panel. Both the seed
	 * preview and the placement test read it.
	 */
	private Cell mouseCell = null;
	/**
	 * Cell grabbed when the right button went down. It is non-null from that press until any
	 * button is released; meanwhile paintComponent pans the view and seed placement is shown as
	 * suppressed.
	 */
	private Cell dragCell = null;
	/**
	 * Panel size seen at the last paint, so that metrics.update(size) runs only when the size
	 * changes. mouseWheelMoved also passes it along when it changes the scale.
	 */
	private Dimension lastSize = null;
	/**
	 * Mode toggled by wheeling over the copy button and passed unchanged to copySelectedNode; true
	 * is labelled Golly, false Life.
	 */
	private boolean fullCopy = true;
	/**
	 * When true, pasted patterns become a new puzzle; when false they become the paste seed.
	 */
	private boolean fullPaste = true;
	/**
	 * The paste button's own background, captured once so the flash timer can restore it on even
	 * ticks.
	 */
	private final Color pasteButtonBackColor;

	private JButton arrowButton;
	private JButton copyButton;
	private JButton gensButton;
	private JButton helpButton;
	private JButton infoButton;
	private JButton pasteButton;
	private JButton seedorientButton;
	private JButton seedpickButton;
	private JButton startgenButton;


	/**
	 * Builds the buttons before anything else, because the field reads and update calls below all
	 * touch them. The view starts at scale 8 around the bounding box of the puzzle's forbidden
	 * pattern, and the arrow button starts hidden.
	 */
	public PatternPanel(PuzzleTree puzzle) {

		initComponents();

		this.puzzle = puzzle;

		metrics = new Metrics(puzzle.getForbidden().getBoundingBox(), 8, true);

		arrowButton.setVisible(false);
		// Must be captured after initComponents has set the button colour, and before any flash,
		// since the flash timer restores this value.
		pasteButtonBackColor = pasteButton.getBackground();
		updateSeedButtons();
		updateStartgenButton();
		updateGensButton();
		updateCopyButton();
		updatePasteButton();
		updateArrowButton();

	}


	/**
	 * Creates the nine buttons, wires the panel and button listeners to the handler methods below,
	 * and gives every button a fixed 64-pixel square. The bounds set here are only a starting
	 * point; placeButtons later relocates eight of the buttons.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		seedpickButton = new JButton();
		startgenButton = new JButton();
		gensButton = new JButton();
		copyButton = new JButton();
		seedorientButton = new JButton();
		helpButton = new JButton();
		infoButton = new JButton();
		arrowButton = new JButton();
		pasteButton = new JButton();

		setBackground(new Color(0, 0, 0));
		setAlignmentX(0.9F);
		setFont(new Font("Arial", Font.PLAIN, 16));
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
				PatternPanel.this.mouseWheelMoved(evt);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				PatternPanel.this.mouseEntered(evt);
			}
			public void mouseExited(MouseEvent evt) {
				PatternPanel.this.mouseExited(evt);
			}
			public void mousePressed(MouseEvent evt) {
				PatternPanel.this.mousePressed(evt);
			}
			public void mouseReleased(MouseEvent evt) {
				PatternPanel.this.mouseReleased(evt);
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				PatternPanel.this.placeButtons(evt);
			}
			public void componentShown(ComponentEvent evt) {
				PatternPanel.this.placeButtons(evt);
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent evt) {
				PatternPanel.this.mouseDragged(evt);
			}
			public void mouseMoved(MouseEvent evt) {
				PatternPanel.this.mouseMoved(evt);
			}
		});
		// With a null layout, button positions come only from setBounds here and from setLocation
		// in placeButtons.
		setLayout(null);

		seedpickButton.setBackground(new Color(126, 76, 103));
		seedpickButton.setFont(new Font("SansSerif", Font.BOLD, 18));
		seedpickButton.setForeground(new Color(255, 255, 255));
		seedpickButton.setToolTipText("<html>Mousewheel to pick seed<br>Click to restore block seed</html>");
		seedpickButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		seedpickButton.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
		seedpickButton.setDefaultCapable(false);
		seedpickButton.setFocusPainted(false);
		seedpickButton.setFocusable(false);
		seedpickButton.setMargin(new Insets(0, 0, 0, 0));
		seedpickButton.setMaximumSize(new Dimension(64, 64));
		seedpickButton.setMinimumSize(new Dimension(64, 64));
		// Button names are the keys placeButtons uses to find and order the buttons, so they have
		// to match its list.
		seedpickButton.setName("seedpick");
		seedpickButton.setPreferredSize(new Dimension(64, 64));
		seedpickButton.setRequestFocusEnabled(false);
		seedpickButton.setRolloverEnabled(true);
		seedpickButton.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
				PatternPanel.this.seedpickButtonMouseWheelMoved(evt);
			}
		});
		seedpickButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PatternPanel.this.seedpickButtonAction(evt);
			}
		});
		add(seedpickButton);
		seedpickButton.setBounds(10, 10, 64, 64);

		startgenButton.setBackground(new Color(74, 117, 134));
		startgenButton.setFont(new Font("SansSerif", Font.BOLD, 20));
		startgenButton.setForeground(new Color(255, 255, 255));
		startgenButton.setToolTipText("<html>Mousewheel to change start generation<br>Click to set to 0</html>");
		startgenButton.setAlignmentX(0.9F);
		startgenButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		startgenButton.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
		startgenButton.setDefaultCapable(false);
		startgenButton.setFocusPainted(false);
		startgenButton.setFocusable(false);
		startgenButton.setMargin(new Insets(0, 0, 0, 0));
		startgenButton.setMaximumSize(new Dimension(64, 64));
		startgenButton.setMinimumSize(new Dimension(64, 64));
		startgenButton.setName("firstgen");
		startgenButton.setPreferredSize(new Dimension(64, 64));
		startgenButton.setRequestFocusEnabled(false);
		startgenButton.setRolloverEnabled(true);
		startgenButton.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
				PatternPanel.this.startgenButtonMouseWheelMoved(evt);
			}
		});
		startgenButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PatternPanel.this.startgenButtonAction(evt);
			}
		});
		add(startgenButton);
		startgenButton.setBounds(170, 10, 64, 64);

		gensButton.setBackground(new Color(74, 117, 134));
		gensButton.setFont(new Font("SansSerif", Font.BOLD, 20));
		gensButton.setForeground(new Color(255, 255, 255));
		gensButton.setToolTipText("<html>Mousewheel to change number of generations<br>Click to set to " + PuzzleTree.DEFAULT_GENS + "</html>");
		gensButton.setAlignmentX(0.9F);
		gensButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		gensButton.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
		gensButton.setDefaultCapable(false);
		gensButton.setFocusPainted(false);
		gensButton.setFocusable(false);
		gensButton.setMargin(new Insets(0, 0, 0, 0));
		gensButton.setMaximumSize(new Dimension(64, 64));
		gensButton.setMinimumSize(new Dimension(64, 64));
		gensButton.setName("gens");
		gensButton.setPreferredSize(new Dimension(64, 64));
		gensButton.setRequestFocusEnabled(false);
		gensButton.setRolloverEnabled(true);
		gensButton.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
				PatternPanel.this.gensButtonMouseWheelMoved(evt);
			}
		});
		gensButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PatternPanel.this.gensButtonAction(evt);
			}
		});
		add(gensButton);
		gensButton.setBounds(240, 10, 64, 64);

		copyButton.setBackground(new Color(153, 153, 0));
		copyButton.setFont(new Font("SansSerif", Font.BOLD, 14));
		copyButton.setIcon(new ImageIcon(getClass().getResource("/alrodor/seedsOfDestruction/ui/icons/copyicon.png")));
		copyButton.setText("<html><div style='background-color:#808080'><table cellpadding='0' cellspacing='0'><tr><td>Full</table></div></html>");
		copyButton.setToolTipText("Copy pattern to clipboard");
		copyButton.setAlignmentX(0.9F);
		copyButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		copyButton.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
		copyButton.setDefaultCapable(false);
		copyButton.setFocusPainted(false);
		copyButton.setFocusable(false);
		copyButton.setHorizontalTextPosition(SwingConstants.CENTER);
		copyButton.setMargin(new Insets(0, 0, 0, 0));
		copyButton.setMaximumSize(new Dimension(64, 64));
		copyButton.setMinimumSize(new Dimension(64, 64));
		copyButton.setName("copy");
		copyButton.setPreferredSize(new Dimension(64, 64));
		copyButton.setRequestFocusEnabled(false);
		copyButton.setRolloverEnabled(true);
		copyButton.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
				PatternPanel.this.copyButtonMouseWheelMoved(evt);
			}
		});
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PatternPanel.this.copyButtonAction(evt);
			}
		});
		add(copyButton);
		copyButton.setBounds(10, 80, 64, 64);

		seedorientButton.setBackground(new Color(126, 76, 103));
		seedorientButton.setFont(new Font("SansSerif", Font.PLAIN, 18));
		seedorientButton.setForeground(new Color(255, 255, 255));
		seedorientButton.setToolTipText("<html>Mousewheel to orient seed<br>Click to restore block seed</html>");
		seedorientButton.setAlignmentX(0.9F);
		seedorientButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		seedorientButton.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
		seedorientButton.setDefaultCapable(false);
		seedorientButton.setFocusPainted(false);
		seedorientButton.setFocusable(false);
		seedorientButton.setMargin(new Insets(0, 0, 0, 0));
		seedorientButton.setMaximumSize(new Dimension(64, 64));
		seedorientButton.setMinimumSize(new Dimension(64, 64));
		seedorientButton.setName("seedorient");
		seedorientButton.setPreferredSize(new Dimension(64, 64));
		seedorientButton.setRequestFocusEnabled(false);
		seedorientButton.setRolloverEnabled(true);
		seedorientButton.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
				PatternPanel.this.seedorientButtonMouseWheelMoved(evt);
			}
		});
		seedorientButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A click on the orient button runs the same action as the seed picker and
				// restores the block seed, as its tooltip says.
				PatternPanel.this.seedpickButtonAction(evt);
			}
		});
		add(seedorientButton);
		seedorientButton.setBounds(90, 10, 64, 64);

		helpButton.setBackground(new Color(25, 88, 183));
		helpButton.setFont(new Font("SansSerif", Font.BOLD, 20));
		helpButton.setForeground(new Color(255, 255, 255));
		helpButton.setIcon(new ImageIcon(getClass().getResource("/alrodor/seedsOfDestruction/ui/icons/helpicon.png")));
		helpButton.setToolTipText("Show game help");
		helpButton.setAlignmentX(0.9F);
		helpButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		helpButton.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		helpButton.setDefaultCapable(false);
		helpButton.setFocusPainted(false);
		helpButton.setFocusable(false);
		helpButton.setMargin(new Insets(0, 0, 0, 0));
		helpButton.setMaximumSize(new Dimension(64, 64));
		helpButton.setMinimumSize(new Dimension(64, 64));
		helpButton.setName("help");
		helpButton.setPreferredSize(new Dimension(64, 64));
		helpButton.setRequestFocusEnabled(false);
		helpButton.setRolloverEnabled(true);
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PatternPanel.this.helpButtonAction(evt);
			}
		});
		add(helpButton);
		helpButton.setBounds(240, 80, 64, 64);

		infoButton.setBackground(new Color(25, 88, 183));
		infoButton.setFont(new Font("SansSerif", Font.BOLD, 20));
		infoButton.setForeground(new Color(255, 255, 255));
		infoButton.setIcon(new ImageIcon(getClass().getResource("/alrodor/seedsOfDestruction/ui/icons/infoicon.png")));
		infoButton.setToolTipText("Show info about current puzzle");
		infoButton.setAlignmentX(0.9F);
		infoButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		infoButton.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		infoButton.setDefaultCapable(false);
		infoButton.setFocusPainted(false);
		infoButton.setFocusable(false);
		infoButton.setMargin(new Insets(0, 0, 0, 0));
		infoButton.setMaximumSize(new Dimension(64, 64));
		infoButton.setMinimumSize(new Dimension(64, 64));
		infoButton.setName("info");
		infoButton.setPreferredSize(new Dimension(64, 64));
		infoButton.setRequestFocusEnabled(false);
		infoButton.setRolloverEnabled(true);
		infoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PatternPanel.this.infoButtonAction(evt);
			}
		});
		add(infoButton);
		infoButton.setBounds(170, 80, 64, 64);

		arrowButton.setBackground(new Color(124, 148, 80));
		arrowButton.setFont(new Font("SansSerif", Font.BOLD, 20));
		arrowButton.setForeground(new Color(255, 255, 255));
		arrowButton.setIcon(new ImageIcon(getClass().getResource("/alrodor/seedsOfDestruction/ui/icons/arrowicon.png")));
		arrowButton.setToolTipText("Copy subtree as new puzzle");
		arrowButton.setAlignmentX(0.9F);
		arrowButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		arrowButton.setDefaultCapable(false);
		arrowButton.setFocusPainted(false);
		arrowButton.setFocusable(false);
		arrowButton.setMargin(new Insets(0, 0, 0, 0));
		arrowButton.setMaximumSize(new Dimension(64, 64));
		arrowButton.setMinimumSize(new Dimension(64, 64));
		arrowButton.setName("arrow");
		arrowButton.setPreferredSize(new Dimension(64, 64));
		arrowButton.setRequestFocusEnabled(false);
		arrowButton.setRolloverEnabled(true);
		arrowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PatternPanel.this.arrowButtonAction(evt);
			}
		});
		add(arrowButton);
		arrowButton.setBounds(10, 320, 64, 64);

		pasteButton.setBackground(new Color(153, 153, 0));
		pasteButton.setFont(new Font("SansSerif", Font.BOLD, 14));
		pasteButton.setIcon(new ImageIcon(getClass().getResource("/alrodor/seedsOfDestruction/ui/icons/pasteicon.png")));
		pasteButton.setText("<html><div style='background-color:#808080'><table cellpadding='0' cellspacing='0'><tr><td>Puzzle</table></div></html>");
		pasteButton.setToolTipText("<html>Paste clipboard pattern as new puzzle or as seed<br>Mousewheel to switch</html>");
		pasteButton.setAlignmentX(0.9F);
		pasteButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		pasteButton.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
		pasteButton.setDefaultCapable(false);
		pasteButton.setFocusPainted(false);
		pasteButton.setFocusable(false);
		pasteButton.setHorizontalTextPosition(SwingConstants.CENTER);
		pasteButton.setMargin(new Insets(0, 0, 0, 0));
		pasteButton.setMaximumSize(new Dimension(64, 64));
		pasteButton.setMinimumSize(new Dimension(64, 64));
		pasteButton.setName("paste");
		pasteButton.setPreferredSize(new Dimension(64, 64));
		pasteButton.setRequestFocusEnabled(false);
		pasteButton.setRolloverEnabled(true);
		pasteButton.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
				PatternPanel.this.pasteButtonMouseWheelMoved(evt);
			}
		});
		pasteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				PatternPanel.this.pasteButtonAction(evt);
			}
		});
		add(pasteButton);
		pasteButton.setBounds(90, 80, 64, 64);

	}


// Utilities

	private Frame getFrame() {
		// The top-level ancestor is cast to the application's Frame without a check, so the panel
		// must sit inside one when help, info, arrow or paste actions run.
		return (Frame)getTopLevelAncestor();
	}

	/**
	 * Depends on mouseCell, so it turns false as soon as the pointer leaves the panel.
	 */
	private boolean currentSeedIsPlaceable() {
		// if there is no current seed, returns false
		return mouseCell!=null && puzzle.currentSeedIsPlaceableAt(mouseCell);
	}

	protected void paintGrid(Graphics g) {
		g.setColor(gridColor);
		metrics.paintGrid(g);
	}

	/**
	 * Passes a new Params holding this panel's metrics and the current Graphics, together with the
	 * metrics' current box, to the pattern's paint method.
	 */
	private void paintPattern(Graphics g, LifePattern pattern, PatternPainter painter) {
		pattern.paint(painter,new Params(metrics,g),metrics.getBox());
	}

	/**
	 * Pans the view without changing the scale, so the view box's centre lands on the centre of
	 * the forbidden pattern's bounding box.
	 */
	public void centerMetricsBox() {
		Cell oldCenter = metrics.getBox().center();
		Cell newCenter = puzzle.getForbidden().getBoundingBox().center();
		Cell offset = newCenter.minus(oldCenter);
		metrics.translateBox(offset);
	}


// Paint

	@Override
	protected void paintComponent(Graphics g) {
		// Layers are painted in a fixed order, each over the previous one: smear rings, forbidden
		// zone, debris, original pattern, placed seeds, last seed, the seed preview, and the grid
		// last.
		super.paintComponent(g);
		if (dragCell!=null && mouseCell!=null) {
			// Dragging moves the view, not the mouse cell. The box is shifted by the gap between
			// the grabbed cell and the current one, and mouseCell is then reset to dragCell so
			// that the next paint computes a fresh gap. This has to run before anything uses
			// metrics in this paint. While the pointer is off the board there is no current cell,
			// and the view waits for the next drag event.
			Cell offset = dragCell.minus(mouseCell); // want the dragged cell to stay at the mouse position
			metrics.translateBox(offset);
			mouseCell = dragCell;
		}
		// lastSize starts null, so the first paint always sizes the metrics; after that they are
		// updated only when the panel size differs.
		if (!getSize().equals(lastSize)) {
			lastSize = getSize();
			metrics.update(lastSize);
		}
		// Draw seed
		LifePattern seed = puzzle.getCurrentSeedAt(mouseCell); // if there is no current seed, returns null
		LifePattern lastSeed = puzzle.getLastPlacedSeed(); // if no seed has been placed, returns null
		// Smears are computed with the seed only when it could be placed right now; in every other
		// case they use the empty pattern.
		LifePattern effectiveSeed = Frame.emptyPattern;
		PatternPainter seedPainter;
		// Picks the preview style: green when placeable, grey when placeable but a drag is in
		// progress, and red when it cannot be placed.
		if (currentSeedIsPlaceable()) {
			if (dragCell==null) {
				// Placeable
				effectiveSeed = seed;
				seedPainter = activeSeedPainter;
			} else {
				// Place temporarily suppressed while dragging
				seedPainter = suppressedSeedPainter;
			}
		} else {
			// Unplaceable
			seedPainter = forbiddenSeedPainter;
		}
		// Draw smear
		LifePattern smears[] = puzzle.getSmears(effectiveSeed);
		// Rings run from the highest index down, so lower-index rings, painted later, sit on top.
		// Each ring is smear i minus smear i-1 and holds only cells new at that step. Shades
		// alternate between white and grey. The radius is i*scale/length+1; with 4 smears at scale
		// 8, indexes 3 to 0 get radii 7, 5, 3 and 1.
		for (int i = smears.length - 1; i >= 0; i--) {
			LifePattern smear = i > 0 ? smears[i].andNot(smears[i-1]) : smears[i];
			int shade = (i & 1) == 0 ? 255 : 160;
			Color smearColor = new Color(shade,shade,shade);
			int radius = i * metrics.getScale() / smears.length + 1;
			paintPattern(g,smear,new SmearPainterNEW(smearColor,radius));
		}
		// Draw forbidden
		LifePattern forbidden = puzzle.getForbidden();
		paintPattern(g,forbidden,forbiddenPainter);
		// Draw debris
		LifePattern forbiddenWithSeed = seed!=null ? forbidden.or(seed.smooch()) : forbidden;
		LifePattern debris = puzzle.getDebris();
		LifePattern accessibleDebris = debris.andNot(forbiddenWithSeed);
		LifePattern inaccessibleDebris = debris.and(forbiddenWithSeed);
		paintPattern(g,accessibleDebris,accessibleDebrisPainter);
		paintPattern(g,inaccessibleDebris,inaccessibleDebrisPainter);
		// Draw seeds
		paintPattern(g,puzzle.getOriginalPattern(),originalPainter);
		paintPattern(g,puzzle.getAllPlacedSeeds(),placedSeedPainter);
		// The last placed seed is drawn again over all placed seeds in its own colours so it
		// stands out.
		if (lastSeed!=null) {
			paintPattern(g,lastSeed,lastSeedPainter);
		}
		// Draw ghost
		if (seed!=null) {
			paintPattern(g,seed,seedPainter);
		}
		// Draw grid
		paintGrid(g);
	}


// Event Handling

	private void mouseMoved(MouseEvent evt) {
		// Repaints only when the pointer crosses into another cell, not on every pixel of motion.
		Cell cell = metrics.cellAt(evt.getPoint());
		if (!cell.equals(mouseCell)) {
			mouseCell = cell;
			repaint();
		}
	}

	private void mouseEntered(MouseEvent evt) {
		mouseCell = metrics.cellAt(evt.getPoint());
		repaint();
	}

	private void mouseExited(MouseEvent evt) {
		mouseCell = null;
		repaint();
	}

	private void mousePressed(MouseEvent evt) {
		// Re-reads the cell at the press point rather than relying on the last move event.
		mouseCell = metrics.cellAt(evt.getPoint()); // shouldn't be necessary
		// The left button places the current seed if it fits, and the right button starts a drag.
		// Other buttons only update mouseCell.
		if (evt.getButton()==MouseEvent.BUTTON1) {
			if (currentSeedIsPlaceable()) {
				puzzle.addSelectedSeedAt(mouseCell);
			}
		} else if (evt.getButton()==MouseEvent.BUTTON3) {
			dragCell = mouseCell;
			setCursor(dragCursor);
			repaint();
		}
	}

	/**
	 * Releasing any button ends a drag and restores the default cursor.
	 */
	private void mouseReleased(MouseEvent evt) {
		mouseCell = metrics.cellAt(evt.getPoint());
		dragCell = null;
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		repaint();
	}

	/**
	 * During a right drag, each change of cell recorded here is what paintComponent turns into a
	 * pan.
	 */
	private void mouseDragged(MouseEvent evt) {
		Cell cell = metrics.cellAt(evt.getPoint());
		if (!cell.equals(mouseCell)) {
			mouseCell = cell;
			repaint();
		}
	}

	/**
	 * Zooms around the pointer. The cell under the pointer before the scale change is located
	 * again afterwards, and the box moves by the difference so that cell stays under the pointer.
	 * Scales alternate between powers of two and three times a power of two: zooming out goes 8,
	 * 6, 4, 3 and stops, and zooming in goes 3, 4, 6, 8, 12, 16 and on up to 128.
	 */
	private void mouseWheelMoved(MouseWheelEvent evt) {
		int scale = metrics.getScale();
		Cell oldCell = metrics.cellAt(evt.getPoint());
		int inc = evt.getWheelRotation();
		if (inc>0 && scale>MIN_SCALE) {
			// Power-of-two scales shrink by 3/4 and other scales by 2/3, dividing first so the
			// result stays exact; for example 16 becomes 12, then 8.
			scale = Integer.bitCount(scale)==1 ? scale / 4 * 3 : scale / 3 * 2;
		} else if (inc<0 && scale<128) {
			scale = Integer.bitCount(scale)==1 ? scale * 3 / 2 : scale * 4 / 3;
		}
		metrics.update(scale,lastSize);
		Cell newCell = metrics.cellAt(evt.getPoint());
		metrics.translateBox(oldCell.minus(newCell));
		repaint();
	}


	/**
	 * Any downward wheel event moves one seed type forward and any upward event one back, whatever
	 * the rotation amount; the seed buttons are then redrawn.
	 */
	private void seedpickButtonMouseWheelMoved(MouseWheelEvent evt) {
		int inc = evt.getWheelRotation();
		if (inc>0) {
			puzzle.incrementSeedType(1);
		} else if (inc<0) {
			puzzle.incrementSeedType(-1);
		}
		updateSeedButtons();
		repaint();
	}

	/**
	 * Wheeling up, which gives a negative rotation, raises the start generation. The rotation
	 * amount is passed through unchanged.
	 */
	private void startgenButtonMouseWheelMoved(MouseWheelEvent evt) {
		puzzle.increaseStartGen(-evt.getWheelRotation());
		updateStartgenButton();
		repaint();
	}

	/**
	 * Stacks the eight named buttons in one column, in the order of buttonNames, starting 12
	 * pixels down and 76 pixels apart. x is the panel's bounds x plus width minus 76. The arrow
	 * button is not listed and keeps its own position. Children are matched by name, so every
	 * child needs a non-null name.
	 */
	private void placeButtons(ComponentEvent evt) {
		String[] buttonNames = new String[]{"seedpick","seedorient","firstgen","gens","copy","paste","info","help"};
		Component[] children = getComponents();
		Rectangle bounds = getBounds();
		int x = bounds.x + bounds.width - 76;
		int y = 12;
		for (int i = 0; i < buttonNames.length; i++) {
			for (Component c : children) {
				if (c.getName().equals(buttonNames[i])) {
					c.setLocation(x, y + i * 76);
				}
			}
		}
	}

	/**
	 * Copies with the Golly or Life mode chosen by wheeling over this button.
	 */
	private void copyButtonAction(ActionEvent evt) {
		puzzle.copySelectedNode(fullCopy);
	}

	/**
	 * A click restores the default number of generations and relabels the button.
	 */
	private void gensButtonAction(ActionEvent evt) {
		puzzle.resetGens();
		updateGensButton();
		repaint();
	}

	/**
	 * As with the start generation, wheeling up raises the generation count.
	 */
	private void gensButtonMouseWheelMoved(MouseWheelEvent evt) {
		puzzle.increaseGens(-evt.getWheelRotation());
		updateGensButton();
		repaint();
	}

	private void startgenButtonAction(ActionEvent evt) {
		puzzle.resetStartGen();
		updateStartgenButton();
		repaint();
	}

	private void seedpickButtonAction(ActionEvent evt) {
		puzzle.selectBlockSeed();
		updateSeedButtons();
		repaint();
	}


	/**
	 * Centres a w by h popup on the main frame. The frame bounds are moved to their centre point,
	 * reduced to zero size, then grown by half the width and height each way. For an 800 by 600
	 * frame at (100,100) and a 600 by 400 popup, the result is (200,200,600,400).
	 */
	private void htmlPopup(String title, String html, int w, int h) {
		JScrollPane scrollPane = (JScrollPane)popupFrame.getContentPane().getComponent(0);
		JEditorPane editor = (JEditorPane)scrollPane.getViewport().getView();
		editor.setText(html);
		Rectangle bounds = getFrame().getBounds();
		bounds.translate(bounds.width / 2, bounds.height / 2);
		bounds.setSize(0, 0);
		bounds.grow(w / 2, h / 2);
		popupFrame.setBounds(bounds);
		popupFrame.setTitle(title);
		popupFrame.setVisible(true);
	}


	private void helpButtonAction(ActionEvent evt) {
		htmlPopup("Seeds of Destruction - Help", helpText, 600, 400);
	}

	private void infoButtonAction(ActionEvent evt) {
		// The info page shows the name and description of the selected puzzle's root node.
		PuzzleNode node = puzzle.getSelectedPuzzleRoot();
		String html = "<html><body style='font-size: 16; font-family: sans-serif'><center><h2><u>" + node.getName() + "</u><br>" +
			"</h2></center>" +
			"<center><table width='90%'><tr align='center'><td>" + node.getDescription() + "</table></center>" +
			"</html>";
		htmlPopup(node.getName() + " - Info", html, 600, 400);
	}

	/**
	 * Copies the selected subtree as a new puzzle, then has the frame expand the selection to show
	 * it.
	 */
	private void arrowButtonAction(ActionEvent evt) {
		puzzle.copySelectedSubtree();
		getFrame().expandSelectedSubtree();
	}


	private void seedorientButtonMouseWheelMoved(MouseWheelEvent evt) {
		int inc = evt.getWheelRotation();
		if (inc>0) {
			puzzle.incrementSeedOrient(1);
		} else if (inc<0) {
			puzzle.incrementSeedOrient(-1);
		}
		updateSeedButtons();
		repaint();
	}

	/**
	 * Wheeling in either direction flips the copy mode and relabels the button.
	 */
	private void copyButtonMouseWheelMoved(MouseWheelEvent evt) {
		fullCopy = !fullCopy;
		updateCopyButton();
	}

	/**
	 * Returns the text after "#C", trimmed, or null for a line that is not a comment. A null
	 * result is what ends the comment loops in parseRLE.
	 */
	private String getComment(String line) {
		return line.startsWith("#C") ? line.substring(2).trim() : null;
	}

	/**
	 * Expects lines in this order: an optional "seeds of destruction" comment, an optional quoted
	 * name comment, more comment lines joined into the description, one line that is skipped, then
	 * pattern lines up to and including the one holding "!", or to the end of the text. Returns
	 * null on IOException.
	 */
	private PuzzleNode parseRLE(String contents, int matchCode) {
		// For the lines "#C Seeds of Destruction", "#C \"Glider\"", "#C hits a block", a header
		// line and "bo$2bo$3o!", the name becomes Glider, the description "hits a block " and the
		// rle "bo$2bo$3o!".
		try {
			BufferedReader reader = new BufferedReader(new StringReader(contents));
			String line = reader.readLine();
			String comment = getComment(line);
			if (comment!=null && comment.toLowerCase().equals("seeds of destruction")) {
				line = reader.readLine();
				comment = getComment(line);
			}
			String name;
			if (comment!=null && comment.startsWith("\"") && comment.endsWith("\"")) {
				name = comment.substring(1,comment.length()-1).trim();
				line = reader.readLine();
				comment = getComment(line);
			} else {
				// Without a quoted name comment, the name is built from the next value of
				// puzzle.nouns.
				name = "Puzzle " + puzzle.nouns.next();
			}
			String description = "";
			while (comment!=null) {
				description += comment + " ";
				line = reader.readLine();
				comment = getComment(line);
			}
			// The comment loop exits with line holding the first non-comment line, the header;
			// reading again discards it.
			line = reader.readLine();
			String rle = "";
			// Rows are joined without separators. The line containing "!" is appended whole, and
			// nothing after it is read.
			while (line!=null && !line.contains("!")) {
				rle += line;
				line = reader.readLine();
			}
			rle += line!=null ? line : "";
			// Code 2, the standard Life rule, builds the node from a parsed pattern plus an empty
			// second pattern. Code 4, LifeHistory, passes the raw RLE text to the other
			// constructor.
			if (matchCode==2) {
				return new PuzzleNode(name,description,Frame.emptyPattern.newPatternFromRLE(rle),Frame.emptyPattern);
			} else {
				return new PuzzleNode(name,description,rle);
			}
		} catch (IOException ex) {
			Logger.getLogger(PuzzleTree.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}

	/**
	 * A clipboard read failure is logged and leaves contents null, which then counts as no match.
	 */
	private void pasteButtonAction(ActionEvent evt) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		String contents = null;
		try {
			contents = (String)clipboard.getData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException | IOException ex) {
			Logger.getLogger(PatternPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
		// The code is 2 for a Life RLE match, 4 for a LifeHistory match and 0 otherwise; the Life
		// pattern is tried first.
		int matchCode = contents == null ? 0 : lifePattern.matcher(contents).matches() ? 2 : lifeHistoryPattern.matcher(contents).matches() ? 4 : 0;
		if (matchCode==0) {
			flashPasteButton();
		} else {
			PuzzleNode node = parseRLE(contents,matchCode);
			// In puzzle mode the node becomes a new puzzle and the frame expands the selection. In
			// seed mode it becomes the paste seed, and the seed buttons are redrawn.
			if (fullPaste) {
				puzzle.pasteAsNewPuzzle(node);
				getFrame().expandSelectedSubtree();
			} else {
				puzzle.setPasteSeed(node);
				updateSeedButtons();
			}
		}
	}

	private void pasteButtonMouseWheelMoved(MouseWheelEvent evt) {
		fullPaste = !fullPaste;
		updatePasteButton();
	}


// Button text updates

	private void updateSeedButtons() {
		// Puts the seed label on the picker button and draws the selected seed into the shared 64
		// by 64 icon image, which the orient button then shows.
		String label = puzzle.getSelectedSeedLabel();
		seedpickButton.setText(label);
		LifePattern seed = puzzle.getSelectedSeed();
		Box box = seed.getBoundingBox();
		// Cell size follows the seed's bounding width: wider than 6 gives 4-pixel cells, 5 or 6
		// gives 6, and 4 or less gives 12. A 2-wide seed therefore gets 12-pixel cells.
		int seedScale = box.width()>6 ? 4 : box.width()>4 ? 6 : 12;
		Metrics seedMetrics = new Metrics(box,seedScale,false);
		seedMetrics.update(new Dimension(64,64));
		Image image = seedButtonIcon.getImage();
		Graphics g = image.getGraphics();
		PatternPainter painter = new FillPainter(Color.GREEN);
		// The image is cleared to the picker's colour first, so the previous seed does not show
		// through the new one.
		g.setColor(seedpickButton.getBackground());
		g.fillRect(0, 0, 64, 64);
		seed.paint(painter, new Params(seedMetrics, g), seedMetrics.getBox());
		seedorientButton.setIcon(seedButtonIcon);
	}

	private void updateStartgenButton() {
		startgenButton.setText("<html><center>Start<br><font color=\"#00FF00\">" + puzzle.getStartGen() + "</font></center></html>");
	}

	private void updateGensButton() {
		gensButton.setText("<html><center>Gens<br><font color=\"#00FF00\">" + puzzle.getGens() + "</font></center></html>");
	}

	/**
	 * Shows Golly when fullCopy is set and Life otherwise, over a light grey box.
	 */
	public void updateCopyButton() {
		copyButton.setText("<html><div style='background-color:#E0E0E0'><table cellpadding='0' cellspacing='0'><tr><td>" + (fullCopy ? "Golly" : "Life") + "</table></div></html>");
	}

	/**
	 * Shows Puzzle or Seed for the current paste mode. The flash timer also calls this on every
	 * tick.
	 */
	public void updatePasteButton() {
		pasteButton.setText("<html><div style='background-color:#E0E0E0'><table cellpadding='0' cellspacing='0'><tr><td>" + (fullPaste ? "Puzzle" : "Seed") + "</table></div></html>");
	}


	/**
	 * The button is enabled only while the puzzle reports that the selected subtree can be copied.
	 */
	public final void updateArrowButton() {
		arrowButton.setEnabled(puzzle.canCopySelectedSubtree());
	}

	/**
	 * Requests made while a flash is running are ignored. The zero initial delay makes the first,
	 * red tick happen at once.
	 */
	private void flashPasteButton() {
		if (pasteButtonFlashTimer.isRunning()) {
			return;
		}
		pasteButtonFlashTimer.setInitialDelay(0);
		pasteButtonFlashTimer.start();
	}

}
