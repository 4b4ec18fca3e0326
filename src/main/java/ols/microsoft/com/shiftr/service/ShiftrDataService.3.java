package ols.microsoft.com.shiftr.service;

import android.os.Binder;
import android.text.TextUtils;

import com.google.gson.n;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.callback.Callbacks.BucketCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.BucketListCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.FormMapCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.GroupsCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.SingleCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.ShiftCallback;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Message;
import microsoft.com.shiftr.model.Role;
import microsoft.com.shiftr.model.RoleToMember;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.ShiftRequestToMember;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.TagToMember;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.TimeOffReason;
import ols.microsoft.com.shiftr.network.model.notification.AddParticipantsNotification;
import ols.microsoft.com.shiftr.network.model.notification.AddUserParticipantsNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateConversationNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateMessageNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateSwapHandoffNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateUserConversationNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateUserMessageNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteShiftRequestsNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewTeamNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetShiftRequestReadNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationOptionsNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationReadNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationTitleNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateAppSettingsNotification;
import ols.microsoft.com.shiftr.network.model.notification.UserParticipantLeftNotification;
import ols.microsoft.com.shiftr.network.model.response.ConversationMemberResponse;
import ols.microsoft.com.shiftr.network.model.response.MemberReadResponse;
import ols.microsoft.com.shiftr.network.model.response.MessageFeedResponse;
import ols.microsoft.com.shiftr.network.model.response.UserReadResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;

/**
 * Each notification handler parses its payload, queues database writes on asyncSession, and parks
 * any follow-up in pendingCallbacks under the integer key returned for that write. Results go out
 * on the default EventBus.
 */
public class ShiftrDataService extends NetworkService implements DataService, AsyncOperationListener
{
    /**
     * The binder interface between this service and the UI
     */
    public class LocalBinder extends Binder
    {
        /**
         * Returns the enclosing service instance itself, so bound clients call the live service.
         */
        public DataService getService()
        {
            return ShiftrDataService.this;
        }
    }

    private DaoSession daoSession;
    private AsyncSession asyncSession;
    private SyncState syncState;
    /**
     * Keyed by the integer returned when a write is queued. A null value marks a write that has
     * nothing to run when it completes.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();


    private static final String TAG = null;
    private static final Date DEFAULT_DATE = null;

    /**
     * Applies a team pushed to us: settings, flights, the user's team binding, then the full team
     * data. The sync flag is written only when we had no team before.
     */
    private void handleNewTeam(n data)
    {
        // This was a new team if we weren't previously part of the team
        boolean wasNewTeam = (getCurrentTeam(true) == null);

        NewTeamNotification notification = notificationParser.a(data, NewTeamNotification.class);
        Team team = Team.fromResponse(notification.team);
        List<Member> members = Member.fromResponses(notification.members);
        List<Role> roles = Role.fromResponses(notification.roles);
        List<RoleToMember> roleMembers = RoleToMember.fromMemberResponses(notification.members);
        List<Tag> tags = Tag.fromResponses(notification.tags);
        List<TagToMember> tagMembers = TagToMember.fromResponses(notification.tags);
        List<TimeOffReason> timeOffReasons = TimeOffReason.fromResponses(notification.timeOffReasons);

        applyTeamSetting(team, notification.teamSettings);

        applyFlightSettings(team.getId(), notification.appSettings.flightSettings);

        session.setTeamForUser(notification.team.id, session.getCurrentUser().mUpn);

        syncTeamData(team, members, roles, roleMembers, tags, tagMembers, timeOffReasons, null, false);

        // A team we were already part of leaves the stored sync state untouched.
        if (wasNewTeam)
        {
            syncState.setTeamSynced(true);
            daoSession.getSyncStateDao().i(syncState);
        }
    }

    /**
     * Only the flight settings from the payload are applied, under the team ID given by the
     * caller.
     */
    private void updateAppSettings(String responseTeamId, n data)
    {
        UpdateAppSettingsNotification updateAppSettingsNotification = notificationParser.a(data, UpdateAppSettingsNotification.class);
        applyFlightSettings(responseTeamId, updateAppSettingsNotification.appSettings.flightSettings);
    }

