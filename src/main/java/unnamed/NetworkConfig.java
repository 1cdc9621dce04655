/*
 * Collects the addresses used to configure a target's eth0 and to fetch a file over TFTP, and
 * renders them as busybox command lines. The constructor fills ip, netmask and gateway from
 * TrainingPreferences and serverIp from the local host address. Setters can replace any of them
 * before the commands are built.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkConfig {
	private String ip;
	private String subnetMask;
	private String gateway;
	private String serverIp;

	private String separator = " ";

	public NetworkConfig() {
		// If the local host cannot be resolved, the trace is printed and serverIp stays null,
		// which StringBuilder would append as the text null in the TFTP command.
		try {
			serverIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		ip=TrainingPreferences.getDownloadIpAddress();
		subnetMask=TrainingPreferences.getDownloadNetmask();
		gateway=TrainingPreferences.getDownloadGateway();
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getGateway() {
		return gateway;
	}

	public String getIp() {
		return ip;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getIfconfigCommand() {

		return new StringBuilder().append("busybox ifconfig eth0")
				.append(separator).append(ip).append(separator)
				.append("netmask").append(separator).append(subnetMask)
				.append("\n").toString();

	}

	public String getTftpCommand(String filename) {

		return new StringBuilder().append("busybox tftp -r").append(separator)
				.append(filename).append(separator).append(serverIp)
				.append(separator).append("-g").append("\n")
				.toString();

	}

}
