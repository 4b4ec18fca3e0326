package ols.microsoft.com.shiftr.network;

import okhttp3.ResponseBody;

import ols.microsoft.com.shiftr.network.commands.AcceptInviteCode;
import ols.microsoft.com.shiftr.network.commands.AddParticipants;
import ols.microsoft.com.shiftr.network.commands.BulkCreateShifts;
import ols.microsoft.com.shiftr.network.commands.BulkUpdateMembers;
import ols.microsoft.com.shiftr.network.commands.CheckInviteCode;
import ols.microsoft.com.shiftr.network.commands.CreateAccount;
import ols.microsoft.com.shiftr.network.commands.CreateConversation;
import ols.microsoft.com.shiftr.network.commands.CreateMessage;
import ols.microsoft.com.shiftr.network.commands.CreatePhonePin;
import ols.microsoft.com.shiftr.network.commands.CreateSwapHandoffShift;
import ols.microsoft.com.shiftr.network.commands.CreateTeam;
import ols.microsoft.com.shiftr.network.commands.CreateTimeOffRequest;
import ols.microsoft.com.shiftr.network.commands.DeleteDevice;
import ols.microsoft.com.shiftr.network.commands.DeleteRequest;
import ols.microsoft.com.shiftr.network.commands.DeleteTeam;
import ols.microsoft.com.shiftr.network.commands.GetAllDataInDateRange;
import ols.microsoft.com.shiftr.network.commands.GetAllInvites;
import ols.microsoft.com.shiftr.network.commands.GetAllNotes;
import ols.microsoft.com.shiftr.network.commands.GetAllTags;
import ols.microsoft.com.shiftr.network.commands.GetAllTeams;
import ols.microsoft.com.shiftr.network.commands.GetBasicAuthTicket;
import ols.microsoft.com.shiftr.network.commands.GetBlobToken;
import ols.microsoft.com.shiftr.network.commands.GetConversation;
import ols.microsoft.com.shiftr.network.commands.GetConversations;
import ols.microsoft.com.shiftr.network.commands.GetFiles;
import ols.microsoft.com.shiftr.network.commands.GetMember;
import ols.microsoft.com.shiftr.network.commands.GetMembers;
import ols.microsoft.com.shiftr.network.commands.GetMessages;
import ols.microsoft.com.shiftr.network.commands.GetNote;
import ols.microsoft.com.shiftr.network.commands.GetPublicTenantSettings;
import ols.microsoft.com.shiftr.network.commands.GetSchedules;
import ols.microsoft.com.shiftr.network.commands.GetShift;
import ols.microsoft.com.shiftr.network.commands.GetShiftRequest;
import ols.microsoft.com.shiftr.network.commands.GetShiftRequests;
import ols.microsoft.com.shiftr.network.commands.GetShifts;
import ols.microsoft.com.shiftr.network.commands.GetTeamInfo;
import ols.microsoft.com.shiftr.network.commands.GetUser;
import ols.microsoft.com.shiftr.network.commands.GetUsers;
import ols.microsoft.com.shiftr.network.commands.GetWorkPreferences;
import ols.microsoft.com.shiftr.network.commands.LeaveConversation;
import ols.microsoft.com.shiftr.network.commands.LocateInvite;
import ols.microsoft.com.shiftr.network.commands.LocateUser;
import ols.microsoft.com.shiftr.network.commands.Login;
import ols.microsoft.com.shiftr.network.commands.Logout;
import ols.microsoft.com.shiftr.network.commands.PushNotificationPing;
import ols.microsoft.com.shiftr.network.commands.RegisterPlatformNotificationClient;
import ols.microsoft.com.shiftr.network.commands.SearchGal;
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

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * {@link INetworkApiMethods} is an interface to support Retrofit's
 * annotation processor. It will generate implementations for all
 * of our webservice calls that conform to this API. Each method returns a
 * {@link retrofit2.Call} that can be enqueued or executed synchronously.
 */

public interface INetworkApiMethods {

  /**
   * Used to accept an invite code and join a team.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/invites/accept")
  Call<AcceptInviteCode.JsonResponse> acceptInviteCode(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization, @Body AcceptInviteCode.JsonRequest body);

  /**
   * Add a list of participants to an ongoing conversation
   */
  @POST("/api/tenants/{tenantId}/conversations/{conversationId}/addParticipants")
  Call<AddParticipants.JsonResponse> addConversationParticipants(@Path("tenantId") String tenantId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body AddParticipants.JsonRequest body);

