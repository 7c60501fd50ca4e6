/*
 * Declares one callback, notifyChanged, that takes and returns nothing.
 */
package unnamed;

public interface Refreshable
{
	void notifyChanged();
}
