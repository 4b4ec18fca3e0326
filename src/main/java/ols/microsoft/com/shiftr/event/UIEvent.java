/*
 * Carries UI instructions in two styles. One is the generic UIEvent, whose int type selects the
 * action and whose Object data holds an optional payload that is null from the one-argument
 * constructor. The other is the typed nested classes such as ShowSnackbar or LaunchMemberProfile,
 * each holding its own field. Both constructors end in the two-argument one, so every UIEvent
 * writes a verbose log line naming its type.
 */
package ols.microsoft.com.shiftr.event;

import microsoft.com.shiftr.model.Member;
import ols.microsoft.com.shiftr.ratings.Logger;

/**
 * Events that deal with what the UI needs to be doing,
 * versus what data was discovered.
 */
public class UIEvent
{
	private static final String TAG = UIEvent.class.getSimpleName();

	private int type;

	/**
	 * An untyped payload: a receiver casts it to whatever class its type number implies, and a
	 * wrong cast fails only at run time.
	 */
	private Object data;

	public UIEvent(int type, Object data)
	{
		this.type = type;
		this.data = data;

		Logger.logVerbose(TAG, "Created UIEvent " + this.type);
	}

	public UIEvent(int type)
	{
		this(type, null);
	}

	public final int getType()
	{
		return type;
	}

	public final Object getData()
	{
		return data;
	}

	public static class ShowSnackbar
	{
		private String message;

		public ShowSnackbar(String message)
		{
			this.message = message;
		}

		public final String getMessage()
		{
			return message;
		}
	}

	public static class GoBackAndNotifyUser
	{
		private String message;

		public GoBackAndNotifyUser(String message)
		{
			this.message = message;
		}

		public final String getMessage() { return message; }
	}

	public static class ShowBlockingProgressView
	{
		private String message;

		public String getMessage() { return message; }
	}

	/**
	 * Counterpart of ShowBlockingProgressView that carries nothing, so the type alone says to hide
	 * the view.
	 */
	public static class HideBlockingProgressView { }

	public static class LaunchMemberProfile
	{
		private Member member;

		public LaunchMemberProfile(Member member)
		{
			this.member = member;
		}

		public Member getMember()
		{
			return this.member;
		}
	}

	public static class ChangeToolbarName
	{
		private String name;

		public ChangeToolbarName(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return this.name;
		}
	}

	public static class ShowToast
	{
		private String message;

		public ShowToast(String message)
		{
			this.message = message;
		}

		public final String getMessage()
		{
			return this.message;
		}
	}
}
