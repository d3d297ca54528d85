/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.dialog;

/**
 * The app's implementation of {@link IDialog}, bound in the container at start-up.
 */
public class DialogImpl implements IDialog {
}
