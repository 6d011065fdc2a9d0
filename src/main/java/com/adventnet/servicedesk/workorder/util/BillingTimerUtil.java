/*
 * getHours looks up the request's site and resolves, separately, which site's operational hours
 * and which site's holidays apply, then loads both. It then walks the time range one local day at
 * a time and adds each day's slice to one of four totals. Each slice is checked for a holiday
 * first, then for a day without hours, and otherwise split against the day's hours. The helpers
 * keep no state and query the database on every call; nothing is cached between calls.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.sql.Date;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Splits a worked time range by the operational hours and holidays of the request's site.
 * Operational hours are OperationHours rows, one per working day of the week (DAYOFWEEK 1 Monday
 * .. 7 Sunday) with BEGINTIME and ENDTIME in minutes after midnight; holidays are Holidays rows
 * (HOLIDAYDATE). Rows with a null SITEID are the default settings. The site whose settings apply
 * follows SiteConfigSettings (CONFIGID 1 operational hours, 2 holidays; SETTINGDETAIL "refer":
 * those of REFER_TO_SITE_ID, null meaning the defaults; no row: the defaults; any other: the
 * site's own). A site without operational-hour rows uses the default rows, and without those
 * every day is operational round the clock. Days are the server's local days.
 */
public class BillingTimerUtil {

	private static final Logger LOGGER = Logger.getLogger(BillingTimerUtil.class.getName());

	private static final BillingTimerUtil INSTANCE = new BillingTimerUtil();

	private static final int OPERATIONAL_HOURS_CONFIG = 1;

	private static final int HOLIDAYS_CONFIG = 2;

	private BillingTimerUtil() {
	}

