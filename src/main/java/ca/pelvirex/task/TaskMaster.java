/*
 * Keeps one shared manager that accepts tasks, stores a repository record for each, tracks them in
 * a global list, per-user lists and a processing list, and starts each task with itself as the
 * listener. Tasks report back through onEvent: an ErrorEvent leads to onError, which may schedule
 * a delayed re-encue through process, and a state change to anything but running leads to
 * onFinish, which persists the task and drops it from every list. Before any start, listeners on
 * the message bus receive a TaskStartEvent and may veto it. Construction runs each registered task
 * class's static init, starts a monitor thread and registers a shutdown hook. The monitor thread
 * first stops tasks stored as running, then logs changes in the task count.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.collection.ArraySubList;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.ErrorEvent;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.notify.event.StateChangeEvent;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Task manager class.  Manages queuing, processing and alerting of tasks.
 *
 */
public class TaskMaster implements Runnable,Listener {

    private static final Logger log = Logger.getLogger(TaskMaster.class);
    /**
     * A user holding this permission sees every task in getTasks rather than only the tasks they
     * encued.
     */
    public static Permission PERM_ADMIN = Security.declarePermission("taskAdmin");

    public static File createTempFile(String... names) {
        // For example, createTempFile("a","b") gives var/tmp/a/b/<current millis>.xml, and the
        // directory is created if missing.
        return new File(getTempDir(names),System.currentTimeMillis()+".xml");
    }

    /**
     * Encue a task.
     * @param task
     * @return TaskWrapper key.
     */
    public static Object encue(Task task) {
        // Returns the wrapper key, or null when the manager is shutting down, validation fails or
        // a listener vetoes the start.
        return getInstance()._process(task);
    }
    
    /**
     * Created once, on first use. Construction also starts the TaskMaster thread and registers the
     * shutdown hook.
     */
    public static synchronized TaskMaster getInstance() {
        // Synchronized, so concurrent first calls build only one manager and only one monitor
        // thread.
        if (instance == null)
            instance = new TaskMaster();
        
        return instance;
    }

    public static Task getTask(Class<?> ofClass,Object key) throws NoSuchObjectException {
        // Matches the exact class, not subclasses, and the key; assertInstigator may still reject
        // the calling user.
        return getInstance().getTaskByKey(ofClass,key);
    }

    public static List<Task> getTasks() {
        return getInstance()._getTasks();
    }

    public static File getTempDir(String... names) {
    	String dirStr = "";
    	// Each name becomes one path segment, so ("x","y") yields var/tmp/x/y/ relative to the
    	// working directory, and no names yields var/tmp/.
    	for (int i=0;i<names.length;i++) {
    		dirStr += names[i]+"/";
    	}
    	File tmpDir = new File("var/tmp/"+dirStr);
        if (!tmpDir.exists()) tmpDir.mkdirs();
        return tmpDir;
    }

    protected static TaskMaster instance;

    /**
     * Every accepted task that has not yet finished or failed; Vector because the monitor thread,
     * retry threads and callers touch it concurrently.
     */
    private final List<Task> tasks = new Vector<Task>();
    private boolean running;
    /**
     * Tasks started and not yet ended; shutdown drains this list to stop them.
     */
    private final List<Task> processing = new Vector<Task>();
    /**
     * Keyed by the user current at encue time; read and written only inside the synchronized
     * _process, _getTasks and remove.
     */
    private final Map<User,List<Task>> tasksByUser = new HashMap<User,List<Task>>();
    
    /**
     * Task count at the last log line; only the monitor thread reads or writes it.
     */
    private int last = 0;

