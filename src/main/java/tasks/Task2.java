/*
 * A unit of work, run by calling apply with no arguments and no result.
 */
package tasks;

public interface Task2 {
    void apply();
}
