/*
 * Base for tasks that share an ActionContext, kept in the protected settings field for subclasses.
 */
package tasks;

import action.ActionContext;

public abstract class BaseTask implements Task2
{
    protected BaseTask(ActionContext settings)
    {
        this.settings = settings;
    }

    protected ActionContext settings;
}