    /**
     * running is true before the thread starts, so a task encued at once is accepted.
     */
    protected TaskMaster() {
        // Static task initialisation finishes before the thread starts or any task can be encued.
        init();
        running = true;
        new Thread(this,"TaskMaster").start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
        	public void run() {
        		shutdown();
        	}
        });
    }
    
    /**
     * Looks up a static no-arg init declared directly on each registered class; for a static
     * method the receiver passed to invoke is ignored, and any failure except a missing method is
     * only logged.
     */
    protected void init() {
        List<Class<Task>> taskClasses = ResourceValue.loadRegisteredClasses(Task.class);
        for (Class<?> taskClass : taskClasses) {
        	try {
				taskClass.getDeclaredMethod("init").invoke(taskClass);
			} catch (NoSuchMethodException e) {
				// Do nothing, init may not be defined
			} catch (Exception e) {
				log.warn("Error calling "+taskClass.getName()+".init().  Task is not initialized and instances may not fuction correctly.",e);
			}
        }
    }
    
    protected void shutdown() {
    	// Cleared first so _process rejects new tasks and waiting retry threads stop waiting.
    	running = false;
        while (!processing.isEmpty()) {
        	// Takes from the front until empty; a failure on one task is logged and the rest are
        	// still stopped and persisted.
        	Task t = processing.remove(0);
        	try {
        		t.shutdown();
        		t.update();
        	} catch (Throwable e) {
        		log.warn("Error stopping: "+t,e);
        	}
        }
        // After every running task is stopped, each registered class's static shutdown is called,
        // mirroring init.
        List<Class<Task>> taskClasses = ResourceValue.loadRegisteredClasses(Task.class);
        for (Class<?> taskClass : taskClasses) {
        	try {
				taskClass.getDeclaredMethod("shutdown").invoke(taskClass);
			} catch (NoSuchMethodException e) {
				// Do nothing, shutdown may not be defined
			} catch (Exception e) {
				log.warn("Error calling "+taskClass.getName()+".shutdown()",e);
			}
        }
    }

    protected synchronized Object _process(Task task) {
    	
    	if (!running) {
    		log.warn("Shutting down, not encued: "+task);
    		return null;
    	}
    	
        if (task instanceof PersistentObject) {
            PersistentObject pTask = (PersistentObject)task;
            // A transient persistent task is stored before validation, so it is saved even if
            // validation or a veto then rejects it.
            if (pTask.isTransient()) {
                pTask.update();
            }
        }
        
        try {
        	task.validate();
        } catch (Exception e) {
        	task.getLogger().error("Error validating task before startup",e);
        	task.update();
        	return null;
        }

        TaskStartEvent tse = new TaskStartEvent(task);
        // Listeners run synchronously here; dontRun sets the flag only when the current user is an
        // administrator or the task's instigator.
        MessageBus.notify(this,tse);
        if (tse.dontRun) {
        	task.cancel("Run due to: "+tse.reason+"\nStack: "+tse.stack);
        	return null;
        }

        List<Task> userTasks = tasksByUser.get(Security.getCurrentUser());
        // The per-user list is created on the first task from that user.
        if (userTasks == null) {
            userTasks = new Vector<Task>();
            tasksByUser.put(Security.getCurrentUser(),userTasks);
        }
        TaskWrapper wrapper = new TaskWrapper(task);
        // The wrapper record is stored before the task joins any list; its key is the task's key
        // and is what encue returns.
        Repo.update(wrapper);
        userTasks.add(task);
        tasks.add(task);
        task.process(this);
        
        processing.add(task);

        log.info("Encued task: "+task);
        
        return wrapper.getKey();
    }

    private synchronized List<Task> _getTasks() {
        // Callers receive copies, so they can iterate without holding the manager's lock.
        if (Security.getCurrentUser().hasPermission(PERM_ADMIN))
            return new ArrayList<Task>(tasks);
        List<Task> utasks = tasksByUser.get(Security.getCurrentUser());
        if (utasks == null) return new ArrayList<Task>();
        return new ArrayList<Task>(utasks);
    }

    private Task getTaskByKey(Class<?> ofClass,Object key) throws NoSuchObjectException {
        // Iterates over a snapshot, so tasks added or removed by other threads do not disturb the
        // loop.
        for (Task t : new ArrayList<Task>(tasks)) {
            if (t.getClass().equals(ofClass) && t.getKey().equals(key)) {
                t.assertInstigator();
                return t;
            }
        }
        throw new NoSuchObjectException("No task with key: "+key);
    }

    protected void onCriticalFailure(Task task,Throwable e) {
        // Default only logs; subclasses override this to act on tasks that will not be retried.
        log.error("Critical failure. Override TaskManager.onCriticalFailure to handle criticals",e);
    }

    /**
     * The task is dropped from tracking and cancelled before the retry decision, so a retry
     * re-enters through encue as a new entry once its try time has come.
     */
    public void onError(Task task,Throwable e) {
        log.warn("Caught exception during processing:"+task.getClass().getName(),e);
        tasks.remove(task);
        processing.remove(task);

        task.cancel();

        if (task instanceof ReprocessableTask) {
            ReprocessableTask rTask = (ReprocessableTask)task;
            // With getTryCount 1 and getMaxTries 3, 2 < 3 schedules a retry; with getTryCount 2, 3
            // < 3 fails and reaches onCriticalFailure.
            if (rTask.getTryCount()+1 < rTask.getMaxTries()) {
                rTask.stampRetry();
                log.info("Retrying task: "+task.getClass().getName()+" ("+task.getKey()+") in "+(rTask.getRetryInterval()/1000L)+"s ("+new Date(rTask.getTryTime())+")");

                rTask.getLogger().warn("Retrying due to error.");
                // TaskImpl instances also get the full stack trace in their own log.
                if (task instanceof TaskImpl) {
                	task.getLogger().error("Retrying due to error",e);
                }
                // Waits on a background thread until getTryTime, then encues again; onError
                // returns at once.
                process(task, rTask.getTryTime());
            } else {
                rTask.getLogger().error("Failing due to too many retries.");
                log.warn("Retried task: "+task.getClass().getName()+" ("+task.getKey()+") "+rTask.getMaxTries()+" times with no success.  Failing.");
                onCriticalFailure(task,e);
            }
        } else {
            task.getLogger().error("Failing due to error.");
            log.warn("Error running task: "+task.getClass().getName()+" ("+task.getKey()+").  Failing.");
            onCriticalFailure(task,e);
        }
    }

	public boolean onEvent(Object notifier,Event event) {
		// Events from anything other than a Task are logged and get true; task events get false.
		if (!(notifier instanceof Task)) {
			log.warn("Unknown notifier: "+notifier+" event: "+event);
			return true;
		}
		Task task = (Task)notifier;
		if (event instanceof ErrorEvent) {
			Throwable err = ((ErrorEvent)event).error;
			// An ErrorEvent without a throwable is ignored.
			if (err != null)
				onError(task,err);
		} else if (event instanceof StateChangeEvent) {
			String state = ((StateChangeEvent)event).state;
			// Compared case-insensitively; any state other than running, success or not, ends
			// tracking.
			if (!Task.STATE_RUNNING.equalsIgnoreCase(state))
				onFinish(task);
		}
		return false;
	}
    
    public void onFinish(Task task) {
        log.debug("Job's done: "+task);
        try {
            if (task instanceof PersistentObject) {
                ((PersistentObject)task).update();
            }
        } catch (Throwable t) {
            log.warn("Error updating task: "+task,t);
            return;
        } finally {
            remove(task);
        }
    }

    private synchronized void remove(Task task) {
    	// Removes the task from the global list, every per-user list and the processing list under
    	// the manager's lock.
    	tasks.remove(task);
		// Whoever ended the task, it leaves the user's list that holds it.
		for (List<Task> utasks : tasksByUser.values())
            utasks.remove(task);
	    processing.remove(task);
    }
    
    public void retry(Task task) {
        task.assertInstigator();
        throw new NotImplementedException("retry not yet supported.");
    }
    
    /**
     * Loops while running, logging whenever the number of tasks changes.
     */
    public void run() {
    	// Runs once on the monitor thread before the loop, so tasks stored as running are stopped
    	// first.
    	cancelRunningTasks();
        while (running) {
        	int curr = tasks.size();
        	if (curr != last) {
        		log.debug(tasks.size()+" tasks to process.");
        		last = curr;
        	}
        	
            try {
				// Polls once a second until shutdown clears running; an interrupt is printed and
				// the loop continues.
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            
        }
    }
        
    private void cancelRunningTasks() {
    	// any tasks which are marked as running must have been left that way
    	// on the last instance of task master.
        List<Class<Task>> taskClasses = ResourceValue.loadRegisteredClasses(Task.class);
    	for (Class<?> curr : taskClasses) {
    		// Loads every stored object of each registered class whose state field equals the
    		// running state.
    		List<?> objs = JSQLQuery.getObjectByFieldQuery(curr,"state",Task.STATE_RUNNING).getObjects();
    		for (Object currO : objs) {
    			Task t = (Task)currO;
    			t.shutdown();
    			t.update();
    		}
    	}
    }
    
    public static void process( final Task task, final long after ) {
    	new Thread() {
    		public void run() {
    			try {
    				// Checks every 500 ms; the wait ends early on shutdown or interrupt, and encue
    				// is still called afterwards, returning null while shutting down.
    				while (System.currentTimeMillis() < after && TaskMaster.getInstance().running)
    					Thread.sleep( 500 );
				} catch (InterruptedException e) {
				}
    			TaskMaster.encue(task);
    		}
    	}.start();
    }
    
    /**
     * maxResults of -1 means no limit; with 0 one task is still returned, since the size check
     * runs only after an add.
     */
    public static List<Task> getRecentErrorTasks(int maxResults) {
    	File logDir = new File("logs/tasks");
		File[] files = logDir.listFiles();
        ArraySubList<Task> results = new ArraySubList<Task>();
        // A missing or unreadable logs/tasks directory gives an empty list.
        if (files == null)
        	return results;
        Arrays.sort(files,
        		// sort by date, newest first
        		new Comparator<File>() {
					public int compare(File f1, File f2) {
						// Compares f2 to f1, so the newest file comes first.
						return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
					}
				}
        );
        
        for (File curr : files) {
        	if (curr.getName().endsWith(".log")) {
        		// A file named com.example.MyTask:42.log splits into class com.example.MyTask and,
        		// from the text before the first dot after the colon, key "42".
        		int pos = curr.getName().indexOf(":");
        		if (pos > -1) {
        			String cname = curr.getName().substring(0,pos);
        			String tn = curr.getName().substring(pos+1);
        			pos = tn.indexOf(".");
        			if (pos > -1) {
        				String key = tn.substring(0,pos);
        				try {
							Task currTask = (Task)JSQLQuery.getByKeyQuery(Class.forName(cname),key).getObject();
							// Kept only if the stored task is neither running nor finished
							// successfully.
							if (!currTask.isRunning() && !currTask.isFinishedSuccess()) {
								// Inserting at the front reverses the newest-first order, so the
								// oldest collected task ends up first.
								results.add(0,currTask);
								if (maxResults != -1 && results.size() >= maxResults)
									break;
							}
						} catch (NoSuchObjectException e) {
							// skip
						} catch (Exception e) {
							log.warn("Error loading task: "+cname+":"+key,e);
						}
        			} // end if (pos > -1) key
        		} // end if (pos > -1) ClassName
    		} // end if task log
        } // end for (File curr : files) loop through files
        
        return results;
    }
    
}
