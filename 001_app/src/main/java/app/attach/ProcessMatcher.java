/*
 * Predicate that SystemUtils process listing applies to each process command; the subclasses cast
 * the command to String.
 */
package app.attach;

public abstract class ProcessMatcher {

	public abstract boolean matches(Object command);

}
