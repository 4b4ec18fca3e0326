package ols.microsoft.com.shiftr.service;

import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.helpshift.support.u;
import com.microsoft.ols.o365auth.olsauth_android.O365Auth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import ols.microsoft.com.sharedhelperutils.diagnostics.ErrorReporter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.ShiftRequestToMember;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.commands.AcceptInviteCode;
import ols.microsoft.com.shiftr.network.commands.CreateSwapHandoffShift;
import ols.microsoft.com.shiftr.network.commands.CreateTimeOffRequest;
import ols.microsoft.com.shiftr.network.commands.GetAllDataInDateRange;
import ols.microsoft.com.shiftr.network.commands.GetBlobToken;
import ols.microsoft.com.shiftr.network.commands.GetShiftRequest;
import ols.microsoft.com.shiftr.network.commands.GetShiftRequests;
import ols.microsoft.com.shiftr.network.commands.GetShifts;
import ols.microsoft.com.shiftr.network.commands.SetShiftRequestRead;
import ols.microsoft.com.shiftr.network.commands.TimeOffManagerRequestComplete;
import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.Logger;

import retrofit2.Call;

/**
 * Network-backed DataService. Most calls check the network first, then ensureCurrentTeam, then
 * send the request. Server results are queued as writes on asyncSession, and any follow-up action
 * is stored in pendingCallbacks under the write's tag.
 */
public class ShiftrDataService extends NetworkService implements DataService, org.greenrobot.a.a.d {

  private static final String TAG = null;
  private static final Date defaultDate = null;

  /** If we are currently in the process of fetching a blob token **/
  private static boolean dataReady = false;

  private DaoSession daoSession;
  private org.greenrobot.a.a.e asyncSession;
  private SyncState syncState;
  /**
   * Key is the int returned by each queued asyncSession write. A null value registers the tag with
   * no follow-up action.
   */
  private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();

  @Override
  public void ensureCurrentTeamData() {

    // If there is no set teams, we don't have enough information to proceed
    Team currentTeam = getCurrentTeam();
    // With no current team, an empty or null team list reports and returns without fetching
    // anything. Otherwise the first team becomes current in both branches; only the report text
    // differs.
    if (currentTeam == null) {
      List<Team> teams = getTeams();
      if (teams == null || teams.isEmpty()) {
        ErrorReporter.report("Should not be downloading team data if we have no teams", 1);
        return;
      }

      // If only 1 is set, use that one
      if (teams.size() == 1) {
        ErrorReporter.report("No team was set as current team when calling download data for current team", 1);
        setCurrentTeam(teams.get(0));
      }
      // With several teams, pick the first one
      else {
        ErrorReporter.report("There was no team set as current team and there is multiple teams, choose first one", 1);
        setCurrentTeam(teams.get(0));
      }
    }

    if (!isSyncReady()) {
      syncTeamInfo();
    }

    // The null end date matters here. Only a fetch with rangeEnd == null sets
    // hasFetchedShiftAndNotesData in fetchAllDataInRange.
    if (!isTeamDataReady()) {
      Date start = DateHelper.getMonthStart(new Date());
      Date end = null;
      fetchAllDataInRange(false, start, end, null);
    }
  }

  @Override
  public Date getLastSyncTime() {
    return syncState.getLastSyncTime();
  }

  @Override
  public void fetchAllDataInRange(boolean shouldUpdate, Date rangeStart, Date rangeEnd, final Callbacks.ActionCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    getAllDataInDateRange(currentTeam.getTenantId(), shouldUpdate, currentTeam.getId(), rangeStart, rangeEnd, false, false, true, true, false, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((GetAllDataInDateRange.JsonResponse) response);
      }

      public void handleResponse(final GetAllDataInDateRange.JsonResponse response) {
        final List<Note> notes = Note.fromResponses(response.publishedNotes, true);
        // NotesUpdated is posted from the action stored under this write's tag, not right after
        // queuing.
        int tag = asyncSession.b(Note.class, notes).k();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onCompleted(org.greenrobot.a.a.b operation) {
            org.greenrobot.eventbus.c.a().d(new GlobalEvent.NotesUpdated(notes));
          }
        });

