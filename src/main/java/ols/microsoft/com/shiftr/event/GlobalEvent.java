/*
 * Declares the data-change events as static nested classes of GlobalEvent. Each is built with the
 * item, list or id that changed, and where it has a getter it returns that value unchanged.
 * Several take no arguments and act as bare signals whose type is the whole message. Two marker
 * interfaces, IShiftsModified and ITagsModified, let a listener test one type to catch a whole
 * family of shift or tag changes. Lists are kept by reference, so a receiver reads the same list
 * object the sender passed in.
 */
package ols.microsoft.com.shiftr.event;

import java.util.List;

import ols.microsoft.com.shiftr.callback.FailureHandler;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Message2;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Role;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.ShiftRequestToMember;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.WorkPreference;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;

/**
 * Global events that anyone might care to listen for.
 */
public class GlobalEvent
{
	/**
	 * The five classes from here through AllTeamInfoDataDownloaded have no fields, so any instance
	 * means the same as any other.
	 */
	public static class DownloadAzureStorageToken { }

	public static class NetworkRestored { }

	public static class UserLoggedOut { }

	public static class TeamDataCleared { }

	public static class AllTeamInfoDataDownloaded { }

	/**
	 * Holds one new member. MembersAdded carries a batch instead, and the two classes share no
	 * supertype but Object, so a listener keyed on one type does not see the other.
	 */
	public static class MemberAdded
	{
		private Member member;

		public MemberAdded(Member member)
		{
			this.member = member;
		}
	}

	public static class MembersUpdated
	{
		/**
		 * Keeps the caller's list, not a copy. getMembers returns that same reference, so a later
		 * edit on either side is seen by both.
		 */
		private List<Member> members;

		public MembersUpdated(List<Member> members)
		{
			this.members = members;
		}

		public final List<Member> getMembers()
		{
			return members;
		}
	}

	public static class MemberUpdated
	{
		private Member member;

		public MemberUpdated(Member member)
		{
			this.member = member;
		}

		public final Member getMember()
		{
			return member;
		}
	}

	public static class MemberDeleted
	{
		private Member member;

		public MemberDeleted(Member member)
		{
			this.member = member;
		}
	}

	public static class TimeOffRequestDeleted
	{
		/**
		 * Time-off requests travel as Role objects, the same payload type that RoleAdded,
		 * RoleUpdated and RoleDeleted carry, so only the event class tells a time-off change from
		 * a role change.
		 */
		private Role timeOffRequest;

		public TimeOffRequestDeleted(Role timeOffRequest)
		{
			this.timeOffRequest = timeOffRequest;
		}
	}

	public static class TimeOffRequestUpdated
	{
		private Role timeOffRequest;

		public TimeOffRequestUpdated(Role timeOffRequest)
		{
			this.timeOffRequest = timeOffRequest;
		}
	}

	public static class TimeOffRequestAdded
	{
		private Role timeOffRequest;

		public TimeOffRequestAdded(Role timeOffRequest)
		{
			this.timeOffRequest = timeOffRequest;
		}
	}

	/**
	 * Implements IShiftsModified, so a listener that tests for that marker also reacts to note
	 * changes. One class covers add, update and delete, so the event does not say which of the
	 * three happened.
	 */
	public static class NoteAddedOrUpdatedOrDeleted implements IShiftsModified
	{
		private Note note;

		public NoteAddedOrUpdatedOrDeleted(Note note)
		{
			this.note = note;
		}

		public final Note getNote()
		{
			return note;
		}
	}

	// shift events
	public interface IShiftsModified {}

	/**
	 * Single-shift form, with ShiftsUpdated as the batch. Both, like the add and delete classes
	 * below, implement IShiftsModified, so one type test catches them all.
	 */
	public static class ShiftUpdated implements IShiftsModified
	{
		private Shift shift;

		public ShiftUpdated(Shift shift)
		{
			this.shift = shift;
		}

		public final Shift getShift() {return shift;}
	}

	public static class ShiftsUpdated implements IShiftsModified
	{
		private List<Shift> shifts;

		public ShiftsUpdated(List<Shift> shifts)
		{
			this.shifts = shifts;
		}

		public final List<Shift> getShifts()
		{
			return shifts;
		}
	}

	public static class ShiftDeleted implements IShiftsModified
	{
		private Shift shift;

		public ShiftDeleted(Shift shift)
		{
			this.shift = shift;
		}

		public final Shift getShift()
		{
			return shift;
		}
	}

	/**
	 * Stores the list as given, so an empty list still makes a valid event that reports no shifts.
	 */
	public static class ShiftsDeleted implements IShiftsModified
	{
		private List<Shift> shifts;