	public static BillingTimerUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The time from startTime to endTime (epoch ms) split into "operHours" (within the operational
	 * hours of a working day), "nonOperHours" (outside them on a working day), "weekendHours"
	 * (days without operational hours) and "holidayHours" (holidays), each in ms, for the
	 * request's site. worklogId names the worklog being split (null for a new one); the split
	 * does not depend on it.
	 */
	public HashMap getHours(Long requestId, Long startTime, Long endTime, Long worklogId) throws Exception {
		Object siteId = DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL), "SITEID");
		// Resolved per config kind, because a site can take another site's hours while keeping its
		// own holidays; a null SITEID resolves to the defaults.
		Map<Integer, int[]> opHours = getOperationalHours(getSettingsSite((Long) siteId, OPERATIONAL_HOURS_CONFIG));
		Set<LocalDate> holidays = getHolidays(getSettingsSite((Long) siteId, HOLIDAYS_CONFIG));

		long oper = 0L;
		long nonOper = 0L;
		long weekend = 0L;
		long holiday = 0L;
		ZoneId zone = ZoneId.systemDefault();
		long from = startTime;
		// Ends when from reaches endTime; a range with startTime at or after endTime leaves every
		// total at zero.
		while (from < endTime) {
			ZonedDateTime fromTime = Instant.ofEpochMilli(from).atZone(zone);
			LocalDate day = fromTime.toLocalDate();
			long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
			// Taking the next day's start rather than adding 24 hours keeps days of 23 or 25 hours
			// right across daylight-saving changes.
			long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
			long to = Math.min(dayEnd, endTime);
			// Without any hour rows the whole day, 0 to 1440 minutes, is operational; a weekday
			// with no row yields null and counts as weekend.
			int[] hours = opHours == null ? new int[] { 0, 24 * 60 } : opHours.get(day.getDayOfWeek().getValue());
			// A holiday counts whole, even when it falls on a working day.
			if (holidays.contains(day)) {
				holiday += to - from;
			} else if (hours == null) {
				weekend += to - from;
			} else {
				// Worked case: hours {540, 1080} (09:00 to 18:00) and a slice from 08:00 to 10:00
				// give opStart 09:00 and opEnd 10:00, so 1 h is operational and 1 h
				// non-operational. A slice from 19:00 to 20:00 gives opEnd before opStart, clamped
				// to 0, so the full hour is non-operational.
				long opStart = Math.max(from, dayStart + hours[0] * 60000L);
				long opEnd = Math.min(to, dayStart + hours[1] * 60000L);
				long inOper = Math.max(0L, opEnd - opStart);
				oper += inOper;
				nonOper += (to - from) - inOper;
			}
			// The next slice starts at midnight of the following day, unless endTime was reached.
			from = to;
		}
		LOGGER.log(Level.FINE, "Time split of request {0} worklog {1}: {2}/{3}/{4}/{5}", new Object[] { requestId, worklogId, oper, nonOper, weekend, holiday });
		HashMap split = new HashMap();
		split.put("operHours", oper);
		split.put("nonOperHours", nonOper);
		split.put("weekendHours", weekend);
		split.put("holidayHours", holiday);
		return split;
	}

	/** The site whose settings of that kind apply to the site; null for the default settings. */
	private Long getSettingsSite(Long siteId, int configId) throws Exception {
		// Follows refer links from site to site, and seen stops a loop. With A referring to B and
		// B referring to A, the walk visits A, then B, fails to add A again and returns A.
		Set<Long> seen = new HashSet<>();
		while (siteId != null && seen.add(siteId)) {
			Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(configId), QueryConstants.EQUAL));
			DataObject settingDO = DataAccessUtil.getInstance().get("SiteConfigSettings", crit);
			Row setting = settingDO.getFirstRow("SiteConfigSettings");
			// No settings row for this kind means the defaults, even partway along a refer chain.
			if (setting == null) {
				return null;
			}
			if (!"refer".equals(setting.get("SETTINGDETAIL"))) {
				return siteId;
			}
			// A null referred site ends the loop and returns null, the defaults.
			siteId = (Long) setting.get("REFER_TO_SITE_ID");
		}
		return siteId;
	}

	/**
	 * Day of week to {begin, end} minutes of the site's operational hours (the default rows when
	 * the site has none); null when no rows exist at all (round the clock).
	 */
	private Map<Integer, int[]> getOperationalHours(Long siteId) throws Exception {
		DataObject hoursDO = DataAccessUtil.getInstance().get("OperationHours", new Criteria(Column.getColumn("OperationHours", "SITEID"), siteId, QueryConstants.EQUAL));
		// The fallback to the default rows applies only to a real site; for the defaults there is
		// nothing further to try.
		if (hoursDO.isEmpty() && siteId != null) {
			hoursDO = DataAccessUtil.getInstance().get("OperationHours", new Criteria(Column.getColumn("OperationHours", "SITEID"), null, QueryConstants.EQUAL));
		}
		if (hoursDO.isEmpty()) {
			return null;
		}
		Map<Integer, int[]> hours = new HashMap<>();
		for (Iterator<Row> it = hoursDO.getRows("OperationHours"); it.hasNext();) {
			Row row = it.next();
			// Keyed by DAYOFWEEK, which getHours matches against DayOfWeek.getValue; two rows for
			// one day leave the later one.
			hours.put(((Number) row.get("DAYOFWEEK")).intValue(), new int[] { ((Number) row.get("BEGINTIME")).intValue(), ((Number) row.get("ENDTIME")).intValue() });
		}
		return hours;
	}

	/** The holidays of the site (null: the default holidays). */
	private Set<LocalDate> getHolidays(Long siteId) throws Exception {
		// No fallback to the default holidays: a site whose own settings apply but that has no
		// rows gets no holidays.
		DataObject holidaysDO = DataAccessUtil.getInstance().get("Holidays", new Criteria(Column.getColumn("Holidays", "SITEID"), siteId, QueryConstants.EQUAL));
		Set<LocalDate> holidays = new HashSet<>();
		for (Iterator<Row> it = holidaysDO.getRows("Holidays"); it.hasNext();) {
			Object date = it.next().get("HOLIDAYDATE");
			// HOLIDAYDATE may come back as java.sql.Date or LocalDate; any other type is skipped.
			if (date instanceof Date) {
				holidays.add(((Date) date).toLocalDate());
			} else if (date instanceof LocalDate) {
				holidays.add((LocalDate) date);
			}
		}
		return holidays;
	}
}
