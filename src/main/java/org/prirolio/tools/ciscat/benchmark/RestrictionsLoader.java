/*
 * Chooses and caches one restrictions object. The first of four implementation classes found on
 * the classpath by name is instantiated when this class runs from a path containing CISCAT.jar;
 * otherwise the plain default is used.
 */
package org.prirolio.tools.ciscat.benchmark;

import org.prirolio.tools.ciscat.core.RestrictionsDefault;

public final class RestrictionsLoader {

	private static RestrictionsDefault instance = null;

	public static RestrictionsDefault getInstance() {
		if (instance == null) {
			Class restClass = null;
			try {
				restClass = Class.forName("org.prirolio.tools.ciscat.impl.RestrictionsCommunity");
			} catch (ClassNotFoundException eat) {
				restClass = null;
			}
			// Each later lookup runs only if every earlier name failed, so the order of these
			// attempts decides which implementation wins when several are present.
			if (restClass == null) {
				try {
					restClass = Class.forName("org.prirolio.tools.ciscat.impl.RestrictionsTimedTrial");
				} catch (ClassNotFoundException eat) {
					restClass = null;
				}
			}
			if (restClass == null) {
				try {
					restClass = Class.forName("org.prirolio.tools.ciscat.impl.RestrictionsTimed14Day");
				} catch (ClassNotFoundException eat) {
					restClass = null;
				}
			}
			if (restClass == null) {
				try {
					restClass = Class.forName("org.prirolio.tools.ciscat.impl.RestrictionsConsultant");
				} catch (ClassNotFoundException eat) {
					restClass = null;
				}
			}

			// a restriction implementation is only used when running from CISCAT.jar
			RestrictionsLoader dummy = new RestrictionsLoader();
			// The check reads where this class was loaded from, through a throwaway instance;
			// running outside that jar, or finding no class, gives the default.
			if (restClass != null && dummy.getClass().getProtectionDomain().getCodeSource().getLocation().getPath()
					.contains("CISCAT.jar")) {
				try {
					instance = (RestrictionsDefault) restClass.newInstance();
				} catch (InstantiationException eat1) {
                }
                catch (IllegalAccessException eat2) {
                }
			} else {
				instance = new RestrictionsDefault();
			}
		}
		return instance;
	}
}
