package cn.com.talvevo.mctk.auth.pojo;

import java.util.List;

/**
 * Where an app of the gateway's app list is reached: its addresses and its TCP port ranges.
 */
public class AppAddress {

	private List<IpAddress> ipList;
	private List<PortScope> tcpPorts;

	public List<IpAddress> getIpList() {
		return ipList;
	}

	public void setIpList(List<IpAddress> ipList) {
		this.ipList = ipList;
	}

	public List<PortScope> getTcpPorts() {
		return tcpPorts;
	}

	public void setTcpPorts(List<PortScope> tcpPorts) {
		this.tcpPorts = tcpPorts;
	}
}
