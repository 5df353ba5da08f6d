/*
 * Builds the main application window: a fixed header, a row of platform and JRE details, a card
 * area that shows one wizard panel at a time, and a bottom row of Next, Go Back, Re-Run and Add
 * Benchmark buttons, all controlled from a menu bar. The field currentPanel holds the visible
 * panel. showNextPanel either lets that panel handle Next itself, or removes it, passes its
 * WizardState to the following panel and re-attaches the shared buttons. Menu and button listeners
 * receive this frame and call the static handlers below, and most menu handlers close registries
 * and sessions before placing a singleton panel in the card area. Resize events keep the frame at
 * least 700 by 550, and window closing disconnects open sessions.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.ProcessRunner;
import org.prirolio.tools.ciscat.benchmark.OvalDefinitionsManager;
import org.prirolio.tools.ciscat.benchmark.RestrictionsLoader;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.impl.scap12.values.ValueRegistry;
import org.prirolio.tools.ciscat.impl.common.vmware.VMwareConnectionManager;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.OperatingSystem;
import org.prirolio.tools.ciscat.util.session.SessionManager;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The frame registers itself as its own ComponentListener in the constructor, so componentResized
 * runs on every resize of this window.
 */
final public class CiscatGui extends JFrame implements ComponentListener {
/**
 * Static so that the static action handlers, which get the frame only as a parameter, can log
 * through it.
 */
static Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.gui");
  /**
   * Assigned only by showDialog, so hideDialog and hideDialogAndApply depend on showDialog having
   * run first.
   */
  private ProfileDialog dialog = null;

  /**
   * Null before the first showNextPanel and after a restart. Every value is cast to Component when
   * added to cardPanel, so each WizardPanel implementation must also be a Swing component.
   * Package-visible because the static handlers read and replace it.
   */
  WizardPanel currentPanel = null;
  /**
   * Package-visible along with the other three buttons, because the same instances are passed to
   * each panel so the panel can show, hide or relabel them.
   */
  JButton addBenchmarkButton;
  /**
   * Uses a CardLayout, but the code keeps only one panel in it at a time, always added under the
   * name "benchmark", so every switch removes the old panel before adding the new one.
   */
  JPanel cardPanel;
  private JFrame layoutFrame;
  private JLabel headerLeftLabel;
  private JLabel platformLabel;
  private JLabel osLabel;
  private JLabel osVersionLabel;
  private JLabel versionLabel;
  private JLabel jreLabel;
  private JLabel jreTitleLabel;
  private JLabel headerRightLabel;
  private JPanel headerPanel;
  private JMenuItem aboutItem;
  private JMenuItem createDashboardItem;
  private JMenuItem autoSelectItem;
  private JMenuBar menuBar;
  private JMenuItem exitItem;
  private JMenu fileMenu;
  private JMenu helpMenu;
  private JMenuItem generateReportItem;
  private JMenuItem definitionAssessmentItem;
  private JMenuItem newAssessmentItem;
  private JMenu optionsMenu;
  private JSeparator optionsTopSeparator;
  private JMenuItem resetPreferencesItem;
  private JMenuItem setResultLocationItem;
  private JMenuItem updateDefinitionsItem;
  private JMenuItem userGuideItem;
  /**
   * Package-visible because several handlers re-enable it from
   * OvalDefinitionsManager.initializeVulnerabilities after the definitions may have changed.
   */
  JMenuItem runAssessmentItem;
  private JMenuItem xmlGuideItem;
  private JPanel systemInfoPanel;
  private JSeparator fileMenuSeparator;
  private JSeparator optionsMiddleSeparator;
  private JPopupMenu.Separator optionsLowerSeparator;
  private JMenuItem testSshItem;
  JButton nextButton;
  JButton goBackButton;
  JButton rerunButton;
  private JPanel buttonPanel;

