/*
 * Base DataTask whose execute stores the result of the overridable doCall, which returns null
 * here, unless the task was cancelled first. dataChanged is true when an uncancelled, started run
 * produced a non-null result. It is also true when Global.onlineChanged differs from
 * MediusCall.IsOffline, or when MediusCall holds a message or an error. onFinished sets done and
 * wakes one thread waiting on this object's monitor, so waiters must synchronize on the task.
 */
package nl.fenrira.common;

import android.app.Activity;

public class FillDataTask implements DataTask
{
    
	protected Object data = null;
	protected Activity owner = null;
	public boolean isCancelled = false;
	public boolean done = false;
	public boolean started = false;
	public String foutStr="";
	
	public FillDataTask(Activity context)
	{
		this.setOwner(context);
	}
	
	protected Object doCall()
	{
		return null;
	}
	
	@Override
	public void execute()
	{
		if(!this.isCancelled)
		{
			this.started = true;
			data = doCall();
		}
	}
	
	@Override
	public boolean dataChanged()
	{
		return (this.isCancelled == false && this.started && this.data != null) || Global.onlineChanged != MediusCall.IsOffline || !Global.IsNullOrEmpty(MediusCall.foutmelding) || (MediusCall.error != null);
	}
	
	@Override
	public void onDataAvailable()
	{
		if(!Global.IsNullOrEmpty(this.foutStr))
		{
			Global.showAlert(this.owner,"Error",this.foutStr, "Ok",false);
			this.foutStr="";
		}
	}
	
	@Override
	public synchronized void onFinished(Exception e)
	{
		done=true;
		
		this.notify();
	}
	
	@Override
	public Activity getOwner()
	{
		return owner;
	}
	
	@Override
	public void setOwner(Activity owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void cancel()
	{
		this.isCancelled = true;
	}
	@Override
	public boolean cancelled()
	{
		return this.isCancelled;
	}
	
	
}
