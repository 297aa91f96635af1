/*
 * Keeps at most one Command current on an ExecutorService. Each submit first cancels the current
 * command without waiting, then submits the new one and makes it current. A completion listener
 * clears the current command and future when a finished command is still the current one. All
 * current-state changes happen under lock. After shutdown, the executor is stopped and further
 * submits return null.
 */
package com.teltario.camera2.capture2;

import com.teltario.camera2.util2.AppLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class CommandExecutor {
	private ExecutorService executor;
	private boolean shutdown;
	private Command currentCommand;
	private Future<?> currentFuture;
    private final Object lock = new Object();

	private class CommandRunnable implements Runnable {
		private final Command command;
		
		public CommandRunnable(Command command) {
			this.command = command;
		}

		@Override
		public void run() {
			try {
				AppLog.logDebug("CameraCommandExecutor", "Executing command: " + this.command + " START");
                // A command cancelled while it sat in the queue is skipped instead of run.
                if(command.isCancelled())  AppLog.logDebug("CameraCommandExecutor", "Command: " + this.command + " is canceled before run()");
                else this.command.execute();
				AppLog.logDebug("CameraCommandExecutor", "Executing command: " + this.command + " END");
			} catch (Exception caught) {
				AppLog.logError("CameraCommandExecutor", "Exception when executing command: " + this.command, caught);
			}
		}
	}
	
	private Command.CommandListener completionListener = new Command.CommandListener() {
		@Override
		public void onCommandDone(Command command) {
			synchronized (lock) {
				// The identity check stops a late completion from a replaced command from clearing
				// the newer current command.
				if(currentCommand == command) {
					currentCommand = null;
					currentFuture = null;
				}
			}
		}
	};

	public CommandExecutor(ExecutorService executor) {
		this.executor = executor;
		this.shutdown = false;
	}
	
	/**
	 * Callers must hold lock. cancelCurrentCommand passes the current future so Command.cancel can
	 * interrupt it.
	 */
	private void cancelCurrentCommand(boolean waitDone) {
		if(this.currentCommand != null) {
			this.currentCommand.cancel(waitDone, this.currentFuture);
			this.currentCommand = null;
		}
		this.currentFuture = null;
	}
	
	public Future<?> submit(Command command) {
		// After shutdown, nothing is queued and null is returned.
		if (shutdown) return null;

        synchronized (lock) {
            cancelCurrentCommand(false);
            if(executor != null) {
                this.currentCommand = command;
                this.currentFuture = executor.submit(new CommandRunnable(command));
                this.currentCommand.setListener(completionListener);

                return this.currentFuture;
            }

            return null;
        }
	}
	
	public void shutdown() {
		synchronized (lock) {
			cancelCurrentCommand(false);
			if(executor != null)    executor.shutdownNow();
			executor = null;
			shutdown = true;
		}
	}

    public void cancelCurrent(boolean waitDone) {
        synchronized (lock) {
            cancelCurrentCommand(waitDone);
        }
    }
	
	/**
	 * Returns true when nothing is current or when the current command's class is exactly
	 * commandType, which is then cancelled. Subclasses do not match. A false result leaves the
	 * current command running.
	 */
	public boolean cancelOfType(boolean waitDone, Class<?> commandType) {
        synchronized (lock) {
            if(this.currentCommand == null) return true;
            if(this.currentCommand.getClass() == commandType) {
                cancelCurrentCommand(waitDone);
                return true;
            }
            return false;
        }
	}
}
