/*
 * Wraps the Retrofit interface INetworkApiMethods in an Android Service and pairs most requests
 * with an auth ticket fetched first. A request method hands a FailureHandler to acquireTicketFor,
 * which asks the auth library for a token (silently or with a prompt) under a timeout; onTicket
 * then enqueues the HTTP call, and its callbacks run on the main thread. Shared state is the
 * SessionManager (current user, base url, registration ids) plus the retrofit/apiMethods pair,
 * which updateBaseUrl rebuilds when the service region changes. Failed responses funnel into
 * handleNetworkError, which turns error codes into EventBus events, logouts, local data clears or
 * a fresh sign-in. onCreate must run before any request, since it builds the client, the API proxy
 * and the static error converter.
 */
package ols.microsoft.com.shiftr.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.microsoft.aad.adal.AuthenticationCancelError;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.ols.o365auth.olsauth_android.O365Auth;
import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthSignInCallback;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthTicketCallback;

import java.lang.annotation.Annotation;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import ols.microsoft.com.sharedhelperutils.json.GsonProvider;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.callback.FailureHandler;
import ols.microsoft.com.shiftr.callback.ExceptionCallback;
import ols.microsoft.com.shiftr.callback.IntErrorCallback;
import ols.microsoft.com.shiftr.callback.InviteErrorCallback;
import ols.microsoft.com.shiftr.callback.InvitesCallback;
import ols.microsoft.com.shiftr.callback.listener.LoginCallback;
import ols.microsoft.com.shiftr.callback.NetworkErrorCallback;
import ols.microsoft.com.shiftr.callback.UserInvitesCallback;
import ols.microsoft.com.shiftr.callback.UserTeamCallback;
import ols.microsoft.com.shiftr.auth.AdalConfig;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.INetworkApiMethods;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RegistrationIntentService;
import ols.microsoft.com.shiftr.network.RetrofitCallback;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.commands.AcceptInviteCode;
import ols.microsoft.com.shiftr.network.commands.AddParticipants;
import ols.microsoft.com.shiftr.network.commands.CheckInviteCode;
import ols.microsoft.com.shiftr.network.commands.CreateAccount;
import ols.microsoft.com.shiftr.network.commands.CreateConversation;
import ols.microsoft.com.shiftr.network.commands.CreateMessage;
import ols.microsoft.com.shiftr.network.commands.CreatePhonePin;
import ols.microsoft.com.shiftr.network.commands.CreateSwapHandoffShift;
import ols.microsoft.com.shiftr.network.commands.CreateTimeOffRequest;
import ols.microsoft.com.shiftr.network.commands.DeleteDevice;
import ols.microsoft.com.shiftr.network.commands.DeleteRequest;
import ols.microsoft.com.shiftr.network.commands.GetAllDataInDateRange;
import ols.microsoft.com.shiftr.network.commands.GetAllInvites;
import ols.microsoft.com.shiftr.network.commands.GetAllTeams;
import ols.microsoft.com.shiftr.network.commands.GetBlobToken;
import ols.microsoft.com.shiftr.network.commands.GetConversation;
import ols.microsoft.com.shiftr.network.commands.GetConversations;
import ols.microsoft.com.shiftr.network.commands.GetFiles;
import ols.microsoft.com.shiftr.network.commands.GetMember;
import ols.microsoft.com.shiftr.network.commands.GetMessages;
import ols.microsoft.com.shiftr.network.commands.GetPublicTenantSettings;
import ols.microsoft.com.shiftr.network.commands.GetShift;
import ols.microsoft.com.shiftr.network.commands.GetShiftRequest;
import ols.microsoft.com.shiftr.network.commands.GetShiftRequests;
import ols.microsoft.com.shiftr.network.commands.GetShifts;
import ols.microsoft.com.shiftr.network.commands.GetTeamInfo;
import ols.microsoft.com.shiftr.network.commands.GetUser;
import ols.microsoft.com.shiftr.network.commands.GetUsers;
import ols.microsoft.com.shiftr.network.commands.GetWorkPreferences;
import ols.microsoft.com.shiftr.network.commands.LeaveConversation;
import ols.microsoft.com.shiftr.network.commands.LocateUser;
import ols.microsoft.com.shiftr.network.commands.Login;
import ols.microsoft.com.shiftr.network.commands.Logout;
import ols.microsoft.com.shiftr.network.commands.PushNotificationPing;
import ols.microsoft.com.shiftr.network.commands.RegisterPlatformNotificationClient;
import ols.microsoft.com.shiftr.network.commands.SearchUsers;
import ols.microsoft.com.shiftr.network.commands.SetConversationOptions;
import ols.microsoft.com.shiftr.network.commands.SetConversationRead;
import ols.microsoft.com.shiftr.network.commands.SetConversationTitle;
import ols.microsoft.com.shiftr.network.commands.SetShiftRequestRead;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffManagerAccept;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffManagerDecline;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffReceiverAccept;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffReceiverDecline;
import ols.microsoft.com.shiftr.network.commands.Sync;
import ols.microsoft.com.shiftr.network.commands.TimeOffManagerRequestComplete;
import ols.microsoft.com.shiftr.network.commands.UnregisterPlatformNotificationClient;
import ols.microsoft.com.shiftr.network.commands.UpdateUserLocale;
import ols.microsoft.com.shiftr.network.commands.UpdateWorkPreferences;
import ols.microsoft.com.shiftr.network.commands.UploadPicture;
import ols.microsoft.com.shiftr.network.commands.VerifyPhonePinCode;
import ols.microsoft.com.shiftr.network.commands.VerifyUserPhonePinCode;
import ols.microsoft.com.shiftr.network.interceptor.HeaderInterceptor;
import ols.microsoft.com.shiftr.network.interceptor.RetryRequestInterceptor;
import ols.microsoft.com.shiftr.network.model.notification.NotificationWrapper;
import ols.microsoft.com.shiftr.network.model.request.InviteeRequest;
import ols.microsoft.com.shiftr.network.model.response.ErrorResponse;
import ols.microsoft.com.shiftr.network.model.response.InviteLocationResponse;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.UserLocationResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.Logger;
import ols.microsoft.com.shiftr.ratings.UiHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Issues the retrofit requests of INetworkApiMethods, acquiring the auth ticket each request needs.
 */

public abstract class NetworkService extends Service implements ServiceCallbacks {

	private static final String TAG = "NetworkService";

	/**
	 * Static, so it is shared by every instance of the service. setSessionId puts it back to zero,
	 * and nextRequestId returns its current value and then increments it.
	 */
	private static long requestCounter = 0;
	private static String sessionId;
	/**
	 * Static so that the static parseNetworkError can use it. It stays null until onCreate takes
	 * it from the first Retrofit instance, and parseNetworkError returns null in that window.
	 */
	private static Converter<ResponseBody, NetworkError> errorConverter;

	/**
	 * Both fields are filled in onCreate and are protected, so subclasses can reach them. The same
	 * Gson also backs the Retrofit converter, so request bodies, response bodies and sync
	 * notifications share one Gson configuration.
	 */
	protected Gson gson;
	protected SessionManager session;

	/**
	 * The deadline for one ticket request in acquireTicketFor: 180 * 1000 = 180000 ms. It bounds
	 * the wait on the auth library, not the HTTP call; the HTTP timeouts are set separately on the
	 * OkHttp client in onCreate.
	 */
	private final int timeoutMillis = 180 * 1000; // 3 minutes

	/**
	 * updateBaseUrl replaces retrofit and apiMethods together when the base url changes. Request
	 * methods read apiMethods inside onTicket, so a request goes to the region that is current
	 * when its ticket arrives, not when the ticket was requested.
	 */
	private Retrofit retrofit;
	private OkHttpClient httpClient;
	private INetworkApiMethods apiMethods;
	/**
	 * Read once from AdalConfig in onCreate. The internal ticket paths (acquireTicket,
	 * logoutAllUsers, reauthenticate) use this value, while getAuthToken lets the caller pass a
	 * different resource id.
	 */
	private String resourceId;
	/**
	 * Fetched lazily by the first isNetworkAvailable call that actually runs the connectivity
	 * check.
	 */
	private ConnectivityManager connectivityManager;
	/**
	 * acquireTicketFor sets this to true when a silent ticket fetch with resetOnFail fails, and
	 * handleLogout puts it back to false. It is protected, so subclasses can read it.
	 */
	protected boolean dataCleared = false;

	/**
	 * Stores the id in a static field that all instances share, restarts request numbering at zero
	 * and records the id as an analytics user property.
	 */
	public static void setSessionId(String sessionId) {
		NetworkService.sessionId = sessionId;
		NetworkService.requestCounter = 0;
		Analytics.getInstance().setUserProperty("SessionId", NetworkService.sessionId);
	}

	public static String getSessionId() {
		return NetworkService.sessionId;
	}

	/**
	 * Post-increment: right after setSessionId, the first call returns "0", the next returns "1",
	 * and so on.
	 */
	public static String nextRequestId() {
		return Long.toString(NetworkService.requestCounter++);
	}

