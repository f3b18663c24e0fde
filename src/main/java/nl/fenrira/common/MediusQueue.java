/*
 * Puts DataTasks on one shared priority queue and starts MediusService to drain it; the returned
 * sequence number lets a caller cancel a queued task.
 */
package nl.fenrira.common;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.PriorityBlockingQueue;

public class MediusQueue {
	protected final static PriorityBlockingQueue<MediusCallEntry> queue = new PriorityBlockingQueue<MediusCallEntry>();
	
	public static PriorityBlockingQueue<MediusCallEntry> getQueue() {
		return queue;
	}
	
	public static int add(Activity starter, DataTask task) {
		return add(starter, task, MediusCallEntry.DEFAULT);
	}
	
	public static int add(Activity starter, DataTask task, int priority) {
		MediusCallEntry entry = new MediusCallEntry(task, priority);
		
		queue.add(entry);
		// The service is started on every add, so it runs again even if it stopped after the queue
		// emptied.
		starter.startService(new Intent(starter, MediusService.class));
		
		return entry.seqnr;
	}
	
	public static void stop(int seqnr) {
		// Non-positive numbers are ignored; a cancelled entry stays queued but the service skips
		// it.
		if (seqnr > 0) {
			for(MediusCallEntry e : queue) {
				if (e.seqnr == seqnr) e.cancel();
			}
		}
	}
}
