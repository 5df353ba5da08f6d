package org.prirolio.tools.ciscat.gui;

/**
 * What the wizard's steps hand on to each other.
 */
public class WizardState {
}