	/**
	 * Builds everything the requests need, and the order matters: the HTTP client must exist
	 * before updateBaseUrl builds retrofit with it, and retrofit must exist before the error
	 * converter and API proxy are taken from it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.session = SessionManager.getInstance();
		gson = GsonProvider.getGson();
		// Interceptors run in the order they are added, HeaderInterceptor first and then
		// RetryRequestInterceptor. The connect, read and write timeouts are 30, 45 and 60 seconds.
		httpClient = new OkHttpClient.Builder()
				.addInterceptor(new HeaderInterceptor(1))
				.addInterceptor(new RetryRequestInterceptor())
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(45, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS).build();

		// Passing null makes updateBaseUrl fall back to the session's stored base url. This is
		// where retrofit is first built, and the next two lines dereference it.
		updateBaseUrl(null);
		// The converter comes from this first Retrofit instance, and updateBaseUrl does not
		// refresh it. It turns error bodies into NetworkError with the same Gson converter
		// factory.
		errorConverter = retrofit.responseBodyConverter(NetworkError.class, new Annotation[0]);
		apiMethods = retrofit.create(INetworkApiMethods.class);
		AdalConfig adalConfig = new AdalConfig(getApplicationContext());
		// The resource id is read once here, and later ticket calls reuse the stored value.
		resourceId = adalConfig.getAdalResourceId();

		// register bus
		if (!EventBus.getDefault().isRegistered(this)) {
			// The isRegistered guard keeps a repeated register call from throwing. Registration
			// lets the @Subscribe onEvent method receive push registration events, and onDestroy
			// undoes it.
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * Rebuilds retrofit and apiMethods only when the argument differs from the session's url.
	 * Example: the session holds A. updateBaseUrl(B) stores B in the session and rebuilds against
	 * B; calling updateBaseUrl(B) again does nothing; updateBaseUrl(null) uses A and rebuilds.
	 * Only a non-empty argument is persisted.
	 */
	private void updateBaseUrl(String baseUrl) {
		if (!TextUtils.equals(baseUrl, session.getBaseUrl())) {
			if (TextUtils.isEmpty(baseUrl)) {
				baseUrl = session.getBaseUrl();
			} else {
				session.setBaseUrl(baseUrl);
			}
			retrofit = createRetrofitBuilder(baseUrl).build();
			apiMethods = retrofit.create(INetworkApiMethods.class);
		}
	}

	/**
	 * Protected, so a subclass can change the builder. Each Retrofit built here shares the single
	 * OkHttp client, so the interceptors and timeouts carry over when the base url changes.
	 */
	protected Retrofit.Builder createRetrofitBuilder(String url) {
		return new Retrofit.Builder()
				.baseUrl(url)
				.addConverterFactory(GsonConverterFactory.create(gson))
				// Callbacks run on the main thread, as Retrofit does by itself on a device.
				.callbackExecutor(new Executor() {
					@Override
					public void execute(Runnable command) {
						// Posts each callback to a new Handler on the main looper. As a result,
						// RetrofitCallback success and failure methods run on the UI thread, and
						// the session updates and EventBus posts inside them happen there.
						new Handler(Looper.getMainLooper()).post(command);
					}
				})
				.client(httpClient);
	}

	/**
	 * Unregisters from EventBus, so the bus no longer delivers events to this service after it is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		// unregister bus
		EventBus.getDefault().unregister(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service if it is killed for memory; the
		// restarted call then receives a null intent.
		return START_STICKY;
	}

	/**
	 * Starts RegistrationIntentService only while the session has no registration id. Once
	 * registerForNotifications has stored the id the server returned, later calls do nothing.
	 */
	@Override
	public void registerDeviceIfNeeded() {
		if (TextUtils.isEmpty(session.getRegistrationId())) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}

	/**
	 * With clearServerState false, this first asks the server to log out each stored user; with
	 * true, it skips that step. The order is needed because logoutAllUsers reads the registration
	 * ids and user list before resetToDefaultUrl clears the session. Afterwards dataCleared is
	 * reset and UserLoggedOut is posted for listeners.
	 */
	@Override
	public void handleLogout(boolean clearServerState) {
		if (!clearServerState) {
			logoutAllUsers();
		}
		resetToDefaultUrl();
		dataCleared = false;
		EventBus.getDefault().post(new GlobalEvent.UserLoggedOut());
	}

	@Override
	public void resetToDefaultUrl() {
		// The session is cleared first so that updateBaseUrl(null) picks up whatever base url the
		// cleared session now reports, and rebuilds retrofit against it when it differs from null.
		session.clear();
		updateBaseUrl(null);
	}

	/**
	 * A public entry point that uses the caller's resourceId instead of the field. It passes
	 * resetOnFail false, so a failed silent fetch from here does not set dataCleared.
	 */
	@Override
	public void getAuthToken(boolean immediate, String resourceId, FailureHandler failureHandler) {
		User user = session.getCurrentUser();
		acquireTicketFor(false, immediate, user, resourceId, failureHandler);
	}

	/**
	 * Get ticket for the current user. If there is currently no user, the failureHandler will be
	 * notified of an error.
	 *
	 * @param immediate      True to acquire the ticket silently, without prompting the user.
	 * @param failureHandler Receives the ticket or the error
	 */
	private void acquireTicket(boolean resetOnFail, boolean immediate, FailureHandler failureHandler) {
		// The user is read now, at call time, not when the ticket arrives.
		User user = session.getCurrentUser();
		acquireTicketFor(resetOnFail, immediate, user, resourceId, failureHandler);
	}

	/**
	 * Most request methods go through here. It always passes resetOnFail true, so when immediate
	 * is also true, a failed silent fetch marks dataCleared.
	 */
	private void acquireTicketForCurrentUser(boolean immediate, FailureHandler failureHandler){
		acquireTicket(true, immediate, failureHandler);
	}

