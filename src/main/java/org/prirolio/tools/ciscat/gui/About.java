/*
 * Builds the About dialog, modal or not as asked. It stacks the name, version and build date in
 * labels, shows the terms of use as HTML in a scrolling pane, and adds a Close button that
 * disposes of the dialog.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.prirolio.tools.ciscat.util.CiscatUtilities;

/**
 * Help &gt; About: the program's name, version and build date, and its licence (the terms of use).
 */
public class About extends JDialog {

	public About(JFrame parent, boolean modal) {
		super(parent, "About", modal);
		CiscatUtilities u = CiscatUtilities.getInstance();
		// A GridLayout of 0 rows and 1 column puts each label on its own line, however many are
		// added.
		JPanel facts = new JPanel(new GridLayout(0, 1));
		facts.add(new JLabel(u.getMessage("Application")));
		facts.add(new JLabel("Version: " + u.getMessage("application.version")));
		facts.add(new JLabel("Build date: " + u.getCiscatBuildDateString()));
		String licence;
		try (InputStream in = getClass().getResourceAsStream("/org/prirolio/tools/ciscat/xml/terms-of-use.xml")) {
			// The XML declaration is removed, so only the markup after it reaches the HTML editor
			// pane.
			licence = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*>", "");
		} catch (IOException e) {
			// If reading fails, the exception text is shown in place of the terms.
			licence = e.toString();
		}
		JEditorPane text = new JEditorPane("text/html", licence);
		text.setEditable(false);
		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(close);
		getContentPane().add(facts, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(500, 400);
		// Called after setSize, so the dialog is centred over the parent at its final size.
		setLocationRelativeTo(parent);
	}
}
