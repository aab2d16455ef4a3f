/*
 * Writes user-history rows to an ActiveObjects table, stamped with the wall-clock time of the
 * application's default time zone. It reads them back either for the last month or through a
 * search on keyword, history types and a date range. Both read paths go through
 * convertToUserHistory, which swaps each type code for a localized label. writeEntitiesToCsv and
 * createUserHistoryCsvFileName together produce a downloadable CSV of such a list, with a
 * localized header.
 */
package kr.calvilia.luffy.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import kr.calvilia.luffy.entity.UserHistory;
import kr.calvilia.luffy.entity.UserHistoryEntity;

import net.java.ao.Preload;
import net.java.ao.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Preload
public class UserHistoryService implements Serializable{

	private static final Logger log = LoggerFactory.getLogger(ActivateObjectsService.class);

    /**
     * Formats the created-at column of CSV rows to the minute. FastDateFormat instances may be
     * shared across threads, unlike SimpleDateFormat.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");
    /**
     * The stored history type code is appended to this prefix to form an i18n key, e.g.
     * "-log.user-log.type." plus the code.
     */
    private static final String LOG_STATUS_PREFIX = "-log.user-log.type.";
    /**
     * The column ids no, username, email, status, created-at and created-by are appended to this
     * prefix to look up the CSV header labels.
     */
    private static final String LOG_TABLE_HEAD_PREFIX = "-log.user-log.table.head.";

    @ComponentImport
	private final ActiveObjects activeObjects;
	@ComponentImport
	private final TimeZoneManager timeZoneManager;
	@ComponentImport
	private final UserAccessor userAccessor;
	@ComponentImport
	private final I18nResolver i18n;

	@Inject
	public UserHistoryService(ActiveObjects activeObjects,
							  TimeZoneManager timeZoneManager,
							  UserAccessor userAccessor,
							  I18nResolver i18n
	) {
		this.activeObjects = activeObjects;
		this.timeZoneManager = timeZoneManager;
		this.userAccessor = userAccessor;
		this.i18n = i18n;
	}

	/**
	 * 사용자 이력 입력
	 * @param userName
	 * @param historyType
	 * @return UserHistoryEntity
	 * @throws Exception
	 * */
	public UserHistoryEntity insertUserHistory(final String userName, final String historyType, final String createdUserName) throws Exception {
		// userName must name an existing user, since its key and email are read straight from the
		// lookup result.
		final ConfluenceUser user = userAccessor.getUserByName(userName);
		final String userId = String.valueOf(user.getKey());
		final String userMail = user.getEmail();

		// create inserts the row first; the setters change the in-memory entity, and save writes
		// them.
		final UserHistoryEntity userHistoryEntity = activeObjects.create(UserHistoryEntity.class);
		userHistoryEntity.setUserId(userId);
		userHistoryEntity.setUserName(userName);
		userHistoryEntity.setUserMail(userMail);
		userHistoryEntity.setHistoryType(historyType);
		userHistoryEntity.setCreatedAt(getCurrentTimestamp());
		userHistoryEntity.setCreatedBy(createdUserName);
		userHistoryEntity.save();
		return userHistoryEntity;
	}

	/**
	 * 사용자 이력 입력
	 * @param userName 사용자 이름
	 * @param historyType 이력 유형
	 * @param progressId 데이터 등록시 키값에 따른 연관 프로그레스 아이디
	 * @return UserHistoryEntity
	 * @throws Exception
	 * */
	public UserHistoryEntity insertUserHistory(final String userName, final String historyType, final String createdUserName, int progressId) throws Exception {
		// Same steps as the three-argument form, but it also stores progressId to link the row to
		// a progress record.
		final ConfluenceUser user = userAccessor.getUserByName(userName);
		final String userId = String.valueOf(user.getKey());
		final String userMail = user.getEmail();

		final UserHistoryEntity userHistoryEntity = activeObjects.create(UserHistoryEntity.class);
		userHistoryEntity.setUserId(userId);
		userHistoryEntity.setUserName(userName);
		userHistoryEntity.setUserMail(userMail);
		userHistoryEntity.setHistoryType(historyType);
		userHistoryEntity.setCreatedAt(getCurrentTimestamp());
		userHistoryEntity.setCreatedBy(createdUserName);
		userHistoryEntity.setProgressId(progressId);
		userHistoryEntity.save();
		return userHistoryEntity;
	}

	/**
	 * Converts the current instant to local date-time in the default zone, then builds a Timestamp
	 * from that wall clock. At 00:30 UTC with a default zone of UTC+9, the Timestamp reads 09:30.
	 */
	public Timestamp getCurrentTimestamp() throws ParseException {
		// timeZone 설정
		final TimeZone timeZone = timeZoneManager.getDefaultTimeZone();
		// 현재 시간
		final Instant instant = Instant.now();
		// zoneId 설정
		final ZoneId zoneId = ZoneId.of(timeZone.getID());
		// zoneId를 적용 시간 알려주기
		final ZonedDateTime zonedDateTime = instant.atZone(zoneId);
		// localDateTime
		final LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();
		// timestamp
		final Timestamp timestamp = Timestamp.valueOf(localDateTime);
		return timestamp;
	}


