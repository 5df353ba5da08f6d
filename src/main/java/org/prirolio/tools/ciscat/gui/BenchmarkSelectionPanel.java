/*
 * Lets the user pick a benchmark from the benchmarks folder or from a file, then a data stream, a
 * checklist and a profile, and on Next queues that choice through BasePanel.queue. Choosing a
 * benchmark calls load, which validates it and fills the data stream box. selectStream then fills
 * the checklist box with the stream's XCCDF and OVAL ids, and selectChecklist selects that run and
 * applies its default profile. Each step clears the choices that depend on it. state.collection
 * and state.run hold the current choice, which the profile dialog and the next step share.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.Dimension;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.benchmark.BenchmarkFactory;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.model.BenchmarkTableEntry;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.util.CiscatUtilities;

/**
 * Step 1 of New Assessment: a benchmark of the benchmarks folder or a file, its data stream and
 * checklist, and its profile (Select Profile opens the ProfileDialog). Next prepares the choice as the
 * command line does and queues it.
 */
public final class BenchmarkSelectionPanel extends BasePanel {
	private static final BenchmarkSelectionPanel instance = new BenchmarkSelectionPanel();

	private final DefaultListModel<String> names = new DefaultListModel<>();
	private final JList<String> list = new JList<>(names);
	private final JTextField file = new JTextField();
	private final JComboBox<Object> streams = new JComboBox<>();
	private final JComboBox<Object> checklists = new JComboBox<>();
	private final JLabel profile = new JLabel(" ");
	/**
	 * True while code sets a combo box model or selection; selectStream and selectChecklist then
	 * return at once, so a refill does not act on a half-built choice.
	 */
	private boolean filling;

