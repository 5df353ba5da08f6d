package org.prirolio.tools.ciscat.gui;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.layout.GroupLayout;
import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.result.ResultDocument;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.session.SessionManager;

/**
 * What every step of the wizard shares: the main window, the four buttons, the state handed on, the
 * default behaviour of a step (Next moves to the next step, Go Back to the previous one), and the
 * helpers the steps use to lay out their controls, run long work off the event thread and queue a
 * benchmark as the command line does.
 */
abstract class BasePanel extends JPanel implements WizardPanel {
	static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.gui");

	CiscatGui gui;
	WizardState state = new WizardState();
	JButton nextButton;
	JButton backButton;
	JButton rerunButton;
	JButton addBenchmarkButton;
	/** True while the step's long work runs; the buttons are then disabled. */
	boolean busy;

	/** A fresh start of the step. */
	@Override
	public void initialize() {
		state = new WizardState();
	}

	/** Sets the buttons for this step and lays it out again. */
	@Override
	public void refresh() {
		updateButtons();
		revalidate();
		repaint();
	}

	/** By default Next does the step's work or moves on, and Go Back returns when there is a step before. */
	void updateButtons() {
		buttons("Next", true, getPreviousPanel() != null, false, false);
	}

	final void buttons(String next, boolean nextOn, boolean backOn, boolean rerun, boolean add) {
		if (nextButton == null) {
			return;
		}
		nextButton.setText(next);
		nextButton.setVisible(true);
		nextButton.setEnabled(nextOn && !busy);
		backButton.setVisible(true);
		backButton.setEnabled(backOn && !busy);
		rerunButton.setVisible(rerun);
		rerunButton.setEnabled(rerun && !busy);
		addBenchmarkButton.setVisible(add);
		addBenchmarkButton.setEnabled(add && !busy);
	}

	@Override
	public WizardState getState() {
		return state;
	}

	@Override
	public void setState(WizardState state) {
		this.state = state;
	}

	@Override
	public WizardPanel getNextPanel() {
		return null;
	}

	@Override
	public WizardPanel getPreviousPanel() {
		return null;
	}

	@Override
	public boolean preDisplayNextPanel() {
		return true;
	}

	/** Nothing to hand on but the state. */
	@Override
	public void onLeave() {
	}

	/** Only the benchmark selection has profiles to apply. */
	@Override
	public void applyProfile(String profileName) {
	}

	@Override
	public void setNextButton(JButton button) {
		nextButton = button;
	}

	@Override
	public void setBackButton(JButton button) {
		backButton = button;
	}

	@Override
	public void setRerunButton(JButton button) {
		rerunButton = button;
	}

	@Override
	public void setAddBenchmarkButton(JButton button) {
		addBenchmarkButton = button;
	}

	@Override
	public void setGui(CiscatGui gui) {
		this.gui = gui;
	}

	/** Shows the given step in place of the current one, handing it the state, as Next does. */
	final void showPanel(WizardPanel next) {
		// the menu items hand no main window to the steps they open
		CiscatGui g = gui != null ? gui : (CiscatGui) getTopLevelAncestor();
		g.currentPanel.onLeave();
		g.cardPanel.remove((Component) g.currentPanel);
		g.resetButtons();
		g.currentPanel = next;
		next.setState(state);
		next.setNextButton(g.nextButton);
		next.setBackButton(g.goBackButton);
		next.setRerunButton(g.rerunButton);
		next.setAddBenchmarkButton(g.addBenchmarkButton);
		next.setGui(g);
		g.cardPanel.add((Component) next, "benchmark");
		g.repaintPanel();
	}

	/**
	 * Runs the work off the event thread with the buttons disabled, then hands its outcome to done
	 * on the event thread; a failure is shown in a message and logged.
	 */
	final <T> void work(Callable<T> task, Consumer<T> done) {
		busy = true;
		refresh();
		new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				return task.call();
			}