    // Stores a shift request created by a swap or handoff
    private void handleShiftRequestCreated(n data)
    {
        CreateSwapHandoffNotification createSwapHandoffNotification = notificationParser.a(data, CreateSwapHandoffNotification.class);
        final ShiftRequest request = ShiftRequest.fromResponse(createSwapHandoffNotification.shiftRequest);

        // The follow-up posts the added event only after this write has completed.
        int key = asyncSession.a(request).k();
        pendingCallbacks.put(key, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                EventBus.getDefault().post(new GlobalEvent.ShiftRequestAdded(request));
            }
        });
    }

    // Shift requests have been deleted on the server
    private void handleShiftRequestsDeleted(n data)
    {
        DeleteShiftRequestsNotification deleteShiftRequestsNotification = notificationParser.a(data, DeleteShiftRequestsNotification.class);
        final List<ShiftRequest> requests = ShiftRequest.fromResponses(deleteShiftRequestsNotification.updatedShiftRequests);

        // The deleted event goes out only after this write completes, carrying the same list that
        // was written.
        int key = asyncSession.b(ShiftRequest.class, requests).k();
        pendingCallbacks.put(key, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                EventBus.getDefault().post(new GlobalEvent.ShiftRequestsDeleted(requests));
            }
        });
    }

    // Shifts in Requests (swaps) have been read
    private void handleShiftRequestRead(n data)
    {
        SetShiftRequestReadNotification changeShiftRequestReadNotification = notificationParser.a(data, SetShiftRequestReadNotification.class);
        final ShiftRequest request = ShiftRequest.fromResponse(changeShiftRequestReadNotification.shiftRequest);

        final List<ShiftRequestToMember> recipients =
            ShiftRequestToMember.fromResponses(changeShiftRequestReadNotification.shiftRequest);

        // This write has no follow-up. The read event below waits only on the recipients write.
        int key = asyncSession.a(request).k();
        pendingCallbacks.put(key, null);

        int requestMembersKey = asyncSession.b(ShiftRequestToMember.class, recipients).k();
        pendingCallbacks.put(requestMembersKey, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                EventBus.getDefault().post(new GlobalEvent.ShiftRequestRead(request, recipients));
            }
        });
    }

    /**
     * Translates a member-based conversation into a user-based one before storing it, because
     * stored conversations are keyed by user IDs.
     */
    private void handleConversationCreated(n data)
    {
        final CreateConversationNotification notification = notificationParser.a(data, CreateConversationNotification.class);
        final CreateUserConversationNotification userNotification =
            new CreateUserConversationNotification();

        // This shares the parsed object rather than copying it, so rewriting IDs below also
        // changes notification.conversation.
        userNotification.conversation = notification.conversation;

        // Build up a list of members we want to load
        Set<String> memberIds = new HashSet<>();

        // The creator is loaded as well so its member ID can be swapped for a user ID.
        memberIds.add(notification.conversation.creatorId);

        for (ConversationMemberResponse conversationMember :
            notification.conversation.conversationMembers)
        {
            memberIds.add(conversationMember.memberId);
        }

        // Load the members
        getMemberMap(memberIds, new FormMapCallback()
        {
            @Override
            public void onMapLoaded(HashMap<String, Member> map)
            {
                // Now replace the creator ID with a user ID
                Member creator = map.get(notification.conversation.creatorId);
                if (creator != null)
                {
                    userNotification.conversation.creatorId = creator.getUserIdOrDefault();
                }

                // The incoming conversation may carry no user list; one is created so the adds
                // below can run.
                if (userNotification.conversation.conversationUsers == null)
                {
                    userNotification.conversation.conversationUsers =
                        new ArrayList<>();
                }
                // Replace the member IDs in the conversation members with user IDs
                for (ConversationMemberResponse conversationMember :
                    notification.conversation.conversationMembers)
                {
                    Member member = map.get(conversationMember.memberId);
                    if (member != null)
                    {
                        String userId = member.getUserIdOrDefault();

                        // Members without a user ID are left out of the conversation.
                        if (!TextUtils.isEmpty(userId))
                        {
                            if (!userNotification.conversation.conversationUsers.contains(userId))
                            {
                                userNotification.conversation.conversationUsers.add(conversationMember.createConversationUserResponseFromMemberResponse(userId));
                            }
                        }
                    }
                }

                // If no member maps to a user, nothing is stored and the notification is dropped.
                if (userNotification.conversation.conversationUsers.size() > 0)
                {
                    createUserConversation(userNotification);
                }
            }
        });
    }

    private void handleMessageCreated(n data)
    {
        final CreateMessageNotification notification = notificationParser.a(data, CreateMessageNotification.class);
        final CreateUserMessageNotification userNotification =
            new CreateUserMessageNotification();

        userNotification.lastModifiedTime = notification.lastModifiedTime;
        userNotification.conversationId = notification.conversationId;
        // The message object is shared with the parsed notification, so the ID rewrites below
        // change both. The feed's member IDs stay readable because user IDs go into a separate
        // field.
        userNotification.message = notification.message;

        // Build up a list of members we want to load
        final Set<String> memberIds = new HashSet<>();

        // Empty IDs are never looked up.
        if (!TextUtils.isEmpty(notification.message.creatorId))
        {
            memberIds.add(notification.message.creatorId);
        }

        if (notification.message.messageFeed != null)
        {
            if (!TextUtils.isEmpty(notification.message.messageFeed.feedCreatorId))
            {
                memberIds.add(notification.message.messageFeed.feedCreatorId);
            }

            if (notification.message.messageFeed.feedAffectedMemberIds != null)
            {
                memberIds.addAll(notification.message.messageFeed.feedAffectedMemberIds);
            }
        }

        // Load the conversation
        getConversation(notification.conversationId, new SingleCallback()
        {
            // The conversation is loaded before the member map. Member lookups only start once
            // that load has returned.
            @Override
            public void onLoaded(Conversation conversation)
            {
                // Then get the member map
                getMemberMap(memberIds, new FormMapCallback()
                {
                    @Override
                    public void onMapLoaded(HashMap<String, Member> map)
                    {
                        // Now replace the creator ID with a user ID
                        Member creator = map.get(notification.message.creatorId);
                        if (creator != null)
                        {
                            String userId = creator.getUserIdOrDefault();

                            if (!TextUtils.isEmpty(userId))
                            {
                                userNotification.message.creatorId = userId;
                                userNotification.userId = userId;
                            }
                        }

                        if (notification.message.messageFeed != null)
                        {
                            Member feedCreator = map.get(notification.message.messageFeed.feedCreatorId);
                            if (feedCreator != null)
                            {
                                String feedCreatorUserId = feedCreator.getUserIdOrDefault();

                                if (!TextUtils.isEmpty(feedCreatorUserId))
                                {
                                    userNotification.message.messageFeed.feedCreatorId = feedCreatorUserId;
                                }

                                // Affected members are only mapped when the feed creator was found
                                // in the member map.
                                if (notification.message.messageFeed.feedAffectedMemberIds != null)
                                {
                                    // Replace all the affected member IDs with user IDs
                                    userNotification.message.messageFeed.feedAffectedUserIds =
                                        new ArrayList<>();

                                    for (String member : notification.message.messageFeed.feedAffectedMemberIds)
                                    {
                                        Member affected = map.get(member);
                                        if (affected != null)
                                        {
                                            String userId = affected.getUserId();

                                            if (!TextUtils.isEmpty(userId))
                                            {
                                                userNotification.message.messageFeed.feedAffectedUserIds.add(userId);
                                            }
                                        }
                                    }

                                    // If there were affected members but none mapped to a user,
                                    // the whole message is dropped and createUserMessage is never
                                    // called. An empty affected list still goes through.
                                    if (!notification.message.messageFeed.feedAffectedMemberIds.isEmpty()
                                        && userNotification.message.messageFeed.feedAffectedUserIds.isEmpty())
                                    {
                                        // None of the affected members could be mapped to a user
                                        return;
                                    }
                                }
                            }
                        }

                        // Reached with any unmapped creator ID left as the original member ID.
                        createUserMessage(userNotification);
                    }
                });
            }
        });
    }

    private void handleAddUserParticipants(n data)
    {
        AddUserParticipantsNotification notification = notificationParser.a(data, AddUserParticipantsNotification.class);

        addUserParticipants(notification);
    }

    /**
     * Three independent steps are queued here: the membership save with its event, the read times,
     * and the summary update with an empty title. That empty title leaves a title in use alone
     * (see updateConversation). The later steps do not wait for the first.
     */
    private void addUserParticipants(final AddUserParticipantsNotification notification)
    {
        final List<ConversationToUser> members = ConversationToUser.toUsers(notification.conversationId, notification.addedUserIds);

        saveConversationMembers(members, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                getConversation(notification.conversationId, new SingleCallback()
                {
                    @Override
                    public void onLoaded(Conversation conversation)
                    {
                        // The cached user list is reset only when the conversation exists. The
                        // event is posted either way.
                        if (conversation != null)
                        {
                            conversation.resetConversationUsers();
                        }
                        EventBus.getDefault().post(new GlobalEvent.ConversationParticipantsChanged(notification.conversationId, members));
                    }
                });
            }
        });


        // Read times are skipped when absent or empty.
        if (notification.userReads != null && !notification.userReads.isEmpty())
        {
            updateConversationReads(notification.conversationId, notification.userReads);
        }

        // Update of conversation summary and last modification time
        updateConversation(notification.conversationId, "", notification.lastModifiedTime, false, null);
    }

    private void handleCreateUserConversation(n data)
    {
        final CreateUserConversationNotification notification = notificationParser.a(data, CreateUserConversationNotification.class);

        createUserConversation(notification);
    }

    /**
     * The conversation write has no follow-up. The added event waits for the members save and then
     * the stored latest message, in that order.
     */
    private void createUserConversation(final CreateUserConversationNotification notification)
    {
        final Conversation conversation = Conversation.fromResponse(notification.conversation);
        final List<ConversationToUser> conversationUsers = ConversationToUser.fromResponses(notification.conversation);

        int key = asyncSession.a(conversation).k();
        pendingCallbacks.put(key, null);

        saveConversationMembers(conversationUsers, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                storeMessages(Collections.singletonList(notification.conversation.latestMessage), new GroupsCallback()
                {
                    @Override
                    public void onGroupsLoaded(List<Message> messages)
                    {
                        EventBus.getDefault().post(new GlobalEvent.ConversationAdded(conversation));


                        // Checked after the event has already been posted, so a failure does not
                        // stop the event.
                        Logger.assertion("Conversations should all have a latest message",
                            conversation.hasLatestMessage(), 1);
                    }
                });
            }
        });
    }

    private void handleCreateUserMessage(n data)
    {
        final CreateUserMessageNotification notification = notificationParser.a(data, CreateUserMessageNotification.class);

        createUserMessage(notification);
    }

    private void createUserMessage(final CreateUserMessageNotification notification)
    {
        getConversation(notification.conversationId, new SingleCallback()
        {
            @Override
            public void onLoaded(final Conversation conversation)
            {
                storeMessages(Collections.singletonList(notification.message), new GroupsCallback()
                {
                    @Override
                    public void onGroupsLoaded(List<Message> messages)
                    {
                        // Every stored message advances the conversation's last-modified time.
                        updateLastModifiedTime(conversation, notification.lastModifiedTime);

                        // A member-removed feed message does not update the "last read" time.
                        MessageFeedResponse messageFeed = notification.message.messageFeed;
                        if (messageFeed == null ||
                            !TextUtils.equals(messageFeed.messageFeedType, "MemberRemoved"))
                        {
                            updateLastReadTime(conversation, notification.lastModifiedTime, notification.message.creatorId);
                        }

                        // Exactly one message is expected here, but an event is posted for each
                        // message returned.
                        Logger.assertion("There should only be one message here",
                            (messages.size() == 1), 1);

                        for(Message message : messages)
                        {
                            EventBus.getDefault().post(new GlobalEvent.MessageAdded(message));
                        }
                    }
                });
            }
        });
    }

    private void handleSetConversationOptions(n data)
    {
        final SetUserConversationOptionsNotification notification = notificationParser.a(data, SetUserConversationOptionsNotification.class);

        setConversationOptions(notification);
    }

    /**
     * Copies all four user options from the notification onto the stored row before choosing
     * between removal and a save.
     */
    private void setConversationOptions(final SetUserConversationOptionsNotification notification)
    {
        queryConversationToUser(notification.conversationId, notification.conversationUser.userId, new BucketCallback()
        {
            @Override
            public void onBucketLoaded(final ConversationToUser bucket)
            {
                // No stored row for this user means the notification is ignored.
                if (bucket != null)
                {
                    bucket.setIsMutedPermanently(notification.conversationUser.isMutedPermanently);
                    bucket.setMuteUntilTime(notification.conversationUser.muteUntilTime);
                    bucket.setUserLastReadTime(notification.conversationUser.userLastReadTime);
                    bucket.setIsArchived(notification.conversationUser.isArchived);


                    String ourUserId = unregisterForNotifications();

                    // Only an archive by the current user removes the conversation. Another user
                    // archiving is saved like any other option change.
                    if (ourUserId.equals(bucket.getUser().getId()) &&
                        bucket.getIsArchived())
                    {
                        // Remove the conversation since the user archived it.
                        removeConversation(notification.conversationId);
                    } else {

                        // Save the updated conversation user and update any listeners.
                        int key = asyncSession.b(bucket).k();
                        pendingCallbacks.put(key, new DbWriteCallback()
                        {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation)
                            {
                                EventBus.getDefault().post(new GlobalEvent.ConversationOptionsUpdated(bucket));
                            }
                        });
                    }
                }
            }
        });
    }

    private void handleSetConversationRead(n data)
    {
        final SetUserConversationReadNotification notification = notificationParser.a(data, SetUserConversationReadNotification.class);

        setConversationRead(notification);
    }

    private void setConversationRead(final SetUserConversationReadNotification notification)
    {
        // A null list of reads means nothing is queried or written.
        if (notification.userReads != null)
        {
            final Map<String, Date> readTimes = new HashMap<>();
            // Filled inside the callback. The same list instance is handed to the event.
            final List<ConversationToUser> buckets = new ArrayList<>();

            // If a user appears twice, the later read time wins, e.g. (u1, t1), (u1, t2) becomes
            // {u1: t2}.
            for (UserReadResponse read : notification.userReads)
            {
                readTimes.put(read.userId, read.userLastReadTime);
            }

            queryConversationToUsers(notification.conversationId, readTimes.keySet(), new BucketListCallback()
            {
                @Override
                public void onBucketListLoaded(List<ConversationToUser> buckets1)
                {
                    // Only rows that already exist are updated. Read times for users with no row
                    // are dropped.
                    for (ConversationToUser bucket : buckets1)
                    {
                        bucket.setUserLastReadTime(readTimes.get(bucket.getUserId()));
                        buckets.add(bucket);
                    }

                    int key = asyncSession.c(ConversationToUser.class, buckets).k();
                    pendingCallbacks.put(key, new DbWriteCallback()
                    {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation)
                        {
                            EventBus.getDefault().post(new GlobalEvent.ConversationReadsUpdated(notification.conversationId, buckets));
                        }
                    });
                }
            });
        }
    }

    private void handleSetConversationTitle(n data)
    {
        final SetUserConversationTitleNotification notification = notificationParser.a(data, SetUserConversationTitleNotification.class);

        setConversationTitle(notification);
    }

    /**
     * Passes hasTitle true, so an empty title clears the title in use rather than being ignored.
     */
    private void setConversationTitle(final SetUserConversationTitleNotification notification)
    {
        getConversation(notification.conversationId, new SingleCallback()
        {
            @Override
            public void onLoaded(Conversation conversation)
            {
                // A conversation not found locally means the title change is ignored.
                if (conversation != null)
                {
                    ShiftrDataService.this.updateConversation(notification.conversationId,
                        notification.title, notification.lastModifiedTime, true, null);

                    ShiftrDataService.this.updateConversationReads(notification.conversationId, notification.userReads);

                    int key = asyncSession.b(conversation).k();
                    pendingCallbacks.put(key, new DbWriteCallback()
                    {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation)
                        {
                            EventBus.getDefault().post(new GlobalEvent.ConversationUpdated(notification.conversationId, true));
                        }
                    });
                }
            }
        });
    }

    private void handleParticipantLeft(n data)
    {
        final UserParticipantLeftNotification notification = notificationParser.a(data, UserParticipantLeftNotification.class);

        removeParticipant(notification);
    }

    /**
     * If the current user is leaving, the whole conversation is removed and the read times are
     * ignored. Otherwise only that user's row is written.
     */
    private void removeParticipant(final UserParticipantLeftNotification notification)
    {
        // Compared by user ID; TextUtils.equals treats two nulls as equal.
        if (TextUtils.equals(notification.leavingUserId, session.getCurrentUser().getUserId()))
        {
            // This user is being removed
            removeConversation(notification.conversationId);
        }
        else
        {
            // Remove one participant and then update the remaining conversation users
            final ConversationToUser bucket = new ConversationToUser(notification.conversationId, notification.leavingUserId);

            // Queued alongside the participant write, not after it.
            updateConversationReads(notification.conversationId, notification.userReads);

            // The row is built from the two IDs only, with no other stored fields.
            int key = asyncSession.c(bucket).k();
            pendingCallbacks.put(key, new DbWriteCallback()
            {

                @Override
                public void onAsyncOperationCompleted(AsyncOperation operation)
                {
                    // An empty title leaves a title in use unchanged.
                    ShiftrDataService.this.updateConversation(notification.conversationId,
                        "", notification.lastModifiedTime, false, null);

                    EventBus.getDefault().post(new GlobalEvent.ConversationParticipantChanged(notification.conversationId, bucket));
                }
            });
        }
    }

    /**
     * Translates member IDs to user IDs and then reuses addUserParticipants.
     */
    private void handleAddParticipants(n data)
    {
        final AddParticipantsNotification notification = notificationParser.a(data, AddParticipantsNotification.class);
        final AddUserParticipantsNotification userNotification = new AddUserParticipantsNotification();

        userNotification.conversationId = notification.conversationId;
        userNotification.lastModifiedTime = notification.lastModifiedTime;

        // Build up a list of members we want to load
        Set<String> memberIds = new HashSet<>(notification.addedMemberIds);

        // The adding member is loaded too so the notification can carry that member's user ID.
        memberIds.add(notification.memberId);

        if (notification.conversationReads != null)
        {
            for (MemberReadResponse member : notification.conversationReads)
            {
                memberIds.add(member.memberId);
            }
        }

        getMemberMap(memberIds, new FormMapCallback()
        {
            @Override
            public void onMapLoaded(HashMap<String, Member> map)
            {
                Member member = map.get(notification.memberId);

                if (member != null)
                {
                    userNotification.userId = member.getUserIdOrDefault();
                }

                // Added members without a local record or user ID are dropped.
                for (String candidateId : notification.addedMemberIds)
                {
                    Member candidate = map.get(candidateId);

                    if (candidate != null)
                    {
                        String userId = candidate.getUserIdOrDefault();

                        if (!TextUtils.isEmpty(userId))
                        {
                            if (userNotification.addedUserIds == null)
                            {
                                userNotification.addedUserIds = new ArrayList<>();
                            }

                            if (!userNotification.addedUserIds.contains(userId))
                            {
                                userNotification.addedUserIds.add(userId);
                            }
                        }
                    }
                }

                if (notification.conversationReads != null)
                {
                    for (MemberReadResponse conversationReadCandidate : notification.conversationReads)
                    {
                        Member readMember = map.get(conversationReadCandidate.memberId);

                        if (readMember != null)
                        {
                            String readUserId = readMember.getUserIdOrDefault();

                            if (!TextUtils.isEmpty(readUserId))
                            {
                                if (userNotification.userReads == null)
                                {
                                    userNotification.userReads = new ArrayList<>();
                                }

                                if (!userNotification.userReads.contains(readUserId))
                                {
                                    userNotification.userReads.add(new UserReadResponse(readUserId, conversationReadCandidate.userLastReadTime));
                                }
                            }
                        }
                    }
                }

                // If neither added users nor reads survived the mapping, nothing is written.
                if ((userNotification.addedUserIds != null && !userNotification.addedUserIds.isEmpty())
                    || (userNotification.userReads != null && !userNotification.userReads.isEmpty()))
                {
                    addUserParticipants(userNotification);
                }
            }
        });
    }

    /**
     * Updates a conversation's title and last-modified time, then queues the write. Worked cases:
     * title "Crew" gives changed, isTitleUsed true and title "Crew". Title "" with hasTitle true
     * gives changed, isTitleUsed false and the title cleared. Title "" with hasTitle false changes
     * nothing if the conversation already uses a title, and otherwise stores "".
     */
    private void updateConversation(final String conversationId,
                                    final String title,
                                    final Date lastModified,
                                    final boolean hasTitle,
                                    final ShiftCallback callback)
    {
        loadConversationById(conversationId, new SingleCallback()
        {
            @Override
            public void onLoaded(Conversation conversation)
            {
                if (conversation != null)
                {
                    boolean changed = false;
                    final boolean titleUsed = !TextUtils.isEmpty(title);
                    final boolean currentTitleUsed = conversation.getIsTitleUsed();

                    // hasTitle lets an empty title clear a title in use; without it an empty title
                    // never overrides one.
                    if (titleUsed || hasTitle)
                    {
                        changed = true;
                        conversation.setIsTitleUsed(titleUsed);
                    } else if (!currentTitleUsed)
                    {
                        changed = true;
                    }

                    if (changed)
                    {
                        conversation.setTitle(title);

                        // A null lastModified keeps the stored time; the title is still applied.
                        if (lastModified != null)
                        {
                            conversation.setLastModifiedTime(lastModified);
                        }

                        int key = asyncSession.b(conversation).k();
                        pendingCallbacks.put(key, null);

                        // The callback and the event fire right after the write is queued, not
                        // after it finishes, so listeners may read the database before it holds
                        // the change.
                        if (callback != null)
                        {
                            callback.onConversationUpdated(conversation);
                        }

                        EventBus.getDefault().post(new GlobalEvent.ConversationUpdated(conversationId, true));
                    }
                }
            }
        });
    }

    /**
     * Sets each listed user's last read time, saves the rows, then posts an event. A null list
     * does nothing, and users not listed keep their stored time.
     */
    private void updateConversationReads(final String conversationId, final List<UserReadResponse> reads)
    {
        if (reads != null)
        {
            final Map<String, Date> readTimes = new HashMap<>();

            for (UserReadResponse read : reads)
            {
                // Duplicate user IDs keep the last read time given.
                readTimes.put(read.userId, read.userLastReadTime);
            }

            loadConversationToUsers(conversationId, readTimes.keySet(), new BucketListCallback()
            {
                @Override
                public void onBucketListLoaded(final List<ConversationToUser> buckets)
                {
                    for (ConversationToUser bucket : buckets)
                    {
                        bucket.setUserLastReadTime(readTimes.get(bucket.getConversationUserId()));
                    }

                    saveConversationMembers(buckets, new DbWriteCallback()
                    {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation)
                        {
                            EventBus.getDefault().post(new GlobalEvent.ConversationReadsUpdated(conversationId, buckets));
                        }
                    });
                }
            });
        }
    }

    /**
     * Receives shifts together with their tags and breaks.
     */
    private interface ShiftDataCallback
    {
        /**
         * Callback to indicate data has been loaded
         *
         * @param shifts The loaded shifts
         */
        void onDataLoaded(List<Shift> shifts,
                          List<TagToShift> tagShifts,
                          List<ShiftBreak> breaks);
    }
}