	private BenchmarkSelectionPanel() {
		file.setName("benchmark");
		// A zero minimum size lets a long profile title shrink instead of widening the window.
		profile.setMinimumSize(new Dimension());
		list.setVisibleRowCount(6);
		// Acts only on the final selection event; the null selection that clearSelection produces
		// is ignored.
		list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && list.getSelectedValue() != null) {
				BenchmarkFactory factory = listed();
				BenchmarkTableEntry entry = factory.getBenchmark(list.getSelectedValue());
				// a fresh copy of a benchmark file, so that no earlier assessment's state carries over
				load(entry != null && entry.getFile() != null ? factory.readCustomBenchmark(entry.getFile()) : entry);
			}
		});
		file.addActionListener(e -> {
			// Choosing a file clears the list selection so that only one source of the benchmark
			// appears chosen.
			list.clearSelection();
			File chosen = existing(file, "benchmark file");
			if (chosen != null) {
				load(BenchmarkFactory.getInstance().readCustomBenchmark(chosen));
			}
		});
		streams.addActionListener(e -> selectStream());
		checklists.addActionListener(e -> selectChecklist());
		JButton choose = new JButton("Select Profile...");
		choose.addActionListener(e -> {
			// The dialog opens only once a checklist has set state.run, because applyProfile works
			// on that run.
			if (state.run != null) {
				gui.showDialog();
			}
		});
		rows(row(new JLabel("Benchmarks:")), row(scroll(list)), row(new JLabel("Or a benchmark file:"), file, browse(file, false)),
				row(new JLabel("Data stream:"), streams), row(new JLabel("Checklist:"), checklists), row(new JLabel("Profile:"), profile, choose));
	}

	public static BenchmarkSelectionPanel getInstance() {
		return instance;
	}

	/** A fresh assessment: the benchmarks of the benchmarks folder are listed. */
	@Override
	public void initialize() {
		super.initialize();
		names.clear();
		try {
			BenchmarkFactory factory = listed();
			if (factory.getBenchmarkList() != null) {
				factory.getBenchmarkList().forEach(name -> names.addElement((String) name));
			}
		} catch (RuntimeException e) {
			log.warn("BenchmarkSelectionPanel -- the benchmarks could not be listed", e);
		}
	}

	/** The factory with the benchmarks folder loaded, again when an assessment has cleared it. */
	private static BenchmarkFactory listed() {
		BenchmarkFactory factory = BenchmarkFactory.getInstance();
		factory.loadBenchmarkMap(CiscatUtilities.getInstance().getCiscatJarDirectoryPath());
		return factory;
	}

	/** Back here from the next step the choice is open again; after Add Another Benchmark a new one is chosen. */
	@Override
	public void refresh() {
		// A null collection means a fresh state from initialize; otherwise the user came back, and
		// the collection is taken out of the queue so that picking another benchmark does not
		// leave this one queued as well.
		if (state.collection == null) {
			list.clearSelection();
			file.setText("");
			fill(streams, new LinkedList());
			fill(checklists, new LinkedList());
			profile.setText(" ");
		} else {
			state.queue.remove(state.collection);
		}
		super.refresh();
	}

	private void load(BenchmarkTableEntry entry) {
		// The previous choice is dropped first, so a benchmark that fails to load leaves nothing
		// for Next to queue, and Next then asks the user to select a benchmark.
		state.collection = null;
		state.run = null;
		fill(streams, new LinkedList());
		fill(checklists, new LinkedList());
		profile.setText(" ");
		try {
			String problem = entry == null ? "The benchmark could not be read." : problems(entry.getBenchmarkDocument());
			if (problem != null) {
				error(problem);
				return;
			}
			state.collection = entry.getBenchmarkDocument();
			fill(streams, state.collection.getDataStreamIds());
			// Selecting the default stream would fire the box's listener; filling suppresses that
			// call, and selectStream is then called exactly once.
			filling = true;
			streams.setSelectedItem(state.collection.getDefaultDatastream().getId());
			filling = false;
			selectStream();
		} catch (RuntimeException e) {
			log.warn("BenchmarkSelectionPanel -- loading failed", e);
			error("The benchmark could not be loaded: " + e);
		}
	}

	private void fill(JComboBox<Object> box, List items) {
		filling = true;
		// Replacing the model can fire the box's action listener; filling makes that call a no-op.
		box.setModel(new DefaultComboBoxModel<>(items.toArray()));
		filling = false;
	}

	private void selectStream() {
		if (filling || state.collection == null) {
			return;
		}
		ResultContext context = state.collection.getDatastream((String) streams.getSelectedItem());
		// The stream is validated before it becomes current, and the checklist box lists its XCCDF
		// ids first, then its OVAL ids.
		context.validate();
		state.collection.setCurrentDatastream(context);
		LinkedList ids = new LinkedList(context.getXccdfIds());
		ids.addAll(context.getOvalIds());
		fill(checklists, ids);
		selectChecklist();
	}

	private void selectChecklist() {
		if (filling || state.collection == null) {
			return;
		}
		ResultContext context = state.collection.getCurrentDatastream();
		String id = (String) checklists.getSelectedItem();
		BenchmarkRun run = context.getXccdf(id);
		if (run == null) {
			// An id that is not an XCCDF benchmark is looked up as OVAL definitions, matching the
			// order in which the box was filled.
			run = context.getOvalDefinitions(id);
		}
		context.selectBenchmark(run);
		state.run = run;
		// A run without a default profile shows (none), and queue rejects it until a profile is
		// chosen in the dialog.
		Profile standard = run.getDefaultProfile();
		if (standard != null) {
			applyProfile(standard.getId());
		} else {
			profile.setText("(none)");
		}
	}

	/** The profile chosen in the ProfileDialog, by id or title. */
	@Override
	public void applyProfile(String profileName) {
		Profile chosen = state.run.getProfile(profileName);
		state.run.selectProfile(chosen);
		profile.setText(chosen.getTitle());
	}

	@Override
	public boolean preDisplayNextPanel() {
		// Next stays on this step with a message when nothing is loaded or queue rejects the run;
		// otherwise the run is prepared and queued.
		String problem = state.collection == null ? "Select a benchmark." : queue(state.collection, state.run);
		if (problem != null) {
			error(problem);
		}
		return problem == null;
	}

	@Override
	public WizardPanel getNextPanel() {
		return AssessmentPanel.getInstance();
	}
}
