/*
 * Defines the error events as static nested classes of ErrorEvent, and a listener tells them apart
 * by class. Most are plain holders whose fields are set once in a constructor and read back
 * through getters. GenericError stores either a message or a code, and NoNetworkError reuses its
 * message form. ServiceNotRespondingError, UnexpectedError and InvalidAttachment have no fields,
 * so the type alone is the signal.
 */
package ols.microsoft.com.shiftr.event;

import ols.microsoft.com.shiftr.network.NetworkError;

public class ErrorEvent
{
	public static class GenericNetworkError
	{
		private NetworkError networkError;

		private boolean retryable;

		public final NetworkError getNetworkError()
		{
			return networkError;
		}

		public final boolean isRetryable()
		{
			return retryable;
		}
	}

	public static class GenericError
	{
		private String message;

		private int code;

		private boolean recoverable;

		public GenericError(int code)
		{
			// Leaves message null and sets recoverable to false.
			this(code, false);
		}

		public GenericError(String message)
		{
			this(message, false);
		}

		public GenericError(int code, boolean recoverable)
		{
			this.code = code;
			this.recoverable = recoverable;
		}

		/**
		 * Leaves code at its default 0, so getCode alone cannot tell a message-built error from
		 * one built with code 0.
		 */
		public GenericError(String message, boolean recoverable)
		{
			this.message = message;
			this.recoverable = recoverable;
		}

		public final String getMessage()
		{
			return message;
		}

		public final int getCode()
		{
			return code;
		}

		public final boolean isRecoverable()
		{
			return recoverable;
		}
	}

	public static class LoginError
	{
		private String message;

		public LoginError(String message)
		{
			this.message = message;
		}

		public String getMessage()
		{
			return this.message;
		}
	}

	public static class NoNetworkError extends GenericError
	{
		/**
		 * Goes through GenericError(String), so every NoNetworkError has recoverable false and
		 * code 0.
		 */
		public NoNetworkError(String message)
		{
			super(message);
		}
	}

	public static class ServiceNotRespondingError {}

	public static class UnexpectedError  {}

	public static class ClientStale
	{
		private final String message;

		public ClientStale(String message)
		{
			this.message = message;
		}

		public final String getMessage()
		{
			return message;
		}
	}

    public static class InvalidAttachment { }

}
