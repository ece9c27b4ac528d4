/*
 * Host activity callbacks for showing or hiding the busy overlay and refreshing one server's info.
 */
package com.zennorio.domoPad.helpAndSettings.activities;

public interface SettingsActivityInterface
{
	void requestUpdateServerInfo(String serverName);

	void showBusyIndicator();

	void hideBusyIndicator();
}
