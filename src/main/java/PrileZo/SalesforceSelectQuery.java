/*
 * Runs SELECT statements against the service. The statement can return metadata or buffered pages,
 * or run a passthrough SOQL query, a standard query or query-more page, a Bulk API job or a Bulk
 * API v2 job. execute initializes the context and reads the continuation token first. It then
 * builds a RequestOperation through executePassthrough or executeSelect and passes it to
 * executeOperation with this object as the RequestPreparer, so every returned row goes through
 * prepareRequest. Fields set while the query is built, such as isJoin, allDayEventAlias,
 * phantomTableName and bulkBatch, are read later by prepareRequest, so building must finish before
 * rows arrive. Some service error messages are turned into RequiredFilterException naming the
 * filters the service requires.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Handles Select statements.
 */
public class SalesforceSelectQuery extends SalesforceStatementBase implements RequestOperation, RequestPreparer {
	private boolean isJoin = false; // this statement contains a join
	private boolean clientSideFilter = false; //this query requires client side filtering
	/**
	 * Stays null unless a batched path creates it. While it is set, prepareRequest adds each row
	 * to it instead of committing the row, and execute flushes it in its finally block.
	 */
	private BulkBatch bulkBatch; // Data getting fetched using Bulk API is processed as batches
	private boolean excludeBinaryFields = false; // don't include binary field value
	/**
	 * Assigned only while null, on the first row in prepareRequest, and then reused for every
	 * later row of the statement.
	 */
	private HashMap eventFieldMap; // name mapping of fields and subfields
	private boolean pkChunkingEnabled = true; //is pk chunking enabled
	/**
	 * Set from the parsing state only when the query is a join; otherwise it stays false and is
	 * sent to the request as "false".
	 */
	private 
	boolean innerJoin = false; // is this query specification an inner join
	private String phantomTableName; // table to use for schema retrieval when service table is used
	private TableAlias allDayEventAlias = null; // This has a value while parsing the query tree if a Event table 
                                         // with the IsAllDayEvent field is selected
	private String queryLocator; // query locator for paging from previous offset.

    //The prefix used by this service
    @Override
    public String getPrefix() {
        return "";
    }
    
    /**
     * Entry point to execute statement.
     */
    @Override
	public void execute(StatementContext context) throws QueryException {
        // Initialize statement properties
        initialize(context);
        // Check whether the query has continuation
        queryLocator = currentContext.getString("rows@next");
        // The continuation read just above serves two uses: schema replies parse it as a page
        // offset, and select paths send it as the query locator. It must be read before any
        // branch.
        parseMetadataQuery();

        // Check for metadata queries
        if (metadataQuery != null) {
            if (metadataQuery.isSchemaQuery()) {
                // Schema queries parse the continuation as a starting index, with 0 as the
                // fallback value.
                returnMetadata(Utils.toInt(queryLocator, 0));
                return;
            } else { // Return buffered page data.
                QueryPageBuffer results = (QueryPageBuffer) currentContext.getObject("QueryPageBuffer");
                // Column names are set on the buffer only once, from the outer query's select
                // list; a buffer that already has columns keeps them.
                if (!results.hasColumns()) {
                    NodeList columns = (parsedQuery).getQuerySpecification().getColumns();
                    String[] colNames = new String[columns.size()];
                    for (int i = 0; i < colNames.length; i++) {
                        colNames[i] = ((ColumnExpression)columns.get(i)).getName();
                    }
                    results.setColumns(0,colNames);
                }
                results.setPosition(results.getPosition());
                returnPageBuffer();
                return;
            }
        }
        
        boolean querypassthrough = false;
        boolean isEnhancedSql = false;
        
        // A statement flagged as passthrough forces passthrough mode even when the
        // QueryPassthrough connection property is off.
        boolean isbulk = ((SqlStatement)context.getObject("statement")).isPassthrough();

        querypassthrough = Utils.parseBoolean(connection.getProperty("QueryPassthrough"), false)|| isbulk;
        // When ExposeNonQueryable is on, a plain select on a real table whose metadata marks
        // queryable as false is rejected before any request. A missing queryable attribute counts
        // as true. Derived queries, temporary tables and passthrough SOQL skip the check.
        if (connection.getBooleanProperty("ExposeNonQueryable", false) && !querypassthrough) {
            if (parsedQuery == null) parsedQuery = (ParsedQuery) context.getObject("query");
            QuerySpecification table = parsedQuery.getQuerySpecification();
            if (table != null && !table.isDerived() && table.getTable() != null && !table.getTable().isTemporary()) {

                TableInfo tableMetadata = MetadataHelper.getTableInfo(connection, SalesforceStatementBase.resolveTableName(useInternalNames, connection, parsedQuery.getQuerySpecification().getTableName()), false);
                
                if (!Utils.toBoolean(tableMetadata.getAttribute("queryable"), true)) {
                    throw new QueryException("", "The object [" + tableMetadata.getName() + "] is not queryable.");
                }
            }
        }
         
        // Binary values are fetched unless IncludeBinaryFieldValues is false. The flag controls
        // the bulk dummy fields and the check in executeSelect that turns bulk off for binary
        // columns.
        excludeBinaryFields = !Utils.toBoolean(connection.getProperty("IncludeBinaryFieldValues"), true);
        // A null operation means the builder already produced all output, as for OrderItemsRest or
        // a schema-only passthrough, so execute stops there.
        RequestOperation operationContext = querypassthrough ? executePassthrough(context) : executeSelect(context);

        if (operationContext == null) return;
        
        isEnhancedSql = Utils.toBoolean(connection.getProperty("SupportEnhancedSQL"), true);
        
		try {		    
            // Passing this object as the preparer routes every returned row through
            // prepareRequest.
            executeOperation(operationContext, this);
		} catch (QueryException e) {
            String message = Utils.getMessage(e);
            // translateError throws a RequiredFilterException for the filter errors it recognizes;
            // any other message returns here and is handled below.
            translateError(message);
            // With enhanced SQL, which is on unless the property says otherwise, errors about an
            // invalid Id field end the statement with no rows instead of failing. The match
            // ignores case.
            if (isEnhancedSql) 
            {
                message = message.toLowerCase();
                if (message.contains("invalid id field:")) return;
                if (message.contains("invalid_id_field")) return;
            }
            throw e;
        } finally {
            // Flushing in finally sends rows still held in the batch, even when the operation
            // threw.
            if (bulkBatch != null) {
                bulkBatch.flush();
            }
        }
	}
	
