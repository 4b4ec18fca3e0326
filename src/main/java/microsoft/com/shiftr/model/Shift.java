/*
 * Holds one shift row loaded through greenDAO and adds the display, sorting and splitting logic
 * that shift lists need. Related member, team, time-off reason, breaks and tags are loaded lazily
 * through the attached DaoSession, so setDaoSession must be called before any relation getter,
 * header build or comparator that reads names. setHeaderForType stores a header string that
 * getListHeader later hands to the list. The static comparators rank shifts by primary tag name,
 * start time and member name. splitByDay and clone turn one multi-day shift into per-day copies,
 * and fromResponse builds entities from network responses.
 */
package microsoft.com.shiftr.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.listing.ISearchableListItem;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class Shift implements ISearchableListItem {

    /**
     * Key that the cached member was loaded for; getMember reloads whenever memberId is not the
     * same String reference.
     */
    private transient String member__resolvedKey;

    private transient String team__resolvedKey;

    private transient String timeOffReason__resolvedKey;

    /**
     * Set by setDaoSession and shared with clones; every lazy relation getter reads through it.
     */
    private transient DaoSession daoSession;

    private transient ShiftDao shiftDao;

    private Member member;

    /**
     * Text built by setHeaderForType and returned by getListHeader.
     */
    private String header;
    /**
     * When true, day and week headers include the member's first name, which needs the member to
     * be loadable.
     */
    private transient boolean namedHeader;
    /**
     * Only read by isCustomized.
     */
    private boolean scheduled = false;

    private String id;
    private String tenantId;
    private String shiftType;
    private String title;
    private Date startTime;
    private Date endTime;
    private String notes;
    private String shiftTheme;
    private String eTag;
    private String shiftState;
    private String memberId;
    private String teamId;
    private String timeOffReasonId;

    private Team team;
    private TimeOffReason timeOffReason;

    private List<ShiftBreak> breaks;

    private List<Tag> tags;

    /**
     * Query built once with a placeholder shift id; getTagLinks binds the real id on each call.
     */
    private Query<TagToShift> tagLinks;

    public Shift() {
    }

    public void updateHeader(Context context, String currentMemberId, boolean namedHeader) {
        // Type 3 is the "your shifts / team shifts" day header that compares memberId with
        // currentMemberId.
        updateHeaderFor(context, 3, currentMemberId, namedHeader);
    }

    public void updateHeaderType(Context context, int headerType, boolean namedHeader) {
        updateHeaderFor(context, headerType, null, namedHeader);
    }

    private void updateHeaderFor(Context context, int headerType, String currentMemberId, boolean namedHeader) {
        // Must be set before setHeaderForType, which reads it for header types 1 and 2.
        this.namedHeader = namedHeader;
        setHeaderForType(context, headerType, currentMemberId);
    }

    public Shift(String id, String tenantId, String shiftType, String title, Date startTime, Date endTime, String notes, String shiftTheme, String eTag, String shiftState, String memberId, String teamId, String timeOffReasonId) {
        this.id = id;
        this.tenantId = tenantId;
        this.shiftType = shiftType;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.notes = notes;
        this.shiftTheme = shiftTheme;
        this.eTag = eTag;
        this.shiftState = shiftState;
        this.memberId = memberId;
        this.teamId = teamId;
        this.timeOffReasonId = timeOffReasonId;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears shiftDao, leaving the entity detached.
        shiftDao = daoSession != null ? daoSession.getShiftDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getShiftType() {
        return shiftType;
    }

    public void setShiftType(String shiftType) {
        this.shiftType = shiftType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getShiftTheme() {
        return shiftTheme;
    }

    public void setShiftTheme(String shiftTheme) {
        this.shiftTheme = shiftTheme;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getShiftState() {
        return shiftState;
    }

    public void setShiftState(String shiftState) {
        this.shiftState = shiftState;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTimeOffReasonId() {
        return timeOffReasonId;
    }

    public void setTimeOffReasonId(String timeOffReasonId) {
        this.timeOffReasonId = timeOffReasonId;
    }

    public Member getMember() {
        String __key = this.memberId;
        // Loads on first access or when memberId has been replaced since the last load; otherwise
        // the cached member is returned without a query.
        if (member__resolvedKey == null || member__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberDao targetDao = daoSession.getMemberDao();
            Member memberNew = targetDao.load(__key);
            synchronized (this) {
                member = memberNew;
                member__resolvedKey = __key;
            }
        }
        return member;
    }


    public Team getTeam() {
        String __key = this.teamId;
        if (team__resolvedKey == null || team__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TeamDao targetDao = daoSession.getTeamDao();
            Team teamNew = targetDao.load(__key);
            synchronized (this) {
                team = teamNew;
                team__resolvedKey = __key;
            }
        }
        return team;
    }

    public TimeOffReason getTimeOffReason() {
        String __key = this.timeOffReasonId;
        if (timeOffReason__resolvedKey == null || timeOffReason__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeOffReasonDao targetDao = daoSession.getTimeOffReasonDao();
            TimeOffReason timeOffReasonNew = targetDao.load(__key);
            synchronized (this) {
                timeOffReason = timeOffReasonNew;
                timeOffReason__resolvedKey = __key;
            }
        }
        return timeOffReason;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     */
    public List<ShiftBreak> getBreaks() {
        // Cached until clearBreaks; the second null check under the lock keeps the first list
        // stored if two threads load at once.
        if (breaks == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ShiftBreakDao targetDao = daoSession.getShiftBreakDao();
            List<ShiftBreak> breaksNew = targetDao.findByShiftId(id);
            synchronized (this) {
                if (breaks == null) {
                    breaks = breaksNew;
                }
            }
        }
        return breaks;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void clearBreaks() {
        breaks = null;
    }

    public String getPrimaryTagName() {
        List<Tag> tags = getNonEmptyTags();

        // Returns "" when the shift has no tag with a non-empty name.
        return !tags.isEmpty() ? tags.get(0).getName() : "";
    }

    public String getTagNameOrDefault(String defaultValue) {
        String tagName = getPrimaryTagName();
        return TextUtils.isEmpty(tagName) ? defaultValue : tagName;
    }

    /**
     * Built from the TagToShift links and cached once every linked tag is stored. Unlike breaks
     * there is no reset, so later link changes are not seen by this instance. Tags come with the
     * team info, which may be stored after the shifts: until then a tag not stored yet is left out
     * and the list is read again on the next call.
     */
    public List<Tag> getTags() {
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }

            List<TagToShift> tagLinks = getTagLinks();
            synchronized (this) {
                if (tags == null) {
                    List<Tag> stored = new ArrayList<>();
                    for (TagToShift link : tagLinks)
                        if (link.getTag() != null)
                            stored.add(link.getTag());
                    // A linked tag is not stored yet, so the partial list is returned without
                    // caching and the next call reads the links again.
                    if (stored.size() < tagLinks.size()) {
                        return stored;
                    }
                    tags = stored;
                }
            }
        }

        return tags;
    }

    @Override
    public String getListHeader(Context context) {
        return header;
    }

    @Override
    public boolean matchesSearchCondition(final Object condition) {
        // Stays false for a null condition or a non-Date condition, so such a filter matches
        // nothing.
        boolean isInFilter = false;
        if (condition != null) {
            if (!(condition instanceof Date)) {
                Logger.log("Search condition for Shift should be Date", 1);
            } else {
                final Calendar searchCalendar = Calendar.getInstance();
                final Calendar shiftCalendar = Calendar.getInstance();

                final Date searchDate = (Date) condition;
                searchCalendar.setTime(searchDate);
                shiftCalendar.setTime(startTime);

                // Matches when the shift's start falls on the same calendar day as the search
                // date, whatever the times of day.
                isInFilter = DateHelper.isSameCalendarDay(searchCalendar, shiftCalendar);
            }
        }

        return isInFilter;
    }

    @Override
    public String getUniqueId() {
        return getId();
    }

    public void setHeaderForType(Context context, int headerType, String currentMemberId) {
        // A dead context leaves the header unchanged.
        if (DateHelper.isContextAlive(context)) {
            switch (headerType) {
                // Headers per type: 0 empty, 1 weekday date, 2 week range, 3 your/team shifts for
                // the day, 4 primary tag name, 5 month name.
                case 0:
                    header = "";
                    break;
                case 1: {
                    String rangedDate = DateHelper.formatWeekdayDate(context, startTime);
                    if (namedHeader) {
                        // getMember throws a DaoException here if the entity is detached.
                        rangedDate = context.getString(R.string.shift_list_named_header_day_range, getMember().getFirstName(), rangedDate);
                    }
                    setHeader(rangedDate);
                    break;
                }
                case 2: {
                    String dayHeader = DateHelper.formatWeekRange(context, startTime);
                    if (namedHeader) {
                        dayHeader = context.getString(R.string.shift_list_named_header_week_range, getMember().getFirstName(), dayHeader);
                    }
                    setHeader(dayHeader);
                    break;
                }
                case 3: {
                    String rangedDate = DateHelper.formatWeekdayDate(context, startTime);
                    // Shifts whose memberId equals currentMemberId get the "your shifts" header;
                    // all others get the team header.
                    if (TextUtils.equals(getMemberId(), currentMemberId)) {
                        setHeader(context.getString(R.string.calendar_shift_list_your_shifts, rangedDate));
                    } else {
                        setHeader(context.getString(R.string.calendar_shift_list_team_shifts, rangedDate));
                    }
                    break;
                }
                case 4: {
                    // Falls back to the default tag name string when the shift has no named tag.
                    setHeader(getTagNameOrDefault(context.getString(R.string.shift_detail_default_tag_name)));
                    break;
                }
                case 5: {
                    setHeader(DateHelper.formatMonthName(startTime));
                    break;
                }
                default:
                    // An unknown type logs and leaves the previous header in place.
                    Logger.log("Invalid type passed in", 1);
            }
        }
    }

    public void setHeader(String headerText) {
        this.header = headerText;
    }

    public boolean isActive() {
        return TextUtils.equals(getShiftState(), "Active");
    }

    public boolean isDeleted() {
        return TextUtils.equals(getShiftState(), "Deleted");
    }

    /**
     * Returns paid minutes for Working shifts and 0 for every other type; e.g. 09:00 to 17:00 is
     * 480 minutes, and one unpaid 30-minute break gives 450.
     */
    public int getWorkedMinutes() {
        int result = 0;
        if (TextUtils.equals(getShiftType(), "Working")) {
            long shiftDuration = getEndTime().getTime() - getStartTime().getTime();
            // Integer division drops leftover seconds, so a 90.5-minute span counts as 90.
            result = (int) (shiftDuration / 60000L);
            // Loads breaks through the DaoSession, so this needs an attached entity.
            List<ShiftBreak> breaks = getBreaks();
            if (breaks != null) {
                for (ShiftBreak shiftBreak : breaks) {
                    // Paid breaks count as worked time; only unpaid durations are subtracted.
                    if (!shiftBreak.isPaid()) {
                        result -= shiftBreak.getDuration();
                    }
                }
            }
        }
        return result;
    }

    public boolean isCustomized() {
        // && binds tighter than ||, so a shift counts as customized when it has notes, or when it
        // is a Working shift marked scheduled.
        return !TextUtils.isEmpty(notes) ||
                TextUtils.equals("Working", shiftType) && scheduled;
    }

    public List<TagToShift> getTagLinks() {
        synchronized (this) {
            if (tagLinks == null) {
                // Built once per entity; the null value is only a placeholder for parameter 0.
                final QueryBuilder<TagToShift> thisQuery = QueryBuilder.internalCreate(daoSession.getTagToShiftDao());
                thisQuery.where(TagToShiftDao.Properties.shiftId.eq((Object) null));

                tagLinks = thisQuery.build();
            }
        }
        // forCurrentThread gives a copy of the query that is tied to the calling thread, so the
        // shared query object is not changed across threads.
        Query<TagToShift> forCurrentThread = tagLinks.forCurrentThread();
        // Binds this shift's id as parameter 0, so the list reflects the id at call time.
        forCurrentThread.setParameter(0, id);
        return forCurrentThread.list();
    }

    public void applyColorTheme(Context context, View colorView, boolean shouldHideWhenNoColor) {
        String shiftTheme = getShiftTheme();
        int colorId = 0;
        Drawable themeBackgroundDrawable = null;


        int colorNameId = 0;
        // With no theme set, Working shifts fall back to white and all other types to gray.
        if (TextUtils.isEmpty(shiftTheme)) {
            if (TextUtils.equals(getShiftType(), "Working")) {
                shiftTheme = "themeWhite";
                colorNameId = R.string.shift_color_white;
            } else {
                shiftTheme = "themeGray";
                colorNameId = R.string.shift_color_gray;
            }
        }

        switch (shiftTheme) {
            // White uses a bordered drawable instead of a color, so colorId stays 0 for it.
            case "themeWhite":
                colorNameId = R.string.shift_color_white;
                themeBackgroundDrawable = ContextCompat.getDrawable(context,
                        R.drawable.bordered_sub_dominant_grey_rectangle);
                break;
            // Lime is shown as gray and orange as yellow, sharing those colors and descriptions.
            case "themeLime":
            case "themeGray":
                colorNameId = R.string.shift_color_gray;
                colorId = R.color.shift_theme_gray;
                break;
            case "themeOrange":
            case "themeYellow":
                colorNameId = R.string.shift_color_yellow;
                colorId = R.color.shift_theme_yellow;
                break;
            case "themeBlue":
                colorNameId = R.string.shift_color_blue;
                colorId = R.color.shift_theme_blue;
                break;
            case "themeGreen":
                colorNameId = R.string.shift_color_green;
                colorId = R.color.shift_theme_green;
                break;
            case "themePink":
                colorNameId = R.string.shift_color_pink;
                colorId = R.color.shift_theme_pink;
                break;
            case "themePurple":
                colorNameId = R.string.shift_color_purple;
                colorId = R.color.shift_theme_purple;
                break;
            case "themeDarkBlue":
                colorNameId = R.string.shift_color_dark_blue;
                colorId = R.color.shift_theme_dark_blue;
                break;
            case "themeDarkGreen":
                colorNameId = R.string.shift_color_dark_green;
                colorId = R.color.shift_theme_dark_green;
                break;
            case "themeDarkPink":
                colorNameId = R.string.shift_color_dark_pink;
                colorId = R.color.shift_theme_dark_pink;
                break;
            case "themeDarkPurple":
                colorNameId = R.string.shift_color_dark_purple;
                colorId = R.color.shift_theme_dark_purple;
                break;
            case "themeDarkYellow":
                colorNameId = R.string.shift_color_dark_yellow;
                colorId = R.color.shift_theme_dark_yellow;
                break;
            default:
                // An unknown theme leaves colorId 0, the drawable null and colorNameId 0, so the
                // view gets a null background and no content description.
                Logger.log("Unhandled shift theme: " + shiftTheme, 2);
                break;
        }

        if (shouldHideWhenNoColor) {
            // Hides the view only when neither a color nor a drawable was chosen, e.g. for an
            // unhandled theme.
            if (colorId == 0 && themeBackgroundDrawable == null) {
                colorView.setVisibility(View.GONE);
            } else {
                colorView.setVisibility(View.VISIBLE);
            }
        }

        if (colorId != 0) {
            colorView.setBackgroundColor(ContextCompat.getColor(context, colorId));
        } else {
            colorView.setBackground(themeBackgroundDrawable);
        }
        if (colorNameId != 0) {
            colorView.setContentDescription(context.getString(R.string.shift_color_suffix,
                    context.getString(colorNameId)));
        }
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public static int compareShifts(final Shift thisShift, final Shift otherShift) {
        return compareShiftsWithFlag(thisShift, otherShift, true);
    }

    /**
     * Returns a negative value when thisShift sorts first; the default of 1 puts thisShift after
     * otherShift in every case no branch overrides.
     */
    public static int compareShiftsWithFlag(final Shift thisShift, final Shift otherShift, final boolean shouldCompareNames) {
        int compareValue = 1;

        // Titles are primary tag names in lower case, so names that differ only in case count as
        // equal and fall through to the start-time order.
        String thisTitle = thisShift.getPrimaryTagName().toLowerCase();
        String otherTitle = otherShift.getPrimaryTagName().toLowerCase();

        final boolean thisHasATitle = !TextUtils.isEmpty(thisTitle);
        final boolean otherHasATitle = !TextUtils.isEmpty(otherTitle);

        if (shouldCompareNames && !TextUtils.equals(thisTitle, otherTitle)) {
            // A titled shift sorts before an untitled one; when only otherShift has a title, the
            // result stays 1.
            if (thisHasATitle) {
                if (!otherHasATitle) {
                    compareValue = -1;
                } else {
                    compareValue = String.CASE_INSENSITIVE_ORDER.compare(thisTitle, otherTitle);
                }
            }
        } else {
            final Date thisStart = thisShift.getStartTime();
            final Date otherStart = otherShift.getStartTime();

            // Positive when thisShift starts earlier; e.g. 08:00 against 09:00 gives a positive
            // difference and a result of -1.
            long startDiff = otherStart.getTime() - thisStart.getTime();

            if (startDiff == 0) {
                /*
                 * Same start time: fall back to the member's first and then last name.
                 */
                compareValue = thisShift.getMember().getFirstName().compareToIgnoreCase(otherShift.getMember().getFirstName());
                if (compareValue == 0) {
                    compareValue = thisShift.getMember().getLastName().compareToIgnoreCase(otherShift.getMember().getLastName());
                }
            } else if (startDiff > 0) {
                compareValue = -1;
            }
        }
        return compareValue;
    }

    /**
     * Ranks shifts by whether their primary tag matches that of the given first shift.
     */
    public static Comparator<Shift> comparatorByTagName(final Shift first) {
        return new Comparator<Shift>() {
            @Override
            public int compare(Shift lhs, Shift rhs) {
                return compareByTagThenDate(lhs, rhs);
            }

            public int compareByTagThenDate(final Shift lhs, final Shift rhs) {

                final String firstTagName = first.getPrimaryTagName().toLowerCase();
                final String lhsTagName = lhs.getPrimaryTagName().toLowerCase();
                final String rhsTagName = rhs.getPrimaryTagName().toLowerCase();

                final boolean lhsHasTagName = !TextUtils.isEmpty(lhsTagName);
                final boolean rhsHasTagName = !TextUtils.isEmpty(rhsTagName);

                // A shift without a named tag never counts as matching, even when the first shift
                // has no tag either.
                final boolean lhsTagMatches = lhsHasTagName && TextUtils.equals(firstTagName, lhsTagName);
                final boolean rhsTagMatches = rhsHasTagName && TextUtils.equals(firstTagName, rhsTagName);

                final int compareStartValue = lhs.getStartTime().compareTo(rhs.getStartTime());

                int compareValue = 1;

                /*
                 * Shifts that match the first shift's tag come first, sorted by start
                 * time. All other shifts follow, ordered as per compareShifts.
                 */
                if (lhsTagMatches && rhsTagMatches) {
                    compareValue = compareStartValue;
                } else if (lhsTagMatches) {
                    // When only rhs matches, compareValue stays 1, so the matching rhs still comes
                    // first.
                    compareValue = -1;
                } else if (!rhsTagMatches) {
                    compareValue = compareShifts(lhs, rhs);
                }

                return compareValue;
            }
        };
    }

    public static Comparator<Shift> comparatorByFlag(final boolean shouldCompareNames) {
        return new Comparator<Shift>() {
            @Override
            public int compare(Shift lhs, Shift rhs) {
                return compareByFlag(lhs, rhs);
            }

            public int compareByFlag(final Shift lhs, final Shift rhs) {
                return compareShiftsWithFlag(lhs, rhs, shouldCompareNames);
            }
        };
    }

    /**
     * Shifts whose memberId equals userId sort first, null shifts sort last, and ties fall back to
     * compareShiftsWithFlag with names.
     */
    public static Comparator<Shift> comparatorByMemberId(final String userId) {
        return new Comparator<Shift>() {
            @Override
            public int compare(Shift lhs, Shift rhs) {
                return compareByMemberId(lhs, rhs);
            }

            public int compareByMemberId(final Shift thisShift, final Shift otherShift) {
                int compareValue = 1;
                if (thisShift != null) {
                    if (otherShift == null) {
                        compareValue = -1;
                    } else {
                        boolean otherShiftIsCurrentUser = TextUtils.equals(userId, otherShift.getMemberId());
                        boolean thisShiftIsCurrentUser = TextUtils.equals(userId, thisShift.getMemberId());
                        // When both or neither belong to userId, the order comes from tag name,
                        // start time and member name.
                        if (otherShiftIsCurrentUser && thisShiftIsCurrentUser || !otherShiftIsCurrentUser && !thisShiftIsCurrentUser) {
                            compareValue = compareShiftsWithFlag(thisShift, otherShift, true);
                        } else {
                            // Exactly one belongs to userId here: -1 when it is thisShift,
                            // otherwise the default 1.
                            if (!otherShiftIsCurrentUser) {
                                compareValue = -1;
                            }
                        }
                    }
                }
                return compareValue;
            }
        };
    }

    public String formatTimeRange(Context context, String userId) {
        // A non-empty title is returned as is and replaces any time range.
        if (TextUtils.isEmpty(title)) {
            if ("Working".equals(shiftType)) {
                return DateHelper.formatDateRange(context, getStartTime(), getEndTime());
            }

            // Non-working shifts use the detailed event format, which also takes the user id.
            return DateHelper.formatEventRangeDetailed(context, userId, getStartTime(), getEndTime());
        }

        return title;
    }

    /**
     * Drops tags with null or empty names; the order of getTags is kept.
     */
    public List<Tag> getNonEmptyTags() {
        List<Tag> existingTags = getTags();
        List<Tag> result = new ArrayList<>();

        for (Tag currentTag : existingTags) {
            if (!TextUtils.isEmpty(currentTag.getName())) {
                result.add(currentTag);
            }
        }

        return result;
    }

    /**
     * Cuts the shift at each day boundary given by DateHelper.getDayEnd; e.g. 22:00 Monday to
     * 06:00 Tuesday gives 22:00 to Monday's day end, then Monday's day end to 06:00.
     */
    public List<Shift> splitByDay() {
        Shift thisShift = this;
        final List<Shift> result = new ArrayList<>();

        // A shift whose start is not before its end yields an empty list.
        while (thisShift.getStartTime().before(thisShift.getEndTime())) {
            if (DateHelper.isSameDisplayDay(thisShift.getStartTime(), thisShift.getEndTime())) {
                /*
                 * There's no way this shift can contain more than one day.
                 */
                result.add(thisShift);
                break;
            }

            // Two copies are needed: one ends at the day boundary and is kept, the other starts
            // there and goes through the loop again.
            Shift smallShift = (Shift) thisShift.clone();
            Shift myLeftover = (Shift) thisShift.clone();

            final Date nextDay = DateHelper.getDayEnd(smallShift.getStartTime());

            smallShift.setEndTime(nextDay);

            myLeftover.setStartTime(smallShift.getEndTime());

            result.add(smallShift);

            thisShift = myLeftover;
        }

        return result;
    }

    @Override
    protected Object clone() {
        // Only the persisted columns and the session are copied; header, scheduled, namedHeader
        // and cached relations start empty in the copy.
        Shift newShift = new Shift(id, tenantId, shiftType, title, startTime, endTime, notes, shiftTheme,
                eTag, shiftState, memberId, teamId, timeOffReasonId);
        // share the DAO session with the clone
        newShift.daoSession = this.daoSession;
        return newShift;
    }

    @Override
    public boolean equals(Object obj) {
        Shift other = null;
        boolean result = false;

        if (obj != null && (obj instanceof Shift)) {
            other = (Shift) obj;
            // Equality depends only on id, so two shifts with null ids are equal, matching
            // hashCode's 0.
            result = TextUtils.equals(this.id, other.id);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public static List<Shift> fromResponses(List<ShiftResponse> responses, boolean isScheduled) {
        List<Shift> result = new ArrayList<>();
        // A null response list gives an empty list.
        if (responses != null) {
            for (ShiftResponse response : responses) {
                result.add(fromResponse(response, isScheduled));
            }
        }

        return result;
    }

    public static Shift fromResponse(ShiftResponse response, boolean isScheduled) {
        // isScheduled only feeds getShiftState; the scheduled field stays false unless
        // setScheduled is called afterwards.
        return new Shift(response.id, response.tenantId, response.getShiftType(), response.title,
                response.startTime, response.endTime, response.notes, response.getShiftTheme(),
                response.eTag, response.getShiftState(isScheduled), response.memberId,
                response.teamId, response.timeOffReasonId);
    }

}
