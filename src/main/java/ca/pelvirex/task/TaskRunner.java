/*
 * Command-line entry that loads one task and runs it with a listener: from a repository key, from
 * an XML file, or as a new instance whose fields come from --params. Static helpers build a shell
 * command line that launches this runner for a task, check whether a command line is for a given
 * task, and rebuild a task from such a line. Non-persistent tasks are written to XML under
 * tasks/torun, so the launched process can read them back by file name.
 */
package ca.pelvirex.task;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.ClassArgument;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.Security;
import ca.pelvirex.util.PropertiesUtil;
import ca.pelvirex.xml.io.ClassTransformer;
import ca.pelvirex.xml.mapping.XMLClassMapping;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class TaskRunner extends Application {
	
	/**
	 * Relative to the working directory; --xml falls back to it, and non-persistent tasks are
	 * saved beneath it.
	 */
	public static final String TASKS_DIR = "tasks/torun";
	public static Logger log = Logger.getLogger(TaskRunner.class);
	
	/**
	 * Logs every event it receives and returns true.
	 */
	public static class DumpEventsListener implements Listener {
		public boolean onEvent(Object notifier,Event event) {
			log.info("Event: "+event+" from: "+notifier);
			return true;
		}
	}
	
	private ClassArgument classArg;
	private IntegerArgument keyArg;
	private FileArgument xmlFileArg;
	private Argument paramsArg;
	private ClassArgument listenerClassArg;
	private Argument listenerParamsArg;
	
	public TaskRunner() {
		super("Runs a given task.");
	}

	public static void main(String[] args) {
		new TaskRunner().start(args);
	}
	
	protected void specifyArguments(ArgumentSpecification spec) {
		classArg = (ClassArgument) spec.specArg("--class","Task class to run",Class.class);
		keyArg = (IntegerArgument) spec.specArg("--key","Key of defined task in the repository.\n\tNOTE: --params are not parsed applied when using --key",Integer.class);
		keyArg.setIsOptional();
		xmlFileArg = (FileArgument) spec.specArg("--xml","XML file containing the serialized task to run.\n\tNOTE: --params are not parsed applied when using --xml",File.class);
		xmlFileArg.setIsOptional();
		paramsArg = spec.specArg("--params","Instance parameters for one-off invocation.\nName/Value pairs corresponding to instance field values.\nie: --params \"name=test,description=does something interesting\"");
		paramsArg.setIsOptional();
		
		listenerClassArg = (ClassArgument) spec.specArg("--listener-class","Listener class to respond to task events.  By default events are simply logged.",Class.class);
		// DumpEventsListener is set as the instance value, matching the help text's statement that
		// events are logged by default.
		listenerClassArg.setInstanceValue(DumpEventsListener.class);
		listenerParamsArg = spec.specArg("--listener-params","Instance parameters for instantiated listener.\nName/Value pairs corresponding to instance field values.\nie: --listener-params \"email=user@mail.example,end-subject=job's done\"");
		listenerParamsArg.setIsOptional();
	}
	
	protected void run(ArgumentContext ctx) throws Throwable {
		Class<?> taskClass = classArg.getClassValue(ctx);
		Task task;
		// --key takes precedence over --xml, and --params is applied only when neither is given.
		if (keyArg.isProvided(ctx)) {
			Integer keyVal = keyArg.getIntValue(ctx);
			task = (Task)JSQLQuery.getByKeyQuery(taskClass,keyVal).getObject();
		} else if (xmlFileArg.isProvided(ctx)) {
			File xmlFile = xmlFileArg.getFileValue(ctx);
			if (!xmlFile.exists())
				xmlFile = new File(TASKS_DIR+"/"+xmlFileArg.getValueAsString(ctx));
			task = (Task)new ClassTransformer(taskClass).from(xmlFile);
		} else {
			// Requires an accessible no-arg constructor on the task class.
			task = (Task)taskClass.newInstance();
			
			if (paramsArg.isProvided(ctx)) {
				XMLClassMapping mapping = new XMLClassMapping(null,taskClass);
				mapping.init();
				String[] paramAry = paramsArg.getValueAsStrings(ctx);
				for (String curr : paramAry) {
					String[] split = curr.split("=");
					// A value containing "=" splits into more than two parts, and "name=" into
					// one, so either ends the process with exit code -1.
					if (split.length != 2) {
						System.out.println("Expected name=value format for parameters.");
						System.exit(-1);
					}
					
					// Each field is found by name through the class's XML mapping and set from its
					// string form.
					mapping.getFieldMapping(split[0]).setFromString(task,split[1]);
				}
			}
		}
		
		// Listener parameters go through the same name=value handling and exit rules as task
		// parameters.
		Listener listener = (Listener)listenerClassArg.getClassInstance(ctx);
		if (listenerParamsArg.isProvided(ctx)) {
			XMLClassMapping mapping = new XMLClassMapping(null,listenerClassArg.getClassValue(ctx));
			mapping.init();
			String[] paramAry = listenerParamsArg.getValueAsStrings(ctx);
			for (String curr : paramAry) {
				String[] split = curr.split("=");
				if (split.length != 2) {
					System.out.println("Expected name=value format for parameters.");
					System.exit(-1);
				}
				
				mapping.getFieldMapping(split[0]).setFromString(listener,split[1]);
			}
		}
		
		// The task reports straight to this listener; TaskMaster is not involved in this path.
		task.process(listener);
	}
	
	public static String getTaskFileName(Task task) {
		String taskFileName = null;
		// Persistent tasks return null and are identified by key; other tasks are serialized again
		// on every call.
		if (!(task instanceof PersistentObject)) {
			File tasksDir = new File(TASKS_DIR);
			if (!tasksDir.exists())
				tasksDir.mkdirs();
			// Path is tasks/torun/<current user name>/<task key>.xml.
			taskFileName = TASKS_DIR+PropertiesUtil.FILE_SEPARATOR+Security.getCurrentUser().getName()+PropertiesUtil.FILE_SEPARATOR+task.getKey()+".xml";
			File taskFile = new File(taskFileName);
			try {
				new ClassTransformer(task).to(taskFile);
			} catch (Exception e) {
				throw new RuntimeException(
						"Error saving non-persistent task to xml\n"+
						"To fix: make: "+task.getClass().getName()+" a StoredTask "+
						"or fix the cause of xml marshalling problem.",e);
			}
		}
		return taskFileName;
	}
	
	/**
	 * Builds one shell command string: cd to the canonical working directory, then java with each
	 * non-standard system property as -D, the classpath, TaskRunner's class name, --class with the
	 * class name, and --key with the key or --xml with the file name.
	 */
	public static String getTaskCommand(Task task) {
		// Calling this writes a non-persistent task's XML file as a side effect.
		String taskFileName = getTaskFileName(task);
		
		File javaBin = new File(PropertiesUtil.JAVA_HOME,"bin/java");
		String cmd;
		try {
			// Joined with "; ", so the line is meant for a POSIX-style shell.
			cmd = "cd \""+new File(".").getCanonicalPath()+"\"; ";
		} catch (IOException e) {
			throw new RuntimeException("Error getting true path",e);
		}
		cmd += javaBin.getAbsolutePath()+" ";
		Map<String,String> nonStd = PropertiesUtil.getNonStandardProperties();
		for (String key : nonStd.keySet()) {
			// Passes each non-standard system property, so the launched JVM sees the same
			// configuration.
			cmd += "-D"+key+"="+nonStd.get(key)+" ";
		}
		String cp = PropertiesUtil.CLASS_PATH;
		// TaskRunner runs from the whole classpath, so the caller's own task classes load too.
		cmd += "-cp "+cp+" "+TaskRunner.class.getName()+" ";
		cmd += "--class "+task.getClass().getName()+" ";
		// A null file name means a persistent task, which the runner reloads by key.
		if (taskFileName == null) {
			cmd += "--key "+task.getKey();
		} else {
			cmd += "--xml "+taskFileName;
		}
		return cmd;
	}
	
	/**
	 * For com.example.MyTask the text sought is " --class com.example.MyTask". Non-persistent tasks
	 * are written to XML as a side effect.
	 */
	public static boolean isCommandForTask(String cmd,Task task) {
		String fileOrKey = getTaskFileName(task);
		// A non-persistent task is matched by its XML file name; a persistent one by its key text,
		// and a null key yields false.
		if (fileOrKey == null && task.getKey() != null)
			fileOrKey = ""+task.getKey();
		return cmd.contains( " --class "+task.getClass().getName()) && fileOrKey != null && cmd.contains(fileOrKey);
	}
	
	/**
	 * Returns null when the command does not run TaskRunner or lacks --class, when the --xml file
	 * is missing, or when a --params pair is not name=value. Any exception is logged and also gives
	 * null.
	 */
	public static Task getTaskForCommand(String cmd) {
		try {
			Task task = null;
			String runner = " "+TaskRunner.class.getName()+" ";
			// The class name must have a space on each side, so only the runner's argument list is
			// parsed.
			int pos = cmd.indexOf( runner );
			if (pos > -1) {
				String rest = cmd.substring(pos + runner.length()).trim();
				Map<String, String> args = TextUtil.parseParameterString(rest);
				
				String className = args.get("--class");
				if (className == null) {
					log.debug("No --class in: "+cmd);
					return null;
				}
				Class<?> taskClass = Class.forName(className);
				
				
				// Same precedence as run: --key, then --xml, then a new instance with --params.
				if (args.containsKey("--key")) {
					Integer keyVal = Integer.parseInt(args.get("--key"));
					task = (Task)JSQLQuery.getByKeyQuery(taskClass,keyVal).getObject();
				} else if (args.containsKey("--xml")) {
					File xmlFile = new File(args.get("--xml"));
					// Unlike run, the path is used as given, with no fallback to tasks/torun.
					if (xmlFile.exists()) {
						task = (Task)new ClassTransformer(taskClass).from(xmlFile);		
					} else {
						log.warn("Expected task xml to exist: "+xmlFile.getAbsolutePath());
						return null;
					}
				} else {
					task = (Task)taskClass.newInstance();
					
					if (args.containsKey("--params")) {
						XMLClassMapping mapping = new XMLClassMapping(null,taskClass);
						mapping.init();
						// Here pairs are split on commas. A malformed pair gives null.
						String[] paramAry = args.get("--params").split(",");
						for (String curr : paramAry) {
							String[] split = curr.split("=");
							if (split.length != 2) {
								log.warn("Expected name=value format for parameters in: "+cmd);
								return null;
							}
							
							mapping.getFieldMapping(split[0]).setFromString(task,split[1]);
						}
					}
				} // end task transform
			} // end TaskRunner command
			return task;
		} catch (Exception e) {
			log.error("Ignored error parsing task for command: "+cmd,e);
			return null;
		}
	}
}