	/**
     * Executes a select query. The query may return results using the standard API, or the Bulk API.
     */
    private RequestOperation executeSelect(StatementContext context) throws QueryException {
		// Bulk v2 is chosen only when usebulkapi is on and BulkAPIVersion equals v2 ignoring case.
		// v1 is then turned off, so at most one bulk mode stays active.
		boolean usebulk = Utils.toBoolean(connection.getProperty("usebulkapi"), false);
        boolean usebulk2 = usebulk && Utils.equalsIgnoreCase(connection.getProperty("BulkAPIVersion"), "v2");

        //Bulk API V2 is used if specified in the connection.
        if (usebulk2) {
            usebulk = false;
        }
        
        // Captured after the v2 override, so it is true only for Bulk API v1. The later
        // binary-column check does not reset it, so rows are still batched when bulk falls back to
        // the standard query.
        boolean bulkBatch = usebulk;
        
		// View DDL statements reaching this path are refused with error 300.
		if (parsedQuery.getStatementType() == StatementType.CREATEVIEW || parsedQuery.getStatementType() == StatementType.ALTERVIEW) {
			throw Errors.create("300", "Only Tables can be used as DDL targets.", new Object[0]);
		}
		// An explicit SOQL string, from the context or overridden by the outer query's SOQL
		// attribute, is appended after a generated SELECT instead of building the whole query.
		String soql = context.getString("SOQL");
		// A SOQL attribute on the query takes precedence over the SOQL of the context.
		if (parsedQuery != null && !Utils.isNullOrEmpty(MetadataHelper.getAttribute(parsedQuery.getOuterQuery().getAttributes(), "SOQL"))) soql = MetadataHelper.getAttribute(parsedQuery.getOuterQuery().getAttributes(), "SOQL");
		
		String objectName = parsedQuery.getQuerySpecification().getTableName();
		// Generated table names refer to their source table
		if (objectName.startsWith("mj1234567890")) {
			// Names with this prefix take the source alias's table name when one exists, so the
			// OrderItemsRest and metadata lookups below see the underlying object.
			TableAlias eventAlias = parsedQuery.getQuerySpecification().getTable().getSource();
			if (eventAlias != null && eventAlias.getTableName() != null) {
				objectName = eventAlias.getTableName();
			}
		}
		// OrderItemsRest rows come from a dedicated operation rather than a SOQL query, and
		// returning null makes execute stop after it.
		if (Utils.equalsIgnoreCase(objectName, "OrderItemsRest")) {
			if (bulkBatch) {
				// Rows of the 'OrderItemsRest' object are collected into a bulk batch.
				ColumnSet columns = MetadataHelper.getColumns(context, "OrderItemsRest");
				String[] columnNames = new String[columns.getCount()];
				for (int i = 0;i < columnNames.length;i++) {
					columnNames[i] = columns.getColumnName(i);
				}
				// The batch holds every metadata column of OrderItemsRest in metadata order and
				// uses a fixed size of 2000.
				this.bulkBatch = new BulkBatch(currentContext, columnNames, 2000);
                context.runBatchedOperation(new OrderItemsRestOperation(), request, this.bulkBatch);
				this.bulkBatch.flush();
			} else {
				context.runOperation(new OrderItemsRestOperation(), request);
			}
			return null;
		}
		
		// With PhantomTables on, the first matching table's other:usequeryall attribute can switch
		// the request to ArchiveMode. Lookup exceptions are swallowed so the query still runs. The
		// name is kept for column mapping in prepareRequest.
		if (Utils.parseBoolean(connection.getProperty("PhantomTables"), false)) {
			try 
            {
				TableInfo[] tmd = connection.getTables(connection.getCatalog(), connection.getSchema(), objectName);
				if (tmd.length > 0) {
					if (Utils.toBoolean(tmd[0].getAttribute("other:usequeryall"), false)) {
						request.setValue("ArchiveMode", "true");
					}
				}
			} catch (Exception e) {}
			
			phantomTableName = objectName;
		}
		
		// resolveAllDayEvent adds IsAllDayEvent to the parsing state's select list. If Event lacks
		// that column or no start or end date column is selected, it clears the alias instead.
		allDayEventAlias = findEventAlias();
		if (allDayEventAlias != null) {
			resolveAllDayEvent();
		}
		isJoin = parseQuery();

        //If this is a join, determine if the join is an inner join
        if(isJoin) {
            innerJoin = parsingState.isInnerJoin();
        }
		
		String columnList = parsingState.getColumnList();
		String aliasMap = parsingState.getAliasMap();

		// Joins send the joined table name when the parsing state has one, the join relations and
		// the inner-join flag as the string "true" or "false". Non-joins only mark IsJoin false.
		if (isJoin) {
			objectName = Utils.firstNonEmpty(parsingState.getJoinedTableName(), objectName);
			request.setValue("IsJoin", "true");
            request.setValue("IsC2pInnerJoin", innerJoin + "");
			String joinRelations = parsingState.getJoinRelations();
			request.setValue("JoinTables", joinRelations);
			connection.log("Parsing State: JoinRelations='" + joinRelations + "'AliasMap='" + aliasMap +"'IsC2pInnerJoin='" + innerJoin +"'" , 4);
		} else {
            connection.log("Parsing State: AliasMap='" + aliasMap + "'", 4);
                       
            request.setValue("IsJoin", "false");
		}

		String queryAll = connection.getProperty("FilterScope"); //the filter scope is the USING SCOPE clause used to deterine if we query all records.
	
		// The metadata is loaded for the possibly join-adjusted objectName, so key, compound and
		// binary lookups use the same table.
		ColumnSet tableMetadata = MetadataHelper.getTableColumns(connection, objectName);
		String originalName = context.getString("originaltablename");
		// The FROM target is the context's originaltablename when set, otherwise the service name
		// resolved from objectName.
		String openQuery = Utils.firstNonEmpty(originalName, SalesforceStatementBase.resolveTableName(useInternalNames, connection, objectName));

		// Without a SOQL statement the query is built from the parsing state
		if (soql == null || soql.equals("")) {
            // Without explicit SOQL, the whole query, including scope and filters, comes from the
            // parsing state.
            soql = parsingState.buildQuery(openQuery);

            // The upper-cased text is scanned for any known function name followed by "(" except
            // CONVERTCURRENCY and TOLABEL. The first match sets searchable to 1 and stops the
            // scan.
            String capsQuery = soql.toUpperCase();
		    int searchable = 0;
		    for (String function: SoqlFunctions.NAMES) {
		        if (function.equals("CONVERTCURRENCY") || function.equals("TOLABEL")) continue;
		        if (capsQuery.contains(function + "(")) {
		            searchable = 1;
		            break;
		        }
		    }

            //use client side filtering if there are filters to apply locally or a function is used
		    clientSideFilter = !Utils.isNullOrEmpty(parsingState.getFilter() + parsingState.getSearchFilter()) || searchable != 0;

		    // ORDER BY, GROUP BY, LIMIT and OFFSET are read from the outer query, not from the
		    // innermost specification.
		    SelectQuery query = parsedQuery.getOuterQuery();
            //PK chunking is only used when enabled and the query has no ordering or grouping.
            this.pkChunkingEnabled = connection.getBooleanProperty("EnablePKChunking", true) && (query.getOrderBy() == null || query.getOrderBy().size() == 0) && query.getGroupBy() == null;
            // nor with LIMIT or OFFSET, which would hold per chunk
            this.pkChunkingEnabled &= query.getLimit() == null && query.getOffset() == null;

            //Count() with functions on objects that are not aggregatable returns each result element.
            boolean aggregatable = Utils.toBoolean(tableMetadata.getColumn(SalesforceStatementBase.getKeyColumnIndex(useInternalNames, tableMetadata)).getAttribute("aggregatable"), false);
		    // For such a Count() query, results are read from each repeated queryResponse result
		    // element instead of the default row path.
		    if (searchable != 0 && Utils.contains(soql, "Count()", true) && !aggregatable){
                request.setValue("RepeatElementPath", "/Envelope/Body/queryResponse/result");
            }
		}
        else 
		{	
		    // Append the given SOQL to the generated SELECT.
		    String query = appendScope("SELECT " + columnList + " FROM " + openQuery, null, queryAll);
		    // For example, columns "Id,Name", target "Account", FilterScope "mine" and SOQL "WHERE
		    // Name = 'x'" give "SELECT Id,Name FROM Account USING SCOPE mine WHERE Name = 'x'".
		    query = query + " " + soql; 
		    soql = query;
		}

        //For Bulk API operations, the pagesize parameter is the batchsize
        request.setValue("batchsize", Utils.firstNonEmpty(connection.getProperty("pagesize"), "2000"));
		
        // Pass query code to request generator
		request.setValue("query", soql);

		// Set only when the parsing state produced a map; the block at mapColumnLabels below may
		// replace it.
		if (!Utils.isNullOrEmpty(aliasMap)) {
			request.setValue("aliasmapping", aliasMap);
		}
		
		// Pass the names of compound fields to the request
		copyCompoundFields(tableMetadata, request, "xmlcompoundfieldname", "xmlaggregatedfields");
		// Names from xmlcompoundfieldname are passed whenever any column has one. Names from
		// compoundfieldname are passed only when includeCompoundFields is set.
		if (includeCompoundFields){
		    copyCompoundFields(tableMetadata, request, "compoundfieldname", "aggregatedfields");
		}
		
		// The check runs only when binary values are fetched, a bulk mode is on and the query
		// would otherwise go to bulk. Joins and client-side filters already use the standard
		// query.
		if (!excludeBinaryFields && (usebulk || usebulk2) && !isJoin && !clientSideFilter) {
			// Turn off Bulk Query if binary data types are retrieved
		    for (ColumnExpression expression : parsedQuery.getQuerySpecification().getColumns()) {
		        if (expression instanceof ColumnReference) {
                    // Select columns are matched to metadata by column name or select name;
                    // columns not found are skipped.
                    int index = tableMetadata.indexOf(expression.getColumnName(), expression.getName());
		            if (index > -1) {
		                String type = tableMetadata.getColumn(index).getAttribute("int_DSType");
    		            // The first base64Binary column found turns off both bulk modes.
    		            if (Utils.equalsIgnoreCase(type, "xsd:base64Binary")) {
    		                usebulk = false;
    		                usebulk2 = false;
    		                break;
    		            }
		            }
		        }
		    }
		} 

        // With label or alias mapping on, the alias map is rebuilt to add the mapped names of
        // every table in the select, replacing any value set earlier.
        if (mapColumnLabels || mapAliasColumns) {
            request.setValue("aliasmapping", buildAliasMapping(aliasMap, AliasParser.getTables(parsingState.getSelect()), connection));
		}

		RequestOperation operationContext;
		// Joins and client-side filtering always use the standard query API, even when bulk was
		// requested.
		if ((!usebulk && !usebulk2) || isJoin || clientSideFilter) {
			// Standard Query mode 
			if (bulkBatch) {
			    // Bulk Query column names are used to process rows
                NodeList tableExpressions = parsedQuery.getQuerySpecification().getColumns();
                // colNames follows the select list order. Join columns are qualified: a column
                // Name on alias a becomes a.Name. The expression's own alias is used when it
                // matches its table's alias, otherwise the table's alias is used.
                String[] colNames = new String[tableExpressions.size()];
                int c = 0;
                for (ColumnExpression column : (NodeList<ColumnExpression>) tableExpressions) {
                    if (isJoin && !Utils.isNullOrEmpty(column.getTableAlias())){
                        if (Utils.equalsIgnoreCase(column.getTable().getAlias(), column.getTableAlias()))
                            colNames[c++] = column.getTableAlias() + "." + column.getColumnName();
                        else
                            colNames[c++] = column.getTable().getAlias() + "." + column.getColumnName();
                    }
                    else colNames[c++] = column.getName();
                }
				// The batch size comes from the batchsize property, defaulting to 2000 when it is
				// empty or not numeric.
				int bulkBatchSize = 2000;
				if (!Utils.isNullOrEmpty(connection.getProperty("batchsize"))) {
					bulkBatchSize = Utils.toInt(connection.getProperty("batchsize"), bulkBatchSize);
				}
                this.bulkBatch = new BulkBatch(currentContext, colNames, bulkBatchSize);
			}
			// A continuation from an earlier page resumes with QueryMore; otherwise a fresh Query
			// starts.
			if (queryLocator != null) {
                // Add continuation to request
                request.setValue("querylocator", queryLocator);
                operationContext = new QueryMoreOperation();
			} else {
                operationContext = new QueryOperation();
			}
		} else if (usebulk) {
	        // Bulk v1 also gets the chunk size, the continuation, the object name and whether PK
	        // chunking is allowed.
	        request.setValue("chunksize", connection.getProperty("ChunkSize"));
            request.setValue("rows@next", queryLocator);
            request.setValue("objectname", openQuery);
            request.setValue("bulkQuerySupportsChunking", pkChunkingEnabled + "");
            
            // Add binary fields to request to be converted as dummy fields
            if (excludeBinaryFields) {
                ArrayList values = parsingState.getBinaryFields();
                // Dummy field indexes start at 0 and follow the order of the parsing state's
                // binary field list.
                for (int i = 0; i < values.size(); i++) request.setIndexedValue("bulkquerydummyfields", values.get(i) + "", i);
            }

            // An outer ORDER BY with at least one item sends allowparallel as "false".
            boolean restrictParallel = parsedQuery.getOuterQuery() != null && parsedQuery.getOuterQuery().getOrderBy() != null && parsedQuery.getOuterQuery().getOrderBy().size() > 0;
                    
            request.setValue("allowparallel", restrictParallel ? "false" : "true");
            
            // Each bulk query downloads into its own directory, named with a unique id, under
            // temporarydirectory or the system temp directory. The directory is created before the
            // operation runs.
            String downloadDir = connection.getProperty("temporarydirectory");
            if (Utils.isNullOrEmpty(downloadDir)) downloadDir = Utils.getTempDirectory();
            downloadDir = Utils.combinePath(downloadDir, "acme-sf-" + Utils.uniqueId());
            request.setValue("batchdownloaddir", downloadDir);
            Utils.createDirectory(downloadDir);
            
            operationContext = new BulkQueryOperation(); // This runs the Bulk API loop
        } else {
            // Pass continuation to request
            request.setValue("rows@next", queryLocator);
            // Bulk v2 needs only the continuation, since the query and batch size were set above.
            operationContext = new BulkV2QueryOperation();
        }
		return operationContext;
	}