		public ShiftsDeleted(List<Shift> shifts)
		{
			this.shifts = shifts;
		}

		public final List<Shift> getShifts()
		{
			return shifts;
		}
	}

	public static class ShiftAdded implements IShiftsModified
	{
		private Shift shift;

		public ShiftAdded(Shift shift)
		{
			this.shift = shift;
		}

		public final Shift getShift()
		{
			return shift;
		}
	}

	/**
	 * Also an IShiftsModified, like NoteAddedOrUpdatedOrDeleted, so a batch of note changes
	 * reaches the same listeners as shift changes.
	 */
	public static class NotesUpdated implements IShiftsModified
	{
		private List<Note> notes;

		public NotesUpdated(List<Note> notes)
		{
			this.notes = notes;
		}


	}

	public static class ShiftsAdded implements IShiftsModified
	{
		private List<Shift> shifts;

		public ShiftsAdded(List<Shift> shifts)
		{
			this.shifts = shifts;
		}

		public final List<Shift> getShifts()
		{
			return shifts;
		}
	}

	public static class ScheduleAdded
	{
		/**
		 * Typed as SyncState, the same payload as SyncStateUpdated, so the event class rather than
		 * the payload separates the two.
		 */
		private SyncState schedule;

		public ScheduleAdded(SyncState schedule)
		{
			this.schedule = schedule;
		}
	}

	public static class TeamAdded
	{
		private Team team;

		public TeamAdded(Team team)
		{
			this.team = team;
		}
	}

	public static class TeamNameChanged
	{
		/**
		 * Carries only the new name string, not the Team object that TeamUpdated carries.
		 */
		private String teamName;

		public TeamNameChanged(String teamName)
		{
			this.teamName = teamName;
		}
	}

	public static class TeamUpdated
	{
		private Team team;

		public TeamUpdated(Team team)
		{
			this.team = team;
		}

		public final Team getTeam()
		{
			return team;
		}
	}

	public static class TeamDeleted
	{
		/**
		 * The removed team is identified by id alone, since a String is stored rather than a Team.
		 */
		private String teamId;

		public TeamDeleted(String teamId)
		{
			this.teamId = teamId;
		}
	}

	/**
	 * Carries only the id of the team that became current.
	 */
	public static class CurrentTeamChanged
	{
		private String teamId;

		public CurrentTeamChanged(String teamId)
		{
			this.teamId = teamId;
		}
	}

	public static class SyncStateUpdated
	{
		private SyncState syncState;

		public SyncStateUpdated(SyncState syncState)
		{
			this.syncState = syncState;
		}
	}

	public static class MembersAdded
	{
		private List<Member> members;

		public MembersAdded(List<Member> members)
		{
			this.members = members;
		}
	}

	public static class UsersAdded
	{
		private List<User> users;

		public UsersAdded(List<User> users)
		{
			this.users = users;
		}
	}

	public static class UserAdded
	{
		private User user;

		public UserAdded(User user)
		{
			this.user = user;
		}
	}

	public static class UserUpdated
	{
		private User user;

		public UserUpdated(User user)
		{
			this.user = user;
		}

		public final User getUser()
		{
			return user;
		}
	}

	public static class TimeOffRequestsUpdated
	{
		/**
		 * Batch form of the single time-off request events above, again typed as Role.
		 */
		private List<Role> timeOffRequests;

		public TimeOffRequestsUpdated(List<Role> timeOffRequests)
		{
			this.timeOffRequests = timeOffRequests;
		}
	}

	public static class ShiftRequestAdded
	{
		private ShiftRequest shiftRequest;

		public ShiftRequestAdded(ShiftRequest shiftRequest)
		{
			this.shiftRequest = shiftRequest;
		}
	}

	/**
	 * Has no fields, unlike ShiftRequestAdded, so it signals that requests arrived without saying
	 * which ones.
	 */
	public static class ShiftRequestsAdded
	{
	}

	public static class ShiftRequestUpdated
	{
		private ShiftRequest shiftRequest;

		public ShiftRequestUpdated(ShiftRequest shiftRequest)
		{
			this.shiftRequest = shiftRequest;
		}

		public final ShiftRequest getShiftRequest()
		{
			return shiftRequest;
		}
	}

	public static class ShiftRequestsUpdated
	{
		private List<ShiftRequest> shiftRequests;

		public ShiftRequestsUpdated(List<ShiftRequest> shiftRequests)
		{
			this.shiftRequests = shiftRequests;
		}

		public final List<ShiftRequest> getShiftRequests()
		{
			return shiftRequests;
		}
	}

	public static class ShiftRequestsDeleted
	{
		private List<ShiftRequest> shiftRequests;