			@Override
			protected void done() {
				busy = false;
				try {
					done.accept(get());
				} catch (Exception e) {
					log.warn("Wizard -- work failed", e);
					error(String.valueOf(e.getCause() != null ? e.getCause() : e));
				}
				refresh();
			}
		}.execute();
	}

	final void error(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Lays the rows out one under the other and the parts of a row side by side; fields, lists and areas stretch, the other
	 * parts may shrink to their minimum size (a label of changing text has none, so that it cannot widen the window).
	 */
	final void rows(JComponent[]... rows) {
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setAutocreateGaps(true);
		layout.setAutocreateContainerGaps(true);
		GroupLayout.ParallelGroup across = layout.createParallelGroup(GroupLayout.LEADING);
		GroupLayout.SequentialGroup down = layout.createSequentialGroup();
		for (JComponent[] row : rows) {
			GroupLayout.SequentialGroup h = layout.createSequentialGroup();
			GroupLayout.ParallelGroup v = layout.createParallelGroup(GroupLayout.CENTER);
			for (JComponent c : row) {
				boolean wide = c instanceof JTextField || c instanceof JScrollPane || c instanceof javax.swing.JComboBox
						|| c instanceof javax.swing.JProgressBar;
				if (wide) {
					h.add(c, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
				} else {
					h.add(c, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
				}
				if (c instanceof JScrollPane) {
					v.add(c, 40, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
				} else {
					v.add(c, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
				}
			}
			across.add(h);
			down.add(v);
		}
		layout.setHorizontalGroup(across);
		layout.setVerticalGroup(down);
	}

	static JComponent[] row(JComponent... parts) {
		return parts;
	}

	static JScrollPane scroll(Component view) {
		return new JScrollPane(view);
	}

	static JTextArea area() {
		JTextArea area = new JTextArea(6, 40);
		area.setEditable(false);
		return area;
	}

	/** The files of the folder with the time each was last written. */
	static Map<File, Long> stamps(File folder) {
		Map<File, Long> stamps = new HashMap<>();
		File[] files = folder.listFiles(File::isFile);
		for (File file : files == null ? new File[0] : files) {
			stamps.put(file, file.lastModified());
		}
		return stamps;
	}

	/** The files of the folder written since the stamps were taken, sorted. */
	static List<File> written(File folder, Map<File, Long> before) {
		List<File> written = new ArrayList<>();
		stamps(folder).forEach((file, time) -> {
			if (!time.equals(before.get(file))) {
				written.add(file);
			}
		});
		Collections.sort(written);
		return written;
	}

	/** A Browse button that fills the field with the file or folder chosen. */
	final JButton browse(JTextField field, boolean folders) {
		JButton button = new JButton("Browse...");
		button.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(field.getText());
			chooser.setFileSelectionMode(folders ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				field.setText(chooser.getSelectedFile().getPath());
				field.postActionEvent();
			}
		});
		return button;
	}

	/** The file the field names, as given or under the home folder; null, with a message, when there is none. */
	final File existing(JTextField field, String what) {
		String path = field.getText().trim();
		File file = path.isEmpty() ? null : CiscatUtilities.getInstance().getCiscatFile(path);
		if (file == null) {
			error("The " + what + " '" + field.getText() + "' does not exist.");
		}
		return file;
	}

	/** The schema and Schematron errors of the collection, or null when it is valid; its data streams are then loaded. */
	static String problems(DatastreamCollection c) {
		ArrayList errors = c.validateCollectionXml(false) != 0 ? c.getValidationErrors() : c.runSchematron();
		if (!errors.isEmpty()) {
			return "The benchmark is not valid:\n" + String.join("\n", errors);
		}
		c.loadDataStreams();
		return null;
	}

	/**
	 * Prepares the selected run as the command line does (platform check, interactive values given as
	 * user properties, progress listener, remote session) and queues its collection; the reason is
	 * returned when the run cannot be assessed.
	 */
	final String queue(DatastreamCollection c, BenchmarkRun run) {
		if (run == null || run.getProfile() == null) {
			return "Select a checklist and a profile.";
		}
		run.prepareRun();
		String ignore = CiscatUtilities.getInstance().getUserProperty("ignore.platform.mismatch");
		if (!run.isPlatformValid() && (ignore == null || ignore.equalsIgnoreCase("false"))) {
			return "The platform of '" + run.getTitle() + "' does not apply to this computer.";
		}
		for (Object value : run.hasInteractiveValues() ? run.getInteractiveValues() : new ArrayList()) {
			InteractiveValue iv = (InteractiveValue) value;
			String given = CiscatUtilities.getInstance().getUserProperty(iv.getId());
			if (given != null && !given.isEmpty()) {
				iv.setUserValue(given);
			}
		}
		ProgressPanel.watch(run);
		SessionManager.getInstance().setConnectionInfo(run.getConnectionInfo());
		if (!state.queue.contains(c)) {
			state.queue.add(c);
		}
		return null;
	}

	/**
	 * Gives each queued run its report options: the settings, the results folder (the result location
	 * when one is set) and, as on the command line, only OVAL results reports for OVAL definitions.
	 * The results folder is returned.
	 */
	final File prepareReports(ReportSettings settings) {
		DataStream ds = new DataStream();
		for (DatastreamCollection c : state.queue) {
			BenchmarkRun run = c.getCurrentDatastream().getRun();
			ds = new DataStream();
			ds.prepare();
			ds.setBenchmarkAssessment(true);
			run.setDataStream(ds);
			run.setReportSettings(settings);
			if (c instanceof ResultDocument || run instanceof ResultDocument) {
				ds.setOvalResultsHtmlReport(true);
			}
		}
		ds.prepare();
		return new File(ds.getResultsDirectory());
	}
}