    /**
     * Executes a select query as a passthrough.
     */
    private RequestOperation executePassthrough(StatementContext context) throws QueryException {
        // Schema-only requests emit the column descriptions and return before any query is sent.
        boolean schemaOnly = Behaviors.isSchemaOnly((Integer) context.getObject("behavior"));        
        
        String query = parsedQuery.getText();
        // Schema rows are emitted only on the first page, when no continuation is present, so
        // later pages do not repeat them.
        boolean first = Utils.isNullOrEmpty(queryLocator);
        
        // Pass Query to parser
        ProjectionParser parser = new ProjectionParser();
		ParsedProjection projection = parser.parse(query);
		
        if (logger != null) {
            logger.log(2, "[Salesforce] ", "Extracted projection from input SOQL.");
            logger.log(2, "[Salesforce] ", "Input: " + query);
            logger.log(2, "[Salesforce] ", "Output: " + projection.toString());
        }
		
		// Output columns come from the parsed projection, resolved against connection metadata for
		// types and key details.
		ArrayList columns = parser.getColumns(projection, new MetadataResolver(connection));
		// The text sent to the service is rebuilt from the projection with the statement's
		// parameters applied.
		query = parser.buildQuery(query, projection, (ParameterList)context.getObject("parameters"));
        
        boolean archiveMode = parser.usesQueryAll(projection);
        boolean noKeyInfo = projection.omitsKeyInfo();
        // A projection of a single basic COUNT column yields one schema row named COUNT of type
        // long, on every page.
        if(columns.size() == 1 && ((PassthroughColumn)columns.get(0)).isBasicCount())
        {
            // Special case for COUNT columns
            request.setValue("passthroughbasiccount", "true");
			context.setOutput("@isschema", "true");
            context.setOutput("ColumnName", "COUNT");
            context.setOutput("DataTypeName", "long");
			context.commitRow(); // commits
        }
        else
        {        
            int c = 0;
            ArrayList columnNames = new ArrayList();
            for(Iterator i = columns.iterator(); i.hasNext();)
            {
                PassthroughColumn column = (PassthroughColumn)i.next();
    
                if (first)
                {
                    context.setOutput("@isschema", "true");
                    context.setOutput("ColumnName", column.name);
                    context.setOutput("DataTypeName", column.dataType);
                    // Each binding is added to the request once; columnNames records the bindings
                    // already sent.
                    if (column.binding != null && !columnNames.contains(column.binding))
                    {
                        request.addValue("passthroughpmbindings", column.binding);
                        columnNames.add(column.binding);
                    }
                    if (column.info != null)
                    {
                        // Key and DB-generated flags are left out when the projection omits key
                        // info. Description, precision, scale and size are still reported.
                        if(!noKeyInfo) 
                        { 
                            context.setOutput("IsKey", column.info.isKey() ? "true" : "false");
                            context.setOutput("IsDBGenerated", column.info.isDbGenerated() ? "true" : "false");
                        }
                        if(!Utils.isNullOrEmpty(column.info.getDescription())) context.setOutput("Description", column.info.getDescription());
                        context.setOutput("NumericPrecision", "" + column.info.getPrecision());
                        context.setOutput("NumericScale", "" + column.info.getScale());
                        context.setOutput("ColumnSize", "" + column.info.getSize());
                    }
                    context.commitRow(); // commits
                }
                // Output column names are indexed on every page, so rows keep the same positions
                // across continuations.
                request.setIndexedValue("passthroughoutputcols", column.name, c++);
            }
        } 
        if (schemaOnly) return null;

        if (archiveMode)
        {
            request.setValue("ArchiveMode", "true");
        }
        
        // Pass query code to request generator
        request.setValue("query", query);
        // Passthrough uses a fixed batch size of 2000, unlike executeSelect, which uses the
        // pagesize property.
        request.setValue("batchsize", "2000");
        request.setValue("querypassthrough", "true");
        RequestOperation operationContext;
        if (Utils.isNullOrEmpty(queryLocator)) {
            operationContext = new QueryOperation();
        } else {
            // Add continuation to request
            request.setValue("querylocator", queryLocator);
            operationContext = new QueryMoreOperation();
        }
        return operationContext;
    }


