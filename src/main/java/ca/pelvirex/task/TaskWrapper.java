package ca.pelvirex.task;

/**
 * Repository record for an encued task; its getters read through to the wrapped task.
 */
class TaskWrapper {
	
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
    
}
