package ols.microsoft.com.shiftr.service;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import ols.microsoft.com.sharedhelperutils.diagnostics.AssertUtils;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.DownloadCallback;
import ols.microsoft.com.shiftr.callback.EntriesCallback;
import ols.microsoft.com.shiftr.callback.FormCallback;
import ols.microsoft.com.shiftr.callback.FormMapCallback;
import ols.microsoft.com.shiftr.callback.GroupsCallback;
import ols.microsoft.com.shiftr.callback.ItemsCallback;
import ols.microsoft.com.shiftr.callback.ShiftListLoadCallback;
import ols.microsoft.com.shiftr.callback.network.ConversationCallback;
import ols.microsoft.com.shiftr.callback.ShiftListCallback;
import ols.microsoft.com.shiftr.callback.ShiftsListCallback;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.FileUtils;
import ols.microsoft.com.shiftr.utils.Logger;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.ExternalLink;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Message;
import microsoft.com.shiftr.model.SharedFileDao;
import microsoft.com.shiftr.model.ExtensibilityLinks;
import microsoft.com.shiftr.model.SharedFile;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.commands.GetConversation;
import ols.microsoft.com.shiftr.network.commands.GetConversations;
import ols.microsoft.com.shiftr.network.commands.GetFiles;
import ols.microsoft.com.shiftr.network.commands.GetPublicTenantSettings;
import ols.microsoft.com.shiftr.network.model.response.ConversationMemberResponse;
import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;

import org.greenrobot.a.e.g;
import org.greenrobot.a.e.i;

import retrofit2.Call;