    /**
     * Called for every returned row. It renames columns on the first row when internal names are
     * used, trims the time from all-day event dates, then commits the row or adds it to the bulk
     * batch.
     */
    @Override
    public void prepareRequest(ServiceRequest StandardRequest) throws QueryException {
        // For phantom tables the map is built from that table's columns keyed by its name.
        // Otherwise it is built from each table in the select, keyed by its alias.
        if (useInternalNames) { 
            if (eventFieldMap == null) {
                eventFieldMap = StandardRequest.getColumnMap(); 
                if (Utils.isNullOrEmpty(phantomTableName))
                {
                    NodeList<TableAlias> eventAliases = AliasParser.getTables(parsingState.getSelect());
                    for (TableAlias alias : eventAliases) {
                        ColumnSet eventColumns = MetadataHelper.getTableColumns(connection, alias.getTableName());
                        addEventAliases(eventFieldMap, eventColumns, "internal", isJoin, alias.getAlias());
                    }
                } else {
                    ColumnSet eventColumns = MetadataHelper.getTableColumns(connection, phantomTableName);
                    addEventAliases(eventFieldMap, eventColumns, "internal", isJoin, phantomTableName);
                }
            }
        }
        
        if (allDayEventAlias != null) {
            // Strip the time from the dates of all-day events
            if ("true".equals(StandardRequest.getValue("IsAllDayEvent"))) {
                // Unqualified field names are tried first. Alias-qualified names are used when the
                // row carries IsAllDayEvent under the Event alias, as in joins.
                normalizeDateTimeField(StandardRequest, "StartDateTime");
                normalizeDateTimeField(StandardRequest, "EndDateTime");
            } else if ("true".equals(StandardRequest.getValue(allDayEventAlias.getAlias() + ".IsAllDayEvent"))) {
                normalizeDateTimeField(StandardRequest, allDayEventAlias.getAlias() + ".StartDateTime");
                normalizeDateTimeField(StandardRequest, allDayEventAlias.getAlias() + ".EndDateTime");
            }
        }
        
        // Without a batch, each row is committed as soon as it is prepared.
        if (bulkBatch == null) {
        	currentContext.commitRow();
        } else {
            bulkBatch.add(StandardRequest);
        }
    }

