/*
 * Wraps a DataTask as a queue entry ordered by priority and then by creation order, and runs it,
 * posting results to the owner's UI thread.
 */
package nl.fenrira.common;

import java.util.concurrent.atomic.AtomicInteger;

class MediusCallEntry implements Comparable<MediusCallEntry> {
	static final int DEFAULT = 10;
	
	private static AtomicInteger seqCounter = new AtomicInteger();
	/**
	 * A shared atomic counter gives each entry a unique, rising number that breaks priority ties
	 * and finds the entry when cancelling.
	 */
	public final int seqnr = seqCounter.getAndIncrement();
	public int priority = DEFAULT;
	public boolean isCancelled = false;
	public DataTask task;
	
	
	public MediusCallEntry(DataTask task, int priority) {
		this.task = task;
		// Zero or negative values keep the default of 10.
		if (priority > 0) this.priority = priority;
	}
	
	public void cancel() {
		isCancelled = true;
		task.cancel();
	}
	
	public void execute() {
		
		if (task.cancelled() == false) {		// is de task nog in orde (oftewel niet geannuleerd)?
			
			Exception error = null;
			
			try {
				
				task.execute();					// voer de taak uit
				
				if (task.dataChanged() && task.getOwner() != null) {		// stuur de resultaten door?
					task.getOwner().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							task.onDataAvailable();
						}
					});
				}

			} catch (final Exception e) {
				error = e;
				// On failure the client is marked offline, but the owner is still told to refresh.
				MediusCall.IsOffline = true;
				if (task.getOwner() != null) {
					task.getOwner().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							task.onDataAvailable();
						}
					});
				}
			} finally {
				try {
					task.onFinished(error);
				} catch (IllegalMonitorStateException f) {
				} catch(Exception ex) {
					Log.Error(ex.getMessage());
				}
			}
		}
	}
	
	@Override
	public int compareTo(MediusCallEntry another) {
		// Lower values sort first, so the queue runs priority 5 before 10; at equal priority seq 3
		// runs before seq 7.
		int r = -1;
		
		if (priority >= another.priority) {
			if (priority == another.priority) {
				if (seqnr >= another.seqnr) {
					r = (seqnr == another.seqnr) ? 0 : 1;
				}
			} else {
				r = 1;
			}
		}
		return r;
	}
}
