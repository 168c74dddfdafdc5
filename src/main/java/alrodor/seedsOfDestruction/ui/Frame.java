/*
 * The main window shows a PatternPanel on the left and a JTree on the right, and both share one
 * PuzzleTree, which is the tree model and the puzzle database. When the window is built, saved
 * puzzles are read from savegame.sod beside the code location and passed to the PuzzleTree before
 * any component exists. Selecting a tree row selects that node in the PuzzleTree and refreshes the
 * panel. Inserting nodes into the model moves the tree selection to the model's selected path.
 * Closing the window writes the tree root back to savegame.sod, after first copying any earlier
 * save to savegame.bak.
 */
package alrodor.seedsOfDestruction.ui;

import alrodor.life.LifePattern;
import alrodor.life.RunPattern;
import alrodor.seedsOfDestruction.PuzzleNode;
import alrodor.seedsOfDestruction.PuzzleTree;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public final class Frame extends javax.swing.JFrame implements TreeModelListener {
    /** Custom tree cell renderer. */
    private DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
    /** The empty pattern. */
    public static final LifePattern emptyPattern = RunPattern.empty;
    /** The puzzle database. */
    private PuzzleTree puzzle = new PuzzleTree();
    
    /** Creates new form Frame */
    public Frame() {
        // Loading runs before initComponents, so the JTree is built over a model that already
        // holds the saved puzzles, and expandAllTreeNodes opens them too.
        loadPuzzles();
        cellRenderer.setLeafIcon(null);
        cellRenderer.setOpenIcon(null);
        cellRenderer.setClosedIcon(null);
        // These are application-wide tooltip defaults, not settings for this frame alone.
        UIManager.put("ToolTip.font", new FontUIResource("SansSerif", Font.PLAIN, 16));
        UIManager.put("ToolTip.background", new Color(224, 224, 128));
        initComponents();
        expandAllTreeNodes();
        // The listener is registered last, so only insertions made after the window is built reach
        // treeNodesInserted. The other three callbacks throw, so the model may fire only insertion
        // events.
        puzzle.addTreeModelListener(this);
    }

    /** This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        JSplitPane jSplitPane1 = new JSplitPane();
        JPanel jPanel1 = new JPanel();
        // The panel gets the same PuzzleTree instance, so the panel and the tree always act on one
        // selection.
        patternPanel = new PatternPanel(puzzle);
        JPanel jPanel3 = new JPanel();
        JScrollPane jScrollPane1 = new JScrollPane();
        patternTree = new JTree();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Seeds Of Destruction");
        setFont(new java.awt.Font("Arial", Font.PLAIN, 14)); // NOI18N
        setPreferredSize(new java.awt.Dimension(800, 640));
        // The listener saves on close, and the EXIT_ON_CLOSE default runs after window listeners,
        // so the save completes before the application exits.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                frameClosing(evt);
            }
        });

        jSplitPane1.setDividerLocation(600);
        // A resize weight of 1.0 gives all extra width to the pattern panel on the left, and the
        // tree keeps its width.
        jSplitPane1.setResizeWeight(1.0);

        jPanel1.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPanel1.setPreferredSize(new java.awt.Dimension(768, 512));
        jPanel1.setLayout(new java.awt.BorderLayout());
        jPanel1.add(patternPanel, java.awt.BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel1);

        jPanel3.setPreferredSize(new java.awt.Dimension(100, 0));
        jPanel3.setLayout(new java.awt.BorderLayout());

        patternTree.setFont(new java.awt.Font("Tahoma", Font.BOLD, 14)); // NOI18N
        patternTree.setModel(puzzle);
        patternTree.setCellRenderer(cellRenderer);
        patternTree.setName("patternTree"); // NOI18N
        patternTree.setRootVisible(false);
        // The root is hidden, so row 0 is the root's first child.
        patternTree.setSelectionRows(new int[] {0});
        patternTree.setShowsRootHandles(true);
        patternTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                patternTreeSelectionChanged(evt);
            }
        });
        jScrollPane1.setViewportView(patternTree);

        jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel3);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        pack();
        setLocationRelativeTo(null);
    }

    private void patternTreeSelectionChanged(javax.swing.event.TreeSelectionEvent evt) {
        // Every node in the model must be a PuzzleNode for this cast to hold.
        PuzzleNode node = (PuzzleNode)evt.getPath().getLastPathComponent();
        // The puzzle root is read before the selection changes. The metrics box is recentred only
        // when the choice moves to a different puzzle, so moving within one puzzle keeps the view.
        PuzzleNode puzzleNode = puzzle.getSelectedPuzzleRoot();
        puzzle.selectNode(node);
        if (puzzleNode != puzzle.getSelectedPuzzleRoot())
            patternPanel.centerMetricsBox();
        patternPanel.repaint();
        patternPanel.updateArrowButton();
    }

    private void frameClosing(java.awt.event.WindowEvent evt) {
        savePuzzles();
    }

    private void expandAllTreeNodes() {
        // getRowCount grows as rows expand, so the loop also reaches the newly shown children and
        // opens the whole tree in one pass.
        for (int i = 0; i < patternTree.getRowCount(); i++)
            patternTree.expandRow(i);
    }

    /**
     * Expand the nodes of the selected subtree and scroll to make them visible.
     */
    public void expandSelectedSubtree() {
        TreePath path = puzzle.getSelectedPath();
        int row = patternTree.getRowForPath(path);
        for (int i = row; i < patternTree.getRowCount(); i++) {
            // isDescendant is true for the path itself, so the selected row is expanded first. For
            // example, with the selection at row 3, children at rows 4 and 5, and a sibling at row
            // 6, rows 3 to 5 are expanded and the view scrolls to row 5.
            if (!path.isDescendant(patternTree.getPathForRow(i))) {
                patternTree.scrollRowToVisible(i-1);
                return;
            }
            patternTree.expandRow(i);
        }
        // This is reached when the subtree runs to the last row of the tree.
        patternTree.scrollRowToVisible(patternTree.getRowCount()-1);
    }

    private File getSaveFile(String filename) {
        try {
            // The name is resolved against the code source URL, a class directory or a jar. For a
            // jar such as file:/x/app.jar, the file becomes /x/savegame.sod.
            return new File(new URL(getClass().
                    getProtectionDomain().getCodeSource().getLocation(), filename).toURI());
        }
        catch (MalformedURLException ex) {
            Logger.getLogger(PatternPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (URISyntaxException ex) {
            Logger.getLogger(PatternPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /** Writes the puzzle database to a disk file. */
    public void savePuzzles() {
        try {
            File file = getSaveFile("savegame.sod");
            // The earlier save is copied aside before it is deleted, so a failed write still
            // leaves the last good state in savegame.bak.
            if (file.exists()) {
                File backup = getSaveFile("savegame.bak");
                Files.copy(Paths.get(file.getCanonicalPath()), Paths.get(backup.getCanonicalPath()),
                        StandardCopyOption.REPLACE_EXISTING );
                file.delete();
            }
            file.createNewFile();
            try (ObjectOutputStream objectOut = new ObjectOutputStream(new FileOutputStream(file))) {
                // The whole tree is written as one object graph from the root, and loadPuzzles
                // reads it back as a single PuzzleNode.
                objectOut.writeObject(puzzle.getRoot());
            }
        }
        catch (IOException ex) {
            Logger.getLogger(PatternPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A missing save file, as on first run, is ignored and leaves the built-in database unchanged.
     * A save that cannot be read is logged and set aside as savegame.bad, so that closing
     * overwrites neither it nor the backup.
     */
    private void loadPuzzles() {
        File file = getSaveFile("savegame.sod");
        try (ObjectInputStream objectIn = new ObjectInputStream(new FileInputStream(file))) {
            puzzle.addPuzzles((PuzzleNode)objectIn.readObject());
        }
        catch (FileNotFoundException ex) {
        }
        catch (IOException | ClassNotFoundException ex) {
            Logger.getLogger(PatternPanel.class.getName()).log(Level.SEVERE, null, ex);
            file.renameTo(getSaveFile("savegame.bad"));
        }
    }

    @Override
    public void treeNodesInserted(TreeModelEvent evt) {
        // The selection change is deferred until all listeners have handled the insertion, when
        // the JTree already knows the new node's row.
        EventQueue.invokeLater(new Runnable() {
            @Override public void run()
            {   patternTree.setSelectionPath(puzzle.getSelectedPath());
            }
        });
    }

    @Override
    public void treeNodesChanged(TreeModelEvent evt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent evt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void treeStructureChanged(TreeModelEvent evt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Metal look and feel */
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // The look and feel is matched by display name. If nothing matches, the default
                // look and feel stays.
                if ("Metal".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Frame.class.getName()).log(Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            @Override public void run()
            {   new Frame().setVisible(true);
            }
        });
    }

    /**
     * Both fields are assigned in initComponents and are null before it runs.
     */
    private PatternPanel patternPanel;
    private javax.swing.JTree patternTree;
}