    /**
     * Appends the scope to a query. 
     */
    private static String appendScope(String query, String filterScope, String defaultScope) {
        // filterScope wins over defaultScope. An empty scope, or NONE in any case, leaves the
        // query unchanged; defaultScope "everything" appends " USING SCOPE everything".
        String scope = Utils.firstNonEmpty(filterScope, defaultScope);
        if (!Utils.isNullOrEmpty(scope) && !Utils.equalsIgnoreCase(scope, "NONE")) {
            query = query + " USING SCOPE " + scope;
        }
        return query;
    }

	/**
	 * Keeps the part before the first 'T' and re-renders it through DateParser as a date, so a
	 * value like <date>T<time> becomes just the date. Empty values are left as they are.
	 */
	private static void normalizeDateTimeField(ServiceRequest source, String field) throws QueryException {
        String value = source.getValue(field);
        
        if (!Utils.isNullOrEmpty(value)) {
			int pos = value.indexOf('T');
			value = value.substring(0, pos);
			source.setValue(field, DateParser.parse(value, "yyyy-MM-dd", false).toString());
        }
	}
	
	/**
     * Builds an alias mapping based on the list of aliases used in its query (<object> AS <alias> ...)
     */
	private static String buildAliasMapping(String aliasMap, NodeList<TableAlias> aliases, DataConnection parameters) throws QueryException {
        // Starts from the existing map and adds a separator if it does not already end with one.
        StringBuilder sb = new StringBuilder(aliasMap);
        if (sb.length() > 0 && (sb.charAt(sb.length() - 1) != ';')) sb.append(";");
        
        for (Iterator it = aliases.iterator(); it.hasNext();) {
            TableAlias alias = (TableAlias)it.next();
            ColumnSet tableMetadata = MetadataHelper.getTableColumns(parameters, alias.getTableName());
            
            for (ColumnInfo cmd : tableMetadata.getColumns()) {
                String key = SalesforceStatementBase.getMappedName(cmd);
                // Only columns whose mapped name is non-empty and differs from the column name,
                // ignoring case, add a pair.
                if (Utils.isNullOrEmpty(key) || Utils.equalsIgnoreCase(cmd.getName(), key)) continue;
                sb.append(key).append("=").append(cmd.getName()).append(";");
            }
        }
        
        // Drops the final separator. "a=b" plus a column Bar mapped as Foo gives "a=b;Foo=Bar",
        // and "a=b;" alone becomes "a=b".
        if (sb.length() > 0) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        return sb.toString();
	}

