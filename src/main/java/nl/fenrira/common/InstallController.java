package nl.fenrira.common;

/**
 * Controller van Installatie wizard.
 */
public class InstallController {

	private static InstallController _current = null;	
	
	/**
	 * Vraag een nieuwe instantie van de singleton op.
	 */
	public static InstallController getSingleton() {
		
		// Created on the first call; later calls return the same instance.
		if(_current == null)
			_current = new InstallController();
		
		return _current;
	}
}
