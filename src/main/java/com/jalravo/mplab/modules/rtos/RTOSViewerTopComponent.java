/*
 * Shows a dockable window with a tree of Q-Kernel object categories on the left, a table for the
 * selected category on the right, and a status label underneath. Selecting a tree node rebuilds
 * the table's columns and rows from the maps held by the SharedData singleton. A debugger halt
 * event reaches propertyChange and has QKernel reload every list, then refills only the rows of
 * the current category. Hot-project events record the active project, look up the symbol and
 * register view providers, and pass them to SharedData. All widget updates from these events are
 * posted to the AWT event queue, and getDefault and findInstance keep a single window instance.
 */
package com.jalravo.mplab.modules.rtos;

import com.microchip.mplab.mdbcore.registerview.interfaces.RegisterViewProvider;
import com.microchip.mplab.mdbcore.symbolview.interfaces.SymbolViewProvider;
import com.microchip.mplab.nbide.embedded.makeproject.HotProject;
import com.jalravo.mplab.modules.rtos.common.ExceptionViewer;
import com.jalravo.mplab.modules.rtos.common.SharedData;
import com.jalravo.mplab.modules.rtos.qkernel.QKernel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import org.netbeans.api.project.Project;
import org.netbeans.api.settings.ConvertAsProperties;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.api.project.ProjectUtils;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.Mnemonics;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

// Top component which displays by default the Q-Kernel RTOS thread information in tree format
@ConvertAsProperties(dtd = "-//com.jalravo.mplab.modules.rtos//RTOSViewer//EN", autostore = false)
@TopComponent.Description(preferredID = "RTOSViewerTopComponent", iconBase = RTOSViewerTopComponent.ICON_PATH, persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "output", openAtStartup = false)
@ActionID(category = "Window", id = "com.jalravo.mplab.modules.rtos.RTOSViewerAction")
@ActionReference(path = "Menu/Window")
@TopComponent.OpenActionRegistration(displayName = "#CTL_RTOSViewerAction", preferredID = "RTOSViewerTopComponent")
final public class RTOSViewerTopComponent extends TopComponent implements PropertyChangeListener {

    /**
     * Set true while a halt refresh is running; the halt runnable skips its work whenever it finds
     * this still true.
     */
    private boolean systemLoading;
    /**
     * Singleton holding the kernel object maps; QKernel fills them and fillList only reads them.
     */
    private SharedData sharedData;
    /**
     * Created lazily by getDefault and returned whenever the window system has no matching
     * component.
     */
    private static RTOSViewerTopComponent instance;
    /**
     * Reloads every kernel object list on each debugger halt through OnSuccessAddAllItemLists.
     */
    private QKernel qkernel;

    /**
     * Stays null until a hot project is handled; halt refreshes only run once this is non-null.
     */
    SymbolViewProvider m_symbolView = null;
    RegisterViewProvider m_registerView = null;
    DebugEventHandler dbgEvtHandler = null;
    /**
     * Per-project counter: hot-project handling stores 0 the first time a project is seen and
     * otherwise reads the stored value, and each run event resets the current project's entry to
     * 0.
     */
    Map<Project, Integer> projectSemaphoreMap = new HashMap<Project, Integer>();
    /**
     * Last project received from a hot-project event; may be null, and the queued hot-project
     * runnable reads this field rather than its own argument.
     */
    Project m_currentProj = null;
    /**
     * Status text restored after every list fill and after each halt refresh, including one that
     * failed.
     */
    private String MAIN_LABEL_TEXT = "This plugin supports Q-Kernel 6";
    /**
     * Has a leading slash because it is resolved with getClass().getResource; ICON_PATH has none
     * because ImageUtilities and the iconBase annotation attribute take it as a classpath path.
     */
    final static String NODEICON_PATH = "/com/jalravo/mplab/modules/rtos/resources/os.png";
    final static String ICON_PATH = "com/jalravo/mplab/modules/rtos/SmallMicrochipLogo.gif";
    /**
     * Must equal the preferredID in the annotations, because findInstance looks the window up by
     * this ID.
     */
    private static final String PREFERRED_ID = "RTOSViewerTopComponent";
    /**
     * Wraps the tree and table; every column, row, colour and selection change in this class goes
     * through it.
     */
    private CRTOSViewerCommunicator objRViewHandler;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    private JTable jTable1;
    private JTree jTree1;
    private TopComponent topComponent1;