	/**
	 * Collects the distinct non-empty values of attribute target across all columns and writes
	 * them to nonArray as a ";"-terminated list. Two columns both naming Address give "Address;".
	 * Order follows the map's key enumeration, and nothing is set when no column has the
	 * attribute.
	 */
	private static void copyCompoundFields(ColumnSet primary, ServiceRequest dest, String target, String nonArray) throws QueryException {
        StringBuilder sb = new StringBuilder();
        HashMap oldStyle = new HashMap();
        Object o = new Object(); 
        
        for (ColumnInfo cmd : primary.getColumns()) {
		    if (Utils.isNullOrEmpty(cmd.getAttribute(target))) continue;
            oldStyle.put(cmd.getAttribute(target), o);
        }        
        
        if (oldStyle.size() > 0) {
            for(Enumeration e = Utils.keys(oldStyle); e.hasMoreElements();) {
                String col = (String)e.nextElement();
                sb.append(col).append(";");
            }
            dest.setValue(nonArray, sb.toString());
        }        
	}
	
	/**
	 * Looks for Event in the main table first, then the source of a generated table, then the
	 * first joined Event table. Returns null when none is Event.
	 */
	private TableAlias findEventAlias() {
        ParsedQuery tree = parsedQuery;
        SelectQuery selectTree = tree.getQuerySpecification();
        if (Utils.equalsIgnoreCase(selectTree.getTableName(), "event")) return selectTree.getTable();
        if (selectTree.getTableName().startsWith("mj1234567890")) {
            TableAlias alias = selectTree.getTable().getSource();
            if (alias != null && Utils.equalsIgnoreCase(alias.getTableName(), "event")) return alias;
        }
        
        NodeList<JoinClause> joins = selectTree.getJoins();
        for (JoinClause join : joins) {
            if (Utils.equalsIgnoreCase(join.getTable().getTableName(), "event")) return join.getTable();
        }
        
        return null;
    }
	