public class ShiftrDataService extends NetworkService implements DataService, org.greenrobot.a.a.d {
    private static final String TAG = null;
    private static final Date defaultDate = null;
    private org.greenrobot.a.a.e asyncSession;
    private DaoSession daoSession;
    private SyncState syncState;
    /**
     * Holds callbacks keyed by the integer obtained when each async session operation is queued. A
     * null value registers an operation whose completion needs no follow-up.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();

    private interface ShiftDataCallback {
        void onDataLoaded(List<Shift> list, List<TagToShift> list2, List<ShiftBreak> list3);
    }

    /**
     * Hands bound clients the enclosing service through its DataService interface.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            return ShiftrDataService.this;
        }
    }

    /**
     * Fetches the next page of conversations and stores them, their member links and their latest
     * messages. Without a network it fails at once without a request.
     */
    @Override
    public void loadConversations(final ShiftsListCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        final Team team = getCurrentTeam();
        RetrofitCallbackWithTicketFailure<GetConversations.JsonResponse> requestCallback = new RetrofitCallbackWithTicketFailure<GetConversations.JsonResponse>() {
            @Override
            public void success(final GetConversations.JsonResponse response) {
                // Creator ids that are member ids are swapped for the member's user id before
                // conversion, so stored conversations carry user ids. A null map means there was
                // nothing to resolve, and the ids stay as sent.
                FormMapCallback creatorsCallback = new FormMapCallback() {
                    @Override
                    public void onLoaded(HashMap<String, Member> map) {
                        if (map != null) {
                            for (ConversationResponse convo : response.conversations) {
                                Member member = map.get(convo.creatorId);
                                if (member != null) {
                                    convo.creatorId = member.getUserId();
                                }
                            }
                        }
                        final List<Conversation> conversations = Conversation.fromResponses(response.conversations);
                        // Latest messages are collected in response order and saved only after the
                        // member links.
                        final List latestMessages = new ArrayList<>();
                        for (ConversationResponse convo : response.conversations) {
                            latestMessages.add(convo.latestMessage);
                        }
                        // The steps are chained: conversations are written first, then the member
                        // links, then the latest messages. The caller hears back only after all
                        // three finish.
                        int savecallback = ShiftrDataService.this.asyncSession.b(Conversation.class, conversations).k();
                        ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(savecallback), new DbWriteCallback() {
                            @Override
                            public void onComplete(org.greenrobot.a.a.b operation) {
                                ShiftrDataService.this.saveMembersForConversations(response.conversations, new DbWriteCallback() {
                                    @Override
                                    public void onComplete(org.greenrobot.a.a.b membersOperation) {
                                        ShiftrDataService.this.saveLatestMessages(latestMessages, new GroupsCallback() {
                                            @Override
                                            public void onLoaded(List<Message> savedMessages) {
                                                // Without a callback, the loaded page is announced
                                                // as a GlobalEvent.ConversationsAdded instead.
                                                if (callback != null) {
                                                    callback.onLoaded(conversations);
                                                } else {
                                                    org.greenrobot.eventbus.c.a()
                                                            .d(new GlobalEvent.ConversationsAdded(conversations));
                                                }
                                                // The assertion runs after the notification, so a
                                                // conversation without a latest message is still
                                                // delivered.
                                                for (Conversation conversation : conversations) {
                                                    AssertUtils.assertTrue("Conversation "
                                                            + conversation.getId() + " should have a latest message", conversation.hasLatestMessage(), 1);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // This runs as soon as the conversation write is queued, not after the
                        // chain finishes. An empty nextCursor means the last page, so
                        // conversations are marked complete and the stored cursor is reset to "".
                        if (TextUtils.isEmpty(response.nextCursor)) {
                            ShiftrDataService.this.syncState.setConversationsCompleted(Boolean.valueOf(true));
                            ShiftrDataService.this.syncState.setConversationCursor("");
                        } else {
                            ShiftrDataService.this.syncState.setConversationCursor(response.nextCursor);
                        }
                        int syncStateCallback = ShiftrDataService.this.asyncSession.a(ShiftrDataService.this.syncState).k();
                        ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(syncStateCallback), null);
                        // Unread counts come from the same response and are applied without
                        // waiting for the writes.
                        ShiftrDataService.this.updateUnreadCounts(response.unreadUserConversations, response.unreadTeamConversations, response.unreadConversations);
                    }
                };
                // Only ids recognised as member ids are looked up. With none, the callback is run
                // directly with null so the save chain still happens.
                Set<String> creatorIds = new HashSet<>();
                for (ConversationResponse convo : response.conversations) {
                    if (Member.isMemberId(convo.creatorId)) {
                        creatorIds.add(convo.creatorId);
                    }
                }
                if (!creatorIds.isEmpty()) {
                    ShiftrDataService.this.loadMembers(creatorIds, creatorsCallback);
                } else {
                    creatorsCallback.onLoaded(null);
                }
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void failure(Call<GetConversations.JsonResponse> call, NetworkError error) {
                // Failures pass the team id to the shared error handling before the caller is
                // told.
                Bundle errorData = new Bundle();
                errorData.putString("teamIdKey", team.getId());
                ShiftrDataService.this.handleNetworkError(error, errorData);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        };
        // The tenant setting decides between the user-based and the team-based endpoint. Both
        // fetch pages of 10 starting at the stored cursor.
        if (this.session.getTenantSettings().useUserBasedConversations) {
            getUserConversations(team.getTenantId(), team == null ? null : team.getId(), 10, syncState.getConversationCursor(), requestCallback);
        } else {
            getTeamConversations(team.getTenantId(), team.getId(), 10, syncState.getConversationCursor(), requestCallback);
        }
    }

    @Override
    public void loadSharedFiles(final ItemsCallback callback) {
        loadSharedFilesFromDb(callback, false);
    }

    @Override
    public void loadNewSharedFiles(final ItemsCallback callback) {
        loadSharedFilesFromDb(callback, true);
    }

    /**
     * With onlyNew set, only rows whose IsNew is true are read. Results are sorted with the
     * SharedFile comparator before delivery.
     */
    private void loadSharedFilesFromDb(final ItemsCallback callback, boolean onlyNew) {
        g<SharedFile> query = this.daoSession.getSharedFileDao().i();
        if (onlyNew) {
            query = query.a(SharedFileDao.Properties.IsNew.a(Boolean.valueOf(true)), new i[0]);
        }
        int readTable = this.asyncSession.a(query.a()).k();
        this.pendingCallbacks.put(Integer.valueOf(readTable), new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                List<SharedFile> fromDb = (List) operation.d();
                Collections.sort(fromDb, SharedFile.getComparator());
                callback.onLoaded(fromDb);
            }
        });
    }

    /**
     * Sets the IsNew property of the file with this id and writes the row back. An unknown id does
     * nothing.
     */
    @Override
    public void setFileFlag(final String fileId, final boolean isCurrentFlag) {
        g<SharedFile> query = this.daoSession.getSharedFileDao().i();
        query = query.a(SharedFileDao.Properties.Id.a(fileId), new i[0]);
        int readTable = this.asyncSession.b(query.a()).k();
        this.pendingCallbacks.put(Integer.valueOf(readTable), new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                SharedFile fromDb = (SharedFile) operation.d();
                if (fromDb != null) {
                    fromDb.setIsNew(Boolean.valueOf(isCurrentFlag));
                    int errCallback = ShiftrDataService.this.asyncSession.a(SharedFile.class, new SharedFile[]{fromDb}).k();
                    ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(errCallback), null);
                }
            }
        });
    }

    /**
     * Fills the download directory format with the external storage root, the short app name and
     * the team id, giving one directory per team.
     */
    private String buildDownloadDirectory(String teamId) {
        return getString(R.string.file_download_directory, new Object[]{Environment.getExternalStorageDirectory(), getString(R.string.app_name_short), teamId});
    }

    /**
     * Convertible files are named with a .pdf extension in place of their own.
     */
    private String getFileName(SharedFile fileObject) {
        return fileObject.isPdfConvertible() ? DateHelper.removeExtension(fileObject.getName()) + ".pdf" : fileObject.getName();
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The base gets a
     * trailing separator so that "/a/b" does not count as containing "/a/bc/x". A path equal to
     * the directory itself also fails the test, and an IOException counts as outside.
     */
    private static boolean isInDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void downloadFile(final SharedFile fileObject, final DownloadCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onError((NetworkError) null);
            }
            return;
        }
        if (callback != null) {
            callback.onStarted();
        }
        final String tenantId = getCurrentTeam().getTenantId();
        final String fileId = fileObject.getId();
        String teamId = getCurrentTeam().getId();
        // The converted PDF is requested only when the file can be converted and in-app PDF
        // viewing is enabled by resource. Otherwise the default format is requested.
        String format = "default";
        if (fileObject.isPdfConvertible() && getResources().getBoolean(R.bool.allow_in_app_pdf_viewer)) {
            format = "pdf";
        }
        if (TextUtils.isEmpty(tenantId)) {
            AssertUtils.fail("TenantId was empty inside of downloadFileIfNecessary", 1);
            if (callback != null) {
                callback.onError((NetworkError) null);
                return;
            }
            return;
        }
        File downloadDirectory = new File(buildDownloadDirectory(teamId));
        final File file = new File(downloadDirectory, getFileName(fileObject));
        // The file name comes from the file object's name, so this check keeps a name with ".." or
        // separators from writing outside the team's download directory. Such a request fails
        // through onError with a null error.
        if (!isInDirectory(downloadDirectory, file)) {
            if (callback != null) {
                callback.onError((NetworkError) null);
            }
            return;
        }
        // An already downloaded copy is reused without any network request.
        if (file.exists()) {
            callback.onDownloaded(fileObject, file);
        } else if (!callback.isCancelled()) {
            final ShiftrDataService dataService = this;
            final String str = teamId;
            RetrofitCallbackWithTicketFailure<ResponseBody> requestCallback = new RetrofitCallbackWithTicketFailure<ResponseBody>() {
                @Override
                public void success(final ResponseBody body) {
                    // The response arrived after cancellation. The body is still closed, but on a
                    // background-priority thread because closing can involve I/O.
                    if (callback.isCancelled()) {
                        // Close the unused response body off the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    android.os.Process.setThreadPriority(10);
                                    body.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        return;
                    }
                    // The task is passed to the caller before it executes, so the caller holds it
                    // from the start, for example to cancel it.
                    AsyncTask<Void, Double, Integer> fileWriter = new FileDownloadTask(dataService, fileObject, file, body, callback);
                    if (callback != null) {
                        callback.onTaskStarted(fileWriter);
                    }
                    fileWriter.execute(new Void[0]);
                }

                @Override
                public void failure(Call<ResponseBody> call, NetworkError error) {
                    // FileConversionFailed errors skip the shared error handling but still reach
                    // the caller through onError.
                    if (!error.containsErrorCode("FileConversionFailed")) {
                        Bundle errorData = new Bundle();
                        errorData.putString("teamIdKey", str);
                        errorData.putString("fileIdKey", fileObject.getId());
                        ShiftrDataService.this.handleNetworkError(error, errorData);
                    }
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onTicketFail(Exception exception) {
                    if (callback != null) {
                        callback.onError((NetworkError) null);
                    }
                }
            };
            requestFileDownload(tenantId, teamId, fileId, format, requestCallback);
        }
    }

    /**
     * The order is: fetch the file list, read the stored rows, delete stale downloads, mark new
     * files, clear the table, write the fresh list, then notify. A null team returns without
     * calling the callback.
     */
    @Override
    public void syncSharedFiles(final ItemsCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final Team team = getCurrentTeam();
        if (team == null) {
            return;
        }
        // A team without file storage details cannot list files, so this fails before any request.
        if (TextUtils.isEmpty(team.getFileStorageUrl()) || TextUtils.isEmpty(team.getFileStorageId())) {
            callback.onFailure();
            return;
        }
        final Team team2 = team;
        getFiles(team.getTenantId(), team.getId(), new RetrofitCallbackWithTicketFailure<GetFiles.JsonResponse>() {
            @Override
            public void success(final GetFiles.JsonResponse resp) {
                final List<SharedFile> sharedFiles = SharedFile.fromResponses(resp.value);
                g<SharedFile> query = ShiftrDataService.this.daoSession.getSharedFileDao().i();
                int readCallback = ShiftrDataService.this.asyncSession.a(query.a()).k();
                ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(readCallback), new DbWriteCallback() {
                    @Override
                    public void onComplete(org.greenrobot.a.a.b operation) {
                        List<SharedFile> dbSharedFiles = (List) operation.d();
                        ShiftrDataService.this.deleteStaleDownloads(dbSharedFiles, sharedFiles);
                        // initialSync holds hasSyncedFiles(), so it is true only after an earlier
                        // sync stored files. markNewFiles receives it as isFirstSync, so files
                        // without a row are not marked new on the very first sync, and are marked
                        // new on every sync after it.
                        final boolean initialSync = ShiftrDataService.this.session.hasSyncedFiles();
                        ShiftrDataService.this.markNewFiles(sharedFiles, dbSharedFiles, initialSync);
                        // The whole table is cleared before the fresh list is written, so files
                        // removed on the server disappear from the database. Stale local copies
                        // were already deleted against the old rows above.
                        int deleteCallback = ShiftrDataService.this.asyncSession.a(SharedFile.class).k();
                        ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(deleteCallback), new DbWriteCallback() {
                            @Override
                            public void onComplete(org.greenrobot.a.a.b operation) {
                                int newSessionCallback = ShiftrDataService.this.asyncSession.b(SharedFile.class, sharedFiles).k();
                                ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(newSessionCallback), new DbWriteCallback() {
                                    @Override
                                    public void onComplete(org.greenrobot.a.a.b operation) {
                                        // The flag is set only once a non-empty list has been
                                        // stored. An empty first response leaves the next sync
                                        // still treated as the first.
                                        if (!initialSync && sharedFiles.size() > 0) {
                                            ShiftrDataService.this.session.setHasSyncedFiles(true);
                                        }
                                        Collections.sort(sharedFiles, SharedFile.getComparator());
                                        callback.onLoaded(sharedFiles);
                                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.SharedFilesUpdated());
                                        ShiftrDataService.this.syncState.setFilesSynced(Boolean.valueOf(true));
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void failure(Call<GetFiles.JsonResponse> call, NetworkError error) {
                Bundle errorData = new Bundle();
                errorData.putString("teamIdKey", team2.getId());
                ShiftrDataService.this.handleNetworkError(error, errorData);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    @Override
    public void loadExternalLinks(final EntriesCallback callback) {
        g<ExternalLink> query = this.daoSession.getExternalLinkDao().i();
        int readCallback = this.asyncSession.a(query.a()).k();
        this.pendingCallbacks.put(Integer.valueOf(readCallback), new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                callback.onLoaded((List) operation.d());
            }
        });
    }

    /**
     * Stored external links are replaced wholesale: the table is cleared, then the new links are
     * written, then the callback gets them. A response without links yields an empty list and
     * leaves stored links unchanged.
     */
    @Override
    public void loadTenantSettings(final ShiftListCallback callback) {
        if (!isNetworkAvailable() && callback != null) {
            callback.onFailure();
        }
        User currentUser = this.session.getCurrentUser();
        if (currentUser != null) {
            RetrofitCallbackWithTicketFailure<GetPublicTenantSettings.JsonResponse> requestCallback = new RetrofitCallbackWithTicketFailure<GetPublicTenantSettings.JsonResponse>() {
                @Override
                public void success(final GetPublicTenantSettings.JsonResponse resp) {
                    final ExtensibilityLinks links = ExtensibilityLinks.fromResponse(resp);
                    if (links == null || links.getLinks() == null) {
                        if (callback != null) {
                            callback.onSuccess(new ArrayList());
                        }
                        return;
                    }
                    int insertCallback = ShiftrDataService.this.asyncSession.a(ExternalLink.class).k();
                    ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(insertCallback), new DbWriteCallback() {
                        @Override
                        public void onComplete(org.greenrobot.a.a.b operation) {
                            int saveCallback = ShiftrDataService.this.asyncSession.a(ExternalLink.class, links.getLinks()).k();
                            ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(saveCallback), new DbWriteCallback() {
                                @Override
                                public void onComplete(org.greenrobot.a.a.b operation) {
                                    if (callback != null) {
                                        callback.onSuccess(links.getLinks());
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onTicketFail(Exception exception) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void failure(Call<GetPublicTenantSettings.JsonResponse> call, NetworkError error) {
                    ShiftrDataService.this.handleNetworkError(error, null);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            };
            getPublicTenantSettings(currentUser.getTenantId(), requestCallback);
            return;
        }
        AssertUtils.fail("Current user is null when not expected", 1);
        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * A file that already has a row stays new if the row was new or if lastModified differs,
     * compared with TextUtils.equals so that two nulls count as equal. A file without a row is new
     * exactly when isFirstSync is true. For example, a row with isNew false and lastModified "A"
     * against a fresh "B" gives true. Null entries in either list are skipped.
     */
    private void markNewFiles(List<SharedFile> files, List<SharedFile> dbFiles, boolean isFirstSync) {
        HashMap<String, SharedFile> dbFileMap = new HashMap();
        for (SharedFile sharedFile : dbFiles) {
            if (sharedFile != null) {
                dbFileMap.put(sharedFile.getId(), sharedFile);
            }
        }
        if (files == null || dbFileMap == null) {
            return;
        }
        for (SharedFile file : files) {
            if (file != null) {
                SharedFile dbFileObject = (SharedFile) dbFileMap.get(file.getId());
                boolean hasDbFile = dbFileObject != null;
                boolean hasNewContent = false;
                if (hasDbFile) {
                    hasNewContent = !TextUtils.equals(dbFileObject.getLastModified(), file.getLastModified());
                }
                file.setIsNew(Boolean.valueOf(hasDbFile ? dbFileObject.getIsNew().booleanValue() || hasNewContent : isFirstSync));
            }
        }
    }

    /**
     * Deletes local downloads for stored files that are gone from the fresh list or whose version
     * changed. It needs the team id because downloads live in a per-team directory.
     */
    private void deleteStaleDownloads(List<SharedFile> dbFiles, List<SharedFile> files) {
        Team currentTeam = getCurrentTeam();
        if (currentTeam == null) {
            Logger.logWarning("ShiftrService", "Current team should not be null while deleting downloaded files");
            return;
        }
        String teamId = currentTeam.getId();
        if (TextUtils.isEmpty(teamId)) {
            Logger.logWarning("ShiftrService", "Current team id should not be missing while deleting downloaded files");
            return;
        }
        HashMap<String, SharedFile> freshFileMap = new HashMap();
        for (SharedFile sharedFile : files) {
            if (sharedFile != null) {
                freshFileMap.put(sharedFile.getId(), sharedFile);
            }
        }
        List<SharedFile> filesToDelete = new ArrayList();
        for (SharedFile dbFile : dbFiles) {
            if (dbFile != null) {
                SharedFile file = (SharedFile) freshFileMap.get(dbFile.getId());
                if (file == null || !TextUtils.equals(file.getVersion(), dbFile.getVersion())) {
                    filesToDelete.add(dbFile);
                }
            }
        }
        FileUtils.deleteAttachments(this, teamId, filesToDelete);
    }

    /**
     * Fetches one conversation and stores it through the same chain as a page: conversation,
     * member links, latest message, then notification.
     */
    public void loadConversation(final String extConversationId, final ConversationCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final Team team = getCurrentTeam();
        if (team == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        RetrofitCallbackWithTicketFailure<GetConversation.JsonResponse> requestCallback = new RetrofitCallbackWithTicketFailure<GetConversation.JsonResponse>() {
            @Override
            public void success(final GetConversation.JsonResponse response) {
                FormCallback formCallBack = new FormCallback() {
                    @Override
                    public void onLoaded(Member member) {
                        if (member != null) {
                            response.conversation.creatorId = member.getUserId();
                        }
                        final Conversation conversation = Conversation.fromResponse(response.conversation);
                        // The creator id was already swapped for a user id where a member was
                        // found, so the stored conversation carries it.
                        int saveCallback = ShiftrDataService.this.asyncSession.a(conversation).k();
                        ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(saveCallback), new DbWriteCallback() {
                            @Override
                            public void onComplete(org.greenrobot.a.a.b operation) {
                                ShiftrDataService.this.saveMembersForConversation(response.conversation, new DbWriteCallback() {
                                    @Override
                                    public void onComplete(org.greenrobot.a.a.b operation) {
                                        ShiftrDataService.this.saveLatestMessages(Collections.singletonList(response.conversation.latestMessage), new GroupsCallback() {
                                            @Override
                                            public void onLoaded(List<Message> newLatestMessages) {
                                                if (callback != null) {
                                                    callback.onLoaded(conversation);
                                                } else {
                                                    // Without a callback, the conversation is announced
                                                    // as a GlobalEvent.ConversationAdded instead.
                                                    org.greenrobot.eventbus.c.a().d(new GlobalEvent.ConversationAdded(conversation));
                                                }
                                                AssertUtils.assertTrue("Conversations should all have a latest message", conversation.hasLatestMessage(), 1);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                };
                if (Member.isMemberId(response.conversation.creatorId)) {
                    ShiftrDataService.this.loadMember(response.conversation.creatorId, formCallBack);
                } else {
                    formCallBack.onLoaded(null);
                }
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void failure(Call<GetConversation.JsonResponse> call, NetworkError error) {
                Bundle errorData = new Bundle();
                errorData.putString("teamIdKey", team.getId());
                errorData.putString("conversationIdKey", extConversationId);
                ShiftrDataService.this.handleNetworkError(error, errorData);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        };
        if (this.session.getTenantSettings().useUserBasedConversations) {
            getUserConversation(team.getTenantId(), extConversationId, requestCallback);
        } else {
            getTeamConversation(team.getTenantId(), team.getId(), extConversationId, requestCallback);
        }
    }

    /**
     * The users behind the links are loaded before the links are written. The caller's callback is
     * registered as the completion of that write.
     */
    private void saveConversationUsers(final List<ConversationToUser> links, final DbWriteCallback callback) {
        loadUsersForMembers(links, new ShiftListLoadCallback() {
            @Override
            public void onLoaded(List<User> users) {
                int readCallback = ShiftrDataService.this.asyncSession.b(ConversationToUser.class, links).k();
                ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(readCallback), callback);
            }
        });
    }

    /**
     * Links come from the responses themselves, plus one per conversation member whose member id
     * resolves to a non-empty user id. Members that resolve to an empty user id add no link.
     */
    private void saveMembersForConversations(final List<ConversationResponse> conversations, final DbWriteCallback callback) {
        final List<ConversationToUser> links = new ArrayList();
        if (conversations != null) {
            links.addAll(ConversationToUser.fromConversationResponses(conversations));
        }
        Set<String> memberIdsToFetch = new HashSet();
        for (ConversationResponse conversation : conversations) {
            if (conversation.conversationMembers != null) {
                for (ConversationMemberResponse response : conversation.conversationMembers) {
                    memberIdsToFetch.add(response.memberId);
                }
            }
        }
        if (memberIdsToFetch.isEmpty()) {
            saveConversationUsers(links, callback);
        } else {
            loadMembers(memberIdsToFetch, new FormMapCallback() {
                @Override
                public void onLoaded(HashMap<String, Member> map) {
                    for (ConversationResponse conversation : conversations) {
                        if (conversation.conversationMembers != null) {
                            for (ConversationMemberResponse response : conversation.conversationMembers) {
                                String userId = ((Member) map.get(response.memberId)).getUserId();
                                if (!TextUtils.isEmpty(userId)) {
                                    links.add(ConversationToUser.create(conversation.id, response.createConversationUserResponseFromMemberResponse(userId)));
                                }
                            }
                        }
                    }
                    ShiftrDataService.this.saveConversationUsers(links, callback);
                }
            });
        }
    }
}
