/*
 * Describes the stages of an HTTP task, from None through loading and processing to one of several
 * end states.
 */
package de.evlator.player_library.net.http;

public enum HttpClientTaskState
{
	None,
	Loading,
	Processing,
	Done,
	Cancelled,
	FailureNetworkDown,
	FailureURL,
	FailureConnection,
	FailureUnknown,
	FailureNotFoundStatusCodeReceived,
	FailureNonOkStatusCodeReceived,
	FailureProcessing;

	public boolean isFailure()
	{
		// Failure states are detected by the name prefix, so a new failure constant must begin
		// with "Failure".
		return name().startsWith("Failure");
	}

	public boolean isCancelled()
	{
		return this == Cancelled;
	}

	/**
	 * Done, Cancelled and every failure end a task.
	 */
	public boolean isFinished()
	{
		return this == Done || isCancelled() || isFailure();
	}
}