	/**
	 * For each column whose mapAttr value, with "/" replaced by "_" and lower-cased, is a key in
	 * the map, the index moves to the lower-cased column name, prefixed by the normalized alias
	 * for joins. If that new key already exists, it is overwritten after the loop and the old key
	 * stays. Internal name "A/B" on column Name moves the entry at "a_b" to "name".
	 */
	public static void addEventAliases(HashMap eventFieldMap, ColumnSet columns, String mapAttr, boolean join, String alias) {
        Hashtable dups = new Hashtable();
        for (ColumnInfo cmd : columns.getColumns()) {
            String target = cmd.getName();
            target = target.toLowerCase();
            String key = (join ? alias + "." : "" ) + Utils.replace(cmd.getAttribute(mapAttr), "/", "_");
            
            if (Utils.isNullOrEmpty(key)) continue;
            key = key.toLowerCase();
            if (eventFieldMap.containsKey(key)) {
                Integer index = (Integer)eventFieldMap.get(key);
                String newKey = (join ? Utils.normalizeName(alias) + "." : "") + target;
                if (!eventFieldMap.containsKey(newKey)) {
                    eventFieldMap.remove(key);
                    eventFieldMap.put(newKey, index);
                } else {
                    dups.put(newKey, index);
                }
            }
        }
        
        for(Enumeration en = dups.keys(); en.hasMoreElements();) {
            String newKey = (String)en.nextElement();
            eventFieldMap.put(newKey,  dups.get(newKey));
        }
    }
	