		public ShiftRequestsDeleted(List<ShiftRequest> shiftRequests)
		{
			this.shiftRequests = shiftRequests;
		}

		public final List<ShiftRequest> getShiftRequests()
		{
			return shiftRequests;
		}
	}

	public static class ShiftRequestRead
	{
		private ShiftRequest shiftRequest;
		private List<ShiftRequestToMember> recipients;

		public ShiftRequestRead(ShiftRequest shiftRequest, List<ShiftRequestToMember> recipients)
		{
			this.shiftRequest = shiftRequest;
			this.recipients = recipients;
		}

		public final ShiftRequest getShiftRequest()
		{
			return shiftRequest;
		}
	}

	public static class ConversationsAdded
	{
		private List<Conversation> conversations;

		public ConversationsAdded(List<Conversation> conversations)
		{
			this.conversations = conversations;
		}

		public final List<Conversation> getConversations()
		{
			return conversations;
		}
	}

	public static class ConversationAdded
	{
		private Conversation conversation;

		public ConversationAdded(Conversation conversation)
		{
			this.conversation = conversation;
		}

		public final Conversation getConversation()
		{
			return conversation;
		}
	}

	public static class ConversationReadUpdated
	{
		private String conversationId;

		private ConversationToUser participant;

		public String getConversationId()
		{
			return conversationId;
		}

		public ConversationToUser getParticipant()
		{
			return participant;
		}
	}

	/**
	 * Collects the read markers of one conversation under a single id. The list is kept by
	 * reference, as given.
	 */
	public static class ConversationReadsUpdated
	{
		private String conversationId;
		private List<ConversationToUser> reads;

		public ConversationReadsUpdated(String conversationId, List<ConversationToUser> reads)
		{
			this.conversationId = conversationId;
			this.reads = reads;
		}

		public String getConversationId()
		{
			return conversationId;
		}

		public List<ConversationToUser> getReads()
		{
			return reads;
		}
	}

	public static class ConversationOptionsUpdated
	{
		/**
		 * Carries only the participant record. It has no separate conversation id, unlike
		 * ConversationParticipantChanged.
		 */
		private ConversationToUser participant;

		public ConversationOptionsUpdated(ConversationToUser participant)
		{
			this.participant = participant;
		}

		public final ConversationToUser getParticipant()
		{
			return participant;
		}
	}

	/**
	 * Besides the id, the event tells whether the conversation list scrolls to the conversation's
	 * new place (true for new activity, false for a change of title or settings).
	 */
	public static class ConversationUpdated
	{
		private String conversationId;

		private boolean scrollToTop;

		public ConversationUpdated(String conversationId, boolean scrollToTop)
		{
			this.conversationId = conversationId;
			this.scrollToTop = scrollToTop;
		}

		public final String getConversationId()
		{
			return conversationId;
		}

		public final boolean shouldScrollToTop()
		{
			return scrollToTop;
		}
	}

	public static class ConversationDeleted
	{
		/**
		 * Only the id survives in the event, so a receiver finds and drops its own copy of the
		 * conversation by that id.
		 */
		private String conversationId;

		public ConversationDeleted(String conversationId)
		{
			this.conversationId = conversationId;
		}

		public final String getConversationId()
		{
			return conversationId;
		}
	}

	public static class MessageAdded
	{
		/**
		 * MessageAdded and MessageUpdated hold the same Message2 type, so the event class is the
		 * only sign of whether the message is new.
		 */
		private Message2 message;

		public MessageAdded(Message2 message)
		{
			this.message = message;
		}

		public final Message2 getMessage()
		{
			return message;
		}
	}

	public static class MessageUpdated
	{
		private Message2 message;

		public MessageUpdated(Message2 message)
		{
			this.message = message;
		}

		public final Message2 getMessage()
		{
			return message;
		}
	}

	public static class ClientRegisteredWithGCM
	{
		/**
		 * Stored as passed. The class puts no rule on the string, so null or empty is kept as it
		 * is.
		 */
		private String registrationId;

		public ClientRegisteredWithGCM(String registrationId)
		{
			this.registrationId = registrationId;
		}

		public final String getRegistrationId()
		{
			return registrationId;
		}
	}

	public static class NextShiftNotificationReceived {
		/**
		 * Package-private and not final, so code in this package can read or overwrite it without
		 * using the getter.
		 */
		long startTime;

		public NextShiftNotificationReceived(long startTime) { this.startTime = startTime; }

		public long getStartTime() { return startTime; }
	}

	/**
	 * Marker for the tag events below, so one type check covers added, updated, replaced and deleted
	 * tags.
	 */
	public static interface ITagsModified {}

