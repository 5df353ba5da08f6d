package org.prirolio.tools.ciscat;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.SwingUtilities;

import org.prirolio.tools.ciscat.cli.CiscatCommandLine;
import org.prirolio.tools.ciscat.gui.CiscatGui;
import org.prirolio.tools.ciscat.util.CiscatUtilities;

/**
 * Starts the wizard when there are no arguments and a display, the command line otherwise.
 */
public final class Main {

	private Main() {
	}

	public static void main(String[] args) {
		// the log file lives in the home directory, see log4j2.xml; the JDK's own logging goes there too
		System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
		System.setProperty("ciscat.home", CiscatUtilities.homeDirectory());
		if (args.length == 0 && !GraphicsEnvironment.isHeadless()) {
			// the wizard reads the user properties file the command line reads
			File props = CiscatUtilities.getInstance().getCiscatFile("misc" + File.separator + "ciscat.properties");
			if (props != null) {
				CiscatUtilities.getInstance().loadUserProperties(props);
			}
			SwingUtilities.invokeLater(() -> new CiscatGui().setVisible(true));
		} else {
			CiscatCommandLine.getInstance().run(args, false);
		}
	}
}