	/**
	 * This is the core ticket fetch, and it has three paths: no user, a pending re-auth, or a real
	 * request guarded by a timeout. The handler receives the ticket through onTicket and
	 * failures through onError. The exception passed to onError may be null.
	 */
	protected void acquireTicketFor(boolean resetOnFail, boolean immediate, final User user, String resourceId, final FailureHandler failureHandler) {
		// With no user, the handler fails at once with a non-null exception, and no timer is
		// started.
		if (user == null) {
			ols.microsoft.com.sharedhelperutils.logging.Logger.log("Attempting to acquire token for null user", 1);
			failureHandler.onError(new Exception("Attempting to acquire token for null user"));
		} else if (EventBus.getDefault().getStickyEvent(GlobalEvent.ReAuthRequired.class) != null) {
			Logger.logVerbose(TAG, "Do not do any network calls because we are waiting for response on reauth required");
			failureHandler.onError(null);
		} else {
			// Each request gets its own Timer and thread. If no callback arrives within
			// timeoutMillis, the task posts a generic error and calls onError(null) on the timer
			// thread, not the main thread. A callback that arrives later still reaches the
			// handler, because cancel only stops a task that has not run yet.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Logger.logInfo(TAG, "Get ticket timed out ");
					EventBus.getDefault().post(new ErrorEvent.GenericError(R.string.generic_service_error_message));
					failureHandler.onError(null);
				}
			}, timeoutMillis);

			AuthTicketCallback callback = new AuthTicketCallback() {
				@Override
				public void onSuccess(String authToken) {
					// Cancelling first keeps the timeout task from running once the ticket has
					// been handed over.
					timer.cancel();
					failureHandler.onTicket(authToken);
				}

				@Override
				public void onCancel() {
					timer.cancel();
					// When the user is logged in, a cancelled prompt becomes a sticky
					// ReAuthRequired carrying the user and this handler, and the handler itself
					// gets no call on that path. When no one is logged in, the handler simply
					// fails with null.
					if (session.isLoggedIn()) {
						EventBus.getDefault().postSticky(new GlobalEvent.ReAuthRequired(user, failureHandler));
					} else {
						failureHandler.onError(null);
					}
				}

				@Override
				public void onFail(final Exception exception) {
					timer.cancel();
					exception.printStackTrace();
					// Decides how handleAuthError's verdict plays out. A hard error logs the user
					// out locally (handleLogout(true) skips the server logout) and then fails the
					// handler. A cancel-type error posts ReAuthRequired, and unlike the outer
					// onCancel, it does not check isLoggedIn first.
					ExceptionCallback exceptionCallback = new ExceptionCallback() {
						@Override
						public void onError(Exception e) {
							// The order is: error event, analytics, local logout, then the
							// handler's onError. The handler therefore runs after the session has
							// already been cleared.
							EventBus.getDefault().post(new ErrorEvent.GenericError(R.string.error_logging_in));
							Analytics.getInstance().logEvent("UserLoggedOutByClient");
							handleLogout(true);
							failureHandler.onError(e);
						}

						@Override
						public void onCancel() {
							EventBus.getDefault().postSticky(new GlobalEvent.ReAuthRequired(user, failureHandler));
						}
					};
					// handleAuthError runs first, so any logout or re-auth it triggers happens
					// before dataCleared is set. Only fetches that were both silent and flagged
					// resetOnFail mark the data as cleared. reauthenticate passes resetOnFail true
					// but immediate false, so it never does.
					handleAuthError(exception, exceptionCallback);
					if (resetOnFail && immediate) {
						dataCleared = true;
						Analytics.getInstance().logEvent("ClearDataOnSilentTicketFail");
					}
				}
			};

			// immediate means no prompt. Without immediate, a prompt needs a foreground Activity;
			// if there is none, the request falls back to the silent call, so a non-immediate
			// fetch made in the background ends up as a silent one. Note that the two library
			// methods take their arguments in different orders.
			if (immediate) {
				O365Auth.getInstance().acquireTokenSilent(user, resourceId, callback);
			} else {
				Activity activity = ShiftrApplication.getCurrentActivity();
				if (activity == null) {
					O365Auth.getInstance().acquireTokenSilent(user, resourceId, callback);
				} else {
					O365Auth.getInstance().acquireToken(activity, resourceId, user, callback);
				}
			}
		}
	}

	/**
	 * Routes a sign-in or ticket failure to the callback. AuthenticationCancelError maps to
	 * onCancel. For an AuthenticationException, the first four listed codes only post a generic
	 * error and the prompt-not-allowed code only logs; in both cases the callback is not called.
	 * Any other code, and any exception that is not an authentication one, reaches onError.
	 */
	private void handleAuthError(Exception exception, ExceptionCallback callback) {
		if (exception instanceof AuthenticationCancelError) {
			callback.onCancel();
		} else if (exception instanceof AuthenticationException) {
			AuthenticationException authenticationException = (AuthenticationException) exception;
			switch (authenticationException.getCode()) {
				case AUTHORIZATION_CODE_NOT_EXCHANGED_FOR_TOKEN:
				case SERVER_INVALID_REQUEST:
				case DEVICE_CONNECTION_IS_NOT_AVAILABLE:
				case AUTH_FAILED_NO_TOKEN:
					EventBus.getDefault().post(new ErrorEvent.GenericError(R.string.generic_service_error_message));
					break;
				case AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED:
					Logger.logVerbose(TAG, "Failed to refresh auth because prompt was not allowed");
					break;
				default:
					ols.microsoft.com.sharedhelperutils.logging.Logger.log("Failed with exc: " + exception + " with error code " +
							authenticationException.getCode() + " and message " + authenticationException.getMessage(), 1);
					exception.printStackTrace();
					callback.onError(exception);
					return;
			}
		} else {
			exception.printStackTrace();
			// ConnectException and the other listed exception type are printed but not passed to
			// logException. onError is still reached for them.
			if (!(exception instanceof ConnectException) && !(exception instanceof com.microsoft.onlineid.exception.b)) {
				ols.microsoft.com.sharedhelperutils.logging.Logger.logException(exception, 1);
			}
			callback.onError(exception);
		}
	}

	/**
	 * Asks the server for notifications newer than syncKey, using resetOnFail false. A ticket
	 * failure is swallowed because onError is empty, so the SyncCallback hears nothing. A server
	 * failure goes through handleNetworkError and then onDataReset(false).
	 */
	protected void syncData(boolean immediate, final boolean resetData, final String syncKey, final SyncCallback callback) {
		acquireTicket(false, immediate, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				// syncKey and resetData are sent as given. The response's nextSyncKey is passed to
				// onSynced for the next round.
				apiMethods.sync(syncKey, resetData, ticket).enqueue(new RetrofitCallback<Sync.JsonResponse>() {
					@Override
					public void success(Sync.JsonResponse response) {
						handleResponse(response);
					}

					protected void handleResponse(Sync.JsonResponse response) {
						Logger.logVerbose(TAG, "sync - ********** SUCCESS **********");
						JsonArray notifications = response.notifications;
						int count = notifications.size();
						Logger.logVerbose(TAG, "sync - server responded with " + count +
								" notifications");
						// Each array element is itself a JSON string, parsed a second time into
						// NotificationWrapper, and empty strings are skipped. Example: with three
						// elements where the second fails to parse, the loop still visits all
						// three, then onDataReset(true) fires and both the two parsed wrappers and
						// nextSyncKey are dropped.
						List<NotificationWrapper> notificationWrappers = new ArrayList<>();
						if (count > 0) {
							boolean shouldResetData = false;
							for (int i = 0; i < count; i++) {
								String jsonObj = notifications.get(i).getAsString();
								if (!TextUtils.isEmpty(jsonObj)) {
									try {
										notificationWrappers.add(gson.fromJson(jsonObj, NotificationWrapper.class));
									} catch (JsonSyntaxException e) {
										ols.microsoft.com.sharedhelperutils.logging.Logger.log("Resetting data because unable to parse " +
												jsonObj, 1);
										shouldResetData = true;
									}
								}
							}

							if (shouldResetData) {
								callback.onDataReset(shouldResetData);
								return;
							}
						}

						// When count is 0 this is reached with an empty list, so the caller still
						// receives the new sync key.
						callback.onSynced(notificationWrappers, response.nextSyncKey);
					}

					@Override
					public void failure(Call call, NetworkError error) {
						Logger.logVerbose(TAG, "sync - ********** FAILURE (" + error + ") **********");
						handleNetworkError(error, null);
						callback.onDataReset(false);
					}
				});
			}

			@Override
			public void onError(Exception exception) {
			}
		});
	}

	@Override
	public void clearLocalData() {
		session.clearLocalData();
	}

	/**
	 * EventBus calls this when a push registration id arrives, and the id is stored before
	 * anything else. An empty id deregisters the device from the service. A non-empty id is
	 * registered with the service and then handed on.
	 */
	@Subscribe
	public void onEvent(GlobalEvent.ClientRegisteredWithGCM clientRegisteredWithGCM) {
		final String registrationId = clientRegisteredWithGCM.getRegistrationId();
		session.setGcmRegistrationId(registrationId);
		if (TextUtils.isEmpty(registrationId)) {
			unregisterForNotifications();
		} else {
			registerForNotifications(registrationId);
			// hand the push token to Helpshift
			com.helpshift.Core.registerDeviceToken(this, registrationId);
		}
	}

	/**
	 * Sends the stored registration and failover ids together with the new push token and the
	 * platform name from resources. The server replies with ids that overwrite both stored values,
	 * so the next call sends those. When offline it returns silently, and a ticket failure is
	 * ignored.
	 */
	private void registerForNotifications(final String gcmDeviceToken) {
		if (!isNetworkAvailable()) { return; }

		final String deviceId = session.getRegistrationId();
		final String failoverDeviceId = session.getFailoverRegistrationId();

		final RegisterPlatformNotificationClient.JsonRequest jsonRequest = new
				RegisterPlatformNotificationClient.JsonRequest(deviceId, gcmDeviceToken, getString(R
				.string.register_notification_platform), failoverDeviceId);

		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.registerPlatformNotificationClient(ticket,
						jsonRequest).enqueue(new RetrofitCallback<RegisterPlatformNotificationClient.JsonResponse>() {
							@Override
							public void success(RegisterPlatformNotificationClient.JsonResponse jsonResponse) {
								handleResponse(jsonResponse);
							}

							protected void handleResponse(RegisterPlatformNotificationClient.JsonResponse response) {
								String newDeviceId = response.registrationId;
								String newFailoverDeviceId = response.failoverRegistrationId;
								// These ids are the ones that registerDeviceIfNeeded,
								// unregisterForNotifications and logoutAllUsers read later.
								session.setRegistrationId(newDeviceId);
								session.setFailoverRegistrationId(newFailoverDeviceId);
								Logger.logError(TAG, "PlatformNotificationClient registration received.");
							}

							@Override
							public void failure(Call call, NetworkError error) {
								handleNetworkError(error, null);
								Logger.logInfo(TAG, "PlatformNotificationClient registration failed.");
							}
						});
			}

			@Override
			public void onError(Exception exception) {
			}
		});
	}

	/**
	 * Skips the request when offline, or when neither id has been stored, since then there is no
	 * registration to remove. The stored ids stay in place after a successful call.
	 */
	private void unregisterForNotifications() {

		final String deviceId = session.getRegistrationId();
		final String failoverDeviceId = session.getFailoverRegistrationId();

		if (!isNetworkAvailable() || (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(failoverDeviceId))) return;

		final UnregisterPlatformNotificationClient.JsonRequest jsonRequest = new
				UnregisterPlatformNotificationClient.JsonRequest(deviceId,
						failoverDeviceId);

		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.unregisterPlatformNotificationClient(ticket,
						jsonRequest).enqueue(new RetrofitCallback<UnregisterPlatformNotificationClient.JsonResponse>() {
							@Override
							public void success(UnregisterPlatformNotificationClient.JsonResponse jsonResponse) {
								handleResponse(jsonResponse);
							}

							protected void handleResponse(UnregisterPlatformNotificationClient.JsonResponse response) {
								Logger.logVerbose(TAG, "UnregisterPlatformNotificationClient succeeded.");
							}

							@Override
							public void failure(Call call, NetworkError error) {
								handleNetworkError(error, null);
								Logger.logInfo(TAG, "UnregisterPlatformNotificationClient failed.");
							}
						});
			}

			@Override
			public void onError(Exception exception) {
			}
		});
	}

	/**
	 * Sends one server logout per stored user, each with a silent ticket for that user (immediate
	 * true, resetOnFail false). All of them share one request body built from ids read now.
	 * Results are only logged, and nothing waits for them, so the caller can clear the session
	 * right after this returns.
	 */
	private void logoutAllUsers() {
		if (!isNetworkAvailable()) {
			return;
		}

		final String deviceId = session.getRegistrationId();
		final String globalDeviceId = session.getDeviceId();
		final String failoverDeviceId = session.getFailoverRegistrationId();
		final Logout.JsonRequest jsonRequest = new Logout.JsonRequest(deviceId, globalDeviceId, getString(R.string.register_notification_platform), failoverDeviceId);

		final List<User> users = session.getAllUsers();

		for (final User user : users) {
			acquireTicketFor(false, true, user, resourceId, new FailureHandler() {
				@Override
				public void onTicket(String ticket) {
					// globalDeviceId is sent twice: once as a separate argument and once inside
					// the body.
					apiMethods.logout(ticket, globalDeviceId, jsonRequest).enqueue(new RetrofitCallback<Logout.JsonResponse>() {
						@Override
						public void success(Logout.JsonResponse jsonResponse) {
							handleResponse(jsonResponse);
						}

						protected void handleResponse(Logout.JsonResponse response) {
							Logger.logVerbose(TAG, "Logout succeeded.");
						}

						@Override
						public void failure(Call call, NetworkError error) {
							Logger.logInfo(TAG, "Logout failed.");
							handleNetworkError(error, null);
						}
					});
				}

				@Override
				public void onError(Exception exception) {
					Logger.logInfo(TAG, "Failed to logout user from service");
				}
			});
		}
	}

	/**
	 * Maps a failed response to app-wide reactions. The checks run in order and the first match
	 * wins; ApiNotAvailable returns before any of the others. A null error, which
	 * parseNetworkError returns when no body could be converted, becomes
	 * ServiceNotRespondingError.
	 */
	public void handleNetworkError(NetworkError error, Bundle bundle) {
		String message;
		if (error != null) {
			message = error.getMessage();

			if (error.containsErrorCode("ApiNotAvailable")) {
				// Maintenance is announced with a localized string instead of the server's text,
				// and no further handling follows.
				EventBus.getDefault().post(new ErrorEvent.GenericError(getString(R.string.undergoing_maintenance)));
				return;
			}

			// License and disabled-service errors become sticky LoginError events, so a screen
			// that subscribes later still receives them. The user is logged out locally, without a
			// server logout.
			if (error.containsErrorCode("UserNotLicensed")) {
				EventBus.getDefault().postSticky(new ErrorEvent.LoginError("UserNotLicensed"));

				handleLogout(true);

			} else if (error.containsErrorCode("StaffHubDisabled")) {
				EventBus.getDefault().postSticky(new ErrorEvent.LoginError("StaffHubDisabled"));
				handleLogout(true);
			} else if (error.isDebugAssert()) {
				// Debug asserts reach the UI only when the show_debug_messages boolean resource is
				// true; otherwise they are dropped silently.
				if (getResources().getBoolean(R.bool.show_debug_messages)) {
					EventBus.getDefault().post(new ErrorEvent.GenericError(message));
				}
			} else if (error.isClientOutOfSync()) {
				Logger.logWarning(TAG, "ClientOutOfSync network error received");
				// Client-out-of-sync only wipes local data; the session and login stay in place.
				clearLocalData();

			} else if (error.containsErrorCode("UserIdMismatch") || error.containsErrorCode("InvalidTicket")) {
				// reset user id and reauth
				session.setUserId(null);
				// The stored user id is cleared first. Then, with no current user, the client logs
				// out locally. With a current user and a foreground Activity, it starts an
				// interactive sign-in with that user's account type and upn, clearing local data
				// on success. With no Activity, nothing more happens here.
				Activity activity = ShiftrApplication.getCurrentActivity();
				User user = session.getCurrentUser();
				if (user == null) {
					handleLogout(true);
				} else if (activity != null) {
					signIn(activity, user.mAccountType, user.mUpn, new LoginCallback() {
						@Override
						public void onLoginSuccess(UserResponse response) {
							Logger.logError(TAG, "Sign in successful");
							clearLocalData();
						}

						@Override
						public void onError(Exception exception) {

						}

						@Override
						public boolean onNetworkError(NetworkError networkError) {
							return false;
						}

						@Override
						public void onCancel() {

						}

						@Override
						public void onAlreadyLoggedIn() {
							// This dialog appears when the sign-in resolves to a different upn
							// from the one already logged in.
							UiHelper.showAlreadyLoggedInDialog(activity, (ServiceCallbacks) NetworkService.this);
						}
					});
				}

				ols.microsoft.com.sharedhelperutils.logging.Logger.checkConditionFalse("We should never get a user id mismatch, try resigning in " +
						"the user", error.containsErrorCode("UserIdMismatch"), 1);
			} else if (error.hasTopLevelErrorCode("Unauthorized")) {
				// Force logout when we get an Unauthorized error.
				Analytics.getInstance().logEvent("UserLoggedOutByService");
				// Logged as a service-initiated logout, which is a different analytics event from
				// the UserLoggedOutByClient event used elsewhere.
				handleLogout(true);
			} else {
				// These codes are still shown to the user below but are not sent to the logger;
				// every other error that reaches this branch is.
				if (!(error.hasTopLevelErrorCode("RepeatRequest") ||
						error.hasTopLevelErrorCode("TooManyRequests") ||
						error.containsErrorCode("ReadOnlyMode") ||
						error.containsErrorCode("InviteExpired") ||
						error.hasTopLevelErrorCode("InviteNotFound") ||
						error.containsErrorCode("InviteEmailMismatch") ||
						error.containsErrorCode("InvalidPin") ||
						error.containsErrorCode("InvalidLocale") ||
						error.containsErrorCode("InviteTenantMismatch"))) {
					ols.microsoft.com.sharedhelperutils.logging.Logger.log(error.toString(), 1);
				}

				// For BadRequest, the first detail's message takes precedence over the top-level
				// message. Example: details [{message "Name too long"}, …] shows "Name too long",
				// while an empty details list shows the top-level message. Other codes are shown
				// only when their message is non-empty.
				if (error.hasTopLevelErrorCode("BadRequest")) {
					List<ErrorResponse> details = error.getDetails();
					String errorMessage;
					if (details.isEmpty()) {
						errorMessage = message;
						EventBus.getDefault().post(new ErrorEvent.GenericError(errorMessage));
					} else {
						errorMessage = details.get(0).message;
						Logger.logVerbose(TAG, errorMessage);
						EventBus.getDefault().post(new ErrorEvent.GenericError(errorMessage));
					}
				} else if (!TextUtils.isEmpty(message)) {
					EventBus.getDefault().post(new ErrorEvent.GenericError(message));
				}
			}
		} else {
			Logger.logInfo(TAG, "Empty error response body - maybeHandleNetworkError - posting ServiceNotRespondingError");
			EventBus.getDefault().post(new ErrorEvent.ServiceNotRespondingError());
		}
	}

	/**
	 * Checks an invite code, using the ticketless endpoint when there is no current user and a
	 * ticketed one otherwise. The callback's onNetworkError returns whether it handled the error;
	 * when it returns false, the service-wide handleNetworkError runs. Offline and ticket failures
	 * report a null NetworkError, and the cast picks the argument type for that null.
	 */
	@Override
	public void getInvite(String inviteCode, final InviteErrorCallback callback) {
		if (!isNetworkAvailable()){
			callback.onNetworkError((NetworkError) null);
			return;
		}

		final RetrofitCallback<CheckInviteCode.JsonResponse> retrofitCallback =
				new RetrofitCallback<CheckInviteCode.JsonResponse>() {
					@Override
					public void success(CheckInviteCode.JsonResponse jsonResponse) {
						handleResponse(jsonResponse);
					}

					protected void handleResponse(CheckInviteCode.JsonResponse response) {
						callback.onInvite(response.invite);
					}

					@Override
					public void failure(Call call, NetworkError networkError) {
						if (!callback.onNetworkError(networkError)) {
							handleNetworkError(networkError, null);
						}
					}
				};

		if (session.getCurrentUser() == null) {
			apiMethods.checkInviteCode(inviteCode).enqueue(retrofitCallback);
		} else {
			acquireTicketForCurrentUser(false, new FailureHandler() {
				@Override
				public void onTicket(String ticket) {
					apiMethods.checkInviteCode(inviteCode, ticket).enqueue(retrofitCallback);
				}

				@Override
				public void onError(Exception error) {
					callback.onNetworkError((NetworkError) null);
				}
			});
		}
	}

	/**
	 * When offline this reports onCancel rather than an error. A successful sign-up continues into
	 * loginWithUser with the returned username and ticket. Failures reuse handleAuthError with the
	 * LoginCallback serving as its ExceptionCallback, so auth errors surface as onError or
	 * onCancel on it.
	 */
	@Override
	public void signUp2(final Activity activity, AccountType accountType, final String emailAddress, final LoginCallback callback) {
		if (!isNetworkAvailable()) {
			callback.onCancel();
			return;
		}
		O365Auth.getInstance().signUp(activity, accountType, emailAddress, new AuthSignInCallback() {
			@Override
			public void onSuccess(String username, String ticket) {
				ols.microsoft.com.sharedhelperutils.logging.Logger.checkNotNull("Username should not be null", username, 1);
				loginWithUser(username, ticket, callback);
			}

			@Override
			public void onFail(Exception exception) {
				handleAuthError(exception, callback);
			}

			@Override
			public void onCancel() {
				callback.onCancel();
			}
		});
	}

	/**
	 * Sends the language tag with a ticket and reports onSuccess. Offline, a ticket failure and
	 * errors the callback leaves unhandled follow the same onNetworkError-then-handleNetworkError
	 * pattern as getInvite.
	 */
	public void updateUserLocale(final String languageTag, final NetworkErrorCallback callback) {
		if (!isNetworkAvailable()) {
			callback.onNetworkError(null);
			return;
		}
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				UpdateUserLocale.JsonRequest payload = new UpdateUserLocale.JsonRequest(languageTag);
				apiMethods.updateUserLocale(ticket, payload).enqueue(new RetrofitCallback<UpdateUserLocale.JsonResponse>() {
					@Override
					public void success(UpdateUserLocale.JsonResponse jsonResponse) {
						handleResponse(jsonResponse);
					}

					protected void handleResponse(UpdateUserLocale.JsonResponse response) {
						callback.onSuccess();
					}

					@Override
					public void failure(Call call, NetworkError error) {
						if (!callback.onNetworkError(error)) {
							handleNetworkError(error, null);
						}
					}
				});
			}

			@Override
			public void onError(Exception exception) {
				callback.onNetworkError(null);
			}
		});
	}

	/**
	 * An interactive fetch (immediate false) for a user given by the caller. resetOnFail true has
	 * no effect without immediate, so dataCleared is left unchanged.
	 */
	@Override
	public void reauthenticate(User user, FailureHandler failureHandler) {
		acquireTicketFor(true, false, user, resourceId, failureHandler);
	}

	/**
	 * For an unknown upn, runs a full interactive sign-in through the auth library and then
	 * loginWithUser. For a known upn, the stored user is expected to be the current one (this is
	 * checked and logged but not enforced), and a silent ticket for the current user is used
	 * instead. When offline it reports onCancel.
	 */
	@Override
	public void signIn(final Activity activity, AccountType type, final String upn, final LoginCallback callback) {
		if (!isNetworkAvailable()) {
			callback.onCancel();
			return;
		}
		User user = session.getUserByUpn(upn);
		if (user == null) {
			O365Auth.getInstance().signIn(activity, type, upn, new AuthSignInCallback() {
				@Override
				public void onSuccess(String username, String ticket) {
					loginWithUser(username, ticket, callback);
				}

				@Override
				public void onFail(Exception exception) {
					handleAuthError(exception, callback);
				}

				@Override
				public void onCancel() {
					callback.onCancel();
				}
			});
		} else {
			ols.microsoft.com.sharedhelperutils.logging.Logger.checkCondition("Existing user should match current user", user.equals(session
					.getCurrentUser()), 1);
			acquireTicketForCurrentUser(true, new FailureHandler() {
				@Override
				public void onTicket(String ticket) {
					loginWithUser(user.mUpn, ticket, callback);
				}

				@Override
				public void onError(Exception exception) {
					callback.onError(exception);
				}
			});
		}
	}

	/**
	 * Guards against switching accounts, then makes sure the user's service url is known before
	 * the login call. Example: while logged in as a@x, signing in as b@x leads to
	 * onAlreadyLoggedIn with no request sent; signing in again as a@x with a stored service url
	 * goes straight to loginUser. When offline it reports a null exception.
	 */
	private void loginWithUser(String username, final String ticket, final LoginCallback callback) {
		if (!isNetworkAvailable()) {
			if (callback != null) {
				callback.onError((Exception) null);
			}
			return;
		}

		// If the user is already logged in and the new username isn't the same as the current
		// username, then we have an issue
		if (session.isLoggedIn()) {
			// Relies on isLoggedIn implying that getCurrentUser is non-null.
			String existingUpn = session.getCurrentUser().mUpn;
			if (!TextUtils.equals(existingUpn, username)) {
				Logger.logVerbose(TAG, "User is already logged in as " + existingUpn +
						" but trying to log in as " + username);
				callback.onAlreadyLoggedIn();
				return;
			}
		}

		// check if we already have the user and its service url
		User user = session.getUserByUpn(username);
		if (user == null || TextUtils.isEmpty(user.getServiceUrl())) {
			// locateUser goes to whatever base url is current, because the region is not known
			// yet. Its answer supplies the regional url that later calls use.
			apiMethods.locateUser(ticket).enqueue(new RetrofitCallback<LocateUser.JsonResponse>() {
				@Override
				public void success(LocateUser.JsonResponse jsonResponse) {
					handleResponse(jsonResponse);
				}

				protected void handleResponse(LocateUser.JsonResponse locationResponse) {
					User user = session.createUserFromLocation(locationResponse);
					// Without a region url the login cannot proceed, so the user is logged out
					// locally and the callback gets no call.
					if (TextUtils.isEmpty(locationResponse.region.serviceUrl)) {
						ols.microsoft.com.sharedhelperutils.logging.Logger.log("We failed to get a valid region service url from service", 1);
						handleLogout(true);
					} else {
						updateBaseUrl(locationResponse.region.serviceUrl);
						loginUser(user, ticket, callback);
					}
				}

				@Override
				public void failure(Call call, NetworkError error) {
					if (!callback.onNetworkError(error)) {
						handleNetworkError(error, null);
					}
				}
			});
		} else {
			loginUser(user, ticket, callback);
		}
	}

	@Override
	public void refreshUserRegion() {
		final User user = session.getCurrentUser();
		if (user != null && TextUtils.isEmpty(user.getServiceUrl())) {
			acquireTicketForCurrentUser(true, new FailureHandler() {
				@Override
				public void onTicket(final String ticket) {
					apiMethods.locateUser(ticket).enqueue(new RetrofitCallback<LocateUser.JsonResponse>() {
						@Override
						public void success(LocateUser.JsonResponse jsonResponse) {
							handleResponse(jsonResponse);
						}

						protected void handleResponse(LocateUser.JsonResponse locationResponse) {
							User locatedUser = session.createUserFromLocation(locationResponse);
							// A located user switches the base url and restarts
							// RegistrationIntentService. If no user is found, every stored user is
							// logged out on the server, but the local session is not cleared here.
							if (locatedUser != null) {
								updateBaseUrl(locatedUser.getServiceUrl());
								// Resume gcm registration
								Context context = NetworkService.this;
								Intent intent = new Intent(context, RegistrationIntentService.class);
								startService(intent);
							} else {
								ols.microsoft.com.sharedhelperutils.logging.Logger.log("User not found for LocateUser.JsonResponse. Logging user out: " +
										locationResponse, 1);
								logoutAllUsers();
							}
						}

						@Override
						public void failure(Call call, NetworkError error) {
							handleNetworkError(error, null);
						}
					});

					apiMethods.login(ticket, new Login.JsonRequest(getString(R.string.login_device_type)))
							.enqueue(new RetrofitCallback<Login.JsonResponse>() {
								@Override
								public void success(Login.JsonResponse jsonResponse) {
									handleResponse(jsonResponse);
								}

								protected void handleResponse(Login.JsonResponse response) {
									// The refreshed user replaces the stored one, and no callback
									// reports it.
									session.saveUser(response.loggedInUser);
								}

								@Override
								public void failure(Call call, NetworkError error) {
								}
							});
				}

				@Override
				public void onError(Exception exception) {

				}
			});
		}
	}

	/**
	 * Points the client at the user's region, makes the user current and clears old login state
	 * before logging in. On success the user is saved, and the blob access token with its renew
	 * time is stored before onLoginSuccess runs, so those values are in the session when the
	 * callback reads it.
	 */
	private void loginUser(User user, String ticket, final LoginCallback callback) {
		ols.microsoft.com.sharedhelperutils.logging.Logger.checkNotNull("There must be a region service url to login", user
				.getServiceUrl(), 1);
		session.setRegionId(user.getRegionId());
		updateBaseUrl(user.getServiceUrl());

		Login.JsonRequest jsonRequest = new Login.JsonRequest(getString(R.string.login_device_type));
		session.setCurrentUpn(user.mUpn);
		session.clearLoginState();
		apiMethods.login(ticket, jsonRequest).enqueue(new RetrofitCallback<Login.JsonResponse>() {
			@Override
			public void success(Login.JsonResponse jsonResponse) {
				handleResponse(jsonResponse);
			}

			protected void handleResponse(Login.JsonResponse loginResponse) {
				saveUser(loginResponse.loggedInUser);
				session.setAccessToken(loginResponse.blobToken.token, loginResponse.blobToken.renewTime);
				callback.onLoginSuccess(loginResponse.loggedInUser);
			}

			@Override
			public void failure(Call call, NetworkError error) {
				if (!callback.onNetworkError(error)) {
					handleNetworkError(error, null);
				}
			}
		});
	}

	/**
	 * An empty upn list logs the client out with handleLogout(false), which tries a server logout,
	 * and records the state. When offline, onFailure is called if a callback was given.
	 */
	@Override
	public void getInvites(final InvitesCallback callback) {
		if (!isNetworkAvailable()) {
			if (callback != null) {
				callback.onFailure();
			}
			return;
		}
		List<String> upns = session.getUpns();
		if (upns.isEmpty()) {
			Analytics.getInstance().logEvent("UserLoggedOutByClient");
			handleLogout(false);
			ols.microsoft.com.sharedhelperutils.logging.Logger.log("You should not be here if there are no users", 1);
		} else {
			for (final String upn : upns) {
				// Each iteration makes its upn current just before acquireTicketForCurrentUser
				// reads the current user, so one ticket and one GetAllInvites request go out per
				// upn, and onInvites can fire once for each. After the loop, the last upn stays
				// current.
				session.setCurrentUpn(upn);
				final RetrofitCallback<GetAllInvites.JsonResponse> retrofitCallback =
						new RetrofitCallback<GetAllInvites.JsonResponse>() {
							@Override
							public void success(GetAllInvites.JsonResponse jsonResponse) {
								handleResponse(jsonResponse);
							}

							protected void handleResponse(GetAllInvites.JsonResponse response) {
								callback.onInvites(response.invites);
							}

							@Override
							public void failure(Call call, NetworkError error) {
								if (callback != null) {
									callback.onFailure();
								}
								handleNetworkError(error, null);
							}
						};

				acquireTicketForCurrentUser(false, new FailureHandler() {
					@Override
					public void onTicket(String ticket) {
						apiMethods.getAllInvites(ticket).enqueue(retrofitCallback);
					}

					@Override
					public void onError(Exception exception) {
						if (callback != null) {
							callback.onFailure();
						}
					}
				});
			}
		}
	}

	/**
	 * The number is trimmed once and used both in the request and, on success, as the stored phone
	 * number; the callback receives the remaining attempts from the response. Logged-in users send
	 * a ticket with the request, and others use the ticketless overload.
	 */
	@Override
	public void requestPhoneCode(String phoneNumber, final boolean retry, final IntErrorCallback callback) {
		if (!isNetworkAvailable()) {
			callback.onNetworkError(null);
			return;
		}
		final String trimmedPhoneNo = phoneNumber.trim();
		final RetrofitCallback<CreatePhonePin.JsonResponse> retrofitCallback =
				new RetrofitCallback<CreatePhonePin.JsonResponse>() {
					@Override
					public void success(CreatePhonePin.JsonResponse jsonResponse) {
						handleResponse(jsonResponse);
					}

					protected void handleResponse(CreatePhonePin.JsonResponse response) {
						session.setPhoneNumber(trimmedPhoneNo);
						callback.onSuccess(response.remainingAttempts);
					}

					@Override
					public void failure(Call call, NetworkError error) {
						if (!callback.onNetworkError(error)) {
							handleNetworkError(error, null);
						}
					}
				};

		if (session.isLoggedIn()) {
			acquireTicketForCurrentUser(false, new FailureHandler() {
				@Override
				public void onTicket(String ticket) {
					apiMethods.createPhonePin(ticket, new CreatePhonePin.JsonRequest(
							trimmedPhoneNo,
							retry,
							getString(R.string.login_device_type))
					).enqueue(retrofitCallback);
				}

				@Override
				public void onError(Exception exception) {
					callback.onNetworkError(null);
				}
			});
		} else {
			apiMethods.createPhonePin(new CreatePhonePin.JsonRequest(trimmedPhoneNo,
					retry,
					getString(R.string.login_device_type))
			)
					.enqueue(retrofitCallback);
		}
	}

	/**
	 * When logged in, the pin is verified for the current user, and the returned user is saved
	 * before being passed on. When not logged in, the ticketless check returns the places where
	 * this phone is known, which the callback below sorts out.
	 */
	@Override
	public void verifyPin(final int pin, final UserInvitesCallback callback) {
		if (!isNetworkAvailable()) {
			callback.onNetworkError((NetworkError) null);
			return;
		}

		if (session.isLoggedIn()) {
			acquireTicketForCurrentUser(false, new FailureHandler() {
				@Override
				public void onTicket(String ticket) {
					apiMethods.verifyUserPhonePinCode(ticket,
							new VerifyUserPhonePinCode.JsonRequest(pin)).enqueue(
							new RetrofitCallback<VerifyUserPhonePinCode.JsonResponse>() {

								@Override
								public void success(VerifyUserPhonePinCode.JsonResponse jsonResponse) {
									handleResponse(jsonResponse);
								}

								protected void handleResponse(VerifyUserPhonePinCode.JsonResponse response) {
									session.saveUser(response.user);
									callback.onUser(response.user);
								}

								@Override
								public void failure(Call call, NetworkError error) {
									if (!callback.onNetworkError(error)) {
										handleNetworkError(error, null);
									}
								}
							});
				}

				@Override
				public void onError(Exception exception) {
					callback.onNetworkError((NetworkError) null);
				}
			});
		} else {
			final RetrofitCallback<VerifyPhonePinCode.JsonResponse> retrofitCallback =
					new RetrofitCallback<VerifyPhonePinCode.JsonResponse>() {
						@Override
						public void success(VerifyPhonePinCode.JsonResponse jsonResponse) {
							handleResponse(jsonResponse);
						}

						protected void handleResponse(final VerifyPhonePinCode.JsonResponse response) {
							if (response == null) {
								ols.microsoft.com.sharedhelperutils.logging.Logger.log("Unexpected null VerifyPhonePinCode.JsonResponse", 1);
								callback.onNetworkError((NetworkError) null);
							} else if (response.userLocations != null && response.userLocations.size() > 0) {
								final UserLocationResponse userLocation = response.userLocations.get(0);
								session.saveUserLocation(userLocation);
								callback.onUserLocations(Collections.singletonList(
										userLocation), new ArrayList<InviteResponse>());
							} else {
								InviteLocationResponse inviteLocation = (response != null && response
										.inviteLocations != null && !response.inviteLocations
										.isEmpty()) ? response.inviteLocations.get(0) : null;
								// With no user locations, the first invite location moves the
								// client to that invite's region and fetches the invite there
								// without a ticket. With neither kind of location, the callback
								// gets an empty invite list along with whatever userLocations the
								// response held.
								if (inviteLocation != null) {
									session.setRegionId(inviteLocation.region.id);
									updateBaseUrl(inviteLocation.region.serviceUrl);
									// This apiMethods is the one updateBaseUrl just rebuilt, so
									// the check goes to the invite's region.
									apiMethods.checkInviteCode(inviteLocation.inviteCode)
											.enqueue(new RetrofitCallback<CheckInviteCode.JsonResponse>() {
												@Override
												public void success(CheckInviteCode.JsonResponse jsonResponse) {
													handleResponse(jsonResponse);
												}

												protected void handleResponse(CheckInviteCode.JsonResponse inviteResponse) {
													ArrayList<InviteResponse> invites = new ArrayList<>();
													invites.add(inviteResponse.invite);
													// userLocations is null or empty on this path; only
													// the fetched invite carries data.
													callback.onUserLocations(
															response.userLocations,
															invites);
												}

												@Override
												public void failure(Call call, NetworkError error) {
													if (!callback.onNetworkError(error)) {
														handleNetworkError(error, null);
													}
												}
											});
								} else {
									callback.onUserLocations(
											response.userLocations,
											new ArrayList<InviteResponse>());
								}
							}
						}

						@Override
						public void failure(Call call, NetworkError error) {
							if (!callback.onNetworkError(error)) {
								handleNetworkError(error, null);
							}
						}
					};

			apiMethods.verifyPhonePinCode(new VerifyPhonePinCode.JsonRequest(pin))
					.enqueue(retrofitCallback);
		}
	}

	/**
	 * Creates an account without a ticket, using an invite code. If someone is already logged in,
	 * no request is sent and the callback is not called; only a log line records it.
	 */
	@Override
	public void createAccount(String firstName, String lastName, String email, String password, String inviteCode, final UserTeamCallback callback) {
		if (!isNetworkAvailable()) {
			callback.onNetworkError(null);
			return;
		}
		if (session.isLoggedIn()) {
			ols.microsoft.com.sharedhelperutils.logging.Logger.log("Should not create an account if someone is already logged in", 1);
		} else {
			apiMethods.createAccount(new CreateAccount.JsonRequest(firstName, lastName, email, password, inviteCode))
					.enqueue(new RetrofitCallback<CreateAccount.JsonResponse>() {
						@Override
						public void success(CreateAccount.JsonResponse jsonResponse) {
							handleResponse(jsonResponse);
						}

						protected void handleResponse(CreateAccount.JsonResponse response) {
							callback.onAccountCreated(response.user, response.team);
						}

						@Override
						public void failure(Call call, NetworkError error) {
							if (!callback.onNetworkError(error)) {
								handleNetworkError(error, null);
							}
						}
					});
		}
	}

	/**
	 * When offline, returns without calling the callback. Otherwise the request goes out with a
	 * ticket, server results go straight to the caller's RetrofitCallbackWithTicketFailure, and a
	 * failed ticket goes to its onTicketFail. Most of the protected request methods below follow
	 * this shape.
	 */
	protected void acceptInviteCode(final String tenantId, final String teamId, String inviteCode, final RetrofitCallbackWithTicketFailure<AcceptInviteCode.JsonResponse> callback) {
		if (!isNetworkAvailable()){ return; }
		final AcceptInviteCode.JsonRequest jsonRequest = new AcceptInviteCode.JsonRequest(inviteCode);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.acceptInviteCode(tenantId, teamId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The request body is built before the ticket fetch, so the path and profile flag are fixed at
	 * call time.
	 */
	protected void uploadPicture(final String picturePath, final boolean isProfilePicture, final RetrofitCallbackWithTicketFailure<UploadPicture.JsonResponse> callback) {
		final UploadPicture.JsonRequest jsonRequest = new UploadPicture.JsonRequest(picturePath, isProfilePicture);

		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.uploadPicture(ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * When offline, returns without calling back. With no current user, the client logs out (with
	 * a server logout attempt) instead of calling back. Otherwise, each returned team id is
	 * recorded in the session under the user's account id before the response is passed on.
	 * Failures go to the caller without handleNetworkError.
	 */
	protected void getAllTeams(final RetrofitCallbackWithTicketFailure<GetAllTeams.JsonResponse> callback) {
		if (!isNetworkAvailable()) {
			return;
		}
		final User user = session.getCurrentUser();
		if (user == null) {
			Analytics.getInstance().logEvent("UserLoggedOutByClient");
			handleLogout(false);
			ols.microsoft.com.sharedhelperutils.logging.Logger.log("You should not be here if there are no users", 1);
		} else {
			final RetrofitCallback<GetAllTeams.JsonResponse> retrofitCallback = new RetrofitCallback<GetAllTeams.JsonResponse>() {
				@Override
				public void success(GetAllTeams.JsonResponse jsonResponse) {
					handleResponse(jsonResponse);
				}

				protected void handleResponse(GetAllTeams.JsonResponse response) {
					for (TeamResponse teamResponse : response.teams) {
						session.addTeam(teamResponse.id, user.getAccountId());
					}
					callback.success(response);
				}

				@Override
				public void failure(Call call, NetworkError error) {
					callback.failure(call, error);
				}
			};

			acquireTicketForCurrentUser(false, new FailureHandler() {
				@Override
				public void onTicket(String ticket) {
					apiMethods.getAllTeams(ticket).enqueue(retrofitCallback);
				}

				@Override
				public void onError(Exception exception) {
					callback.onTicketFail(exception);
				}
			});
		}
	}

	/**
	 * Uses a ticket that may prompt (immediate false). The response and any errors are left
	 * entirely to the caller's callback.
	 */
	protected void getWorkPreferences(final String tenantId, final String teamId, final RetrofitCallbackWithTicketFailure<GetWorkPreferences.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getWorkPreferences(tenantId, teamId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The caller chooses immediate, so a background refresh can stay silent; with immediate true,
	 * a failed fetch also sets dataCleared. Both dates go out as ISO UTC strings from DateHelper,
	 * and the include flags are forwarded unchanged.
	 */
	protected void getAllDataInDateRange(final String tenantId, boolean immediate, final String teamId, final Date startDate, final Date endDate, final boolean includeDeletedItems, final boolean includeDraftItems, final boolean includeShifts, final boolean includeNotes, final boolean includeSchedules, final RetrofitCallbackWithTicketFailure<GetAllDataInDateRange.JsonResponse> callback) {
		acquireTicketForCurrentUser(immediate, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getAllDataInDateRange(tenantId, teamId, DateHelper.formatIsoUtc(startDate), DateHelper.formatIsoUtc(endDate), includeDeletedItems, includeDraftItems, includeShifts, includeNotes, includeSchedules, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Uses the same date formatting as getAllDataInDateRange, with the two boolean query flags
	 * fixed to false.
	 */
	protected void getShifts(final String tenantId, boolean immediate, final String teamId, final Date startDate, final Date endDate, final RetrofitCallbackWithTicketFailure<GetShifts.JsonResponse> callback) {
		acquireTicketForCurrentUser(immediate, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getShifts(tenantId, teamId, DateHelper.formatIsoUtc(startDate), DateHelper.formatIsoUtc(endDate), false, false, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Fetches a single shift by id; unlike most methods here, the caller chooses immediate.
	 */
	protected void getShift(final String tenantId, boolean immediate, final String teamId, final String shiftId, final RetrofitCallbackWithTicketFailure<GetShift.JsonResponse> callback) {
		acquireTicketForCurrentUser(immediate, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getShift(tenantId, teamId, shiftId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * A ticketed read for one team that may prompt; everything else is up to the callback.
	 */
	protected void getTeamInfo(final String tenantId, final String teamId, final RetrofitCallbackWithTicketFailure<GetTeamInfo.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getTeamInfo(tenantId, teamId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * maxItems and nextPage are forwarded unchanged as paging arguments, in that order.
	 */
	protected void getShiftRequests(final String tenantId, final String teamId, final int maxItems, final String nextPage, final RetrofitCallbackWithTicketFailure<GetShiftRequests.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getShiftRequests(tenantId, teamId, maxItems, nextPage, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	protected void getShiftRequest(final String tenantId, final String teamId, final String requestId, final RetrofitCallbackWithTicketFailure<GetShiftRequest.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getShiftRequest(tenantId, teamId, requestId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The caller builds the body, and it is sent unchanged after the ticket arrives.
	 */
	protected void updateWorkPreferences(final String tenantId, final String teamId, final UpdateWorkPreferences.JsonRequest body, final RetrofitCallbackWithTicketFailure<UpdateWorkPreferences.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.updateWorkPreferences(tenantId, teamId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * A ticketed read for one member of the team.
	 */
	protected void getMember(final String tenantId, final String teamId, final String memberId, final RetrofitCallbackWithTicketFailure<GetMember.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getMember(tenantId, teamId, memberId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Lists the team's files; downloadFile below fetches a single one.
	 */
	protected void getFiles(final String tenantId, final String teamId, final RetrofitCallbackWithTicketFailure<GetFiles.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getFiles(tenantId, teamId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The callback receives the raw ResponseBody, not a parsed model. In this API method the
	 * ticket comes first in the argument order.
	 */
	protected void downloadFile(final String tenantId, final String teamId, final String fileId, final String format, final RetrofitCallbackWithTicketFailure<ResponseBody> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.downloadFile(ticket, tenantId, teamId, fileId, format).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Tenant-level settings; unlike the team methods, no team id is involved.
	 */
	protected void getPublicTenantSettings(final String tenantId, final RetrofitCallbackWithTicketFailure<GetPublicTenantSettings.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getPublicTenantSettings(tenantId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The body carries member and shift ids for both sides, sent as given, together with the
	 * message.
	 */
	protected void createSwapHandoffShift(final String tenantId, final String teamId, final String senderMemberId, final String receiverMemberId, final String senderShiftId, final String receiverShiftId, final String message, final RetrofitCallbackWithTicketFailure<CreateSwapHandoffShift.JsonResponse> callback) {
		final CreateSwapHandoffShift.JsonRequest body = new CreateSwapHandoffShift.JsonRequest(senderMemberId, receiverMemberId, senderShiftId, receiverShiftId, message);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.createSwapHandoffShift(tenantId, teamId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Deletes a request by id with a prompt-capable ticket.
	 */
	protected void deleteRequest(final String tenantId, final String teamId, final String requestId, final RetrofitCallbackWithTicketFailure<DeleteRequest.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.deleteRequest(tenantId, teamId, requestId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The eTag travels in the body alongside the message. This method and the three below share
	 * that shape and differ only in endpoint: receiver or manager, accept or decline.
	 */
	protected void acceptSwapHandoffAsReceiver(final String tenantId, final String teamId, final String requestId, final String message, final String eTag, final RetrofitCallbackWithTicketFailure<SwapHandoffReceiverAccept.JsonResponse> callback) {
		final SwapHandoffReceiverAccept.JsonRequest body = new SwapHandoffReceiverAccept.JsonRequest(message, eTag);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.swapHandoffReceiverAccept(tenantId, teamId, requestId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	protected void declineSwapHandoffAsReceiver(final String tenantId, final String teamId, final String requestId, final String message, final String eTag, final RetrofitCallbackWithTicketFailure<SwapHandoffReceiverDecline.JsonResponse> callback) {
		final SwapHandoffReceiverDecline.JsonRequest body = new SwapHandoffReceiverDecline.JsonRequest(message, eTag);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.swapHandoffReceiverDecline(tenantId, teamId, requestId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	protected void acceptSwapHandoffAsManager(final String tenantId, final String teamId, final String requestId, final String message, final String eTag, final RetrofitCallbackWithTicketFailure<SwapHandoffManagerAccept.JsonResponse> callback) {
		final SwapHandoffManagerAccept.JsonRequest body = new SwapHandoffManagerAccept.JsonRequest(message, eTag);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.swapHandoffManagerAccept(tenantId, teamId, requestId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	protected void declineSwapHandoffAsManager(final String tenantId, final String teamId, final String requestId, final String message, final String eTag, final RetrofitCallbackWithTicketFailure<SwapHandoffManagerDecline.JsonResponse> callback) {
		final SwapHandoffManagerDecline.JsonRequest body = new SwapHandoffManagerDecline.JsonRequest(message, eTag);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.swapHandoffManagerDecline(tenantId, teamId, requestId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Reports either onSuccess or onNetworkError(null). The server's NetworkError is dropped and
	 * handleNetworkError is not called, so a failure triggers no global reaction.
	 */
	@Override
	public void deleteDeviceSyncQueue(final NetworkErrorCallback callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.deleteDevice(ticket)
						.enqueue(new RetrofitCallback<DeleteDevice.JsonResponse>() {
							@Override
							public void success(DeleteDevice.JsonResponse jsonResponse) {
								handleResponse(jsonResponse);
							}

							protected void handleResponse(DeleteDevice.JsonResponse response) {
								callback.onSuccess();
							}

							@Override
							public void failure(Call call, NetworkError error) {
								callback.onNetworkError(null);
							}
						});
			}

			@Override
			public void onError(Exception exception) {
				callback.onNetworkError(null);
			}
		});
	}

	/**
	 * Reports results the same way as deleteDeviceSyncQueue, and sends an empty ping request body.
	 */
	@Override
	public void sendPingTest(final NetworkErrorCallback callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				PushNotificationPing.JsonRequest jsonRequest = new PushNotificationPing.JsonRequest();
				apiMethods.pushNotificationPing(ticket, jsonRequest)
						.enqueue(new RetrofitCallback<PushNotificationPing.JsonResponse>() {
							@Override
							public void success(PushNotificationPing.JsonResponse jsonResponse) {
								handleResponse(jsonResponse);
							}

							protected void handleResponse(PushNotificationPing.JsonResponse response) {
								callback.onSuccess();
							}

							@Override
							public void failure(Call call, NetworkError error) {
								callback.onNetworkError(null);
							}
						});
			}

			@Override
			public void onError(Exception exception) {
				callback.onNetworkError(null);
			}
		});
	}

	/**
	 * Returns true without checking when the application disables the check. Otherwise, a missing
	 * or disconnected active network returns false and posts a NoNetworkError event, so a caller
	 * that returns silently on false has already surfaced the problem.
	 */
	@Override
	public boolean isNetworkAvailable() {
		boolean isNetworkAvailable = true;
		if (ShiftrApplication.isNetworkCheckEnabled()) {
			if (connectivityManager == null) {
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
			if (!isNetworkAvailable) {
				EventBus.getDefault().post(new ErrorEvent.NoNetworkError(getBaseContext().getString(R.string.network_connectivity_error)));
			}
			return isNetworkAvailable;
		} else {
			Logger.logVerbose(TAG, "NOT CHECKING CONNECTIVITY");
			return true;
		}
	}

	/**
	 * Uses a silent ticket (immediate true), so this never prompts, and a failed fetch sets
	 * dataCleared. The fifth query argument is fixed to false.
	 */
	protected void getConversations(final String tenantId, final String teamId, final int numResults, final String cursor, final RetrofitCallbackWithTicketFailure<GetConversations.JsonResponse> callback) {
		acquireTicketForCurrentUser(true, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getConversations(tenantId, teamId, numResults, cursor, false, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Also silent. The final local copy of the id is what the anonymous handler reads.
	 */
	protected void getConversation(final String tenantId, String conversationId, final RetrofitCallbackWithTicketFailure<GetConversation.JsonResponse> callback) {
		final String localConversationId = conversationId;
		acquireTicketForCurrentUser(true, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getConversation(tenantId, localConversationId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The conversation type comes from the invitee count: 2 or more gives "Group", while 1 or 0
	 * gives "Private". The first message, with its images, is part of the create body, and the
	 * title is sent empty.
	 */
	protected void createConversation(final String tenantId, List<InviteeRequest> invitees, String text, List<Uri> imageUris, final RetrofitCallbackWithTicketFailure<CreateConversation.JsonResponse> callback) {
		CreateMessage.JsonRequest messageRequest = new CreateMessage.JsonRequest(text, imageUris, this);
		String type = invitees.size() > 1 ? "Group" : "Private";
		final CreateConversation.JsonRequest jsonRequest = new CreateConversation.JsonRequest(type, "", invitees, messageRequest);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.createConversation(tenantId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The API takes numResults before nextPage, the reverse of this method's parameter order.
	 */
	protected void getMessages(final String tenantId, String conversationId, String nextPage, int numResults, final RetrofitCallbackWithTicketFailure<GetMessages.JsonResponse> callback) {
		final String localConversationId = conversationId;
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getMessages(tenantId, localConversationId, numResults, nextPage, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The caller builds the message request, and it is sent unchanged.
	 */
	protected void createMessage(final String tenantId, String conversationId, final CreateMessage.JsonRequest jsonRequest, final RetrofitCallbackWithTicketFailure<CreateMessage.JsonResponse> callback) {
		final String localConversationId = conversationId;
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.createMessage(tenantId, localConversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The invitee list is wrapped into the request body before the ticket fetch.
	 */
	protected void addConversationParticipants(final String tenantId, String conversationId, List<InviteeRequest> invitees, final RetrofitCallbackWithTicketFailure<AddParticipants.JsonResponse> callback) {
		final String localConversationId = conversationId;
		final AddParticipants.JsonRequest jsonRequest = new AddParticipants.JsonRequest(invitees);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.addConversationParticipants(tenantId, localConversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Leaving sends an empty request body.
	 */
	protected void leaveConversation(final String tenantId, String conversationId, final RetrofitCallbackWithTicketFailure<LeaveConversation.JsonResponse> callback) {
		final String localConversationId = conversationId;
		final LeaveConversation.JsonRequest jsonRequest = new LeaveConversation.JsonRequest();
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.leaveConversation(tenantId, localConversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The title is sent as given.
	 */
	protected void setConversationTitle(final String tenantId, String conversationId, String title, final RetrofitCallbackWithTicketFailure<SetConversationTitle.JsonResponse> callback) {
		final String localConversationId = conversationId;
		final SetConversationTitle.JsonRequest jsonRequest = new SetConversationTitle.JsonRequest(title);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.setConversationTitle(tenantId, localConversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * upToDate is the read cutoff sent with the request.
	 */
	protected void setConversationRead(final String tenantId, String conversationId, Date upToDate, final RetrofitCallbackWithTicketFailure<SetConversationRead.JsonResponse> callback) {
		final String localConversationId = conversationId;
		final SetConversationRead.JsonRequest jsonRequest = new SetConversationRead.JsonRequest(upToDate);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.setConversationRead(tenantId, localConversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The options are boxed Booleans and a Date, passed to the request as given, including null.
	 */
	protected void setConversationOptions(final String tenantId, String conversationId, Boolean isMuted, Boolean isDeleted, Date lastReadTimestamp, final RetrofitCallbackWithTicketFailure<SetConversationOptions.JsonResponse> callback) {
		final String localConversationId = conversationId;
		final SetConversationOptions.JsonRequest jsonRequest = new SetConversationOptions.JsonRequest(isMuted, isDeleted, lastReadTimestamp);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.setConversationOptions(tenantId, localConversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The team-scoped counterpart of getConversations; it is also silent but has no extra false
	 * flag.
	 */
	protected void getTeamConversations(final String tenantId, final String teamId, final int numResults, final String cursor, final RetrofitCallbackWithTicketFailure<GetConversations.JsonResponse> callback) {
		acquireTicketForCurrentUser(true, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getTeamConversations(tenantId, teamId, numResults, cursor, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Silent like the other conversation reads.
	 */
	protected void getTeamConversation(final String tenantId, final String teamId, final String conversationId, final RetrofitCallbackWithTicketFailure<GetConversation.JsonResponse> callback) {
		acquireTicketForCurrentUser(true, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getTeamConversation(tenantId, teamId, conversationId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Uses the same Group/Private rule and empty title as createConversation, on the team
	 * endpoint.
	 */
	protected void createTeamConversation(final String tenantId, final String teamId, List<InviteeRequest> invitees, String text, List<Uri> imageUris, final RetrofitCallbackWithTicketFailure<CreateConversation.JsonResponse> callback) {
		CreateMessage.JsonRequest messageRequest = new CreateMessage.JsonRequest(text, imageUris, this);
		String type = invitees.size() > 1 ? "Group" : "Private";
		final CreateConversation.JsonRequest jsonRequest = new CreateConversation.JsonRequest(type, "", invitees, messageRequest);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.createTeamConversation(tenantId, teamId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * As in getMessages, numResults is passed before nextPage.
	 */
	protected void getTeamMessages(final String tenantId, final String teamId, final String conversationId, String nextPage, int numResults, final RetrofitCallbackWithTicketFailure<GetMessages.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getTeamMessages(tenantId, teamId, conversationId, numResults, nextPage, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The caller-built message goes to the team conversation unchanged.
	 */
	protected void createTeamMessage(final String tenantId, final String teamId, final String conversationId, final CreateMessage.JsonRequest jsonRequest, final RetrofitCallbackWithTicketFailure<CreateMessage.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.createTeamMessage(tenantId, teamId, conversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Wraps the invitees the same way as addConversationParticipants.
	 */
	protected void addTeamConversationParticipants(final String tenantId, final String teamId, final String conversationId, List<InviteeRequest> invitees, final RetrofitCallbackWithTicketFailure<AddParticipants.JsonResponse> callback) {
		final AddParticipants.JsonRequest jsonRequest = new AddParticipants.JsonRequest(invitees);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.addTeamConversationParticipants(tenantId, teamId, conversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Sends an empty body, as leaveConversation does.
	 */
	protected void leaveTeamConversation(final String tenantId, final String teamId, final String conversationId, final RetrofitCallbackWithTicketFailure<LeaveConversation.JsonResponse> callback) {
		final LeaveConversation.JsonRequest jsonRequest = new LeaveConversation.JsonRequest();
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.leaveTeamConversation(tenantId, teamId, conversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The title is sent as given on the team endpoint.
	 */
	protected void setTeamConversationTitle(final String tenantId, final String teamId, final String conversationId, String title, final RetrofitCallbackWithTicketFailure<SetConversationTitle.JsonResponse> callback) {
		final SetConversationTitle.JsonRequest jsonRequest = new SetConversationTitle.JsonRequest(title);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.setTeamConversationTitle(tenantId, teamId, conversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * upToDate is the read cutoff for the team conversation.
	 */
	protected void setTeamConversationRead(final String tenantId, final String teamId, final String conversationId, Date upToDate, final RetrofitCallbackWithTicketFailure<SetConversationRead.JsonResponse> callback) {
		final SetConversationRead.JsonRequest jsonRequest = new SetConversationRead.JsonRequest(upToDate);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.setTeamConversationRead(tenantId, teamId, conversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The boxed options are passed through as given, including null.
	 */
	protected void setTeamConversationOptions(final String tenantId, final String teamId, final String conversationId, Boolean isMuted, Boolean isDeleted, Date lastReadTimestamp, final RetrofitCallbackWithTicketFailure<SetConversationOptions.JsonResponse> callback) {
		final SetConversationOptions.JsonRequest jsonRequest = new SetConversationOptions.JsonRequest(isMuted, isDeleted, lastReadTimestamp);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.setTeamConversationOptions(tenantId, teamId, conversationId, ticket, jsonRequest).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * The request type is fixed to "TimeOff", and the body is built at call time.
	 */
	protected void createTimeOffRequest(final String tenantId, final String teamId, final String notes, final Date startTimestamp, final Date endTimestamp, final String timeOffReasonId, final RetrofitCallbackWithTicketFailure<CreateTimeOffRequest.JsonResponse> callback) {
		final CreateTimeOffRequest.JsonRequest body = new CreateTimeOffRequest.JsonRequest(notes, "TimeOff", startTimestamp, endTimestamp, timeOffReasonId);
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.createTimeOffRequest(tenantId, teamId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * One method covers both outcomes: isApproved chooses approve or decline, and the body is
	 * built only once the ticket arrives.
	 */
	protected void completeTimeOffRequest(final String tenantId, final String teamId, final String requestId, final String message, final String eTag, final boolean isApproved, final RetrofitCallbackWithTicketFailure<TimeOffManagerRequestComplete.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				TimeOffManagerRequestComplete.JsonRequest body = new TimeOffManagerRequestComplete.JsonRequest(message, eTag, isApproved);
				apiMethods.timeOffManagerRequestComplete(tenantId, teamId, requestId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * upToCreatedDate is the cutoff sent with the request.
	 */
	protected void setShiftRequestRead(final String tenantId, final String teamId, final String requestId, final Date upToCreatedDate, final RetrofitCallbackWithTicketFailure<SetShiftRequestRead.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				SetShiftRequestRead.JsonRequest body = new SetShiftRequestRead.JsonRequest(upToCreatedDate);
				apiMethods.setShiftRequestRead(tenantId, teamId, requestId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Fetches a blob token for the tenant. Unlike loginUser, this call does not store it; the
	 * caller receives the response.
	 */
	protected void getBlobToken(final String tenantId, final RetrofitCallbackWithTicketFailure<GetBlobToken.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getBlobToken(tenantId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * offset and numResults page the search, and the ticket comes second in this API's argument
	 * list.
	 */
	protected void searchUsers(final String tenantId, final String query, final int numResults, final int offset, final RetrofitCallbackWithTicketFailure<SearchUsers.JsonResponse> callback) {
		acquireTicketForCurrentUser(false, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.searchUsers(tenantId, ticket, query, numResults, offset).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Uses a silent ticket, so it does not prompt, and a failed fetch sets dataCleared.
	 */
	protected void getUser(final String tenantId, final String userId, final RetrofitCallbackWithTicketFailure<GetUser.JsonResponse> callback) {
		acquireTicketForCurrentUser(true, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				apiMethods.getUser(tenantId, userId, ticket).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Silent as well. The id list is read when the ticket arrives, so changes made to it before
	 * then are included in the request.
	 */
	protected void getUsers(final String tenantId, final List<String> userIds, final RetrofitCallbackWithTicketFailure<GetUsers.JsonResponse> callback) {
		acquireTicketForCurrentUser(true, new FailureHandler() {
			@Override
			public void onTicket(String ticket) {
				GetUsers.JsonRequest body = new GetUsers.JsonRequest(userIds);
				apiMethods.getUsers(tenantId, ticket, body).enqueue(callback);
			}

			@Override
			public void onError(Exception exception) {
				callback.onTicketFail(exception);
			}
		});
	}

	/**
	 * Protected and called from loginUser, so an override changes what a login does with the
	 * returned user.
	 */
	protected void saveUser(UserResponse jsonResponse) {
		session.saveUser(jsonResponse);
	}

	/**
	 * Static, so callback code can convert an error body without a service reference. Returns null
	 * when the body is null, when onCreate has not set the converter yet, or when conversion
	 * throws; handleNetworkError turns such a null into ServiceNotRespondingError.
	 */
	public static NetworkError parseNetworkError(ResponseBody body) {
		NetworkError error = null;
		if (body != null && errorConverter != null) {
			try {
				error = errorConverter.convert(body);
			} catch (Exception e) {
				e.printStackTrace();
				ols.microsoft.com.sharedhelperutils.logging.Logger.log("Failed to convert response into NetworkError: " + e.getMessage(), 1);
			}
		} else {
			ols.microsoft.com.sharedhelperutils.logging.Logger.log("Failure to convert to response body", 1);
		}

		return error;
	}
}
