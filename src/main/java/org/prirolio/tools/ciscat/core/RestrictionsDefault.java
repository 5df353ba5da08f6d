package org.prirolio.tools.ciscat.core;

/**
 * The restrictions in force when no other restrictions class is installed: none beyond the
 * build's expiry date, which only the wizard checks (it opens the download page when expired).
 */
public class RestrictionsDefault {
}
