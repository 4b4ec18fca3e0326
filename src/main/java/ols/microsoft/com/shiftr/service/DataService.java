/*
 * Declares the calls the screens make on the data service, grouped by area. Members that return a
 * value answer directly; most others report through a callback from Callbacks or ServiceCallbacks,
 * so no caller should rely on a result before that callback runs. The extended ServiceCallbacks is
 * the one in this package, named in full. The ServiceCallbacks.X parameter types below resolve to
 * the imported callback-package ServiceCallbacks, because a single-type import shadows a type of
 * the same package.
 */
package ols.microsoft.com.shiftr.service;

import android.net.Uri;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.SharedFile;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.ShiftRequestToMember;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.WorkPreference;

/**
 * What the screens call on the bound data service (ShiftrDataService, reached through its
 * LocalBinder), besides the sign-in, invite and device calls it inherits from the service's
 * ServiceCallbacks. Reads come from the local database; fetches go to the server and store what
 * they get before calling back.
 */
public interface DataService extends ols.microsoft.com.shiftr.service.ServiceCallbacks {

    // service state

    boolean isReady();

    boolean isAllDataReady();

    boolean hasTeamData();

    boolean isSyncDataComplete();

    boolean isInitialSyncComplete();

    boolean hasCurrentUserId();

    boolean hasCurrentUpn();

    boolean hasPendingSync();

    boolean areMessagesLoaded();

    boolean checkTeams();

    void initialize();

    void clearDataIfPending();

    void refreshBlobToken();

    void updateUserLocale();

    void scheduleNextShiftNotification();

    // sign-in screens

    void setLoggingIn(boolean loggingIn);

    void resetLoginState();

    // invites

    void acceptTeamInvite(String tenantId, String teamId, String inviteCode, ServiceCallbacks.NetworkErrorCallback callback);

    // sync

    void sync(boolean fullSync, Callbacks.FinishCallback callback);

    /**
     * Differs from the two-argument overload only by performingSignIn, a flag for a sync that runs
     * as part of signing in.
     */
    void sync(boolean fullSync, boolean performingSignIn, Callbacks.FinishCallback callback);

    void syncShifts(boolean shouldUpdate, Date rangeStart, Date rangeEnd, Callbacks.ActionCallback callback);

    Date getEarliestLoadedDate();

    // teams and members

    List<Team> getTeams();

    void fetchTeams(ServiceCallbacks.ShiftsCallback callback);

    void setCurrentTeam(Team team);

    Team getCurrentTeam();

    /**
     * The calledInsideDataService flag lets the caller say whether the call comes from inside the
     * data service. getCurrentMember and getProfilePictureUrl take the same flag, and the
     * no-argument overloads take none.
     */
    Team getCurrentTeam(boolean calledInsideDataService);

    String getCurrentTeamTimeZone();

    Member getCurrentMember();

    Member getCurrentMember(boolean calledInsideDataService);

    String getProfilePictureUrl(boolean calledInsideDataService);

    void uploadProfilePicture(String pictureUri, boolean userProfilePicture, ServiceCallbacks.StringErrorCallback callback);

    void getMember(String memberId, Callbacks.FormCallback callback);

    void getMembers(boolean excludeSelf, Callbacks.FormListCallback callback);

    void getActiveMembers(Callbacks.FormListCallback callback);

    void loadUsers(boolean shouldExclude, List<String> excludedUserIds, Callbacks.ShiftListLoadCallback callback);

    void searchUsers(String searchTerm, int skip, int take, ServiceCallbacks.ListOrFlagCallback callback);

    /**
     * Returns directly rather than through a callback; getTagsByMemberId does the same for many
     * members at once, keyed by member id.
     */
    List<Tag> getTagsForMember(String memberId);

    HashMap<String, List<Tag>> getTagsByMemberId(List<Member> members);

    // shifts and notes

    void getShift(String shiftId, Callbacks.PayloadCallback callback);

    /**
     * onlyWorking and removeOverlaps also shape getShifts and getShiftsForMember. getShifts adds
     * includeMine, and getShiftsForMember narrows the query to one member.
     */
    void queryShifts(boolean onlyWorking, boolean removeOverlaps, Callbacks.PayloadListCallback callback);

    void getShifts(boolean onlyWorking, boolean includeMine, boolean removeOverlaps, Callbacks.PayloadListCallback callback);

    void getShiftsForMember(String memberId, boolean onlyWorking, boolean removeOverlaps, Callbacks.PayloadListCallback callback);

    void getCoworkerShifts(Shift shift, String memberId, Callbacks.PayloadListCallback callback);

    /**
     * memberIds is a HashSet, so each member id appears at most once in the request.
     */
    void loadShiftsForMembers(Date date, HashSet<String> memberIds, Callbacks.PayloadListCallback callback);

    void getNotes(Date start, Date end, Callbacks.KeyListCallback callback);

    void getTimeOffReasons(Callbacks.ItemListCallback callback);

