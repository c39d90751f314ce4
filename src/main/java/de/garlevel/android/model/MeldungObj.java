/*
 * Holds one Meldung's public fields, and toString gives the label that is shown for it.
 */
package de.garlevel.android.model;

public class MeldungObj {

	public static final String DEFAULT_TITLE = "Bitte wählen";

	public int id;
	public int formId;
	public String title;
	public String text;
	public String status;
	public String address;

	public MeldungObj( int id, String title ){
		this.id = id;
		this.title = title;
	}
	
	@Override
	public String toString() {
		// Only a title exactly equal to DEFAULT_TITLE is replaced; any other title is shown
		// unchanged.
		if( DEFAULT_TITLE.compareTo( title ) == 0 )
			return "Neue Meldung";
		return title;
	}

}