	/**
	 * 사용자의 이력을 보여주기 위한 로직
	 * @throws Exception
	 * */
	public List<UserHistory> getUsersHistoryList() throws Exception {

		// 현재 날짜를 가져옴
		final Calendar calendar = Calendar.getInstance();
		// 한 개월 전의 날짜
		calendar.add(Calendar.MONTH, -1);
		// One calendar month back in the JVM zone; Calendar clamps the day, so March 31 becomes
		// the last day of February.
		final Date oneMonthsAgo = calendar.getTime();

		// 한 개월 이내의 데이터 가져오기
		final UserHistoryEntity[] userHistoryEntities = activeObjects.find(UserHistoryEntity.class,
				Query.select()
						.where("CREATED_AT >= ?", oneMonthsAgo)
						.order("CREATED_AT DESC"));

		final List<UserHistory> userHistoryList = convertToUserHistory(userHistoryEntities);
		return userHistoryList;
	}

	/**
	 * 사용자의 이력을 검색해 볼 수 있도록 하기 위한 로직
	 * @param keyword 검색어
	 * @param actionType 이력 유형
	 * @param beforeDate 기준일 이전
	 * @param afterDate 기준일 이후
	 * @throws Exception
	 * */
	public List<UserHistory> getUsersHistoryListBySearch(String keyword, List<String> actionType, String beforeDate, String afterDate)
			throws Exception, IllegalAccessException {
		// Parsing with this pattern gives midnight of the given day in the JVM time zone.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// A missing lower bound defaults to one month ago, and a missing upper bound defaults to
		// tomorrow.
		if (beforeDate == null) {
			beforeDate = getDefaultBeforeDate();
		}

		if (afterDate == null) {
			afterDate = getDefaultAfterDate();
		}

		Date beforeDateTime = dateFormat.parse(beforeDate);
		Date afterDateTime = dateFormat.parse(afterDate);
		// Moving the upper bound one day forward makes the exclusive CREATED_AT < ? test include
		// the whole given day. A day D parses to D 00:00, becomes D+1 00:00, and so rows up to D
		// 23:59 match.
		afterDateTime = addOneDay(afterDateTime);

		String queryClause = buildQueryClause(keyword, actionType, beforeDateTime, afterDateTime);

		// 쿼리 파라미터 (이력 유형은 바인딩 값으로 전달)
		List<Object> params = new ArrayList<>();
		// Parameter order must match the placeholders from buildQueryClause: type codes, then the
		// two LIKE patterns, then the two dates. The type codes are added only under the same
		// condition that adds the IN clause.
		if (!actionType.isEmpty() && !actionType.contains("ALL")) {
			params.addAll(actionType);
		}
		// The keyword is wrapped in % for a substring match on both name and mail. A null keyword
		// becomes "%null%", and % or _ inside the keyword act as wildcards.
		params.add("%" + keyword + "%");
		params.add("%" + keyword + "%");
		params.add(beforeDateTime);
		params.add(afterDateTime);

		// Any failure in the query or in the conversion is rethrown wrapped, with the original as
		// its cause.
		try {
			final UserHistoryEntity[] userHistoryEntities = activeObjects.find(UserHistoryEntity.class,
					Query.select()
							.where(queryClause, params.toArray())
							.order("CREATED_AT DESC")
							.from(UserHistoryEntity.class));

			final List<UserHistory> userHistoryList = convertToUserHistory(userHistoryEntities);
			return userHistoryList;
		} catch (Exception e) {
			throw new Exception("Error retrieving user history", e);
		}
	}

	/**
	 * Returns the date one month ago as yyyy-MM-dd, used as the default lower bound.
	 */
	private String getDefaultBeforeDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/**
	 * Returns tomorrow's date as yyyy-MM-dd; addOneDay later pushes it a further day forward.
	 */
	private String getDefaultAfterDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/**
	 * Adding to DAY_OF_MONTH rolls over month and year, so January 31 becomes February 1.
	 */
	private Date addOneDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	/**
	 * For actionType [A, B] this yields "HISTORY_TYPE IN (?, ?) AND (USER_NAME LIKE ? OR USER_MAIL
	 * LIKE ?) AND (CREATED_AT >= ? AND CREATED_AT < ?)". An empty list, or one containing "ALL",
	 * drops the IN part. The keyword and dates only fix the clause shape; their values are bound
	 * by the caller.
	 */
	private String buildQueryClause(String keyword, List<String> actionType, Date beforeDateTime, Date afterDateTime) {
		StringBuilder queryClause = new StringBuilder();

		if (!actionType.isEmpty() && !actionType.contains("ALL")) {
			String typeQuery = actionType.stream().map(type -> "?").collect(Collectors.joining(", "));
			queryClause.append("HISTORY_TYPE IN (").append(typeQuery).append(") AND ");
		}

		queryClause.append("(USER_NAME LIKE ? OR USER_MAIL LIKE ?) AND ");
		queryClause.append("(CREATED_AT >= ? AND CREATED_AT < ?)");

		return queryClause.toString();
	}