    void getWorkPreferences(Callbacks.WorkPreferencesCallback callback);

    void updateWorkPreferences(List<WorkPreference> prefs, ServiceCallbacks.WorkPreferenceListCallback callback);

    // shift requests

    boolean hasLoadedRequests();

    boolean hasLoadedAllRequests();

    /**
     * fetchRequests reports through a ServiceCallbacks type and getRequests through a Callbacks
     * type. fetchConversations and fetchExternalLinks follow the same split, while
     * fetchSharedFiles uses a Callbacks type.
     */
    void fetchRequests(ServiceCallbacks.RequestsListCallback callback);

    void getRequests(Callbacks.RequestListCallback callback);

    void queryShiftRequestById(String shiftRequestId, Callbacks.RequestCallback callback);

    List<ShiftRequestToMember> queryShiftRequestToMembers(String requestId);

    void markShiftRequestRead(String shiftRequestId, Date lastViewTime, ServiceCallbacks.SimpleCallback callback);

    void createShiftRequest(String senderMemberId, String receiverMemberId, String senderShiftId, String receiverShiftId, String requestMessage, ServiceCallbacks.StringCallback callback);

    void requestTimeOff(String notes, Date startDate, Date endDate, String timeOffReasonId, ServiceCallbacks.StringPairCallback callback);

    /**
     * A single entry point that carries shouldApprove; the four calls below split the same answer
     * by role, receiver or manager.
     */
    void respondToRequest(ShiftRequest shiftRequest, String comment, boolean shouldApprove, ServiceCallbacks.RequestMessageCallback callback);

    /**
     * Accepting or approving hands back a list of requests, while declining hands back a single
     * request, as the callback types show.
     */
    void acceptRequestAsReceiver(ShiftRequest shiftRequest, String note, ServiceCallbacks.RequestListCallback callback);

    void declineRequestAsReceiver(ShiftRequest shiftRequest, String note, ServiceCallbacks.RequestCallback callback);

    void approveRequestAsManager(ShiftRequest shiftRequest, String note, ServiceCallbacks.RequestListCallback callback);

    void declineRequestAsManager(ShiftRequest shiftRequest, String note, ServiceCallbacks.RequestCallback callback);

    void deleteShiftRequest(String shiftRequestId, ServiceCallbacks.RequestCallback callback);

    // conversations and messages

    boolean isConversationCacheEnabled();

    boolean hasLoadedAllConversations();

    void getCachedConversations(Callbacks.ShiftListCallback callback);

    void fetchConversations(ServiceCallbacks.ShiftsListCallback callback);

    void getConversation(String conversationId, Callbacks.SingleCallback callback);

    void createConversation(List<User> users, String message, List<Uri> attachments, ServiceCallbacks.ConversationCallback callback);

    void addParticipants(String conversationId, List<User> users, ServiceCallbacks.OutcomeCallback callback);

    void leaveConversation(String conversationId, ServiceCallbacks.ResultCallback callback);

    void updateConversationTitle(String conversationId, String title, ServiceCallbacks.ShiftCallback callback);

    /**
     * The setting values are a boxed Boolean pair and a Date, so each one may be passed as null.
     */
    void updateConversationSettings(String conversationId, Boolean isMutedPermanently, Boolean isArchived, Date muteUntilTime, ServiceCallbacks.VoidCallback callback);

    void syncConversation(Conversation conversation, ServiceCallbacks.SimpleCallback callback);

    void getMessages(String conversationId, Callbacks.GroupListCallback callback);

    /**
     * Takes the whole Conversation rather than an id, unlike getMessages.
     */
    void loadOlderMessages(Conversation conversation, ServiceCallbacks.GroupsCallback callback);

    void sendMessage(String text, List<Uri> attachments, String conversationId, Callbacks.GroupChangeCallback callback);

    /**
     * Resends by message id alone, whereas sendMessage takes the text, the attachment uris and the
     * conversation id.
     */
    void resendMessage(String messageId, Callbacks.GroupCallback callback);

    // files and links

    boolean hasStoredSharedFiles();

    void getStoredSharedFiles(Callbacks.ItemsCallback callback);

    void loadNewSharedFiles(Callbacks.ItemsCallback callback);

    /**
     * The stored read, the load of new files and the fetch all report through the same
     * ItemsCallback type.
     */
    void fetchSharedFiles(Callbacks.ItemsCallback callback);

    void setFileIsNew(String fileId, boolean isNew);

    /**
     * DownloadCallback is the type FileDownloadTask reports to: onProgress with a fraction from 0
     * to 1, onDownloaded with the file object and the local file, and onError with null after a
     * failed write.
     */
    void downloadSharedFile(SharedFile fileObject, Callbacks.DownloadCallback callback);

    void getStoredExternalLinks(Callbacks.EntriesCallback callback);

    void fetchExternalLinks(ServiceCallbacks.ShiftListCallback callback);
}