  /**
   * Add a list of participants to an ongoing conversation
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/conversations/{conversationId}/addParticipants")
  Call<AddParticipants.JsonResponse> addTeamConversationParticipants(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body AddParticipants.JsonRequest body);

  /**
   * Allows the top-level creation of an array of shifts, all at once.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shifts/bulk")
  Call<BulkCreateShifts.JsonResponse> bulkCreateShifts(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization, @Body BulkCreateShifts.JsonRequest body);

  /**
   * Allows for the bulk update of team member info
   */
  @PUT("api/tenants/{tenantId}/teams/{teamId}/members/bulk")
  Call<BulkUpdateMembers.JsonResponse> bulkUpdateMembers(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization, @Body BulkUpdateMembers.JsonRequest body);

  /**
   * Checks to see if an invite code is valid.
   */
  @GET("api/invites/checkCode/{inviteCode}")
  Call<CheckInviteCode.JsonResponse> checkInviteCode(@Path("inviteCode") String inviteCode);

  /**
   * Checks to see if an invite code is valid.
   */
  @GET("api/invites/checkCode/{inviteCode}")
  Call<CheckInviteCode.JsonResponse> checkInviteCode(@Path("inviteCode") String inviteCode, @Header("Authorization") String authorization);

  /**
   * This method is to create an account for the user.
   */
  @POST("api/account/CreateAccount")
  Call<CreateAccount.JsonResponse> createAccount(@Body CreateAccount.JsonRequest body);

  /**
   * This method is to create a conversation with the user.
   */
  @POST("/api/tenants/{tenantId}/conversations")
  Call<CreateConversation.JsonResponse> createConversation(@Path("tenantId") String tenantId, @Header("Authorization") String authorization, @Body CreateConversation.JsonRequest body);

  /**
   * This method is to create a message with the user.
   */
  @POST("/api/tenants/{tenantId}/conversations/{conversationId}/messages")
  Call<CreateMessage.JsonResponse> createMessage(@Path("tenantId") String tenantId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body CreateMessage.JsonRequest body);

  /**
   * This Request is to create a Pin Code for the user, with authorization.
   */
  @POST("api/account/CreatePhonePinCode")
  Call<CreatePhonePin.JsonResponse> createPhonePin(@Header("Authorization") String authorization, @Body CreatePhonePin.JsonRequest body);

  /**
   * This Request is to create a Pin Code for the user.
   */
  @POST("api/account/CreatePhonePinCode")
  Call<CreatePhonePin.JsonResponse> createPhonePin(@Body CreatePhonePin.JsonRequest body);

  /**
   * This call initiates a swap handoff request for the user.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/createSwapHandoffShift")
  Call<CreateSwapHandoffShift.JsonResponse> createSwapHandoffShift(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization, @Body CreateSwapHandoffShift.JsonRequest body);

  /**
   * This Request is used to create a team.
   */
  @POST("api/teams")
  Call<CreateTeam.JsonResponse> createTeam(@Header("Authorization") String authorization, @Body CreateTeam.JsonRequest body);

  /**
   * This method is to create a conversation with the user.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/conversations")
  Call<CreateConversation.JsonResponse> createTeamConversation(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization, @Body CreateConversation.JsonRequest body);

  /**
   * This method is to create a message with the user.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/conversations/{conversationId}/messages")
  Call<CreateMessage.JsonResponse> createTeamMessage(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body CreateMessage.JsonRequest body);

  /**
   * This call initiates a time off request for the user.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/createTimeOffRequest")
  Call<CreateTimeOffRequest.JsonResponse> createTimeOffRequest(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization, @Body CreateTimeOffRequest.JsonRequest body);

  /**
   * This method allows you to unregister a user's device.
   */
  @DELETE("api/account/DeleteDevice")
  Call<DeleteDevice.JsonResponse> deleteDevice(@Header("Authorization") String authorization);

  /**
   * This does the actual REST request for deleting a shift request.
   */
  @DELETE("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/{shiftRequestId}/deleteRequest")
  Call<DeleteRequest.JsonResponse> deleteRequest(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("shiftRequestId") String shiftRequestId, @Header("Authorization") String authorization);

