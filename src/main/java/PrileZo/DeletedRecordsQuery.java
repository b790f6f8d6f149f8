/*
 * Builds the deleted-records query for one object. It works out a start and end time and, outside
 * test mode, clamps the start to the 28 days before a limit time. Two content object types then
 * run a plain IsDeleted select. Every other object runs a batched step over the window, with this
 * object as callback. processDeletedRecords writes each returned record's deletion stamp.
 */
package PrileZo;

public class DeletedRecordsQuery extends BaseSalesforceQuery implements QueryCallback, ResumableSource {

	@Override
	public void queryDeleted(QueryBuilder builder) throws FunctionException {

		prepareQuery(builder);

		String objectname = context.getStatement().getObjectName();

		// Add the execution parameters.
		String objectNameValue = resolveName(baseTable, settings, context.getStatement()
				.getObjectName());
		params.add("objectname", objectNameValue);

		DateTime startDate = null;
		String start = range.getStart();
		String end = range.getEnd();
		String httptestfile = settings.getSetting("httptestfile");

		if (!Strings.isBlank(start)) {
			startDate = DateTime.parse(start);
		} else if (!Strings.isBlank(httptestfile)) {
			// for testing purposes
			start = "2022-01-22T14:57:34 -04:00";
			startDate = DateTime.parse(start);
		}

		DateTime endDate;
		if (!Strings.isBlank(end)) {
			endDate = DateTime.parse(end);
		} else if (!Strings.isBlank(httptestfile)) { // for testing
			endDate = DateTime.parse(start);
			endDate.addDays(7);
		} else {
			endDate = DateTime.now();
		}

		String limitdate = settings.getSetting("GetDeletedTimestamp");
		DateTime limit;
		if (Strings.isBlank(limitdate)) {
			limit = DateTime.now();
		} else {
			limit = DateTime.parse(limitdate);
		}
		// Example: with no GetDeletedTimestamp, limit is now minus 28 days; a start 40 days ago is
		// moved to limit with a warning, while an end 30 days ago returns without running
		// anything.
		limit.addDays(-28);

		// With httptestfile set, the 28-day check is skipped entirely.
		if (Strings.isBlank(httptestfile)) {
			if (endDate.compareTo(limit) < 0) {
				return;
			}

			if (startDate == null || startDate.compareTo(limit) < 0) {
				String message = Strings.format("The started "
						+ "SystemModstamp is changed to {0}, since, the GetDeleted operation "
						+ "can only get deleted data from the last {1} days.", new String[] {
						startDate == null ? "<NULL>" : startDate
								.format("yyyy-MM-dd'T'HH:mm:sszzz"), "28" });
				((ReplicationEndpoint) settings).logWarning(message, 3);
				startDate = limit;
			}
		}

		// Widen the range to at least one minute.
		long range = endDate.epochSeconds() - startDate.epochSeconds();
		// Example: equal start and end give a range of 0, so the end is moved 60 seconds later.
		if (range < 60) {
			endDate.addSeconds(60 - range);
		}

		if (Strings.isSameType(objectname, "ContentDocument")
				|| Strings.isSameType(objectname, "ContentVersion")) {

			String query = "SELECT Id FROM " + objectname + " WHERE IsDeleted=true";
			PushedQuery pquery = PushedQuery.fromSql(query);
			pquery.getSettings().setTarget(context.getStatement().getDefaultTarget());

			builder.set("query", pquery);
			SalesforceSelectQuery selectQuery = new SalesforceSelectQuery();
			builder.run(selectQuery, params);

			return;
		}

		params.add("startdate", startDate.format("yyyy-MM-dd'T'HH:mm:sszzz"));
		params.add("enddate", endDate.format("yyyy-MM-dd'T'HH:mm:sszzz"));

		cache.clear();
		((BatchedQueryBuilder) builder).run(new DeletedRecordsStep(), params, this);
	}

	@Override
	public String getResumeToken() {
		return null;
	}

	@Override
	public void processDeletedRecords(RecordContext record) throws FunctionException {
		// Each record is written with DELETEBY set to the Id and SystemModStamp field list and its
		// deletedDate as systemModStamp, then flushed.
		recordWriter.setField("DELETEBY", "Id,SystemModStamp");
		recordWriter.setField("systemModStamp", record.getField("deletedDate"));
		recordWriter.flush();
	}
}