  /**
   * Builds all the components and lays them out, calls pack, then applies the runtime settings
   * (size, title, icon, menu state). It shows the first panel last, because showNextPanel needs
   * the buttons and cardPanel to be in place already.
   */
  public CiscatGui() {

    // Called before any component is built, and the returned hostname is discarded here.
    CiscatUtilities.getInstance().getHostname();

    layoutFrame = new JFrame();
    headerPanel = new JPanel();
    headerLeftLabel = new JLabel();
    headerRightLabel = new JLabel();
    buttonPanel = new JPanel();
    nextButton = new JButton();
    goBackButton = new JButton();
    rerunButton = new JButton();
    addBenchmarkButton = new JButton();
    systemInfoPanel = new JPanel();
    platformLabel = new JLabel();
    osLabel = new JLabel();
    osVersionLabel = new JLabel();
    versionLabel = new JLabel();
    jreTitleLabel = new JLabel();
    jreLabel = new JLabel();
    cardPanel = new JPanel();
    menuBar = new JMenuBar();
    fileMenu = new JMenu();
    newAssessmentItem = new JMenuItem();
    createDashboardItem = new JMenuItem();
    definitionAssessmentItem = new JMenuItem();
    generateReportItem = new JMenuItem();
    fileMenuSeparator = new JSeparator();
    exitItem = new JMenuItem();
    optionsMenu = new JMenu();
    setResultLocationItem = new JMenuItem();
    optionsTopSeparator = new JSeparator();
    resetPreferencesItem = new JMenuItem();
    optionsMiddleSeparator = new JSeparator();
    updateDefinitionsItem = new JMenuItem();
    runAssessmentItem = new JMenuItem();
    optionsLowerSeparator = new JPopupMenu.Separator();
    autoSelectItem = new JMenuItem();
    testSshItem = new JMenuItem();
    helpMenu = new JMenu();
    aboutItem = new JMenuItem();
    userGuideItem = new JMenuItem();
    xmlGuideItem = new JMenuItem();

    // Lays out the separate layoutFrame as a flexible 400 by 300 area. Nothing in this class adds
    // it to the main window.
    GroupLayout layoutFrameLayout = new GroupLayout(layoutFrame.getContentPane());
    layoutFrame.getContentPane().setLayout(layoutFrameLayout);
    layoutFrameLayout.setHorizontalGroup(
            layoutFrameLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 400, Short.MAX_VALUE)
        );
        layoutFrameLayout.setVerticalGroup(
            layoutFrameLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 300, Short.MAX_VALUE)
        );

    // JFrame delivers windowClosing to registered listeners before it applies the default close
    // operation, so WindowClosingHandler gets to disconnect sessions before the JVM exits.
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    // Every later bundle.getString call throws MissingResourceException if its key is absent,
    // which would abort construction.
    ResourceBundle bundle = ResourceBundle.getBundle("org/prirolio/tools/ciscat/Bundle");
    setTitle(bundle.getString("Application"));
    // This icon is replaced later in the constructor by the favicon loaded through
    // CiscatUtilities.
    this.setIconImage(getIconImage());
    setResizable(false);
    addWindowListener(new WindowClosingHandler(this));

    headerPanel.setBackground(Color.WHITE);

    headerLeftLabel.setFont(new Font("Dialog", Font.BOLD, 24)); // NOI18N
    headerLeftLabel.setHorizontalAlignment(SwingConstants.LEFT);
    // getResource returns null when the image is not on the classpath, and ImageIcon then fails on
    // the null URL, so these resource paths must match the packaged files exactly.
    headerLeftLabel.setIcon(new ImageIcon(getClass().getResource("/org/prirolio/tools/ciscat/images/CIS-CAT Header Left v2.png"))); // NOI18N

    headerRightLabel.setForeground(new Color(240, 240, 240));
    headerRightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    headerRightLabel.setIcon(new ImageIcon(getClass().getResource("/org/prirolio/tools/ciscat/images/CIS-CAT Header Right v3.png"))); // NOI18N

    GroupLayout headerPanelLayout = new GroupLayout(headerPanel);
    headerPanel.setLayout(headerPanelLayout);
    // The flexible gap between the two labels pushes the left and right header images toward
    // opposite edges as the frame widens.
    headerPanelLayout.setHorizontalGroup(headerPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(GroupLayout.TRAILING, headerPanelLayout.createSequentialGroup()
            .add(headerLeftLabel)
            .addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(headerRightLabel)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    headerPanelLayout.setVerticalGroup(headerPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(headerRightLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(headerLeftLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );

    // The minimum width of 635 keeps all four buttons in one row even when the content pane is
    // narrow.
    buttonPanel.setMinimumSize(new Dimension(635, 50));

    nextButton.setText("Next");
    nextButton.setHorizontalAlignment(SwingConstants.RIGHT);
    // Each listener holds this frame and forwards the event to the matching static handler in this
    // class.
    nextButton.addActionListener(new NextButtonListener(this));

    goBackButton.setText("Go Back");
    goBackButton.addActionListener(new GoBackButtonListener(this));

    rerunButton.setText("Re-Run Assessment");
    rerunButton.addActionListener(new RerunButtonListener(this));

    addBenchmarkButton.setText("Add Another Benchmark");
    addBenchmarkButton.addActionListener(new AddBenchmarkButtonListener(this));

    // Go Back stays at the left edge. The stretchable gap after it keeps Add Benchmark, Re-Run and
    // Next grouped together at the right, in that order.
    GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
    buttonPanel.setLayout(buttonPanelLayout);
    buttonPanelLayout.setHorizontalGroup(
        buttonPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(buttonPanelLayout.createSequentialGroup()
            .addContainerGap()
            .add(goBackButton)
            .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(addBenchmarkButton)
            .addPreferredGap(LayoutStyle.UNRELATED)
            .add(rerunButton)
            .addPreferredGap(LayoutStyle.UNRELATED)
            .add(nextButton)
            .addContainerGap()
        )
    );
    // BASELINE alignment keeps the four button labels on one text line, whatever each button's
    // height.
    buttonPanelLayout.setVerticalGroup(
        buttonPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(GroupLayout.TRAILING, buttonPanelLayout.createSequentialGroup()
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(buttonPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(goBackButton)
                .add(nextButton)
                .add(rerunButton)
                .add(addBenchmarkButton)
            )
            .addContainerGap()
        )
    );

    platformLabel.setText(bundle.getString("Platform"));
    // This raw os.name plus os.arch text is replaced after pack by
    // OperatingSystem.getDisplayName().
    osLabel.setText(System.getProperty("os.name") + " " + System.getProperty("os.arch"));
    osLabel.setToolTipText(bundle.getString("The_operating_system_name_and_architecture"));

    osVersionLabel.setText(System.getProperty("os.version"));
    osVersionLabel.setToolTipText(bundle.getString("The_operating_system_version"));

    versionLabel.setText(bundle.getString("version"));
    jreTitleLabel.setText("JRE:");
    jreLabel.setText(System.getProperty("java.vendor") + " " + System.getProperty("java.version"));

    GroupLayout systemInfoPanelLayout = new GroupLayout(systemInfoPanel);
    systemInfoPanel.setLayout(systemInfoPanelLayout);
    // osLabel and osVersionLabel can stretch from zero to any width, while jreLabel is fixed at
    // 207 pixels, so long OS strings shrink first.
    systemInfoPanelLayout.setHorizontalGroup(
        systemInfoPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(GroupLayout.TRAILING, systemInfoPanelLayout.createSequentialGroup()
            .add(platformLabel)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(osLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(versionLabel)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(osVersionLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.UNRELATED)
            .add(jreTitleLabel)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jreLabel, GroupLayout.PREFERRED_SIZE, 207, GroupLayout.PREFERRED_SIZE))
    );
    systemInfoPanelLayout.setVerticalGroup(
        systemInfoPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(systemInfoPanelLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(platformLabel)
            .add(osLabel)
            .add(versionLabel)
            .add(osVersionLabel)
            .add(jreTitleLabel)
            .add(jreLabel))
    );

    // A plain CardLayout. Because each panel is removed before the next one is added, the single
    // child is always the visible card.
    cardPanel.setLayout(new CardLayout());

    fileMenu.setMnemonic('F');
    fileMenu.setText(bundle.getString("File"));
    fileMenu.addActionListener(new FileMenuListener(this));

    newAssessmentItem.setText("New Assessment");
    newAssessmentItem.addActionListener(new NewAssessmentListener(this));
    fileMenu.add(newAssessmentItem);

    createDashboardItem.setText("Create Dashboard");
    createDashboardItem.addActionListener(new CreateDashboardListener(this));
    fileMenu.add(createDashboardItem);

    definitionAssessmentItem.setText("Definition(s) Assessment");
    definitionAssessmentItem.addActionListener(new DefinitionAssessmentListener(this));
    fileMenu.add(definitionAssessmentItem);

    generateReportItem.setText("Generate Report(s)");
    generateReportItem.addActionListener(new GenerateReportListener(this));
    fileMenu.add(generateReportItem);

    fileMenu.add(fileMenuSeparator);

    // Ctrl+Q triggers the Exit item from anywhere in the frame.
    exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
    exitItem.setMnemonic('x');
    exitItem.setText(bundle.getString("Exit"));
    exitItem.addActionListener(new ExitListener(this));
    fileMenu.add(exitItem);
    menuBar.add(fileMenu);
    optionsMenu.setMnemonic('O');
    optionsMenu.setText(bundle.getString("Options"));

    setResultLocationItem.setText(bundle.getString("SetResultLocation"));
    setResultLocationItem.addActionListener(new ResultLocationListener(this));
    optionsMenu.add(setResultLocationItem);
    optionsMenu.add(optionsTopSeparator);

    resetPreferencesItem.setMnemonic('R');
    resetPreferencesItem.setText(bundle.getString("ResetPreferences"));
    resetPreferencesItem.addActionListener(new ResetPreferencesListener(this));
    optionsMenu.add(resetPreferencesItem);
    optionsMenu.add(optionsMiddleSeparator);

    updateDefinitionsItem.setText("Update Vulnerability Definitions");
    updateDefinitionsItem.addActionListener(new UpdateDefinitionsListener(this));
    optionsMenu.add(updateDefinitionsItem);

    runAssessmentItem.setText("Run Vulnerability Assessment");
    runAssessmentItem.addActionListener(new RunVulnerabilityAssessmentListener(this));
    optionsMenu.add(runAssessmentItem);
    optionsMenu.add(optionsLowerSeparator);

    autoSelectItem.setText("Automatic Benchmark Selection & Assessment");
    autoSelectItem.addActionListener(new AutoAssessmentListener(this));
    optionsMenu.add(autoSelectItem);

    testSshItem.setText("Test SSH Connection");
    testSshItem.addActionListener(new TestSshListener(this));
    optionsMenu.add(testSshItem);
    menuBar.add(optionsMenu);

    helpMenu.setMnemonic('H');
    helpMenu.setText(bundle.getString("Help"));

    aboutItem.setMnemonic('A');
    aboutItem.setText(bundle.getString("About"));
    aboutItem.addActionListener(new AboutListener(this));
    helpMenu.add(aboutItem);

    userGuideItem.setText("User's Guide");
    userGuideItem.addActionListener(new UserGuideListener(this));
    helpMenu.add(userGuideItem);

    xmlGuideItem.setText("XML Customization Guide");
    xmlGuideItem.addActionListener(new XmlGuideListener(this));
    helpMenu.add(xmlGuideItem);

    menuBar.add(helpMenu);

    setJMenuBar(menuBar);

    // Header and button rows span the full width. The system info row and card area are inset by
    // container gaps. Vertically, the card area (preferred 366 pixels, free to grow) sits between
    // two fixed 18-pixel gaps.
    GroupLayout contentPaneLayout = new GroupLayout(getContentPane());
    getContentPane().setLayout(contentPaneLayout);
    contentPaneLayout.setHorizontalGroup(
        contentPaneLayout.createParallelGroup(GroupLayout.LEADING)
        .add(headerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(buttonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(contentPaneLayout.createSequentialGroup()
            .addContainerGap()
            .add(contentPaneLayout.createParallelGroup(GroupLayout.LEADING)
                .add(systemInfoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(cardPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addContainerGap())
    );
    contentPaneLayout.setVerticalGroup(
        contentPaneLayout.createParallelGroup(GroupLayout.LEADING)
        .add(contentPaneLayout.createSequentialGroup()
            .add(headerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(systemInfoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(18, 18, 18)
            .add(cardPanel, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)
            .add(18, 18, 18)
            .add(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
    
    // pack sizes the frame from the layout, but the explicit setSize below overrides that size.
    pack();

    // ==========================================================================

    this.osLabel.setText(OperatingSystem.getDisplayName());

    CiscatUtilities.getInstance();
    // When CiscatUtilities reports expiry, BrowserLauncher.launch is called before the window is
    // sized or shown.
    if (CiscatUtilities.isExpired()) {
      BrowserLauncher.getInstance();
      BrowserLauncher.launch();
    }

    // These are the same 700 by 550 values that componentResized enforces as the minimum.
    this.setSize(700, 550);

    // ===========================================
    // Load restrictions

    RestrictionsLoader.getInstance();

    // ===========================================
    // Set title

    this.setTitle(CiscatUtilities.getInstance().getResourceBundle().getString("Application"));

    // Set icon

    this.setIconImage(new ImageIcon(CiscatUtilities.getInstance().getResource("/org/prirolio/tools/ciscat/images/favicon.gif")).getImage());
    // Without this registration, componentResized would never be called and the minimum size would
    // not be enforced.
    this.addComponentListener(this);

    // The menu item is enabled only when initializeVulnerabilities returns true. The same check is
    // repeated after a new assessment and after updating definitions.
    runAssessmentItem.setEnabled(OvalDefinitionsManager.getInstance().initializeVulnerabilities());

    // =======================================
    // Hide the test ssh menu item unless the user property enables it

    String value;
    // A missing property or any casing of "false" hides the item. Any other value, such as "true"
    // or "yes", leaves it visible and enabled.
    if ((value = CiscatUtilities.getInstance().getUserProperty("display.ssh.test.menu")) == null ||
      value.equalsIgnoreCase("false")) {
      testSshItem.setEnabled(false);
      testSshItem.setVisible(false);
    }

    // =======================================

    this.showNextPanel();

  }

  /**
   * Clamps each dimension to its minimum independently. For example, 650 by 600 becomes 700 by 600
   * and setSize is called once, while 800 by 600 leaves changed false and nothing happens.
   */
  @Override
  public final void componentResized(ComponentEvent event) {

    int width = this.getWidth();
    int height = this.getHeight();

    boolean changed = false;

    if (width < 700){
      width = 700;
      changed = true;
    }

    if (height < 550){
      height = 550;
      changed = true;
    }

    if(changed){
      // setSize fires another resize event, but that pass finds both dimensions at or above the
      // minimum and stops, so no loop forms.
      this.setSize(width, height);
    }

  }

  /**
   * Required by ComponentListener, and only resizing matters here.
   */
  @Override
  public final void componentMoved(ComponentEvent event) {
  }

  @Override
  public final void componentShown(ComponentEvent event) {
  }

  @Override
  public final void componentHidden(ComponentEvent event) {
  }

  /**
   * The dialog is modal, so setVisible blocks until hideDialog or hideDialogAndApply hides it, and
   * a new dialog is created on each call.
   */
  final void showDialog() {
    dialog = new ProfileDialog(this, true);
    dialog.setVisible(true);
  }

  final void hideDialog() {
    dialog.setVisible(false);
  }

  /**
   * Hides the dialog first, then passes the chosen profile name to whichever panel is current, so
   * currentPanel must be non-null.
   */
  final void hideDialogAndApply(String profileName) {
    dialog.setVisible(false);
    currentPanel.applyProfile(profileName);
  }

  /**
   * Four panels (assessment, progress, status, vulnerability assessment) handle Next themselves
   * and return here at once. For the three results panels, shouldRestart decides between going
   * back to benchmark selection and advancing. Every other panel advances to its getNextPanel.
   */
  final void showNextPanel() {

    if (currentPanel == AssessmentPanel.getInstance()) {
      AssessmentPanel.getInstance().handleNext();
      return;
    }

    if (currentPanel == ProgressPanel.getInstance()) {
      ProgressPanel.getInstance().handleNext();
      return;
    }

    if (currentPanel == StatusPanel.getInstance()) {
      StatusPanel.getInstance().handleNext();
      return;
    }

    if (currentPanel == VulnerabilityAssessmentPanel.getInstance()) {
      VulnerabilityAssessmentPanel.getInstance().handleNext();
      return;
    }

    // Stays false for panels other than the three results panels, so those always take the normal
    // advance path.
    boolean removePanel = false;

    if (currentPanel == AssessmentResultsPanel.getInstance()) {
      removePanel = AssessmentResultsPanel.getInstance().shouldRestart();
    } else if (currentPanel == DefinitionResultsPanel.getInstance()) {
      removePanel = DefinitionResultsPanel.getInstance().shouldRestart();
    } else if (currentPanel == AutoResultsPanel.getInstance()) {
      removePanel = AutoResultsPanel.getInstance().shouldRestart();
    }

    // Removing the panel and nulling currentPanel makes the branch below start over at
    // BenchmarkSelectionPanel.
    if (removePanel) {
      cardPanel.remove((Component) currentPanel);
      currentPanel = null;
      nextButton.setText("Next");
    }

    // Each new panel starts from the default button state and changes only what it needs, so
    // leftover Re-Run or Add Benchmark visibility from the previous panel does not carry over.
    resetButtons();

    if (currentPanel == null) {

      // Reached on the very first call from the constructor and after any restart.
      currentPanel = BenchmarkSelectionPanel.getInstance();
      currentPanel.initialize();

    } else {

      cardPanel.remove((Component) currentPanel);

      // ==================================================================
      // Update the next wizard object, then increment the wizard pointer

      WizardState nextState = currentPanel.getState();
      // The state is read before onLeave and getNextPanel, so the leaving panel's WizardState is
      // what the next panel receives.
      currentPanel.onLeave();
      currentPanel = currentPanel.getNextPanel();
      // The same WizardState object moves forward, so the next panel sees the choices made on
      // earlier panels.
      currentPanel.setState(nextState);

    }

    // Panels are singletons and may be reached from several flows, so the buttons and this frame
    // are handed to them again on every transition.
    currentPanel.setNextButton(nextButton);
    currentPanel.setBackButton(goBackButton);
    currentPanel.setRerunButton(rerunButton);
    currentPanel.setAddBenchmarkButton(addBenchmarkButton);
    currentPanel.setGui(this);

    // Always the same card name, so the CardLayout never has to choose between cards.
    cardPanel.add((Component) currentPanel, "benchmark");

    // ==================================================================

    this.repaintPanel();

  }

  /**
   * Asks the current panel to refresh its contents, then paints synchronously. currentPanel must
   * be non-null here.
   */
  final void repaintPanel() {
    // Cause the panel to refresh itself before re-rendering
    currentPanel.refresh();

    // getGraphics returns null when the frame cannot be drawn yet, and in that case only the
    // refresh above takes effect.
    Graphics g = getGraphics();
    if (g != null) {
      this.paint(g);
      this.paintComponents(g);
    }
  }

  /**
   * Restores the defaults: Next and Go Back visible and enabled, Re-Run and Add Benchmark hidden
   * and disabled, all four with their standard labels.
   */
  final void resetButtons() {
    nextButton.setText("Next");
    nextButton.setVisible(true);
    nextButton.setEnabled(true);
    goBackButton.setText("Go Back");
    goBackButton.setVisible(true);
    goBackButton.setEnabled(true);
    rerunButton.setText("Re-Run Assessment");
    rerunButton.setVisible(false);
    rerunButton.setEnabled(false);
    addBenchmarkButton.setText("Add Another Benchmark");
    addBenchmarkButton.setVisible(false);
    addBenchmarkButton.setEnabled(false);
  }

  /**
   * Converts the URI to a URL string, then opens it with a platform command: rundll32 on Windows,
   * ProcessRunner on Linux, and the "open" command otherwise. Each IOException is shown in a
   * message dialog.
   */
  private void openDocument(URI uri) {
    String document = null;
    try {
      document = uri.toURL().toExternalForm();
    } catch (MalformedURLException e) {
      JOptionPane.showMessageDialog(this, "Could not open file at " + uri.toString());
      e.printStackTrace();
    }

    if (OperatingSystem.isWindows()) {
      // The os.version string is parsed as a number, so "10.0" gives 10.0, which passes the 6.0
      // test.
      Double version = new Double(System.getProperty("os.version"));
      if (version >= 6.0) {
        // Turns the URL into a native path. For example, "file:/C:/Docs/User%20Guide.pdf" becomes
        // "C:/Docs/User%20Guide.pdf", then "C:\Docs\User%20Guide.pdf", then "C:\Docs\User
        // Guide.pdf". Only %20 is decoded, and other escapes stay as they are.
        document = document.replace("file:/", "");
        document = document.replace('/', '\\');
        document = document.replace("%20", " ");
      }
      try {
        // waitFor blocks the calling thread, here the Swing event thread, until rundll32 exits.
        Process process = Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + document);
        process.waitFor();
      } catch (IOException e) {
        JOptionPane.showMessageDialog(this, "Could not open file at " + document);
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } else if (OperatingSystem.isLinux()) {
      try {
        // On Linux the full URL string, with its file: prefix, is passed to ProcessRunner.
        ProcessRunner.run(document);
      } catch (IOException e) {
        JOptionPane.showMessageDialog(this, "Could not open file at " + document);
        e.printStackTrace();
      }
    } else {
      try {

        // Reads the command's error stream until it closes and echoes each line to standard
        // output, so this call blocks until the opener process closes its stderr.
        Process process = Runtime.getRuntime().exec("open " + document);
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

        String line = null;
        while ((line = stdError.readLine()) != null) {
          System.out.println(line);
        }

      } catch (IOException e) {
        JOptionPane.showMessageDialog(this, "Could not open file at " + document);
        e.printStackTrace();
      }
    }
  }

  /**
   * Clears the value and checklist registries, resets the browser launcher and disconnects the
   * session, so a newly chosen mode does not reuse results or connections from the previous run.
   */
  static void closeConnections() {

    ValueRegistry.getInstance().clear();
    ChecklistRegistry.getInstance().clear();
    BrowserLauncher.getInstance().reset();
    SessionManager.getInstance().disconnect();

  }

  // The handlers below are invoked by the listener classes attached in the constructor.

  static void formWindowClosing(CiscatGui gui, WindowEvent event) {
    // Called from WindowClosingHandler before EXIT_ON_CLOSE ends the JVM, and the log lines mark
    // the start and end of each disconnect.
    log.info("CiscatGui::formWindowClosing -- [START] Disconnecting SSH Session...");
    SessionManager.getInstance().disconnect();
    log.info("CiscatGui::formWindowClosing -- [ END ] SSH Session Disconnected...");

    log.info("CiscatGui::formWindowClosing -- [START] Disconnecting PowerCLI connections...");
    // Checks isInitialized first, so closing the window never creates a connection manager that
    // was never used.
    if (VMwareConnectionManager.isInitialized()) {
      VMwareConnectionManager.getInstance().disconnect();
    }
    log.info("CiscatGui::formWindowClosing -- [ END ] PowerCLI Disconnected...");
  }

  /**
   * The current panel can veto moving forward, for example while its input is incomplete. In that
   * case the call returns without changing panels.
   */
  static void nextButtonActionPerformed(CiscatGui gui, ActionEvent event) {
    if (!gui.currentPanel.preDisplayNextPanel()) {
      log.warn("CiscatGui::nextButtonActionPerformed -- preDisplayNextPanel disallowed moving forward");
      return;
    }
    gui.showNextPanel();
  }

  /**
   * Does nothing when there is no panel or it has no previous panel. Unlike moving forward, it
   * does not call onLeave or re-attach the buttons. It only passes the state back, sets the frame,
   * refreshes and requests an asynchronous repaint.
   */
  static void goBackButtonActionPerformed(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel != null && gui.currentPanel.getPreviousPanel() != null) {
      gui.resetButtons();
      gui.cardPanel.remove((Component) gui.currentPanel);

      WizardState state = gui.currentPanel.getState();
      gui.currentPanel = gui.currentPanel.getPreviousPanel();
      gui.currentPanel.setState(state);
      gui.currentPanel.setGui(gui);

      gui.cardPanel.add((Component) gui.currentPanel, "benchmark");
      gui.currentPanel.refresh();
      gui.repaint();
    }
  }

  /**
   * Only AssessmentPanel supports re-running. On any other panel the click is just logged.
   */
  static void rerunAssessment(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel == AssessmentPanel.getInstance()) {
      AssessmentPanel.getInstance().rerunAssessment();
      return;
    }
    log.info("CiscatGui::rerunAssessment -- How did the Re-Run Assessment Button get clicked on this panel???");
  }

  static void addBenchmarkToAssessment(CiscatGui gui, ActionEvent event) {
    log.info("CiscatGui::addBenchmarkToAssessment -- [START]");
    log.info("CiscatGui::addBenchmarkToAssessment -- Clearing current checklist from SSH config...");
    // The checklist is cleared before checking which panel is current, so it is cleared even when
    // the click ends up only being logged.
    SessionManager.getInstance().clearChecklist();

    if (gui.currentPanel == AssessmentResultsPanel.getInstance()) {
      AssessmentResultsPanel.getInstance().addAnotherBenchmark();
      // After the results panel prepares for another benchmark, showNextPanel asks that panel's
      // shouldRestart whether to go back to benchmark selection.
      gui.showNextPanel();
    } else if (gui.currentPanel == DefinitionResultsPanel.getInstance()) {
      DefinitionResultsPanel.getInstance().addAnotherBenchmark();
      gui.showNextPanel();
    } else if (gui.currentPanel == AutoResultsPanel.getInstance()) {
      // The automatic results panel can refuse, and on false the wizard stays on the current
      // panel.
      if (!AutoResultsPanel.getInstance().addAnotherBenchmark()) {
        return;
      }
      gui.showNextPanel();
    } else {
      log.info("CiscatGui::addBenchmarkToAssessment -- How did the 'Add Another Assessment' Button get clicked on this panel???");
    }
    log.info("CiscatGui::addBenchmarkToAssessment -- [ END ]");
  }

  /**
   * Removes any panel and nulls currentPanel, so showNextPanel starts over at
   * BenchmarkSelectionPanel. Before that it closes connections and re-checks whether vulnerability
   * definitions are available for the menu item.
   */
  static void newAssessmentActionPerformed(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel != null) {
      gui.cardPanel.remove((Component) gui.currentPanel);
    }
    gui.currentPanel = null;
    gui.nextButton.setText("Next");
    closeConnections();
    gui.runAssessmentItem.setEnabled(OvalDefinitionsManager.getInstance().initializeVulnerabilities());
    closeConnections();
    gui.showNextPanel();
  }

  /**
   * Unlike the other mode switches, this one calls neither initialize nor resetButtons, so the
   * dashboard panel receives the buttons in whatever state the previous panel left them.
   */
  static void createDashboardActionPerformed(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel != null) {
      gui.cardPanel.remove((Component) gui.currentPanel);
    }
    closeConnections();

    gui.currentPanel = DashboardPanel.getInstance();
    gui.currentPanel.setNextButton(gui.nextButton);
    gui.currentPanel.setBackButton(gui.goBackButton);
    gui.currentPanel.setRerunButton(gui.rerunButton);
    gui.currentPanel.setAddBenchmarkButton(gui.addBenchmarkButton);

    gui.cardPanel.add((Component) gui.currentPanel, "benchmark");
    gui.repaintPanel();
  }

  /**
   * Follows the common mode-switch order: remove the old panel, close connections, reset buttons,
   * initialize the singleton panel, attach the buttons, add it and repaint.
   */
  static void definitionAssessmentActionPerformed(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel != null) {
      gui.cardPanel.remove((Component) gui.currentPanel);
    }
    closeConnections();
    gui.resetButtons();

    gui.currentPanel = DefinitionAssessmentPanel.getInstance();
    gui.currentPanel.initialize();
    gui.currentPanel.setNextButton(gui.nextButton);
    gui.currentPanel.setBackButton(gui.goBackButton);
    gui.currentPanel.setRerunButton(gui.rerunButton);
    gui.currentPanel.setAddBenchmarkButton(gui.addBenchmarkButton);

    gui.cardPanel.add((Component) gui.currentPanel, "benchmark");
    gui.repaintPanel();
  }

  /**
   * Same order as the other mode switches, with ReportGenerationPanel as the new current panel.
   */
  static void generateReportActionPerformed(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel != null) {
      gui.cardPanel.remove((Component) gui.currentPanel);
    }
    closeConnections();
    gui.resetButtons();

    gui.currentPanel = ReportGenerationPanel.getInstance();
    gui.currentPanel.initialize();
    gui.currentPanel.setNextButton(gui.nextButton);
    gui.currentPanel.setBackButton(gui.goBackButton);
    gui.currentPanel.setRerunButton(gui.rerunButton);
    gui.currentPanel.setAddBenchmarkButton(gui.addBenchmarkButton);

    gui.cardPanel.add((Component) gui.currentPanel, "benchmark");
    gui.repaintPanel();
  }

  /**
   * System.exit ends the JVM without a windowClosing event, so the disconnect steps in
   * formWindowClosing do not run on this path.
   */
  static void exitActionPerformed(CiscatGui gui, ActionEvent event) {
    System.exit(0);
  }

  /**
   * Only directories can be chosen. The choice is stored as a URI string, for example
   * "file:/opt/results/", under the user property result-location. Cancelling changes nothing.
   */
  static void setResultLocationActionPerformed(CiscatGui gui, ActionEvent event) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Choose result location");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    if (chooser.showOpenDialog(gui) == JFileChooser.APPROVE_OPTION) {
      File selectedFile = chooser.getSelectedFile();
      CiscatUtilities.getInstance().setUserProperty("result-location", selectedFile.toURI().toString());
    }
  }

  /**
   * Resets the preferences through CiscatUtilities, then confirms with a message dialog.
   */
  static void resetPreferencesActionPerformed(CiscatGui gui, ActionEvent event) {
    CiscatUtilities.getInstance().resetPreferences();
    JOptionPane.showMessageDialog(gui, "Preferences Reset");
  }

  /**
   * Shows a modal update dialog owned by a temporary frame that carries the favicon. setVisible
   * blocks until the dialog closes, the frame is then disposed, and the definitions are checked
   * again so the Run Vulnerability Assessment item reflects the update.
   */
  static void updateDefinitionsActionPerformed(CiscatGui gui, ActionEvent event) {
    CiscatUtilities.getInstance();
    Image image = new ImageIcon(CiscatUtilities.getResource("/org/prirolio/tools/ciscat/images/favicon.gif")).getImage();

    JFrame frame = new JFrame("Update Vulnerabilities");
    frame.setIconImage(image);
    new JDialog(frame);

    VulnerabilityUpdateDialog updateDialog = new VulnerabilityUpdateDialog(frame, true);
    updateDialog.setVisible(true);
    frame.dispose();

    gui.runAssessmentItem.setEnabled(OvalDefinitionsManager.getInstance().initializeVulnerabilities());
    gui.repaintPanel();
  }

  /**
   * Switches straight to VulnerabilityAssessmentPanel using the common mode-switch order. Once
   * there, Next is handled by that panel itself in showNextPanel.
   */
  static void runAssessmentActionPerformed(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel != null) {
      gui.cardPanel.remove((Component) gui.currentPanel);
    }
    closeConnections();
    gui.resetButtons();

    gui.currentPanel = VulnerabilityAssessmentPanel.getInstance();
    gui.currentPanel.initialize();
    gui.currentPanel.setNextButton(gui.nextButton);
    gui.currentPanel.setBackButton(gui.goBackButton);
    gui.currentPanel.setRerunButton(gui.rerunButton);
    gui.currentPanel.setAddBenchmarkButton(gui.addBenchmarkButton);

    gui.cardPanel.add((Component) gui.currentPanel, "benchmark");
    gui.repaintPanel();
  }

  /**
   * Same order as the other mode switches, with AutoAssessmentPanel as the new current panel.
   */
  static void autoSelectActionPerformed(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel != null) {
      gui.cardPanel.remove((Component) gui.currentPanel);
    }
    closeConnections();
    gui.resetButtons();

    gui.currentPanel = AutoAssessmentPanel.getInstance();
    gui.currentPanel.initialize();
    gui.currentPanel.setNextButton(gui.nextButton);
    gui.currentPanel.setBackButton(gui.goBackButton);
    gui.currentPanel.setRerunButton(gui.rerunButton);
    gui.currentPanel.setAddBenchmarkButton(gui.addBenchmarkButton);

    gui.cardPanel.add((Component) gui.currentPanel, "benchmark");
    gui.repaintPanel();
  }

  /**
   * Only reachable when display.ssh.test.menu left the menu item visible in the constructor.
   */
  static void testSshActionPerformed(CiscatGui gui, ActionEvent event) {
    if (gui.currentPanel != null) {
      gui.cardPanel.remove((Component) gui.currentPanel);
    }
    closeConnections();
    gui.resetButtons();

    gui.currentPanel = SshTestPanel.getInstance();
    gui.currentPanel.initialize();
    gui.currentPanel.setNextButton(gui.nextButton);
    gui.currentPanel.setBackButton(gui.goBackButton);
    gui.currentPanel.setRerunButton(gui.rerunButton);
    gui.currentPanel.setAddBenchmarkButton(gui.addBenchmarkButton);

    gui.cardPanel.add((Component) gui.currentPanel, "benchmark");
    gui.repaintPanel();
  }

  /**
   * Shows the modal About dialog owned by a temporary frame with the favicon, then disposes the
   * frame once the dialog closes.
   */
  static void aboutActionPerformed(CiscatGui gui, ActionEvent event) {
    CiscatUtilities.getInstance();
    Image image = new ImageIcon(CiscatUtilities.getResource("/org/prirolio/tools/ciscat/images/favicon.gif")).getImage();

    JFrame frame = new JFrame("About Us");
    new JDialog(frame);
    frame.setIconImage(image);

    About about = new About(frame, true);
    about.setVisible(true);
    frame.dispose();
  }

  /**
   * Builds the guide path from the code source location. For example, "/opt/app/CISCAT.jar" with
   * DocsRoot "docs" gives "/opt/app/docs", then the platform separator and the UserGuideLocation
   * value are appended. Any failure is printed and nothing opens.
   */
  static void userGuideActionPerformed(CiscatGui gui, ActionEvent event) {
    try {
      String path = gui.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
      String docsRoot = path.replace("CISCAT.jar", CiscatUtilities.getInstance().getResourceBundle().getString("DocsRoot"));
      try {
        // getPath returns a URL-escaped path, so decoding is needed to turn sequences such as %20
        // back into spaces before the path is used as a file name.
        docsRoot = URLDecoder.decode(docsRoot, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is always supported
      }
      String guide = docsRoot + (OperatingSystem.isWindows() ? "\\" : "/")
          + CiscatUtilities.getInstance().getResourceBundle().getString("UserGuideLocation");
      gui.openDocument(new File(guide).toURI());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same path building as the User's Guide handler, but it appends the XMLGuideLocation bundle
   * value instead.
   */
  static void xmlGuideActionPerformed(CiscatGui gui, ActionEvent event) {
    try {
      String path = gui.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
      String docsRoot = path.replace("CISCAT.jar", CiscatUtilities.getInstance().getResourceBundle().getString("DocsRoot"));
      try {
        // Decodes escapes such as %20 so that File receives a real path rather than URL text.
        docsRoot = URLDecoder.decode(docsRoot, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is always supported
      }
      String guide = docsRoot + (OperatingSystem.isWindows() ? "\\" : "/")
          + CiscatUtilities.getInstance().getResourceBundle().getString("XMLGuideLocation");
      gui.openDocument(new File(guide).toURI());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
