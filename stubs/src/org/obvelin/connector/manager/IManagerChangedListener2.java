// Stand-in for the maker's platform: what the connection manager tells its listeners.
package org.obvelin.connector.manager;

import org.obvelin.connector.api.IConnection;

public interface IManagerChangedListener2 {

	void connected(IConnection<?> connection);

	/** The connection is about to close and can still be used. */
	void unconnectioning(IConnection<?> connection);

	void unconnectioned(IConnection<?> connection);

	void activeConnectionChanged();

	void connectionSettingAdded(IConnectorSetting connectionSettings);

	void connectionSettingRemoved(IConnectorSetting connectionSettings);
}