  /**
   * Deletes a single team
   */
  @HTTP(method = "DELETE", path = "api/tenants/{tenantId}/teams/{teamId}", hasBody = true)
  Call<DeleteTeam.JsonResponse> deleteTeam(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization, @Body DeleteTeam.JsonRequest body);

  /**
   * does the actual REST request to download a file of the team.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/files/{itemId}/download")
  @Streaming
  //This allows me to download a large file, rather than loading it into memory.
  Call<ResponseBody> downloadFile(@Header("Authorization") String authorization, @Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("itemId") String itemId, @Query("format") String format);

  /**
   * Gets all data of a team in the given date range
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/bulk/getDataInDateRange")
  Call<GetAllDataInDateRange.JsonResponse> getAllDataInDateRange(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Query("startTime") String startTime, @Query("endTime") String endTime, @Query("includeDeletedItems") boolean includeDeletedItems, @Query("includeDraftItems") boolean includeDraftItems, @Query("includeShifts") boolean includeShifts, @Query("includeNotes") boolean includeNotes, @Query("includeSchedules") boolean includeSchedules, @Header("Authorization") String authorization);

  /**
   * Gets all pending invites for the logged in user.
   */
  @GET("api/invites")
  Call<GetAllInvites.JsonResponse> getAllInvites(@Header("Authorization") String authorization);

  /**
   * gets all the notes in a given team
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/notes")
  Call<GetAllNotes.JsonResponse> getAllNotes(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Query("startTime") String startTime, @Query("endTime") String endTime, @Header("Authorization") String authorization);

  /**
   * Allows for getting all tags for a team.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/tags")
  Call<GetAllTags.JsonResponse> getAllTags(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization);

  /**
   * Allows for getting all teams
   */
  @GET("api/teams")
  Call<GetAllTeams.JsonResponse> getAllTeams(@Header("Authorization") String authorization);

  /**
   * This Request is used to get a basic auth ticket for the given user name and password.
   */
  @GET("api/test/getBasicAuthTicket")
  Call<GetBasicAuthTicket.JsonResponse> getBasicAuthTicket(@Query("userName") String userName, @Query("password") String password);

  /**
   * Fetches a blob token for the tenant. The path has no leading slash, so Retrofit resolves it
   * against the base URL's own path, while the "/api/..." paths elsewhere in this interface
   * resolve against the host root. The two forms only reach the same endpoint when the base URL
   * has no path of its own, so keep this form if the base URL might change. The tenantId is
   * percent-encoded into the path, and a null tenantId makes Retrofit throw an
   * IllegalArgumentException when the request is built. A null authorization is different:
   * Retrofit leaves the header out and the request is still sent unauthenticated. The returned
   * Call does nothing until execute() or enqueue() is called, and it can run only once, so a retry
   * needs clone().
   */
  @GET("api/tenants/{tenantId}/content/blobtoken")
  Call<GetBlobToken.JsonResponse> getBlobToken(@Path("tenantId") String tenantId, @Header("Authorization") String authorization);

  /**
   * Gets a conversation by conversationId for a user
   */
  @GET("/api/tenants/{tenantId}/conversations/{conversationId}")
  Call<GetConversation.JsonResponse> getConversation(@Path("tenantId") String tenantId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization);

  /**
   * Gets a page of conversations for the tenant.
   */
  @GET("api/tenants/{tenantId}/conversations")
  Call<GetConversations.JsonResponse> getConversations(@Path("tenantId") String tenantId, @Query("teamId") String teamId, @Query("count") int count, @Query("cursor") String cursor, @Query("getOnlyTeamConversations") boolean getOnlyTeamConversations, @Header("Authorization") String authorization);

  @GET("api/tenants/{tenantId}/teams/{teamId}/files/root")
  Call<GetFiles.JsonResponse> getFiles(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization);

  /**
   * Gets the member information for the given member.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/members/{memberId}")
  Call<GetMember.JsonResponse> getMember(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("memberId") String memberId, @Header("Authorization") String authorization);

  /**
   * Gets all members of team.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/members")
  Call<GetMembers.JsonResponse> getMembers(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization);

  /**
   * Gets all messages for a given conversation.
   */
  @GET("/api/tenants/{tenantId}/conversations/{conversationId}/messages")
  Call<GetMessages.JsonResponse> getMessages(@Path("tenantId") String tenantId, @Path("conversationId") String conversationId, @Query("count") int count, @Query("cursor") String cursor, @Header("Authorization") String authorization);