	/**
	 * UserHistoryEntity 값 -> UserHistory 값으로 변환
	 * @param userHistoryEntities
	 * @return List<UserHistory>
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * */
	private List<UserHistory> convertToUserHistory(UserHistoryEntity[] userHistoryEntities) throws InvocationTargetException, IllegalAccessException {
		final List<UserHistory> userHistoryList = new ArrayList<>();
		for (UserHistoryEntity entity : userHistoryEntities) {
			// Only the type is translated; the other fields are copied unchanged into the
			// UserHistory.
			final String historyType = i18n.getText(LOG_STATUS_PREFIX + entity.getHistoryType());

			final UserHistory userHistory = new UserHistory(
					entity.getUserId(),
					entity.getUserName(),
					entity.getUserMail(),
					historyType,
					entity.getCreatedAt(),
					entity.getCreatedBy()
			);

			userHistoryList.add(userHistory);
		}
		return userHistoryList;
	}

	/**
	 * 사용자 이력 csv 파일 명 생성
	 */
	public String createUserHistoryCsvFileName() {
		// The name follows flexible_wiki_log_yyyy-MM-dd_HH:mm:ss.csv in JVM local time, so it
		// contains colons.
		LocalDateTime currentTime = LocalDateTime.now();

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss");

		String formattedTime = currentTime.format(formatter);

		StringBuilder sb = new StringBuilder();
		sb.append("flexible_wiki_log")
				.append("_")
				.append(formattedTime)
				.append(".csv");

		return sb.toString();
	}

	/**
	 * 사용자 기록을 csv 데이터 형식으로
	 */
	public byte[] writeEntitiesToCsv(List<UserHistory> entities) {
		// With no charset given, the writer uses the platform default encoding for the CSV bytes.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			 OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
			// CSV 헤더 1행
			StringBuilder sb = new StringBuilder("");
			// Header labels are written without CSV escaping, in the same column order as
			// buildCsvLine.
			sb.append(i18n.getText(LOG_TABLE_HEAD_PREFIX + "no")) 			.append(",");
			sb.append(i18n.getText(LOG_TABLE_HEAD_PREFIX + "username")) 	.append(",");
			sb.append(i18n.getText(LOG_TABLE_HEAD_PREFIX + "email")) 		.append(",");
			sb.append(i18n.getText(LOG_TABLE_HEAD_PREFIX + "status")) 		.append(",");
			sb.append(i18n.getText(LOG_TABLE_HEAD_PREFIX + "created-at"))	.append(",");
			sb.append(i18n.getText(LOG_TABLE_HEAD_PREFIX + "created-by")) 	.append("\n");
			writer.append(sb.toString());

			// Row numbers start at 1 and follow the order of the given list.
			int index = 1;
			// CSV 데이터 2행부터
			for (UserHistory entity : entities) {
				final String line = buildCsvLine(index++, entity);
				writer.append(line);
				writer.append("\n"); // 개행 문자 없으면 모든 데이터가 csv 파일 맨 첫줄에 삽입됨.
			}
			// The writer buffers, so it is flushed before the bytes are read; otherwise trailing
			// rows could be missing from the array.
			writer.flush();
			return outputStream.toByteArray(); // CSV 전체 내용 반환
		} catch (IOException e) {
			log.error("writeEntitiesToCsv IOException : " +e.getMessage());
			// Callers get an empty array rather than an exception, so they cannot tell a failure
			// from an empty export without the log.
			return new byte[0]; // 예외 발생 시 빈 바이트 배열 반환
		}
	}
	/**
	 * 데이터 행에 csv 목록 값을 삽입
	 */
	private String buildCsvLine(int index, UserHistory entity) {
		// Column order must match the header in writeEntitiesToCsv. A value holding a comma, quote
		// or line break is quoted.
		StringBuilder lineBuilder = new StringBuilder();
		// value to lineBuilder
		lineBuilder.append(index)  						.append(",")
				   .append(StringEscapeUtils.escapeCsv(entity.getUserName()))        .append(",")
				   .append(StringEscapeUtils.escapeCsv(entity.getUserMail())) 	    .append(",")
				   .append(StringEscapeUtils.escapeCsv(entity.getHistoryType()))     .append(",")
				   .append(DATE_FORMAT.format(entity.getCreatedAt())).append(",")
				   .append(StringEscapeUtils.escapeCsv(entity.getCreatedBy()));
		// The index and the minute-precision date contain no commas or quotes, so only the text
		// fields go through escapeCsv.
		return lineBuilder.toString();
	}
}
