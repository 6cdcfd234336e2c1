/*
 * Reports the server's start id, start time and running state through one shared instance that
 * forwards each query to static ERPServer methods.
 */
package dravedor.erp.framework.core;

import java.util.Date;

@Deprecated
public class ServerStat
{
	private static ServerStat stat = new ServerStat();

	public String getServerStatId()
	{
		return ERPServer.getStartId();
	}

	public static ServerStat getStat()
	{
		return stat;
	}

	public Date getServerStartedTime()
	{
		return new Date(ERPServer.getStartingTimeMillis());
	}

	public boolean isStarted()
	{
		// Any state other than RUNNING reports false.
		return ERPServer.getServerState() == ERPServer.State.RUNNING;
	}
}
