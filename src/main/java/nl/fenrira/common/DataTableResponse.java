/*
 * Turns a reply buffer into an array of DataTable objects by reading tables one after another from
 * a Serializer. Reading stops at the end of the buffer or after the configured table count. The
 * shared instance reads a single table.
 */
package nl.fenrira.common;

import java.util.ArrayList;

public class DataTableResponse implements ResponseProcessor
{
	
	private static DataTableResponse singleton = null;
	public static DataTableResponse getSingleton()
	{
		if(DataTableResponse.singleton == null)DataTableResponse.singleton = new DataTableResponse(1);
		return DataTableResponse.singleton;
	}
	
	private int _TableCount = 1;
	
	public DataTableResponse(int TableCount)
	{
		super();
		
		this._TableCount = TableCount;
	}
	
	public DataTable[] processResult(Serializer reader)
	{
		DataTable[] resultObject;
		try
		{
			ArrayList<DataTable> tables = new ArrayList<DataTable>();
			// A count of -1 removes the limit, so tables are read until reader.pos reaches the
			// buffer length; with a count of 2 and three tables in the buffer, only the first two
			// are returned.
			for(int counter=0;reader.pos < reader.getBufferLength()&&(_TableCount == -1||counter < _TableCount);counter++)
			{
				tables.add(reader.readDataTable());
			}
			resultObject = new DataTable[tables.size()];
			tables.toArray(resultObject);
		}
		catch(Exception e)
		{
			// A reply that can't be read whole is no result.
			MediusCall.error = e.getMessage();
			resultObject = null;
		}
		return resultObject;
	}

}