	/**
	 * Adds IsAllDayEvent only when Event has that column and a StartDateTime or EndDateTime column
	 * reference is selected, matched ignoring case. Otherwise allDayEventAlias is cleared, so
	 * prepareRequest skips date trimming.
	 */
	private void resolveAllDayEvent() throws QueryException {
        ColumnSet eventColumns = MetadataHelper.getColumns(currentContext, "event");
        int ctr = eventColumns.indexOf("IsAllDayEvent", null);
        if (ctr > ( - 1)) {
            String[] testFields = {"StartDateTime", "EndDateTime"};
            NodeList fields = parsingState.getSelect().getColumns();
            boolean found = false;
            
            for (ColumnExpression f : (NodeList<ColumnExpression>) fields) {
                String target = f.getColumnName();
                if (f instanceof ColumnReference && Utils.containsValue(testFields, target, true)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                parsingState.getSelect().getColumns().add(new ColumnReference(allDayEventAlias, "IsAllDayEvent"));
            } else {
                allDayEventAlias = null;
            }
        } else {
            allDayEventAlias = null;
        }
	}

	/**
	 * Turns two service error codes into RequiredFilterException with the required field names;
	 * any other message returns normally.
	 */
	private void translateError(String message) throws QueryException {
        String malformedQuery = "[sf:MALFORMED_QUERY]";
        String unsupportedObject = "[sf:EXTERNAL_OBJECT_UNSUPPORTED_EXCEPTION]";
        int malformedAt = message.indexOf(malformedQuery);
        int unsupportedAt = message.indexOf(unsupportedObject);
	    if (malformedAt >= 0) {
	        String line = "column is required";
	        malformedAt = message.indexOf(line);
	        if (malformedAt >= 0) {
                String target = message.substring(malformedAt);
                int begin = target.indexOf("[");
                int end = target.indexOf("]");
                // Takes the text between the first brackets after the phrase; "column is required
                // [A,B]" gives fields A and B.
                String fields = target.substring(begin + 1, end);
                throw new RequiredFilterException("500", Utils.split(fields, ","));
	        }
	        line = "Implementation restriction: When querying the Vote object, you must filter using the following syntax";
            if (Utils.contains(message, line, true)) {
                // Vote queries report a fixed field list instead of parsing the message.
                throw new RequiredFilterException("500", new String[] {"ParentId", "ParentType", "Id"});
            }
        } else if (unsupportedAt >= 0) {
            String line = "Where clauses should contain";
            unsupportedAt = message.indexOf(line);
            if (unsupportedAt >= 0) {
                // Skips one character after the phrase and the message's last two characters;
                // "...Where clauses should contain A,B)." gives "A,B".
                String target = message.substring(unsupportedAt + line.length() + 1, message.length() - 2);
                throw new RequiredFilterException("500", Utils.split(target, ","));
            }
            line = "The WHERE clause must contain a ";
            unsupportedAt = message.indexOf(line);
            if (unsupportedAt >= 0) {
                String fieldExpression = "field expression";
                int fieldExpressionAt = message.indexOf(fieldExpression);
                // Takes the text between the phrase and "field expression"; "The WHERE clause must
                // contain a Id field expression" gives "Id " with its trailing space.
                String target = message.substring(unsupportedAt + line.length(), fieldExpressionAt);
                throw new RequiredFilterException("500", Utils.split(target, ","));
            }
        }
	}
}