  /**
   * Gets a note in a given team
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/notes/{noteId}")
  Call<GetNote.JsonResponse> getNote(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("noteId") String noteId, @Header("Authorization") String authorization);

  /**
   * Gets all of the public tenant settings for a given tenant.
   */
  @GET("api/tenants/{tenantId}/publicTenantSettings")
  Call<GetPublicTenantSettings.JsonResponse> getPublicTenantSettings(@Path("tenantId") String tenantId, @Header("Authorization") String authorization);

  /**
   * Gets all schedules in the team
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/schedules")
  Call<GetSchedules.JsonResponse> getSchedules(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization);

  /**
   * Gets the shift with the given shift id.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/shifts/{shiftId}")
  Call<GetShift.JsonResponse> getShift(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("shiftId") String shiftId, @Header("Authorization") String authorization);

  /**
   * Gets shift request
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/{shiftRequestId}")
  Call<GetShiftRequest.JsonResponse> getShiftRequest(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("shiftRequestId") String shiftRequestId, @Header("Authorization") String authorization);

  /**
   * Gets a page of shift requests for the team
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/shiftRequests")
  Call<GetShiftRequests.JsonResponse> getShiftRequests(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Query("count") int count, @Query("cursor") String cursor, @Header("Authorization") String authorization);

  /**
   * Gets a list of all shifts for a team and given range.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/shifts")
  Call<GetShifts.JsonResponse> getShifts(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Query("startTime") String startTime, @Query("endTime") String endTime, @Query("includeDeletedShifts") boolean includeDeletedShifts, @Query("includeDraftShifts") boolean includeDraftShifts, @Header("Authorization") String authorization);

  /**
   * Gets a conversation by conversationId for a user
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/conversations/{conversationId}")
  Call<GetConversation.JsonResponse> getTeamConversation(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization);

  /**
   * Gets a page of conversations for the team.
   */
  @GET("/api/tenants/{tenantId}/teams/{teamId}/conversations")
  Call<GetConversations.JsonResponse> getTeamConversations(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Query("count") int count, @Query("cursor") String cursor, @Header("Authorization") String authorization);

  /**
   * Gets all data for a single team.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}")
  Call<GetTeamInfo.JsonResponse> getTeamInfo(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization);

  /**
   * Gets all messages for a given conversation.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/conversations/{conversationId}/messages")
  Call<GetMessages.JsonResponse> getTeamMessages(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("conversationId") String conversationId, @Query("count") int count, @Query("cursor") String cursor, @Header("Authorization") String authorization);

  /**
   * Gets user data for the given user
   */
  @GET("api/tenants/{tenantId}/users/{userId}")
  Call<GetUser.JsonResponse> getUser(@Path("tenantId") String tenantId, @Path("userId") String userId, @Header("Authorization") String authorization);

  /**
   * Gets the users for the ids in the request body.
   */
  @POST("api/tenants/{tenantId}/users/fetch")
  Call<GetUsers.JsonResponse> getUsers(@Path("tenantId") String tenantId, @Header("Authorization") String authorization, @Body GetUsers.JsonRequest body);

  /**
   * Gets the work preferences for the logged in user.
   */
  @GET("api/tenants/{tenantId}/teams/{teamId}/workpreferences")
  Call<GetWorkPreferences.JsonResponse> getWorkPreferences(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization);

  /**
   * Used to leave a conversation with the user.
   */
  @POST("/api/tenants/{tenantId}/conversations/{conversationId}/leaveConversation")
  Call<LeaveConversation.JsonResponse> leaveConversation(@Path("tenantId") String tenantId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body LeaveConversation.JsonRequest body);

  /**
   * Used to leave a conversation with the user.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/conversations/{conversationId}/leaveConversation")
  Call<LeaveConversation.JsonResponse> leaveTeamConversation(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body LeaveConversation.JsonRequest body);

  /**
   * Locates the invite for an invite code.
   */
  @GET("api/invites/locate/{inviteCode}")
  Call<LocateInvite.JsonResponse> locateInvite(@Path("inviteCode") String inviteCode);

  /**
   * Locates a users tenant
   */
  @GET("api/account/locate")
  Call<LocateUser.JsonResponse> locateUser(@Header("Authorization") String authorization);

