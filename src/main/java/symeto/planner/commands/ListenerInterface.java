/*
 * Empty interface with no methods.
 */
package symeto.planner.commands;

public interface ListenerInterface
{
}
