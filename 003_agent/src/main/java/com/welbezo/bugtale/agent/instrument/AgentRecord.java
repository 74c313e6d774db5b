/*
 * Base type holding a client's name, version and handle, set once in the constructor and exposed
 * as public final fields.
 */
package com.welbezo.bugtale.agent.instrument;

public abstract class AgentRecord {
	public final String				clientName;
	public final String				clientVersion;
	public final long				clientHandle;
	
	protected AgentRecord(	final String	clientName, 
							final String	clientVersion,
							final long		clientHandle) {
		this.clientName = clientName;
		this.clientVersion = clientVersion;
		this.clientHandle = clientHandle;
	}
	
	public String toString() {
		// The handle is left out, so two records with the same name and version print the same
		// text.
		return clientName + " " + clientVersion;
	}

}