    /**
     * Order matters: widgets must exist before the communicator wraps them, and the category nodes
     * must exist before the rows are expanded.
     */
    public RTOSViewerTopComponent() {
        initComponents();
        jLabel2.setText(MAIN_LABEL_TEXT);
        jLabel2.setIcon(null);
        setName(NbBundle.getMessage(RTOSViewerTopComponent.class, "CTL_RTOSViewerTopComponent"));
        setToolTipText(NbBundle.getMessage(RTOSViewerTopComponent.class, "HINT_RTOSViewerTopComponent"));
        setIcon(ImageUtilities.loadImage(ICON_PATH, true));
        objRViewHandler = new CRTOSViewerCommunicator(jTree1, jTable1, getClass().getResource(NODEICON_PATH));
        createDefaultTreeItems();
        // getRowCount is read again on each pass, so rows revealed by expanding the root are
        // visited too; expanding a leaf has no effect.
        for (int i = 0; i < jTree1.getRowCount(); i++) {
            jTree1.expandRow(i);
        }
        // Drops the 4-by-4 placeholder table built in initComponents, so the table stays empty
        // until a category is chosen.
        objRViewHandler.removeAllColumns();
        objRViewHandler.removeAllRows();
        sharedData = SharedData.getSingletonObject();
        dbgEvtHandler = DebugEventHandler.getEventHandler();
        // Hands the debug event handler and the status label to SharedData so code using the
        // singleton reaches the same objects.
        sharedData.setDebugEventHandler(dbgEvtHandler);
        sharedData.setLabelObject(jLabel2);
        qkernel = new QKernel();
        // m_symbolView is always null at this point, because it is only set inside the hot-project
        // runnable, so this message is always shown at first.
        if (m_symbolView == null) {
            jLabel2.setText("No Active Project Selected!! Please set your Project as Main Project");
        }
        systemLoading = false;

        // If a project is already active when the window is built, it is handled as a hot-project
        // event without waiting for one to arrive.
        Project hp = HotProject.getProject();
        if (hp != null) {
            dispatchHotProjectGUIThread(0, hp);
        }
    }

    /**
     * Inserting through the model, not the node, makes the model notify the tree so the new child
     * appears; each name is appended after the root's last child.
     */
    private void addTreeNode(String name) {
        // Add nodes to the tree
        DefaultTreeModel dtm = (DefaultTreeModel) jTree1.getModel();
        MutableTreeNode root = (MutableTreeNode) dtm.getRoot();
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
        dtm.insertNodeInto(node, root, root.getChildCount());
    }

    /**
     * fillList chooses a branch by comparing the selected item's text, ignoring case, with these
     * labels in lowercase, so renaming one here requires the matching change there.
     */
    private void createDefaultTreeItems() {
        addTreeNode("Threads");
        addTreeNode("Messages");
        addTreeNode("Memory Pools");
        addTreeNode("Timers");
        addTreeNode("Event Sets");
        addTreeNode("Mutexes");
        addTreeNode("Semaphores");
        addTreeNode("Queues");
        addTreeNode("Pipes");
        addTreeNode("Publishers");
        addTreeNode("System");
    }

