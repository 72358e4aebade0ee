/*
 * Contract for long-running operations run under a foreground service, with a shared start time.
 */
package com.pridefen.uem.encryption.tasks;

public interface LongRunningOperationWithService {

	void startForegroundService();

	void notifyServiceWhenOperationFinished();

	long getStartTime();

	void setStartTime(long startTime);

	boolean isTaskWorking();
}
