/*
 * Builds a dialog that lists the profile titles of the run held by the current step, with that
 * run's selected profile highlighted. OK passes the chosen profile's id to the main window to
 * apply, and Cancel only asks the window to hide the dialog.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.model.Profile;

/**
 * Lists the profiles of the run being chosen in the current step, the selected one marked; OK
 * applies the one picked to that step.
 */
public class ProfileDialog extends JDialog {

	public ProfileDialog(CiscatGui parent, boolean modal) {
		super(parent, "Select Profile", modal);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		BenchmarkRun run = parent.currentPanel.getState().run;
		// The ids are copied into a list so that a list index maps back to a profile id. Titles
		// are added in the same order, so entry i of the model is the title of ids.get(i).
		List<String> ids = new ArrayList<>(run.getProfileIds());
		DefaultListModel<String> titles = new DefaultListModel<>();
		ids.forEach(id -> titles.addElement(run.getProfile(id).getTitle()));
		JList<String> list = new JList<>(titles);
		Profile selected = run.getProfile();
		// With no profile selected, the first entry is highlighted; otherwise the highlighted
		// entry is the one at the selected profile's position in the id list.
		list.setSelectedIndex(selected == null ? 0 : ids.indexOf(selected.getId()));
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			// With nothing highlighted, getSelectedIndex is -1 and OK does nothing.
			if (list.getSelectedIndex() >= 0) {
				parent.hideDialogAndApply(ids.get(list.getSelectedIndex()));
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> parent.hideDialog());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(450, 300);
		setLocationRelativeTo(parent);
	}
}
