/*
 * Base class for runnable commands, with a one-shot cancel and an optional completion listener.
 */
package com.teltario.camera2.capture2;

import java.util.concurrent.Future;

public abstract class Command {
	public static long DEFAULT_TIMEOUT = 3000;
	
	public interface CommandListener {
		void onCommandDone(Command command);
	}
	
	private CommandListener listener;
	private boolean cancelled;
	
	protected abstract void onFinish(boolean waitDone);
	
	public abstract void execute();
	
	/**
	 * The first call marks the command cancelled, interrupts the Future if it is still running,
	 * and calls onFinish. Later calls do nothing, so onFinish runs at most once.
	 */
	public void cancel(boolean waitDone, Future<?> future) {
		if(!this.cancelled) {
			this.cancelled = true;
			if (future != null && !future.isDone()) future.cancel(true);
            onFinish(waitDone);
		}
	}
	
	public void setListener(CommandListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Subclasses call this to tell the listener, normally CommandExecutor, that the command is
	 * done.
	 */
	protected void notifyCompleted() {
		if (this.listener != null) this.listener.onCommandDone(this);
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