	/**
	 * Event fired when the tags have changed.
	 */
	public static class TagsUpdated implements ITagsModified
	{
		private List<Tag> tags;

		public TagsUpdated(List<Tag> tags)
		{
			this.tags = tags;
		}
	}

	/**
	 * Single-tag form. TagsUpdated is the batch form, and both answer to the same marker check.
	 */
	public static class TagUpdated implements ITagsModified
	{
		private Tag tag;

		public TagUpdated(Tag tag)
		{
			this.tag = tag;
		}
	}

	public static class TagAdded implements ITagsModified
	{
		private Tag tag;

		public TagAdded(Tag tag)
		{
			this.tag = tag;
		}
	}

	public static class TagDeleted implements ITagsModified
	{
		private Tag tag;

		public TagDeleted(Tag tag)
		{
			this.tag = tag;
		}
	}

	/**
	 * Unlike shifts and tags, the four role events share no marker interface, so a listener that
	 * wants every role change handles each type on its own.
	 */
	public static class RoleAdded
	{
		private Role role;

		public RoleAdded(Role role)
		{
			this.role = role;
		}
	}

	public static class RolesAdded
	{
		private List<Role> roles;

		public RolesAdded(List<Role> roles)
		{
			this.roles = roles;
		}
	}

	public static class RoleUpdated
	{
		private Role role;

		public RoleUpdated(Role role)
		{
			this.role = role;
		}
	}

	public static class RoleDeleted
	{
		private Role role;

		public RoleDeleted(Role role)
		{
			this.role = role;
		}
	}

	/**
	 * No payload. The type alone asks for a sync.
	 */
	public static class SyncRequested {}

	/**
	 * Groups three int counters under one team id, and there is no check on their range.
	 */
	public static class UpdateBadgeCounts {
		private String teamId;
		private int unreadMessages;
		private int unreadShifts;
		private int pendingRequests;

		public final String getTeamId() {
			return teamId;
		}

		public final int getUnreadMessages() {
			return unreadMessages;
		}

		public final int getUnreadShifts() {
			return unreadShifts;
		}

		public final int getPendingRequests() {
			return pendingRequests;
		}
	}

	public static class InviteReceived
	{
		/**
		 * Holds the network response model as received, so listeners see that wire type rather
		 * than a local model.
		 */
		private InviteResponse invite;

		public InviteReceived(InviteResponse invite)
		{
			this.invite = invite;
		}

		public final InviteResponse getInvite()
		{
			return invite;
		}
	}

	public static class ConversationParticipantChanged
	{
		/**
		 * Single-participant form. ConversationParticipantsChanged carries a whole list under one
		 * conversation id.
		 */
		private String conversationId;
		private ConversationToUser participant;

		public ConversationParticipantChanged(String conversationId, ConversationToUser participant)
		{
			this.conversationId = conversationId;
			this.participant = participant;
		}

		public final ConversationToUser getParticipant()
		{
			return participant;
		}

		public final String getConversationId()
		{
			return conversationId;
		}
	}

	public static class ConversationParticipantsChanged
	{
		private String conversationId;
		private List<ConversationToUser> participants;

		public ConversationParticipantsChanged(String conversationId, List<ConversationToUser> participants)
		{
			this.conversationId = conversationId;
			this.participants = participants;
		}

		public final List<ConversationToUser> getParticipants()
		{
			return participants;
		}

		public final String getConversationId()
		{
			return conversationId;
		}
	}

	public static class WorkPreferencesUpdated
	{
		/**
		 * Kept by reference, and an empty list is a valid payload.
		 */
		private List<WorkPreference> workPreferences;

		public WorkPreferencesUpdated(List<WorkPreference> workPreferences)
		{
			this.workPreferences = workPreferences;
		}

		public final List<WorkPreference> getWorkPreferences()
		{
			return workPreferences;
		}
	}

	/**
	 * TimeOffReasonsUpdated and SharedFilesUpdated carry no data, so a listener learns only that
	 * something changed, not what changed.
	 */
	public static class TimeOffReasonsUpdated
	{


	}

	public static class SharedFilesUpdated
	{

	}

	public static class ReAuthRequired
	{
		/**
		 * Pairs the user who needs to sign in again with the FailureHandler the sender supplied,
		 * so one event hands a listener both.
		 */
		private User user;

		private FailureHandler failureHandler;

		public ReAuthRequired(User user, FailureHandler failureHandler)
		{
			this.user = user;
			this.failureHandler = failureHandler;
		}

		public User getUser()
		{
			return this.user;
		}

		public FailureHandler getFailureHandler()
		{
			return this.failureHandler;
		}
	}
}
