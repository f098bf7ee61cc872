package ca.pelvirex.task;

import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.util.PersistentObject;

/**
 * Repository record for an encued task; its getters read through to the wrapped task, and its key is
 * the task's key.
 */
class TaskWrapper implements PersistentObject {
	
	private static final long serialVersionUID = 1L;

	private Task task;
    
    protected TaskWrapper() {}
    
    public TaskWrapper( Task task ) {
        this.task = task;
    }

    public long getCreateTime() {
        return task.getCreateTime();
    }

    public String getState() {
        return task.getState();
    }

    public Task getTask() {
        return task;
    }

    public Object getKey() {
        return task.getKey();
    }

    public boolean isTransient() {
        return getKey() == null;
    }

    public void update() {
        Repo.update(this);
    }
    
}