  /**
   * Logs the user in with both an Authorization header and a JSON body. Unlike logout, it sends no
   * X-MS-SHFT-DEV device header, so nothing device-specific goes in a header here. A null body
   * makes Retrofit throw when the request is built rather than send an empty POST. A null
   * authorization silently drops the header. The path sits under api/account with no leading
   * slash, like the other account calls, so all of them move together if the base URL's path
   * changes. Keep the parameter order as declared, because callers bind to it positionally and the
   * two String-free types would not catch a swap of header and body.
   */
  @POST("api/account/login")
  Call<Login.JsonResponse> login(@Header("Authorization") String authorization, @Body Login.JsonRequest body);

  /**
   * Logs the user out on the given device
   */
  @POST("api/account/logout")
  Call<Logout.JsonResponse> logout(@Header("Authorization") String authorization, @Header("X-MS-SHFT-DEV") String deviceId, @Body Logout.JsonRequest body);

  /**
   * This Request is used to send a push notification ping
   */
  @POST("api/account/PushNotificationPing")
  Call<PushNotificationPing.JsonResponse> pushNotificationPing(@Header("Authorization") String authorization, @Body PushNotificationPing.JsonRequest body);

  /**
   * This Request is used to Register a user and device with the proper Notification service.
   */
  @POST("api/account/registerPlatformNotificationClient")
  Call<RegisterPlatformNotificationClient.JsonResponse> registerPlatformNotificationClient(@Header("Authorization") String authorization, @Body RegisterPlatformNotificationClient.JsonRequest body);

  /**
   * This Request is used to search the corp GAL for a list of people.
   */
  @GET("api/tenants/{tenantId}/users/searchGal")
  Call<SearchGal.JsonResponse> searchGal(@Path("tenantId") String tenantId, @Header("Authorization") String authorization, @Query("firstNameStartsWith") String firstNameStartsWith, @Query("lastNameStartsWith") String lastNameStartsWith, @Query("primaryEmailStartsWith") String primaryEmailStartsWith, @Query("shouldBadgeUsers") boolean shouldBadgeUsers, @Query("onlyGetBadgedUsers") boolean onlyGetBadgedUsers, @Query("operatorType") String operatorType);

  /**
   * Searches for a user in tenant based on filter parameters
   */
  @GET("api/tenants/{tenantId}/users/searchUsers")
  Call<SearchUsers.JsonResponse> searchUsers(@Path("tenantId") String tenantId, @Header("Authorization") String authorization, @Query("searchText") String searchText, @Query("top") int top, @Query("skip") int skip);

  /**
   * Set conversation options for a given conversation
   */
  @PATCH("/api/tenants/{tenantId}/conversations/{conversationId}/setConversationOptions")
  Call<SetConversationOptions.JsonResponse> setConversationOptions(@Path("tenantId") String tenantId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body SetConversationOptions.JsonRequest body);

  /**
   * This method is to set the read status for a given conversation that the user is in.
   */
  @POST("/api/tenants/{tenantId}/conversations/{conversationId}/setConversationRead")
  Call<SetConversationRead.JsonResponse> setConversationRead(@Path("tenantId") String tenantId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body SetConversationRead.JsonRequest body);

  /**
   * Set conversation title.
   */
  @POST("/api/tenants/{tenantId}/conversations/{conversationId}/setConversationTitle")
  Call<SetConversationTitle.JsonResponse> setConversationTitle(@Path("tenantId") String tenantId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body SetConversationTitle.JsonRequest body);

  /**
   * This call sets a read status on a shift request.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/{shiftRequestId}/SetShiftRequestRead")
  Call<SetShiftRequestRead.JsonResponse> setShiftRequestRead(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("shiftRequestId") String shiftRequestId, @Header("Authorization") String authorization, @Body SetShiftRequestRead.JsonRequest body);

  /**
   * Set conversation options for a given conversation
   */
  @PATCH("api/tenants/{tenantId}/teams/{teamId}/conversations/{conversationId}/setConversationOptions")
  Call<SetConversationOptions.JsonResponse> setTeamConversationOptions(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body SetConversationOptions.JsonRequest body);