    /**
     * Builds the layout: a one-card CardLayout holding a split pane with the tree on the left, and
     * on the right the table above a status panel.
     */
    private void initComponents() {
        topComponent1 = new TopComponent();
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTree1 = new JTree();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jTable1 = new JTable();
        jPanel3 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setLayout(new CardLayout());

        topComponent1.setLayout(new GridLayout(1, 0));

        // The tree side starts 200 pixels wide.
        jSplitPane1.setDividerLocation(200);

        jPanel1.setLayout(new BorderLayout());

        // Root node under which createDefaultTreeItems appends the category nodes.
        DefaultMutableTreeNode treeNode1 = new DefaultMutableTreeNode("Q-Kernel");
        jTree1.setModel(new DefaultTreeModel(treeNode1));
        jTree1.setToolTipText(NbBundle.getMessage(RTOSViewerTopComponent.class, "RTOSViewerTopComponent.jTree1.toolTipText")); // NOI18N
        jTree1.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                jTree1ValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jTree1);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel1);

        jPanel2.setLayout(new BorderLayout());

        // Placeholder model only; the constructor removes all of its columns and rows.
        jTable1.setModel(new DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        jTable1.setSelectionBackground(new Color(0, 204, 51));
        jTable1.setSelectionForeground(new Color(0, 0, 0));
        jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane2.setViewportView(jTable1);

        jPanel2.add(jScrollPane2, BorderLayout.CENTER);

        jPanel3.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        jPanel3.setPreferredSize(new Dimension(505, 50));
        // A null layout means each child is placed only by its setBounds call.
        jPanel3.setLayout(null);

        jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/jalravo/mplab/modules/rtos/resources/q_kernel_150.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(RTOSViewerTopComponent.class, "RTOSViewerTopComponent.jLabel1.text")); // NOI18N
        jPanel3.add(jLabel1);
        jLabel1.setBounds(10, 3, 150, 50);

        jLabel2.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel2.setHorizontalAlignment(SwingConstants.LEFT);
        // Loading animation shown until the constructor calls setIcon(null) and later until a hot
        // project is handled.
        jLabel2.setIcon(new ImageIcon(getClass().getResource("/com/jalravo/mplab/modules/rtos/resources/xloading.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(RTOSViewerTopComponent.class, "RTOSViewerTopComponent.jLabel2.text")); // NOI18N
        jLabel2.setPreferredSize(new Dimension(800, 30));
        jPanel3.add(jLabel2);
        jLabel2.setBounds(400, 10, 800, 30);

        jPanel2.add(jPanel3, BorderLayout.PAGE_END);

        jSplitPane1.setRightComponent(jPanel2);

        topComponent1.add(jSplitPane1);

        add(topComponent1, "card2");
    }

    /**
     * Refills the table for one category; true for isValueChanged removes and re-adds the columns
     * with their sort flags, false, used by halt refreshes, keeps the columns and replaces only
     * the rows. The branches are separate ifs, but the names differ, so at most one runs; the
     * method always returns true.
     */
    private boolean fillList(String sCurrentSelectedItem, boolean isValueChanged) {
        // An empty selection leaves the table untouched; a null one would throw here, and both
        // callers catch that and show it in ExceptionViewer.
        if (sCurrentSelectedItem.compareToIgnoreCase("") != 0) {
            if (isValueChanged) {
                objRViewHandler.removeAllColumns();
            }
            // Rows are always cleared first, so a halt refresh replaces rows rather than appending
            // to them.
            objRViewHandler.removeAllRows();
            // Processing and filling thread list
            if (sCurrentSelectedItem.compareToIgnoreCase("threads") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler
                            .addColumns(new String[]{"#", "Name", "Priority", "Stack", "Used Time", "Event Flags", "State", "Wait On", "Timeout"});
                    // One flag per column, nine in all; only Event Flags is marked not sortable.
                    objRViewHandler.setSortable(new boolean[]{true, true, true, true, true, false, true, true, true});
                }
                Map<Integer, SharedData.ThreadInfo> thread_map = sharedData.getThreadMap();
                for (Map.Entry<Integer, SharedData.ThreadInfo> entry : thread_map.entrySet()) {
                    SharedData.ThreadInfo thread = entry.getValue();
                    // The two-argument CellValue keeps a second value alongside the displayed
                    // text, for example stack_str shown with stack kept.
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(thread.id),
                        new CellValue<>(thread.name),
                        new CellValue<>(thread.priority),
                        new CellValue<>(thread.stack_str, thread.stack),
                        new CellValue<>(thread.used_time_str, thread.cycles),
                        new CellValue<>(thread.event_flags),
                        new CellValue<>(thread.state),
                        new CellValue<>(thread.wait_on),
                        new CellValue<>(thread.timeout_str, thread.timeout_usec)
                    });
                }
                // Called only after all rows are added.
                objRViewHandler.refreshColor();
            }

            // Processing and filling message list
            if (sCurrentSelectedItem.compareToIgnoreCase("messages") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler
                            .addColumns(new String[]{"#", "Address", "Memory Type", "Message Type", "Size", "Use Count", "Content"});
                    objRViewHandler.setSortable(new boolean[]{true, true, true, true, true, true, false});
                }
                Map<Integer, SharedData.MessageInfo> msg_map = sharedData.getMessageMap();
                for (Map.Entry<Integer, SharedData.MessageInfo> entry : msg_map.entrySet()) {
                    SharedData.MessageInfo msg = entry.getValue();
                    // The first cell holds the whole message object rather than an id.
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(msg),
                        new CellValue<>(msg.address),
                        new CellValue<>(msg.memory_type),
                        new CellValue<>(msg.msg_type),
                        new CellValue<>(msg.size_string, msg.size),
                        new CellValue<>(msg.use_count),
                        new CellValue<>(msg.content_string)
                    });
                }
                objRViewHandler.refreshColor();
            }

            // Processing and filling memory pool list
            if (sCurrentSelectedItem.compareToIgnoreCase("memory pools") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler.addColumns(new String[]{"#", "Type", "Block Size", "Total Blocks", "Free Blocks"});
                    objRViewHandler.setSortable(new boolean[]{true, true, true, true, true});
                }
                Map<Integer, SharedData.MemoryPoolInfo> pool_map = sharedData.getMemoryPoolMap();
                for (Map.Entry<Integer, SharedData.MemoryPoolInfo> entry : pool_map.entrySet()) {
                    SharedData.MemoryPoolInfo pool = entry.getValue();
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(pool.id),
                        new CellValue<>(pool.memory_type),
                        new CellValue<>(pool.block_size),
                        new CellValue<>(pool.total_blocks),
                        new CellValue<>(pool.free_blocks)
                    });
                }
                // Adds one Heap row after the pools; its blank cells and the heap text each carry
                // Integer.MAX_VALUE as their second value, and the heap text fills the Free Blocks
                // column.
                objRViewHandler.addRows(new CellValue[]{
                    new CellValue<>("", Integer.MAX_VALUE),
                    new CellValue<>("Heap"),
                    new CellValue<>("", Integer.MAX_VALUE),
                    new CellValue<>("", Integer.MAX_VALUE),
                    new CellValue<>(sharedData.getHeapString(), Integer.MAX_VALUE)
                });
                objRViewHandler.refreshColor();
            }

            // Processing and filling timer list
            if (sCurrentSelectedItem.compareToIgnoreCase("timers") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler.addColumns(new String[]{"#", "Name", "Type", "State", "Wait Time", "Timeout"});
                    objRViewHandler.setSortable(new boolean[]{true, true, true, true, true, true});
                }
                Map<Integer, SharedData.TimerInfo> timer_map = sharedData.getTimerMap();
                for (Map.Entry<Integer, SharedData.TimerInfo> entry : timer_map.entrySet()) {
                    SharedData.TimerInfo timer = entry.getValue();
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(timer.id),
                        new CellValue<>(timer.name),
                        new CellValue<>(timer.type),
                        new CellValue<>(timer.state),
                        new CellValue<>(timer.wait_time_string, timer.wait_time_usec),
                        new CellValue<>(timer.timeout_string, timer.timeout_usec)
                    });
                }
                objRViewHandler.refreshColor();
            }

            // Processing and filling event set list
            if (sCurrentSelectedItem.compareToIgnoreCase("event sets") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler.addColumns(new String[]{"#", "Name", "Events Set", "Num Waiting Threads", "Waiting"});
                    objRViewHandler.setSortable(new boolean[]{true, true, false, true, true});
                }
                Map<Integer, SharedData.EventSetInfo> event_map = sharedData.getEventSetMap();
                for (Map.Entry<Integer, SharedData.EventSetInfo> entry : event_map.entrySet()) {
                    SharedData.EventSetInfo esi = entry.getValue();
                    // The first cell holds the whole event set object with its id as the second
                    // value; mutexes, semaphores and queues below do the same.
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(esi, esi.id),
                        new CellValue<>(esi.name),
                        new CellValue<>(esi.events_set),
                        new CellValue<>(esi.num_waiting_threads),
                        new CellValue<>(esi.first_thread)
                    });
                }
                objRViewHandler.refreshColor();
            }

            // Processing and filling mutex list
            if (sCurrentSelectedItem.compareToIgnoreCase("mutexes") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler.addColumns(new String[]{"#", "Name", "Owner", "Num Waiting Threads", "Waiting"});
                    objRViewHandler.setSortable(new boolean[]{true, true, true, true, true});
                }
                Map<Integer, SharedData.MutexInfo> mutex_map = sharedData.getMutexMap();
                for (Map.Entry<Integer, SharedData.MutexInfo> entry : mutex_map.entrySet()) {
                    SharedData.MutexInfo mi = entry.getValue();
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(mi, mi.id),
                        new CellValue<>(mi.name),
                        new CellValue<>(mi.owner),
                        new CellValue<>(mi.num_waiting_threads),
                        new CellValue<>(mi.first_thread)
                    });
                }
                objRViewHandler.refreshColor();
            }

            // Processing and filling semaphores list
            if (sCurrentSelectedItem.compareToIgnoreCase("semaphores") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler.addColumns(new String[]{"#", "Name", "Permits", "Num Waiting Threads", "Waiting"});
                    objRViewHandler.setSortable(new boolean[]{true, true, true, true, true});
                }
                Map<Integer, SharedData.SemaphoreInfo> semaphore_map = sharedData.getSemaphoreMap();
                for (Map.Entry<Integer, SharedData.SemaphoreInfo> entry : semaphore_map.entrySet()) {
                    SharedData.SemaphoreInfo si = entry.getValue();
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(si, si.id),
                        new CellValue<>(si.name),
                        new CellValue<>(si.permits),
                        new CellValue<>(si.num_waiting_threads),
                        new CellValue<>(si.first_thread)
                    });
                }
                objRViewHandler.refreshColor();
            }

            // Processing and filling queue list
            if (sCurrentSelectedItem.compareToIgnoreCase("queues") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler
                            .addColumns(new String[]{"#", "Name", "Size", "In Use", "Pointer In", "Pointer Out", "Num Waiting Threads", "Waiting"});
                    objRViewHandler.setSortable(new boolean[]{true, true, true, true, true, true, true, false});
                }
                Map<Integer, SharedData.QueueInfo> queue_map = sharedData.getQueueMap();
                for (Map.Entry<Integer, SharedData.QueueInfo> entry : queue_map.entrySet()) {
                    SharedData.QueueInfo qi = entry.getValue();
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(qi, qi.id),
                        new CellValue<>(qi.name),
                        new CellValue<>(qi.size),
                        new CellValue<>(qi.in_use),
                        new CellValue<>(qi.pointer_in),
                        new CellValue<>(qi.pointer_out),
                        new CellValue<>(qi.num_waiting_threads),
                        new CellValue<>(qi.first_thread)
                    });
                }
                objRViewHandler.refreshColor();
            }

            // Processing and filling pipes list
            if (sCurrentSelectedItem.compareToIgnoreCase("pipes") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler.addColumns(new String[]{"#", "Name", "Block Size", "Max Blocks", "Entries"});
                    objRViewHandler.setSortable(new boolean[]{true, true, true, true, true});
                }
                Map<Integer, SharedData.PipeInfo> pipe_map = sharedData.getPipeMap();
                for (Map.Entry<Integer, SharedData.PipeInfo> entry : pipe_map.entrySet()) {
                    SharedData.PipeInfo pi = entry.getValue();
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(pi.id),
                        new CellValue<>(pi.name),
                        new CellValue<>(pi.block_size),
                        new CellValue<>(pi.max_blocks),
                        new CellValue<>(pi.entries)
                    });
                }
                objRViewHandler.refreshColor();
            }

            // Processing and filling publisher list
            if (sCurrentSelectedItem.compareToIgnoreCase("publishers") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    objRViewHandler.addColumns(new String[]{"#", "Publisher", "Subscriber"});
                    objRViewHandler.setSortable(new boolean[]{true, true, true});
                }
                Map<Integer, SharedData.PublisherInfo> publisher_map = sharedData.getPublisherMap();
                for (Map.Entry<Integer, SharedData.PublisherInfo> entry : publisher_map.entrySet()) {
                    SharedData.PublisherInfo pi = entry.getValue();
                    objRViewHandler.addRows(new CellValue[]{
                        new CellValue<>(pi.id),
                        new CellValue<>(pi.publisher_name),
                        new CellValue<>(pi.subscriber)
                    });
                }
                objRViewHandler.refreshColor();
            }

            // Processing and filling system variables list
            if (sCurrentSelectedItem.compareToIgnoreCase("system") == 0) {
                jLabel2.setText(MAIN_LABEL_TEXT);
                if (isValueChanged) {
                    // This branch sets no sortable flags, unlike the others, and uses only two
                    // columns.
                    objRViewHandler.addColumns(new String[]{"Name", "Value"});
                }
                Map<String, String> mapSystemVars = sharedData.getSystemVarMap();
                Set<Map.Entry<String, String>> sStructInfo = mapSystemVars.entrySet();
                Iterator<Map.Entry<String, String>> iControl = sStructInfo.iterator();
                while (iControl.hasNext()) {
                    Map.Entry<String, String> mInfo = iControl.next();
                    if (mInfo != null) {
                        // System rows are plain strings, not CellValue; a null entry is skipped,
                        // but a null value in a non-null entry would throw.
                        objRViewHandler.addRows(new String[]{mInfo.getKey().toString(),
                            mInfo.getValue().toString()});
                    }
                }
                // Print system errors
                Map<String, String> errorStrings = sharedData.getErrorVarMap();
                for (Map.Entry<String, String> entry : errorStrings.entrySet()) {
                    // Error rows come after the system variables and use ErrorString cells instead
                    // of plain strings.
                    objRViewHandler.addRows(new ErrorString[]{
                        new ErrorString(entry.getKey()),
                        new ErrorString(entry.getValue())
                    });
                }
                objRViewHandler.refreshColor();
            }
        }
        return true;
    }

    /**
     * A new tree selection always rebuilds the columns; exceptions go to ExceptionViewer instead
     * of being thrown back into Swing.
     */
    private void jTree1ValueChanged(TreeSelectionEvent evt) {//GEN-FIRST:event_jTree1ValueChanged
        try {
            String sCurrentSelectedItem = objRViewHandler.GetSelectedTreeItem();
            fillList(sCurrentSelectedItem, true);
        } catch (Exception e) {
            new ExceptionViewer("Exception during GUI update", "Exception during GUI update (Tree Value Changed)", e);
        }
    }//GEN-LAST:event_jTree1ValueChanged
    /**
     * Gets default instance. Do not use directly: reserved for *.settings files
     * only, i.e. deserialization routines; otherwise you could get a
     * non-deserialized instance. To obtain the singleton instance, use
     * {@link findInstance}.
     */
    public static synchronized RTOSViewerTopComponent getDefault() {
        // Created on first call; the static synchronized method makes concurrent first callers
        // share one instance.
        if (instance == null) {
            instance = new RTOSViewerTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the RTOSViewerTopComponent instance. Never call {@link #getDefault}
     * directly!
     */
    public static synchronized RTOSViewerTopComponent findInstance() {
        // Both when no component is registered under the ID and when another type holds it, the
        // result falls back to the getDefault singleton.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(RTOSViewerTopComponent.class.getName()).warning(
                    "Cannot find RTOSViewerTopComponent component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof RTOSViewerTopComponent) {
            return (RTOSViewerTopComponent) win;
        }
        Logger.getLogger(RTOSViewerTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID
                + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    @Override
    public int getPersistenceType() {
        // Agrees with the persistenceType given in the Description annotation.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
        // Property changes from DebugEventHandler reach propertyChange only between open and
        // close, so a closed window ignores halts, runs and project changes.
        DebugEventHandler.addPropertyChangeListener(this);
    }

    @Override
    public void componentClosed() {
        DebugEventHandler.removePropertyChangeListener(this);
    }

    void writeProperties(java.util.Properties p) {
        // Only a version string is stored; no tree selection or table state is saved.
        p.setProperty("version", "1.0");
    }

    Object readProperties(java.util.Properties p) {
        // Returns the shared singleton rather than this, so restoring from settings resolves to
        // the one instance getDefault manages.
        RTOSViewerTopComponent singleton = RTOSViewerTopComponent.getDefault();
        singleton.readPropertiesImpl(p);
        return singleton;
    }

    private void readPropertiesImpl(java.util.Properties p) {
        String version = p.getProperty("version");
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    /**
     * Posts the halt refresh to the event queue: it records the debugger PC, and when a symbol
     * view exists it disables the widgets, reloads every list and refills the current category's
     * rows while keeping its columns.
     */
    private void dispatchHaltGUIThread(int delay) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public synchronized void run() {
                // Skips the whole refresh, PC included, while a reload is marked in progress.
                if (systemLoading == false) {
                    // The PC is stored even when there is no symbol view and no list reload
                    // follows.
                    long lPC = dbgEvtHandler.getDebuggerPC();
                    sharedData.setPCCounter(lPC);
                    if (m_symbolView != null) {
                        try {
                            systemLoading = true;
                            jTree1.setEnabled(false);
                            jTable1.setEnabled(false);
                            jTable1.setVisible(false);
                            jLabel2.setText("");
                            // Must come before fillList so the SharedData maps hold this halt's
                            // data before the rows are rebuilt.
                            qkernel.OnSuccessAddAllItemLists();
                            // The selection is read again here, so the refresh targets whatever
                            // category is selected when the runnable runs.
                            String sCurrentSelectedItem = objRViewHandler.GetSelectedTreeItem();
                            fillList(sCurrentSelectedItem, false);
                        } catch (Exception e) {
                            new ExceptionViewer("Exception during GUI update", "Exception during GUI update (Halt)", e);
                        } finally {
                            // The finally block re-enables and shows the widgets and clears the
                            // loading flag even if the reload throws, so the window is never left
                            // disabled.
                            jTree1.setEnabled(true);
                            jTable1.setVisible(true);
                            jTable1.setEnabled(true);
                            jLabel2.setText(MAIN_LABEL_TEXT);
                            systemLoading = false;
                        }
                    }
                }
            }
        });
    }

    private void dispatchRunGUIThread(int delay) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public synchronized void run() {
                if (projectSemaphoreMap != null) {
                    // Resets the current project's counter to 0; with no current project this
                    // stores 0 under a null key, which HashMap accepts.
                    projectSemaphoreMap.put(m_currentProj, 0);
                }
            }
        });
    }

    /**
     * The field is updated on the calling thread, so a runnable that runs later sees the newest
     * project, not the one passed with its own call.
     */
    private synchronized void dispatchHotProjectGUIThread(int delay, final Project project) {
        m_currentProj = project;

        // A null project clears the selection, the rows and all SharedData items at once, before
        // anything is queued.
        if (m_currentProj == null) {
            jLabel2.setText("No Active Project Selected!! Please Set Project as Main Project");
            objRViewHandler.selectRootNode();
            objRViewHandler.removeAllRows();
            sharedData.clearDataItems(SharedData.eCLEAR.eCLEAR_ALL_ITEMS);
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                int dbgSemaphoreLockCnt = 0;
                // Errors are cleared on every hot-project change, even for a null project.
                sharedData.clearDataItems(SharedData.eCLEAR.eCLEAR_ERRORS);
                objRViewHandler.removeAllErrors();

                // instanceof is false for null, so a null project stops here; inside, the
                // following null check always passes.
                if (m_currentProj instanceof Project) {
                    String projName = null;
                    if (m_currentProj != null) {
                        projName = m_currentProj.toString();
                    }

                    // A project whose toString is empty skips the provider lookup and leaves the
                    // old providers in place.
                    if ((projName != null) && (projName.compareTo("") != 0)) {
                        // The first time a project is seen its counter starts at 0; after that the
                        // stored value is read.
                        if (projectSemaphoreMap.get(m_currentProj) == null) {
                            projectSemaphoreMap.put(m_currentProj, 0);
                        } else {
                            dbgSemaphoreLockCnt = projectSemaphoreMap.get(m_currentProj);
                        }
                        // Once m_symbolView is non-null, later halt events perform the full list
                        // reload.
                        m_symbolView = (SymbolViewProvider) dbgEvtHandler.mplabLookup(SymbolViewProvider.class);
                        m_registerView = (RegisterViewProvider) dbgEvtHandler.mplabLookup(RegisterViewProvider.class);
                        jLabel2.setIcon(null);
                        // The name from ProjectInformation, not the Project's toString, is what
                        // SharedData stores as the active project name.
                        ProjectInformation info = ProjectUtils.getInformation(m_currentProj);

                        String projectName = info.getName().toString();
                        sharedData.setActiveProjectName(projectName);
                        jLabel2.setText(MAIN_LABEL_TEXT);
                        sharedData.setSymbolViewProvider(m_symbolView);
                        sharedData.setRegisterViewProvider(m_registerView);
                    }
                }
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Dispatches by property name; hot-project events count only when their source is a
        // HotProject, and a null hot project takes the clearing branch of
        // dispatchHotProjectGUIThread.
        if (evt.getPropertyName().compareTo(DebugEventHandler.PROP_DEBUG_HALT) == 0) {
            dispatchHaltGUIThread(0);
        } else if (evt.getPropertyName().compareTo(DebugEventHandler.PROP_DEBUG_RUN) == 0) {
            dispatchRunGUIThread(0);
        } else if ((evt.getPropertyName().compareTo("hot.project") == 0) && ((evt.getSource() instanceof HotProject))) {
            dispatchHotProjectGUIThread(0, ((HotProject) evt.getSource()).getHotProject());
        }
    }
}
