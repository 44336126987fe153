/*
 * Mutable holder for one health check result: the URL that was checked, its status, and a message
 * id that is set only alongside NOT_CONFIGURED.
 */
package com.vmware.vr.vrops.health;

public class VrHealthStatus {
	private String _vrHealthServiceUrl;
	/**
	 * Stays UNKNOWN until a check assigns a status.
	 */
	private ServiceStatus _vrStatus = ServiceStatus.UNKNOWN;
	private String _msgId;

	public String getVrHealthServiceUrl() {
		return _vrHealthServiceUrl;
	}

	public void setVrHealthServiceUrl(String vrHealthServiceUrl) {
		this._vrHealthServiceUrl = vrHealthServiceUrl;
	}

	public ServiceStatus getVrStatus() {
		return _vrStatus;
	}

	public void setVrStatus(ServiceStatus vrStatus) {
		this._vrStatus = vrStatus;
	}

	public String getMsgId() {
		return _msgId;
	}

	public void setMsgId(String msgId) {
		this._msgId = msgId;
	}

}
