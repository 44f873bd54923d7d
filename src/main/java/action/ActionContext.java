package action;

/**
 * The settings that a task of package tasks runs with (BaseTask keeps it for its subclasses).
 * No task reads a member of it yet.
 */
public class ActionContext {
}
