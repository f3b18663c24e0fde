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
	
	public static Class<?> getClass(String name)
	{
		Class<?> rval = null;
		try
		{
			String className = getFullClassName(name);
			if (className == null)
			{
				throw new ClassNotFoundException(name);
			}
			rval = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			Log.Error("Class " + name + " not found.");
		}
		return rval;
	}

	/**
	 * Returns the first package-qualified name that loads, or null if none does. Hits are cached
	 * under the short name; misses are not cached.
	 */
	public static String getFullClassName(String name) 
	{
		String className = "";
		
		// strip a known package prefix, if present
		for(int idx = 0; idx < packages.size(); idx++)
		{
			if(name.startsWith(packages.get(idx)))
			{
				// Assumes a dot follows the prefix, so "nl.fenrira.common.Foo" becomes "Foo".
				name = name.substring(packages.get(idx).length() + 1);
				break;
			}
		}

		// we try to find the class 
		if(!knownClasses.containsKey(name))
		{
			for (String basename : packages)
			{
				try
				{
					className = basename + "." + name;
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
				knownClasses.put(name, className);
				Log.Trace(String.format("found: %s -> %s", name, className));
			}
			else
			{
				Log.Trace(String.format("not found: %s", name));
				className = null;
			}
		}
		else
		{
			Log.Trace(String.format("cached: %s -> %s", name, knownClasses.get(name)));
			className = knownClasses.get(name);
		}
		return className;
	}

	/**
	 * Returns the first nonzero id in package search order, or 0 if no package has the resource.
	 */
	public static int getId(Context context, String Name, String defType)
	{
		int Id = 0;
		for (String basename : packages)
		{
			Id = context.getResources().getIdentifier(Name, defType, basename);
			if(Id != 0)
			{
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
