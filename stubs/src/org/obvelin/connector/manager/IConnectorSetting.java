// Stand-in for the maker's platform: the settings of a connection, of which the project reads nothing.
package org.obvelin.connector.manager;

public interface IConnectorSetting {
}
