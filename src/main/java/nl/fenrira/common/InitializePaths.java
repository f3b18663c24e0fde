package nl.fenrira.common;

import android.content.Context;

public class InitializePaths
{
	private static InitializePaths _current = null;
	
	public static InitializePaths getSingleton()
	{
		if(_current == null) _current = new InitializePaths();
		
		return _current;
	}
	
	public void createPaths(Context that)
	{
		Data.InitializeApp(that);
	}
	
	public void setAppName(String that)
	{
		Data.SetAppName(that);
		Data.SetAppFamily(that);
	}

}
