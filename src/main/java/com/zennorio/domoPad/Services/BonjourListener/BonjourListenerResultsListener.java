package com.zennorio.domoPad.Services.BonjourListener;

/**
 * Encapsulates the interface used by receivers of results from our Bonjour listener intent service
 *
 */
public interface BonjourListenerResultsListener {
	/**
	 * Handler method which is called when the list of Bonjour servers is retrieved
	 */
	public void bonjourServerListRetrieved();
}