  /**
   * This method is to set the read status for a given conversation that the user is in.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/conversations/{conversationId}/setConversationRead")
  Call<SetConversationRead.JsonResponse> setTeamConversationRead(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body SetConversationRead.JsonRequest body);

  /**
   * Set conversation title.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/conversations/{conversationId}/setConversationTitle")
  Call<SetConversationTitle.JsonResponse> setTeamConversationTitle(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("conversationId") String conversationId, @Header("Authorization") String authorization, @Body SetConversationTitle.JsonRequest body);

  /**
   * This is when a manager wants to accept a swap handoff request.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/{requestId}/swapHandoffManagerAccept")
  Call<SwapHandoffManagerAccept.JsonResponse> swapHandoffManagerAccept(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("requestId") String requestId, @Header("Authorization") String authorization, @Body SwapHandoffManagerAccept.JsonRequest body);

  /**
   * This call declines a swap handoff request for the manager.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/{requestId}/swapHandoffManagerDecline")
  Call<SwapHandoffManagerDecline.JsonResponse> swapHandoffManagerDecline(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("requestId") String requestId, @Header("Authorization") String authorization, @Body SwapHandoffManagerDecline.JsonRequest body);

  /**
   * This is when a receiver accepts a swap handoff request.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/{requestId}/swapHandoffReceiverAccept")
  Call<SwapHandoffReceiverAccept.JsonResponse> swapHandoffReceiverAccept(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("requestId") String requestId, @Header("Authorization") String authorization, @Body SwapHandoffReceiverAccept.JsonRequest body);

  /**
   * This call declines a swap handoff request for the receiver.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/{requestId}/swapHandoffReceiverDecline")
  Call<SwapHandoffReceiverDecline.JsonResponse> swapHandoffReceiverDecline(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("requestId") String requestId, @Header("Authorization") String authorization, @Body SwapHandoffReceiverDecline.JsonRequest body);

  /**
   * Gets a sync of all data, starting from the given sync key.
   */
  @GET("api/sync/all")
  Call<Sync.JsonResponse> sync(@Query("key") String key, @Query("resetSyncQueue") boolean resetSyncQueue, @Header("Authorization") String authorization);

  /**
   * This method completes a time off request.
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/shiftRequests/{shiftRequestId}/timeOffManagerRequestComplete")
  Call<TimeOffManagerRequestComplete.JsonResponse> timeOffManagerRequestComplete(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Path("shiftRequestId") String shiftRequestId, @Header("Authorization") String authorization, @Body TimeOffManagerRequestComplete.JsonRequest body);

  /**
   * This Request is used to Unregister a user and device with the proper Notification service.
   */
  @POST("api/account/unregisterPlatformNotificationClient")
  Call<UnregisterPlatformNotificationClient.JsonResponse> unregisterPlatformNotificationClient(@Header("Authorization") String authorization, @Body UnregisterPlatformNotificationClient.JsonRequest body);

  /**
   * Allows for the changing of the users locale
   */
  @POST("api/account/updateUserLocale")
  Call<UpdateUserLocale.JsonResponse> updateUserLocale(@Header("Authorization") String authorization, @Body UpdateUserLocale.JsonRequest body);

  /**
   * Updates the work preferences for the logged in user
   */
  @POST("api/tenants/{tenantId}/teams/{teamId}/workpreferences")
  Call<UpdateWorkPreferences.JsonResponse> updateWorkPreferences(@Path("tenantId") String tenantId, @Path("teamId") String teamId, @Header("Authorization") String authorization, @Body UpdateWorkPreferences.JsonRequest body);

  /**
   * This method is to upload a picture.
   */
  @POST("api/content/uploadPicture")
  Call<UploadPicture.JsonResponse> uploadPicture(@Header("Authorization") String authorization, @Body UploadPicture.JsonRequest body);

  /**
   * This Request is to verify a phone Pin Code, with authorization.
   */
  @POST("api/account/VerifyPhonePinCode")
  Call<VerifyPhonePinCode.JsonResponse> verifyPhonePinCode(@Header("Authorization") String authorization, @Body VerifyPhonePinCode.JsonRequest body);

  /**
   * This Request is to verify a phone Pin Code.
   */
  @POST("api/account/VerifyPhonePinCode")
  Call<VerifyPhonePinCode.JsonResponse> verifyPhonePinCode(@Body VerifyPhonePinCode.JsonRequest body);

  /**
   * This Request is to verify the user's phone Pin Code.
   */
  @POST("api/account/VerifyUserPhonePinCode")
  Call<VerifyUserPhonePinCode.JsonResponse> verifyUserPhonePinCode(@Header("Authorization") String authorization, @Body VerifyUserPhonePinCode.JsonRequest body);
}
