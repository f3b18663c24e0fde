package nl.fenrira.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourceManager
{
	private static HashMap<String, String>knownClasses = new HashMap<String, String>();
	
	private static ArrayList<String>packages = new ArrayList<String>();
	
	/**
	 * Packages are searched in this order: the given one first, then the two fixed ones. This also
	 * empties the name cache and the packages of an earlier call.
	 */
	public static void setBaseName(String packageName)
	{
		knownClasses.clear();
		packages.clear();
		packages.add(packageName);
		packages.add("nl.fenrira.common");
		packages.add("nl.fenrira.purchase");
	}
	
	public static Class<?> getClass(String filename)
	{
		Class<?> rval = null;
		try
		{
			String className = getFullClassName(filename);
			if (className == null)
			{
				throw new ClassNotFoundException(filename);
			}
			rval = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			Log.Error("Class " + filename + " not found.");
		}
		return rval;
	}

	/**
	 * Returns the first package-qualified name that loads, or null if none does. Hits are cached
	 * under the short name; misses are not cached.
	 */
	public static String getFullClassName(String filename) 
	{
		String className = "";
		
		// strip a known package prefix, if present
		for(int idx = 0; idx < packages.size(); idx++)
		{
			if(filename.startsWith(packages.get(idx)))
			{
				// Assumes a dot follows the prefix, so "nl.fenrira.common.Foo" becomes "Foo".
				filename = filename.substring(packages.get(idx).length() + 1);
				break;
			}
		}

		// we try to find the class 
		if(!knownClasses.containsKey(filename))
		{
			for (String basename : packages)
			{
				try
				{
					className = basename + "." + filename;
					Class.forName(className);
					break;
				}
				catch (Exception e)
				{
					className = "";
				}
			}
			// className is reset to "" after each failed load, so an empty name means no package
			// matched.
			if (className.length() > 0)
			{
				knownClasses.put(filename, className);
				Log.Trace(String.format("found: %s -> %s", filename, className));
			}
			else
			{
				Log.Trace(String.format("not found: %s", filename));
				className = null;
			}
		}
		else
		{
			Log.Trace(String.format("cached: %s -> %s", filename, knownClasses.get(filename)));
			className = knownClasses.get(filename);
		}
		return className;
	}

	/**
	 * Returns the first nonzero id in package search order, or 0 if no package has the resource.
	 */
	public static int getId(Context context, String Name, String clsName)
	{
		int Id = 0;
		for (String basename : packages)
		{
			Id = context.getResources().getIdentifier(Name, clsName, basename);
			if(Id != 0)
			{
				Id = context.getResources().getIdentifier(Name, clsName, basename);
				break;
			}
		}
		return Id;
	}

	public static int getRawId(Context context, String Name)
	{
		return getId(context, Name, "raw");
	}

	public static int getDrawableId(Context context, String Name)
	{
		return getId(context, Name, "drawable");
	}
}
