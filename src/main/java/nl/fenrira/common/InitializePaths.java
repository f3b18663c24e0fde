/*
 * Lazily created shared instance that forwards setup to Data, where the app name is stored as both
 * name and family.
 */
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
	
	public void createPaths(Context context)
	{
		Data.InitializeApp(context);
	}
	
	public void setAppName(String appName)
	{
		Data.SetAppName(appName);
		Data.SetAppFamily(appName);
	}

}
