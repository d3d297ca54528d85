/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.dialog;

/**
 * The dialog service type. The app only binds an implementation to it in the container.
 */
public interface IDialog {
}
