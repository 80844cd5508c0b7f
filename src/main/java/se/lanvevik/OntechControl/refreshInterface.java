/*
 * Declares one callback for refreshing every displayed name.
 */
package se.lanvevik.OntechControl;

public interface refreshInterface {
	void refreshAllNames();
}