        saveShifts(response.publishedShifts, true, new ShiftDataCallback() {
          @Override
          public void onDataLoaded(List<Shift> allShifts, List<TagToShift> allTagToShifts, List<ShiftBreak> allShiftBreaks) {
            // Only an open-ended fetch (rangeEnd null) with a current team marks shift and notes
            // data as fetched, so a bounded range never flips the flag. AllTeamInfoDataDownloaded
            // is posted only if isSyncReady also holds after that.
            if (rangeEnd == null && getCurrentTeam() != null) {
              u.c("TAG", "setHasFetchedShiftAndNotesData = true");
              syncState.setHasFetchedShiftAndNotesData(true);
              saveSyncState(syncState);
              if (isSyncReady()) {
                org.greenrobot.eventbus.c.a().d(new GlobalEvent.AllTeamInfoDataDownloaded());
              }
            }

            // Success is reported from the shift save callback, separately from the notes write
            // tag.
            if (callback != null) {
              callback.onSuccess();
            }
          }
        });

        // A null start stores the epoch (Date(0)) as last sync time, meaning data from the very
        // beginning was fetched.
        if (rangeStart == null) {
          syncState.setLastSyncTime(new Date(0L));
          daoSession.getSyncDataDao().i(syncState);
        } else {
          // Keep the earliest fetched start date as the last sync time
          Date lastSyncTime = syncState.getLastSyncTime();
          // For example, a stored time of day 10 and a range starting on day 3 replace it with day
          // 3. A range starting on day 15 leaves day 10 in place.
          if (lastSyncTime == null || lastSyncTime.after(rangeStart)) {
            syncState.setLastSyncTime(rangeStart);
            daoSession.getSyncDataDao().i(syncState);
          }
        }
      }

      @Override
      public void onTicketFail(Exception exception) {
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        // The callback hears about the failure before the error is handled with the team id in the
        // bundle.
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  /**
   * Returns silently with no callback when there is no network or no current team. Only shifts are
   * saved; syncState is not touched.
   */
  public void fetchShifts(boolean shouldUpdate, final Date rangeStart, final Date rangeEnd) {
    if (!isNetworkAvailable()) {
      return;
    }

    if (!ensureCurrentTeam()) {
      return;
    }

    final Team currentTeam = getCurrentTeam();
    getShifts(currentTeam.getTenantId(), shouldUpdate, currentTeam.getId(), rangeStart, rangeEnd, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((GetShifts.JsonResponse) response);
      }

      public void handleResponse(GetShifts.JsonResponse response) {
        saveShifts(response.publishedShifts, true, null);
      }

      @Override
      public void onTicketFail(Exception exception) {
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  @Override
  public void refreshBlobToken() {
    // Skips when unauthenticated, or when dataReady shows a token fetch is already running.
    if (!session.isAuthenticated()) {
      return;
    }

    // dataReady is static, so this check is shared by every instance of the service.
    if (dataReady) {
      return;
    }

    String token = session.getAccessToken(false);
    Date tokenExpiry = session.getTokenExpiry();
    Date now = new Date();
    // A new token is requested only when the stored one is empty, has no expiry, or has already
    // expired.
    if (TextUtils.isEmpty(token) || tokenExpiry == null || tokenExpiry.before(now)) {
      // Set before the call and cleared on success, ticket failure and network failure alike, so a
      // later call can try again.
      dataReady = true;
      getBlobToken(session.getCurrentUser().getUpn(), new RetrofitCallbackWithTicketFailure() {
        @Override
        public void success(Object response) {
          handleResponse((GetBlobToken.JsonResponse) response);
        }

        public void handleResponse(GetBlobToken.JsonResponse response) {
          session.setAccessToken(response.token, response.renewTime);
          dataReady = false;
        }

        @Override
        public void onTicketFail(Exception exception) {
          dataReady = false;
        }

        @Override
        public void failure(Call call, NetworkError networkError) {
          handleNetworkError(networkError, null);
          dataReady = false;
        }
      });
    }
  }

  @Override
  public void updateUserLocale() {
    final User user = session.getCurrentUser();
    if (user == null || TextUtils.isEmpty(session.getCurrentUpn())) {
      return;
    }

    // Compared in Locale.toString form, such as "en_US". An unchanged locale sends nothing.
    final String locale = Locale.getDefault().toString();
    if (!TextUtils.equals(user.locale, locale)) {
      Analytics.getInstance().logEventWithProperty("UserInfo", "UsersLocale", locale);

      updateUserLocale(locale, new ServiceCallbacks.NetworkErrorCallback() {
        @Override
        public void onSuccess() {
          // The locale is stored on the user only after the server accepts it. A rejected account
          // update is reported, not rethrown.
          user.locale = locale;
          try {
            O365Auth.getInstance().updateOrAddAccount(user);
          } catch (IllegalArgumentException e) {
            ErrorReporter.report("Setting invalid current user", 1);
          }
        }

        @Override
        public boolean handleError(NetworkError error) {
          // The server rejected the locale, but it is still stored locally. The check above then
          // matches next time, so the same locale is not resent. Returning true marks the error
          // handled; any other error returns false.
          if (error != null && error.containsErrorCode("InvalidLocale")) {

            Logger.logInfo("ShiftrService", "Failed to update locale to " + locale);

            user.locale = locale;
            Analytics.getInstance().logEventWithProperty("InvalidLocale", "InvalidLocaleName", locale);

            try {
              O365Auth.getInstance().updateOrAddAccount(user);
            } catch (IllegalArgumentException e) {
              ErrorReporter.report("Setting invalid current user", 1);
            }
            return true;
          }
          return false;
        }
      });
    }
  }

  @Override
  public void fetchShiftRequests(final ServiceCallbacks.RequestsListCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    // Pages of 10, continuing from the cursor kept in syncState.
    getShiftRequests(currentTeam.getTenantId(), currentTeam.getId(), 10, syncState.getShiftRequestCursor(), new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((GetShiftRequests.JsonResponse) response);
      }

      public void handleResponse(final GetShiftRequests.JsonResponse response) {
        updateTeamCount(response.unreadShiftRequests);

        final List<ShiftRequest> allRequests = new ArrayList<>();
        for (ShiftRequestResponse shiftRequestResponse : response.shiftRequests) {
          ShiftRequest shiftRequest = ShiftRequest.fromResponse(shiftRequestResponse);
          allRequests.add(shiftRequest);
        }

        List<ShiftRequestToMember> requestMembers = ShiftRequestToMember.fromResponses(response.shiftRequests);

        // An empty nextCursor marks requests as fully fetched and stores an empty cursor.
        // Otherwise the next call continues from nextCursor.
        if (TextUtils.isEmpty(response.nextCursor)) {
          syncState.setShiftRequestsFullyFetched(true);
          syncState.setShiftRequestCursor("");
        } else {
          syncState.setShiftRequestCursor(response.nextCursor);
        }

        // Three writes are queued: syncState, requests and request members. Only the members write
        // has an action, and that action hands allRequests to the callback.
        int tag = asyncSession.a(syncState).k();
        pendingCallbacks.put(tag, null);

        tag = asyncSession.b(ShiftRequest.class, allRequests).k();
        pendingCallbacks.put(tag, null);

        tag = asyncSession.b(ShiftRequestToMember.class, requestMembers).k();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onCompleted(org.greenrobot.a.a.b operation) {
            if (callback != null) {
              callback.onLoaded(allRequests);
            }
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
      public void failure(Call call, NetworkError networkError) {
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  private void fetchShiftRequestById(String shiftRequestId, final ServiceCallbacks.RequestCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    getShiftRequest(currentTeam.getTenantId(), currentTeam.getId(), shiftRequestId, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((GetShiftRequest.JsonResponse) response);
      }

      public void handleResponse(GetShiftRequest.JsonResponse response) {
        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(response.shiftRequest);
        int tag = asyncSession.a(shiftRequest).k();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onCompleted(org.greenrobot.a.a.b operation) {
            callback.onLoaded(shiftRequest);
          }
        });
      }

      @Override
      public void onTicketFail(Exception exception) {
        callback.onFailure();
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        callback.onFailure();

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        bundle.putString("shiftRequestIdKey", shiftRequestId);
        handleNetworkError(networkError, bundle);
      }
    });
  }

  @Override
  public void acceptInvite(String tenantId, final String teamId, String inviteCode, final ServiceCallbacks.NetworkErrorCallback callback) {
    if (!isNetworkAvailable()) {
      // No network is reported as handleError(null), the same form used for a ticket failure.
      callback.handleError(null);
      return;
    }

    acceptInviteCode(tenantId, teamId, inviteCode, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((AcceptInviteCode.JsonResponse) response);
      }

      public void handleResponse(AcceptInviteCode.JsonResponse response) {
        final Team team = Team.fromResponse(response.team);

        // The current team id switches to the joined team before its row write is queued.
        session.setCurrentTeamId(team.getId(), session.getCurrentUser().mUpn);
        final int tag = asyncSession.a(team).k();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onCompleted(org.greenrobot.a.a.b operation) {
            if (callback != null) {
              callback.onSuccess();
              org.greenrobot.eventbus.c.a().d(new GlobalEvent.TeamAdded(team));
            }
          }
        });
      }

      @Override
      public void onTicketFail(Exception exception) {
        if (callback != null) {
          callback.handleError(null);
        }
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        // The caller's handleError runs first. The generic handleNetworkError runs only when there
        // is no callback or the callback returns false.
        boolean hasHandled = callback != null && callback.handleError(networkError);
        if (!hasHandled) {
          Bundle bundle = new Bundle();
          bundle.putString("teamIdKey", teamId);
          handleNetworkError(networkError, bundle);
        }
      }
    });
  }

  @Override
  public void requestTimeOff(String tenantId, Date startDate, Date endDate, String timeOffReasonId, final ServiceCallbacks.StringPairCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    createTimeOffRequest(currentTeam.getTenantId(), currentTeam.getId(), tenantId, startDate, endDate, timeOffReasonId, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((CreateTimeOffRequest.JsonResponse) response);
      }

      public void handleResponse(CreateTimeOffRequest.JsonResponse response) {
        invalidateDatabase();

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(response.shiftRequest);
        int tag = asyncSession.a(shiftRequest).k();
        pendingCallbacks.put(tag, null);

        final Shift shift = Shift.fromResponse(response.shift, true);
        tag = asyncSession.a(shift).k();
        // The callback receives the ids of both the new request and its shift once the shift
        // write's tag is reached.
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onCompleted(org.greenrobot.a.a.b operation) {
            callback.onLoaded(shiftRequest.getId(), shift.getId());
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
      public void failure(Call call, NetworkError networkError) {
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  @Override
  public void completeManagerRequest(final ShiftRequest shiftRequest, String comment, boolean shouldApprove, final ServiceCallbacks.RequestMessageCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    completeTimeOffRequest(currentTeam.getTenantId(), currentTeam.getId(), shiftRequest.getId(), comment, shiftRequest.getETag(), shouldApprove, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((TimeOffManagerRequestComplete.JsonResponse) response);
      }

      public void handleResponse(TimeOffManagerRequestComplete.JsonResponse response) {
        invalidateDatabase();
        updateTeamCount(response.unreadShiftRequests);

        final ShiftRequest updatedRequest = ShiftRequest.fromResponse(response.updatedShiftRequest);
        int tag = asyncSession.a(updatedRequest).k();
        pendingCallbacks.put(tag, null);

        // The shift's published flag is taken from the response, not assumed true as in the fetch
        // paths.
        final Shift updatedShift = Shift.fromResponse(response.updatedShift, response.isShiftPublished);
        tag = asyncSession.a(updatedShift).k();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onCompleted(org.greenrobot.a.a.b operation) {
            callback.onLoaded(updatedRequest, updatedShift.getId());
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
      public void failure(Call call, NetworkError networkError) {
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        bundle.putString("shiftRequestIdKey", shiftRequest.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  @Override
  public void markShiftRequestRead(final String shiftRequestId, Date lastViewTime, final ServiceCallbacks.SimpleCallback callback) {
    // This callback is always completed, whether the guards fail, nothing changes, or the request
    // fails. Here it is called without a null check.
    if (!isNetworkAvailable() || !ensureCurrentTeam() || !session.getFlightSettings().allowShiftRequestSeenStates) {
      callback.onComplete();
      return;
    }

    // The read time is moved locally before the request, without saving. A null result means
    // nothing changed locally, and no request is sent.
    final Date previousReadTime = updateLastReadTime(shiftRequestId, session.getCurrentUserId(), lastViewTime, false);
    if (previousReadTime == null) {
      callback.onComplete();
      return;
    }

    final Team currentTeam = getCurrentTeam();
    setShiftRequestRead(
        currentTeam.getTenantId(),
        currentTeam.getId(),
        shiftRequestId,
        lastViewTime,
        new RetrofitCallbackWithTicketFailure() {
          @Override
          public void success(Object response) {
            handleResponse((SetShiftRequestRead.JsonResponse) response);
          }

          public void handleResponse(SetShiftRequestRead.JsonResponse response) {
            invalidateDatabase();

            updateTeamCount(response.unreadShiftRequests);

            // Called again with callSave true, so the new read time is persisted only after the
            // server accepts it.
            updateLastReadTime(shiftRequestId, session.getCurrentUserId(), lastViewTime, true);

            final ShiftRequest shiftRequest = ShiftRequest.fromResponse(response.shiftRequest);
            List<ShiftRequestToMember> requestMembers = ShiftRequestToMember.fromResponse(response.shiftRequest);

            int tag = asyncSession.a(shiftRequest).k();
            pendingCallbacks.put(tag, null);

            tag = asyncSession.b(ShiftRequestToMember.class, requestMembers).k();
            pendingCallbacks.put(tag, new DbWriteCallback() {
              @Override
              public void onCompleted(org.greenrobot.a.a.b operation) {
                org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                callback.onComplete();
              }
            });
          }

          @Override
          public void onTicketFail(Exception exception) {
            Logger.logVerbose("ShiftrService", "Reset to last read time because of ticket fail");
            updateLastReadTime(shiftRequestId, session.getCurrentUserId(), previousReadTime, false);
            if (callback != null) {
              callback.onComplete();
            }
          }

          @Override
          public void failure(Call call, NetworkError networkError) {
            // The callback completes even on failure, so callers cannot tell success from failure
            // here.
            Logger.logVerbose("ShiftrService", "Reset to last read time because of failure");

            // Restore the read time that was stored before this request
            updateLastReadTime(shiftRequestId, session.getCurrentUserId(), previousReadTime, false);

            if (callback != null) {
              callback.onComplete();
            }

            Bundle bundle = new Bundle();
            bundle.putString("teamIdKey", currentTeam.getId());
            bundle.putString("shiftRequestIdKey", shiftRequestId);
            handleNetworkError(networkError, bundle);
          }
        });
  }

  // Returns the replaced read time, a zero date when no record exists,
  // or null when nothing was updated or no read time was stored
  private Date updateLastReadTime(String shiftRequestId, String userId, Date lastViewTime, boolean callSave) {
    // A null lastViewTime changes nothing.
    Date previousReadTime = null;

    if (lastViewTime == null) {
      return null;
    }

    // Only set the view time if it is not earlier than the stored view time
    ShiftRequestToMember requestToMember = daoSession.getShiftRequestToMemberDao().c(ShiftRequestToMember.combineKey(shiftRequestId, userId));
    if (requestToMember != null) {
      Date storedReadTime = requestToMember.getLastReadTime();
      // For example, a stored 10:00 and a view at 10:05 update the record and return 10:00. A view
      // at 9:55 changes nothing and returns null.
      if (storedReadTime == null || !storedReadTime.after(lastViewTime)) {
        requestToMember.setLastReadTime(lastViewTime);
        // ShiftRequestUpdated is posted on every local change, whether or not it is saved.
        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftRequestUpdated(requestToMember.getShiftRequest()));
        if (callSave) {
          requestToMember.save();
        }
        previousReadTime = storedReadTime;
      }
    } else {
      // A missing record returns the epoch rather than null, so the caller still sends the read
      // request.
      previousReadTime = new Date(0L);
    }
    return previousReadTime;
  }

  @Override
  public void createSwapHandoff(String senderMemberId, String receiverMemberId, String senderShiftId, String receiverShiftId, String requestMessage, final ServiceCallbacks.StringCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    createSwapHandoffShift(currentTeam.getTenantId(), currentTeam.getId(), senderMemberId, receiverMemberId, senderShiftId, receiverShiftId, requestMessage, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((CreateSwapHandoffShift.JsonResponse) response);
      }

      public void handleResponse(CreateSwapHandoffShift.JsonResponse response) {
        invalidateDatabase();
        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(response.shiftRequest);
        int tag = asyncSession.a(ShiftRequest.class, new ShiftRequest[]{shiftRequest}).k();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onCompleted(org.greenrobot.a.a.b operation) {
            callback.onLoaded(shiftRequest.getId());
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
      public void failure(Call call, NetworkError networkError) {
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  /** Callback interface for saving shifts. */
  private interface ShiftDataCallback {
    /**
     * Receives the saved shifts with their tag links and breaks.
     */
    void onDataLoaded(List<Shift> allShifts, List<TagToShift> allTagToShifts, List<ShiftBreak> allShiftBreaks);
  }

  /** Binder that hands out this service as a DataService. */
  public class LocalBinder extends Binder {
    /**
     * Hands out the enclosing service instance itself.
     */
    public DataService getService() {
      return ShiftrDataService.this;
    }
  }
}
