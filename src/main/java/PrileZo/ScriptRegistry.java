/*
 * Holds the XML script text behind a provider's tables and procedures, and returns it by file
 * name. A static initializer builds one name-to-script Hashtable for the provider key "SALESFORCE"
 * and registers it in the static providerSchemas map. Names ending in .RSD mostly declare attr
 * columns and per-method blocks. Names ending in .RSB declare input or output parameters and call
 * a single operation. Instances come only from forProvider or forSalesforce, which point the
 * instance's scripts field at that shared table, or leave it empty when the provider has no entry.
 * getScript, hasScript and getScriptNames read that table and upper-case the requested name first,
 * so lookups ignore case.
 */
package PrileZo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The schema file "table" script registry
 */
public class ScriptRegistry {

	/**
	 * Maps an upper-cased provider name to that provider's table of upper-cased script file names
	 * and their XML text. It is filled once, by the static block below, when the class is
	 * initialized. The JVM runs that block before any static method can execute, so forProvider
	 * never sees a half-built map. In the shown code "SALESFORCE" is its only key.
	 */
	private static Hashtable<String, Hashtable<String, String>> providerSchemas = new Hashtable<String, Hashtable<String, String>>();

	/**
	 * The table this instance reads. It starts as a fresh empty Hashtable and is replaced in
	 * forProvider by the shared table from providerSchemas when the provider is known. Because the
	 * replacement assigns the same object, every registry for one provider reads the same entries.
	 * For an unknown provider the empty table stays, and every lookup misses.
	 */
	private Hashtable<String, String> scripts = new Hashtable<String, String>();

	static {

		// Holds each script literal just long enough to be put into the table. It is reassigned
		// before every use, so no text is carried from one script to the next.
		String script = null;
		// This local, not the instance field of the same name, is what every put call in this
		// block fills. A static block cannot reach instance fields, so the shared name refers only
		// to this local.
		Hashtable<String, String> scripts = null;
		// A single builder reused for several scripts; 10240 is only its starting capacity, and it
		// grows if a script is longer. Each use begins with setLength(0) so earlier text never
		// prefixes a later script.
		StringBuilder sb = new StringBuilder(10240);

		// A fresh table is created for the Salesforce entries. Nothing outside this block holds a
		// reference to it until the next line registers it.
		scripts = new Hashtable<String, String>();
		// The table is registered before it is filled. This works because providerSchemas stores a
		// reference to the same object, so every later put is visible through the map. The key is
		// upper-cased with the same toUpperCase call that forProvider applies, so "Salesforce"
		// passed there matches this key.
		providerSchemas.put("Salesforce".toUpperCase(), scripts);

		  // Formulas table. Its info block declares a required, filterable TableName and two
		  // read-only result columns, ColumnName and Formula. At the top level it sets
		  // PushTableNameAs to "TableName". Its GET block calls salesforceadoGetFormulas and
		  // pushes each item that call yields, so GET is the only method this script defines.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"    <rsb:info title=\"Formulas\" " +
"                                                                                                 " +
"desc=\"This table lists formulas for the specified TableName.\">" +
"    <attr name=\"TableName\"             " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"true\"     " +
"other:filterable=\"true\" " +
" desc=\"The name of the table. This must be specified when retrieving data from Formulas.\"/>" +
"    <attr name=\"ColumnName\"            " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"false\"                             " +
"desc=\"The name of the column associated with the Formula.\"/>" +
"    <attr name=\"Formula\"               " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"false\"                             " +
"desc=\"The formula associated with this field.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"PushTableNameAs\"   value=\"TableName\" />  " +
"<rsb:script method=\"GET\">    " +
"  <rsb:call op=\"salesforceadoGetFormulas\">" +
"      <rsb:push/>" +
"    </rsb:call>" +
"  </rsb:script>" +
"  </rsb:script>";

			// Keys are stored upper-case with their extension, so getScript("formulas.rsd") finds
			// this entry after upper-casing, while "FORMULAS" without ".RSD" does not.
			scripts.put("FORMULAS.RSD", script);

		  // JobRecordResultsV2 table. The filterable inputs JobId, RecordState and ColumnDelimiter
		  // are marked required, and ID is the key column. The GET block sets operationname to
		  // salesforceJobRecordResultsV2 before calling salesforceadoExecuteOperation. It then
		  // pushes the call's output item, named toout. The operation name is set inside the GET
		  // block, so it applies only to reads.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"    <rsb:info title=\"JobRecordResultsV2\" " +
"description=\"Retrieves a list of records for a specific job.\">" +
"    <attr name=\"ID\"                    " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"key=\"true\"                                   " +
"desc=\"ID of the record that was successfully processed.\" />" +
" " +
"    <attr name=\"Created\"               " +
"xs:type=\"boolean\"      " +
"readonly=\"true\"      " +
"required=\"false\"    " +
"other:filterable=\"true\" " +
" desc=\"The name of the table. This must be specified when retrieving data from PickListInformation.\"/>" +
"    <attr name=\"RowFromOriginalCSV\"    " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"false\"                             " +
"desc=\"Truncated row that was provided in the original job data upload request.\" />" +
"    <attr name=\"JobId\"                 " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"true\"     " +
"other:filterable=\"true\" " +
" desc=\"Specified the unique Id of the job.\" />" +
"    <attr name=\"RecordState\"           " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"true\"     " +
"other:filterable=\"true\" " +
" desc=\"Specifies the type of the records that were processed by Salesforce. Valid values are 'Successful', 'Failed', 'Unprocessed'.\" />" +
"    <attr name=\"ColumnDelimiter\"       " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"true\"     " +
"other:filterable=\"true\" " +
" desc=\"The column delimiter used for CSV job data. Valid values are 'BACKQUOTE','CARET','COMMA', 'PIPE', 'SEMICOLON', 'TAB'.\" />" +
"  </rsb:info>" +
"  " +
"  <rsb:script method=\"GET\">" +
"      <rsb:set attr=\"operationname\"  value=\"salesforceJobRecordResultsV2\"/>" +
"  " +
"      <rsb:call op=\"salesforceadoExecuteOperation\" out=\"toout\">" +
"      <rsb:push item=\"toout\" />" +
"    </rsb:call>" +
"  </rsb:script>" +
"  </rsb:script>";

			// Stored under JOBRECORDRESULTSV2.RSD. Like every value in this table it is a plain
			// String, so later reuse of the script variable cannot alter it.
			scripts.put("JOBRECORDRESULTSV2.RSD", script);

		// The builder is still empty at this point. The reset matches the pattern used before
		// every later builder use, so moving this block elsewhere would not carry text over.
		sb.setLength(0);
	  // The XML opening element is appended on its own, then the rest of the script follows in the
	  // next append. The two appends join into one contiguous document.
	  sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
	  // PickListValues table. ID is the key, in the form ColumnName|Picklist_Value per its own
	  // description. TableName is required, while ColumnName and the RecordTypeId input are
	  // optional filters. Unlike Formulas, TableName and ColumnName are marked readonly="false".
	  // The GET block calls salesforceadoPickListValues and pushes its items. PushTableNameAs is
	  // set to "TableName", as in Formulas.
	  sb.append("    <rsb:info title=\"PickListValues\" " +
"                                                                                            " +
"desc=\"This table lists picklist values for the specified TableName.\">" +
"    <attr  name=\"ID\"                    " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"key=\"true\"                                   " +
"desc=\"The unique identifier of the picklist in the format ColumnName|Picklist_Value.\" />" +
" " +
"    <attr  name=\"TableName\"             " +
"xs:type=\"string\"       " +
"readonly=\"false\"     " +
"required=\"true\"     " +
"other:filterable=\"true\" " +
" desc=\"The name of the table. This must be specified when retrieving data from PickListInformation.\"/>" +
" " +
"    <attr  name=\"ColumnName\"            " +
"xs:type=\"string\"       " +
"readonly=\"false\"     " +
"required=\"false\"    " +
"other:filterable=\"true\" " +
" desc=\"The name of the column associated with the picklist entry. This may be optionally specified to only retrieve picklist information with regards to the specified column.\"/>" +
" " +
"    <attr  name=\"PickList_Value\"        " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"false\"                             " +
"desc=\"The picklist value.\"/>" +
" " +
"    <attr  name=\"PickList_Label\"        " +
"xs:type=\"string\"       " +
"readonly=\"true\"      " +
"required=\"false\"                             " +
"desc=\"The label for the picklist value.\"/>" +
" " +
"    <attr  name=\"PickList_IsActive\"     " +
"xs:type=\"boolean\"      " +
"readonly=\"true\"      " +
"required=\"false\"                             " +
"desc=\"A boolean indicating if the picklist value is active.\"/>" +
" " +
"    <attr  name=\"PickList_IsDefault\"    " +
"xs:type=\"boolean\"      " +
"readonly=\"true\"      " +
"required=\"false\"                             " +
"desc=\"A boolean indicating if this picklist value is the default value for the column it is associated with.\"/>" +
" " +
"    <input name=\"RecordTypeId\"                                                                          " +
"other:filterable=\"true\" " +
" desc=\"The Id of the record type. Specify this to return values only for picklist fields of a record type.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"PushTableNameAs\" value=\"TableName\" />" +
"      <rsb:script method=\"GET\">" +
"        <rsb:call op=\"salesforceadoPickListValues\">" +
"          <rsb:push/>" +
"    </rsb:call>" +
"  </rsb:script>" +
"  </rsb:script>");

			// toString copies the builder's current text into an immutable String. That is why the
			// setLength(0) on the next line cannot damage the stored PICKLISTVALUES.RSD value.
			scripts.put("PICKLISTVALUES.RSD", sb.toString());

		// Clears the PickListValues text so the builder starts empty for the next script.
		sb.setLength(0);
	  // PolymorphicColumnsRelationships table. TableName is its only filterable column, and the
	  // other seven attrs are plain string results. Unlike Formulas and PickListValues, it sets
	  // PushTableNameAs to "ObjectName". The GET block sets operationname to
	  // salesforceGetPolymorphicColumnsRelations, calls salesforceadoExecuteOperation with its
	  // output named out, and pushes out.
	  sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"   <rsb:info title=\"PolymorphicColumnsRelationships\" description=\"Lists polymorphic columns relationships in the specified table name.\">" +
"     <attr   name=\"TableName\"              xs:type=\"string\"   desc=\"The name of the table to retrieve relationship information from.\"   other:filterable=\"true\"/>" +
"     <attr   name=\"ColumnName\"             xs:type=\"string\"   desc=\"The name of the polymorphic field.\"                                 />" +
"     <attr   name=\"SalesforceType\"         xs:type=\"string\"   desc=\"The salesforce type of the polymorphic field.\"                      />" +
"     <attr   name=\"PrimaryKeyName\"         xs:type=\"string\"   desc=\"The name of the primary key.\"                                       />" +
"     <attr   name=\"RelationshipName\"       xs:type=\"string\"   desc=\"The salesforce name of the relationship.\"                           />" +
"     <attr   name=\"ReferencedTableName\"    xs:type=\"string\"   desc=\"The name of the object the polymorphic fields relates to.\"          />" +
"     <attr   name=\"ReferencedColumnName\"   xs:type=\"string\"   desc=\"The name of the column the polymorphic fields relates to.\"          />" +
"     <attr   name=\"ForeignKeyName\"         xs:type=\"string\"   desc=\"The name of the foreign key.\"                                       />" +
"   </rsb:info>" +
"   <rsb:set attr=\"PushTableNameAs\" value=\"ObjectName\" />" +
"   <rsb:script method=\"GET\">" +
"     <rsb:set attr=\"operationname\" value=\"salesforceGetPolymorphicColumnsRelations\" />" +
"     <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"       <rsb:push item=\"out\" />" +
"     </rsb:call>" +
"   </rsb:script>" +
" </rsb:script>");

			// Registered as POLYMORPHICCOLUMNSRELATIONSHIPS.RSD. This is the name, upper-cased,
			// that a caller must request.
			scripts.put("POLYMORPHICCOLUMNSRELATIONSHIPS.RSD", sb.toString());

		// Reset before building the Sys_Connect script.
		sb.setLength(0);
	  // Sys_Connect has an empty info block, so it declares no columns or inputs. Its call to
	  // salesforceadoTestConnection sits at the top level rather than inside an rsb:script method
	  // block, so it is not tied to GET or any other method. The call's items are pushed as they
	  // come.
	  sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"    <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">" +
"  </rsb:info>" +
"  " +
"  <rsb:call op=\"salesforceadoTestConnection\">" +
"    <rsb:push />" +
"  </rsb:call>" +
"</rsb:script>");

			// Stored as SYS_CONNECT.RSD.
			scripts.put("SYS_CONNECT.RSD", sb.toString());

		// Reset before building Sys_Data.
		sb.setLength(0);
	  // Sys_Data maps five methods to five operations, and each method pushes from its op with
	  // input="_input". GET uses salesforceadoSelect, POST uses salesforceadoAdd, MERGE uses
	  // salesforceadoUpdate, GETDELETED uses salesforceadoGetDeleted, and DELETE uses
	  // salesforceadoDelete. Table is its only required input. The wildcard input name "*" lets
	  // other inputs through, and SOQL and ExternalIdColumn are optional.
	  sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"    <rsb:info title=\"Sys_Data\" " +
"       desc=\"This is a system table that provides data from the specified SharePoint List. Normally you do not use this table directly. It is used when you access data from custom lists.\">" +
"    <input name=\"*\"                 desc=\"Input varies depending on the table.\" />" +
"    <input name=\"Table\"             desc=\"The name of the table.\"                 required=\"true\" />" +
"    <input name=\"SOQL\"              desc=\"Specifies the SOQL query to execute against the Salesforce servers. If this pseudo column is set from the WHERE clause it will take precedence over the original query.\" />" +
"    <input name=\"ExternalIdColumn\"  desc=\"Specifies the external Id column to use if performing an Insert. If this value is specified, an upsert will be used when the insert command is called.\" />" +
"  </rsb:info>" +
"  " +
"  <rsb:script method=\"GET\">" +
"    <rsb:push op=\"salesforceadoSelect\" input=\"_input\"/>" +
"  </rsb:script>" +
"  <rsb:script method=\"POST\">" +
"    <rsb:push op=\"salesforceadoAdd\" input=\"_input\"/>" +
"  </rsb:script>" +
"  <rsb:script method=\"MERGE\">" +
"    <rsb:push op=\"salesforceadoUpdate\" input=\"_input\"/>" +
"  </rsb:script>" +
"  " +
"  <rsb:script method=\"GETDELETED\">" +
"    <rsb:push op=\"salesforceadoGetDeleted\" input=\"_input\"/>" +
"  </rsb:script>" +
"  <rsb:script method=\"DELETE\">" +
"    <rsb:push op=\"salesforceadoDelete\" input=\"_input\"/>" +
"  </rsb:script>" +
"  </rsb:script>");

			// Registered as SYS_DATA.RSD, the only shown script with five method blocks.
			scripts.put("SYS_DATA.RSD", sb.toString());

		// Reset before building Sys_Indexes.
		sb.setLength(0);
	  // Sys_Indexes declares six result columns, IsUnique and IsPrimary being typed boolean, and
	  // one optional TableName input. The push of salesforceadoListIndexes is at the top level,
	  // outside any method block, as with Sys_Connect.
	  sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"    <rsb:info title=\"Sys_Indexes\"" +
"              " +
" desc=\"This is a system table that lists the indexes of the table.\">" +
"    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />" +
"    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />" +
"    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>" +
"    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />" +
"    <attr name=\"Type\"                         desc=\"The type of the column.\" />" +
"    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />" +
"    " +
"    <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />" +
"  </rsb:info>" +
"  <rsb:push op=\"salesforceadoListIndexes\"/>" +
"  </rsb:script>");

			// Stored as SYS_INDEXES.RSD.
			scripts.put("SYS_INDEXES.RSD", sb.toString());

		// Reset before building Sys_TableColumns.
		sb.setLength(0);
	  // Sys_TableColumns lists column metadata. IsKey, IsReadOnly and IsNullable are typed
	  // boolean, while IsDBGenerated is typed string. The optional TableName input selects the
	  // table to describe. A top-level call to salesforceadoListColumns pushes each item it
	  // yields.
	  sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"    <rsb:info title=\"Sys_TableColumns\" " +
" desc=\"This is a system table that lists the metadata of the table columns.\">" +
"    <attr name=\"ColumnName\"           desc=\"The name of the column.\" />" +
"    <attr name=\"IsKey\"                desc=\"Whether or not the column is a key.\"                                xs:type=\"boolean\" />" +
"    <attr name=\"SystemDataType\"       desc=\"The data type of the column.\" />" +
"    <attr name=\"IsReadOnly\"           desc=\"Whether or not the column is read-only.\"                            xs:type=\"boolean\" />" +
"    <attr name=\"IsNullable\"           desc=\"Whether or not the column is nullable.\"                             xs:type=\"boolean\" />" +
"    <attr name=\"IsDBGenerated\"        desc=\"Whether or not the column will have a default value in Salesforce.\" xs:type=\"string\" />" +
"    <attr name=\"Description\"          desc=\"The description of the column.\" />" +
"    <input name=\"TableName\"           desc=\"The name of the table to describe.\" />" +
"  </rsb:info>" +
"  " +
"  <rsb:call op=\"salesforceadoListColumns\">" +
"    <rsb:push/>" +
"  </rsb:call>" +
"  </rsb:script>");

			// Stored as SYS_TABLECOLUMNS.RSD.
			scripts.put("SYS_TABLECOLUMNS.RSD", sb.toString());

		// Reset before building Sys_Tables.
		sb.setLength(0);
	  // Sys_Tables defines four methods. GET pushes salesforceadoListTables and then
	  // salesforceadoListViews, so tables are emitted before views in one result. POST, MERGE and
	  // DELETE each push a single op: create, alter and drop table respectively. None of these
	  // blocks passes an input attribute.
	  sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Sys_Tables\" " +
"   desc=\"This is a system table that provides a list of tables.\">" +
"    <attr name=\"Id\"               desc=\"The id of the column.\" />" +
"    <attr name=\"SchemaName\"       desc=\"The name of the Schema.\" />" +
"    <attr name=\"CatalogName\"      desc=\"The name of the Catalogue.\" />" +
"    <attr name=\"Type\"             desc=\"type of columns\"  />" +
"    <attr name=\"TableName\"        desc=\"The name of the table.\" />" +
"    <attr name=\"TableType#\"        desc=\"The type of the table.\" />" +
"  </rsb:info>" +
"  " +
"  <rsb:script method=\"GET\">" +
"    <rsb:push op=\"salesforceadoListTables\"/>" +
"    <rsb:push op=\"salesforceadoListViews\"/>" +
"  </rsb:script>" +
"  <rsb:script method=\"POST\">" +
"    <rsb:push op=\"salesforceadoCreateTable\"/>" +
"  </rsb:script>" +
"  <rsb:script method=\"MERGE\">" +
"    <rsb:push op=\"salesforceadoAlterTable\"/>" +
"  </rsb:script>" +
"  <rsb:script method=\"DELETE\">" +
"    <rsb:push op=\"salesforceadoDropTable\"/>" +
"  </rsb:script>" +
"  </rsb:script>");

			// Stored as SYS_TABLES.RSD.
			scripts.put("SYS_TABLES.RSD", sb.toString());

		// Reset before building TableRelationships, the longest script built with the builder.
		sb.setLength(0);
	  // TableRelationships turns parallel comma-separated lists into rows. The call sets
	  // operationname to salesforceDescribeObject. Inside rsb:first, each list on out
	  // (relationshipnames, childtableRelatedFields, childtables, cascadeDeletes,
	  // deprecatedAndHiddens) is split on "," into temp attributes indexed by position. The script
	  // then enumerates temp.relationshipnames and, for each index, builds myout from the same
	  // index of every other list and pushes one row. For example, names "A,B" and childtables
	  // "Contact,Case" yield rows (A, Contact) and (B, Case). The lists must therefore share
	  // length and order.
	  sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"    <rsb:info title=\"TableRelationships\" " +
"                                          " +
" description=\"Lists relationships in the specified table.\">" +
"    <attr name=\"ChildsObject\"        xs:type=\"string\" readonly=\"true\" key=\"true\"    description=\"The child table that is related to the specified TableName in the input.\"/>" +
"    <attr name=\"RelationshipName\"    xs:type=\"string\" readonly=\"true\" key=\"true\"    description=\"The name of the relationship.\"/>" +
"    <attr name=\"Field\"               xs:type=\"string\" " +
"                             " +
" description=\"The field the relationship is associated on. Found in the ChildsObject.\"/>" +
"    <attr name=\"ParentObject\"        xs:type=\"string\" " +
"                             " +
" description=\"The parent object in the relationship. This is the same as the input TableName.\"/>" +
"    <attr name=\"DeprecatedAndHidden\" xs:type=\"boolean\" " +
"                             " +
"description=\"Boolean indicating if the relationship is deprecated and now hidden.\"/>" +
"    <attr name=\"CascadeDelete\"       xs:type=\"boolean\" " +
"                             " +
"description=\"Boolean stating if this entity is deleted, does the child object also get deleted.\"/>" +
"    " +
"    <input name=\"TableName\" desc=\"The name of the table to retrieve relationship information from.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"PushTableNameAs\" value=\"ObjectName\" />" +
"  <rsb:script method=\"GET\">" +
"    <rsb:set attr=\"operationname\" value=\"salesforceDescribeObject\"/>" +
"    <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"      <rsb:first>" +
"        <rsb:enum list=\"[out.relationshipnames]\" separator=\",\">" +
"          <rsb:set attr=\"temp.relationshipnames#[_index]\" value=\"[_value]\"/>" +
"        </rsb:enum>" +
"        <rsb:enum list=\"[out.childtableRelatedFields]\" separator=\",\">" +
"          <rsb:set attr=\"temp.childtableRelatedFields#[_index]\" value=\"[_value]\"/>" +
"        </rsb:enum>" +
"        <rsb:enum list=\"[out.childtables]\" separator=\",\">" +
"          <rsb:set attr=\"temp.childtables#[_index]\" value=\"[_value]\"/>" +
"        </rsb:enum>" +
"        <rsb:enum list=\"[out.cascadeDeletes]\" separator=\",\">" +
"          <rsb:set attr=\"temp.cascadedeletes#[_index]\" value=\"[_value]\"/>" +
"        </rsb:enum>" +
"        <rsb:enum list=\"[out.deprecatedAndHiddens]\" separator=\",\">" +
"          <rsb:set attr=\"temp.deprecatedandhiddens#[_index]\" value=\"[_value]\"/>" +
"        </rsb:enum>" +
"        <rsb:enum attr=\"temp.relationshipnames\">" +
"          <rsb:set attr=\"myout.field\" value=\"[temp.childtableRelatedFields#[_index]]\"/>" +
"          <rsb:set attr=\"myout.childsobject\" value=\"[temp.childtables#[_index]]\"/>" +
"          <rsb:set attr=\"myout.RelationshipName\" value=\"[_value]\"/>" +
"          <rsb:set attr=\"myout.deprecatedandhidden\" value=\"[temp.deprecatedandhiddens#[_index]]\"/>" +
"          <rsb:set attr=\"myout.cascadedelete\" value=\"[temp.cascadeDeletes#[_index]]\"/>" +
"          <rsb:set attr=\"myout.parentobject\" value=\"[out.tablename]\"/>" +
"          <rsb:push item=\"myout\"/>" +
"        </rsb:enum>" +
"      </rsb:first>" +
"    </rsb:call>" +
"  </rsb:script >" +
"  </rsb:script>");

			// Stored as TABLERELATIONSHIPS.RSD, the last entry built through the builder. From
			// here on, each script is assigned directly to script.
			scripts.put("TABLERELATIONSHIPS.RSD", sb.toString());

		sb.setLength(0);
	  // AbortJob procedure. It copies the required JobId input into id, sets operationname to
	  // salesforceAbortJob and ConstraintType to "delete", then calls
	  // salesforceadoExecuteOperation with output out. Inside the call, rsb:check on out.id copies
	  // that value into out.JobID, so both the ID and JobID outputs carry the job id, and out is
	  // then pushed.
	  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"AbortJob\" " +
"                desc=\"Aborts a Salesforce job.\">" +
"    <input  name=\"JobId\"                     " +
"desc=\"Id of the job being aborted.\"                                                                                                                                                                                                                                                                                                                                      " +
" required=\"true\"   />" +
"    <output name=\"ID\"                        " +
"desc=\"The Id of the job.\"                                                                                                                                                                                                                                                                                                                                                                  />" +
"    <output name=\"JobID\"                     " +
"desc=\"The Id of the job.\"                                                                                                                                                                                                                                                                                                                                                                  />" +
"    <output name=\"ObjectName\"                " +
"desc=\"The name of the object to be used with the job.\"                         other:internalname=\"object\"                                                                                                                                                                                                                                                                                 />" +
"    <output name=\"Operation\"                 " +
"desc=\"The operation for the job. For example, delete, insert, query, upsert, update, or hardDelete.\"                                                                                                                                                                                                                                                                                       />" +
"    <output name=\"ApiVersion\"                " +
"desc=\"The API version of the job set in the URI when the job was created. The earliest supported version is 17.0.\"                                                                                                                                                                                                                                                                         />" +
"    <output name=\"ApexProcessingTime\"        " +
"desc=\"The number of milliseconds taken to process triggers and other processes related to the job data. This is the sum of the equivalent times in all batches in the job. This does not include the time used for processing asynchronous and batch Apex operations. If there are no triggers, the value is 0. This field is available in API version 19.0 and later.\"                    />" +
"    <output name=\"ApiActiveProcessingTime\"   " +
"desc=\"The number of milliseconds taken to actively process the job. This value includes ApexProcessingTime, but not the time the job waited in the queue to be processed or the time required for serialization and deserialization. This is the sum of the equivalent times in all batches in the job. This field is available in API version 19.0 and later.\"                            />" +
"    <output name=\"AssignmentRuleId\"          " +
"desc=\"The Id of a specific assignment rule to run for a case or a lead. The assignment rule can be active or inactive.\"                                                                                                                                                                                                                                                                    />" +
"    <output name=\"ConcurrencyMode\"           " +
"desc=\"The concurrency mode for the job. The valid values are: parallel and serial.\"                                                                                                                                                                                                                                                                                                        />" +
"    <output name=\"ContentType\"               " +
"desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\"                                                                                                                                                                                                                                                                                                 />" +
"    <output name=\"CreatedById\"               " +
"desc=\"Id of the user who created the job.\"                                                                                                                                                                                                                                                                                                                                                 />" +
"    <output name=\"CreatedDate\"               " +
"desc=\"Date the job was created.\"                                                                                                                                                                                                                                                                                                                                                           />" +
"    <output name=\"ExternalIdFieldName\"       " +
"desc=\"The name of the external Id field for an upsert. \"                                                                                                                                                                                                                                                                                                                                   />" +
"    <output name=\"NumberBatchesCompleted\"    " +
"desc=\"The number of batches that have been completed for this job.\"                                                                                                                                                                                                                                                                                                                        />" +
"    <output name=\"NumberBatchesQueued\"       " +
"desc=\"The number of batches queued for this job. \"                                                                                                                                                                                                                                                                                                                                         />" +
"    <output name=\"NumberBatchesFailed\"       " +
"desc=\"The number of batches that have failed for this job. \"                                                                                                                                                                                                                                                                                                                               />" +
"    <output name=\"NumberBatchesInProgress\"   " +
"desc=\"The number of batches that are in progress for this job. \"                                                                                                                                                                                                                                                                                                                           />" +
"    <output name=\"NumberBatchesTotal\"        " +
"desc=\"The number of total batches currently in the job. This value increases as more batches are added to the job. When the jobstate is Closed or Failed, this number represents the final total. The job is complete when NumberBatchesTotal equals the sum of NumberBatchesCompleted and NumberBatchesFailed.\"                                                                           />" +
"    <output name=\"NumberRecordsFailed\"       " +
"desc=\"The number of records that were not processed successfully in this job. This field is available in API version 19.0 and later.\"                                                                                                                                                                                                                                                      />" +
"    <output name=\"NumberRecordsProcessed\"    " +
"desc=\"The number of records already processed. This number increases as more batches are processed.\"                                                                                                                                                                                                                                                                                       />" +
"    <output name=\"NumberRetries\"             " +
"desc=\"The number of times that Salesforce attempted to save the results of an operation. The repeated attempts are due to a problem, such as a lock contention.\"                                                                                                                                                                                                                           />" +
"    <output name=\"State\"                     " +
"desc=\"The state of the job. For example, Open, Closed, Aborted, or Failed.\"                                                                                                                                                                                                                                                                                                                />" +
"    <output name=\"SystemModStamp\"            " +
"desc=\"Date and time in the UTC time zone when the job finished.\"                                                                                                                                                                                                                                                                                                                           />" +
"    <output name=\"TotalProcessingTime\"       " +
"desc=\"The number of milliseconds taken to process the job. This is the sum of the total processing times for all batches in the job. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"                                                                                                                                      />" +
"  </rsb:info>" +
"  <rsb:set attr=\"id\"                  value=\"[_input.JobId]\" />" +
"  <rsb:set attr=\"operationname\"       value=\"salesforceAbortJob\" />" +
"  <rsb:set attr=\"ConstraintType\"      value=\"delete\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:check attr=\"out.id\">" +
"      <rsb:set attr=\"out.JobID\" value=\"[out.id]\" />" +
"    </rsb:check>" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Procedure keys end in .RSB rather than .RSD; getScript treats both alike and only
			// the full name, extension included, must match.
			scripts.put("ABORTJOB.RSB", script);

		  // CloseJob has the same structure as AbortJob. It sets id from JobId and ConstraintType
		  // to "delete", and copies out.id to out.JobID before pushing. The only step that differs
		  // is operationname, set to salesforceCloseJob.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CloseJob\" " +
"              desc=\"Closes a Salesforce job.\">" +
"    <input name=\"JobId\"                    desc=\"Id of the job being closed.\"           required=\"true\" />" +
"    " +
"    <output name=\"ID\"                      desc=\"The Id of the job.\"/> " +
"    <output name=\"JobID\"                   desc=\"The Id of the job.\"/> " +
"    <output name=\"ObjectName\"              desc=\"The name of the object to be used with the job.\"   other:internalname=\"object\"/>" +
"    <output name=\"Operation\"               desc=\"The operation for the job. For example, delete, insert, query, upsert, update, or hardDelete.\"/> " +
" " +
"    <output name=\"ApiVersion\"              desc=\"The API version of the job set in the URI when the job was created. The earliest supported version is 17.0.\"/> " +
"    <output name=\"ApexProcessingTime\"      desc=\"The number of milliseconds taken to process triggers and other processes related to the job data. This is the sum of the equivalent times in all batches in the job. This does not include the time used for processing asynchronous and batch Apex operations. If there are no triggers, the value is 0. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"ApiActiveProcessingTime\" desc=\"The number of milliseconds taken to actively process the job. This value includes ApexProcessingTime, but does not include the time the job waited in the queue to be processed or the time required for serialization and deserialization. This is the sum of the equivalent times in all batches in the job. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"AssignmentRuleId\"        desc=\"The Id of a specific assignment rule to run for a case or a lead. The assignment rule can be active or inactive.\"/> " +
"    <output name=\"ConcurrencyMode\"         desc=\"The concurrency mode for the job. The valid values are: parallel and serial.\"/> " +
"    <output name=\"ContentType\"             desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\"/> " +
"    <output name=\"CreatedById\"             desc=\"Id of the user who created the job.\"/> " +
"    <output name=\"CreatedDate\"             desc=\"Date the job was created.\"/> " +
"    <output name=\"ExternalIdFieldName\"     desc=\"The name of the external Id field for an upsert. \"/> " +
"    <output name=\"NumberBatchesCompleted\"  desc=\"The number of batches that have been completed for this job.\"/> " +
"    <output name=\"NumberBatchesQueued\"     desc=\"The number of batches queued for this job. \"/> " +
"    <output name=\"NumberBatchesFailed\"     desc=\"The number of batches that have failed for this job. \"/> " +
"    <output name=\"NumberBatchesInProgress\" desc=\"The number of batches that are in progress for this job. \"/> " +
"    <output name=\"NumberBatchesTotal\"      desc=\"The number of total batches currently in the job. This value increases as more batches are added to the job. When the jobstate is Closed or Failed, this number represents the final total. The job is complete when NumberBatchesTotal equals the sum of NumberBatchesCompleted and NumberBatchesFailed.\"/> " +
"    <output name=\"NumberRecordsFailed\"     desc=\"The number of records that were not processed successfully in this job. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"NumberRecordsProcessed\"  desc=\"The number of records already processed. This number increases as more batches are processed.\"/> " +
"    <output name=\"NumberRetries\"           desc=\"The number of times that Salesforce attempted to save the results of an operation. The repeated attempts are due to a problem, such as a lock contention.\"/> " +
"    <output name=\"State\"                   desc=\"The state of the job. For example, Open, Closed, Aborted, or Failed.\"/> " +
"    <output name=\"SystemModStamp\"          desc=\"Date and time in the UTC time zone when the job finished.\"/> " +
"    <output name=\"TotalProcessingTime\"     desc=\"The number of milliseconds taken to process the job. This is the sum of the total processing times for all batches in the job. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " +
"    </rsb:info>" +
"    " +
"  <rsb:set attr=\"id\"                    value=\"[_input.JobId]\" />" +
"  <rsb:set attr=\"operationname\"         value=\"salesforceCloseJob\"/>" +
"  <rsb:set attr=\"ConstraintType\"        value=\"delete\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:check attr=\"out.id\">" +
"      <rsb:set attr=\"out.JobID\" value=\"[out.id]\"/>" +
"    </rsb:check>" +
"    " +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as CLOSEJOB.RSB, next to the V2 variant registered below.
			scripts.put("CLOSEJOB.RSB", script);

		  // CloseJobV2 takes the required JobId and State inputs, with State limited by its values
		  // list to UploadComplete or Aborted. Unlike CloseJob, it copies no input into an id
		  // attribute and makes no ID-to-JobID copy. It sets operationname to salesforceCloseJobV2
		  // and ConstraintType to "delete", and pushes the call's toout item, whose declared
		  // output is Closed.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CloseJobV2\" " +
" desc=\"Closes or aborts a Salesforce job.\">" +
"    <input name=\"JobId\"         desc=\"Id of the job being closed.\"                                                                        required=\"true\" />" +
"    <input name=\"State\"         desc=\"The state to update the job to. Use UploadComplete state to close a job. It is applicable only when the UploadJobDataV2 stored procedure is utilized or use Aborted state to abort a job.\"      required=\"true\"       values=\"UploadComplete,Aborted\" />" +
"    " +
"    <output name=\"Closed\"       desc=\"Whether the Job was closed or not.\"/> " +
"  </rsb:info>" +
"    " +
"  <rsb:set attr=\"operationname\"       value=\"salesforceCloseJobV2\"/>" +
"  <rsb:set attr=\"ConstraintType\"      value=\"delete\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" out=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as CLOSEJOBV2.RSB.
			scripts.put("CLOSEJOBV2.RSB", script);

		  // ConvertLead declares its inputs with a trailing '#' on each name. ConvertedStatus# and
		  // LeadId# are required, and SendNotificationEmail# defaults to FALSE. It sets
		  // operationname to salesforceConvertLead and ConstraintType to "insert,update,delete",
		  // the widest constraint among the shown procedures except the four-value
		  // "insert,update,delete,upsert". It then pushes toout.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"ConvertLead\" description=\"Converts a Lead into an Account, Contact, or (optionally) an Opportunity.\">" +
"    <input name=\"AccountId#\"                    description=\"ID of the Account into which the lead will be merged. Required only when updating an existing account, including person accounts. If no accountID is specified, then the API creates a new account. To create a new account, the client application must be logged in with sufficient access rights. To merge a lead into an existing account, the client application must be logged in with read/write access to the specified account. The account name and other existing data are not overwritten.\" />" +
"    <input name=\"ContactId#\"                    description=\"ID of the Contact into which the lead will be merged (this contact must be associated with the specified accountId, and an accountId must be specified). Required only when updating an existing contact. If you are converting a lead into a person account, do not specify the contactId or an error will result. Specify only the accountId of the person account. If no contactID is specified, then the API creates a new contact that is implicitly associated with the Account. To create a new contact, the client application must be logged in with sufficient access rights. To merge a lead into an existing contact, the client application must be logged in with read/write access to the specified contact. The contact name and other existing data are not overwritten (unless overwriteLeadSource is set to true, in which case only the LeadSource field is overwritten).\" />" +
"    <input name=\"ConvertedStatus#\"              description=\"Valid LeadStatus value for a converted lead. Required. To obtain the list of possible values, the client application queries the LeadStatus object. e.g: SELECT Id, MasterLabel FROM LeadStatus WHERE IsConverted=true\"   required=\"true\" />" +
"    <input name=\"DoNotCreateOpportunity#\"       description=\"Specifies whether to create an Opportunity during lead conversion (false, the default) or not (true). Set this flag to true only if you do not want to create an opportunity from the lead. An opportunity is created by default.\" />" +
" " +
"    <input name=\"LeadId#\"                       description=\"ID of the Lead to convert. Required.\"                                                                        required=\"true\" />" +
"    <input name=\"OpportunityName#\"              description=\"Name of the opportunity to create. If no name is specified, then this value defaults to the company name of the lead. The maximum length of this field is 80 characters. If doNotCreateOpportunity argument is true, then no Opportunity is created and this field must be left blank; otherwise, an error is returned.\" />" +
"    <input name=\"OverwriteLeadSource#\"          description=\"Specifies whether to overwrite the LeadSource field on the target Contact object with the contents of the LeadSource field in the source Lead object (true), or not (false, the default). To set this field to true, the client application must specify a contactId for the target contact.\" />" +
"    <input name=\"OwnerId#\"                      description=\"Specifies the ID of the person to own any newly created account, contact, and opportunity. If the client application does not specify this value, then the owner of the new object will be the owner of the lead. Not applicable when merging with existing objects-if an ownerId is specified, the API does not overwrite the ownerId field in an existing account or contact.\" />" +
"    <input name=\"SendNotificationEmail#\"        description=\"Specifies whether to send a notification email to the owner specified in the ownerId (true) or not (false, the default).\" default=\"FALSE\" />" +
" " +
"    <output name=\"AccountId\"                    desc=\"ID of the new Account (if a new account was specified) or the ID of the account specified when convertLead() was invoked.\" />" +
"    <output name=\"ContactId\"                    desc=\"ID of the new Contact (if a new contact was specified) or the ID of the contact specified when convertLead() was invoked. \" />" +
"    <output name=\"LeadId\"                       desc=\"ID of the converted Lead.\"/> " +
"     <output name=\"OpportunityId\"                desc=\"ID of the new Opportunity, if one was created when convertLead() was invoked.\"/>" +
"     <output name=\"Success\"                      desc=\"Indicates whether the convertLead() call succeeded (true) or not (false) for this object.\"/> " +
"\t    <output name=\"Errors\"                       desc=\"If an error occurred during the create() call, an array of one or more Error objects providing the error code and description.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\"        value=\"salesforceConvertLead\"/>" +
"  <rsb:set attr=\"ConstraintType\"       value=\"insert,update,delete\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as CONVERTLEAD.RSB.
			scripts.put("CONVERTLEAD.RSB", script);

		  // CreateBatch copies three inputs into lower-case attributes before the call: JobId into
		  // id, Aggregate into aggregate, and ContentType into contenttype. ContentType defaults
		  // to XML when omitted. It sets operationname to salesforceCreateBatch and ConstraintType
		  // to "insert,update,delete,upsert", then pushes out unchanged, without the JobID copy
		  // step.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CreateBatch\" " +
"              desc=\"Creates a Salesforce batch.\">" +
"    <input name=\"JobId\"                       desc=\"Id of the job the batch is being added to.\"                                                     required=\"true\" />" +
"    <input name=\"Aggregate\"                   desc=\"The aggregate of objects being added. Specifies the query to use if performing a batch query.\"  required=\"true\" />" +
"    <input name=\"ContentType\"                 desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML. Set the value to CSV if performing a batch query\" default=\"XML\" />" +
"     " +
"    <output name=\"ID\"                         desc=\"The Id of the batch.\"/> " +
"\t<output name=\"JobID\"                      desc=\"The Id of the job.\"/> " +
"    <output name=\"ApexProcessingTime\"         desc=\"The number of milliseconds taken to process triggers and other processes related to the batch data. If there are no triggers, the value is 0. This does not include the time used for processing asynchronous and batch Apex operations. See also ApiActiveProcessingTime and TotalProcessingTime. This field is available in API version 19.0 and later.\"/> " +
"   <output name=\"ApiActiveProcessingTime\"    desc=\"The number of milliseconds taken to actively process the batch. This value includes ApexProcessingTime, but not the time the batch waited in the queue to be processed or the time required for serialization and deserialization. See also TotalProcessingTime. This field is available in API version 19.0 and later.\"/> " +
" " +
"    <output name=\"CreatedDate\"                desc=\"The date and time in the UTC time zone when the batch was created. This is not the time processing began, but the time the batch was added to the job.\"/> " +
"    <output name=\"NumberRecordsFailed\"        desc=\"The unique, 18 character Id for the job associated with this batch.\"/> " +
"    <output name=\"NumberRecordsProcessed\"     desc=\"The number of records processed in this batch at the time the request was sent. This number increases as more batches are processed. \"/> " +
"    <output name=\"State\"                      desc=\"The current state of processing for the batch. For instance, Queued, InProgress, Completed, Failed, or Not Processed.\"/> " +
"    <output name=\"StateMessage\"               desc=\"Contains details about the state. For example, if the state value is Failed, this field contains the reasons for failure. If there are multiple failures, the message may be truncated. If so, fix the known errors and resubmit the batch: Even if the batch failed, some records could have been completed successfully.\"/>" +
"    <output name=\"SystemModstamp\"             desc=\"The date and time in the UTC time zone that processing ended. This is only valid when the state is Completed.\"/> " +
"    <output name=\"TotalProcessingTime\"        desc=\"The number of milliseconds taken to process the batch. This excludes the time the batch waited in the queue to be processed. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " +
"  </rsb:info>" +
"    " +
"  <rsb:set attr=\"id\"                      value=\"[_input.JobId]\" />" +
"  <rsb:set attr=\"aggregate\"               value=\"[_input.Aggregate]\" />" +
"  <rsb:set attr=\"contenttype\"             value=\"[_input.ContentType]\" />" +
"  <rsb:set attr=\"operationname\"           value=\"salesforceCreateBatch\"/>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"insert,update,delete,upsert\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as CREATEBATCH.RSB.
			scripts.put("CREATEBATCH.RSB", script);

		  // CreateJob requires ObjectName and Action. ConcurrencyMode defaults to Parallel and
		  // ContentType to XML. It passes the inputs through without explicit set steps, sets
		  // operationname to salesforceCreateJob and ConstraintType to
		  // "insert,update,delete,upsert". Like AbortJob and GetJob, it copies out.id into
		  // out.JobID inside rsb:check before pushing out.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CreateJob\" " +
"             desc=\"Add a Salesforce object entry.\">" +
"    <input name=\"ObjectName\"               desc=\"Name of the object to be used for the job (i.e., Account, Campaign, Event, etc.)\"              required=\"true\" />" +
"    <input name=\"Action\"                   desc=\"Type of action to use in the job. For example, insert, update, upsert, delete or query.\"       required=\"true\" />" +
"    <input name=\"ConcurrencyMode\"          desc=\"The concurrency mode for the job. The valid values are Parallel or Serial. Parallel: Process batches in parallel mode. This is the default value. Serial: Process batches in serial mode. Processing in parallel can cause database contention. When this is severe, the job may fail. If you experience this issue, submit the job with serial concurrency mode. This guarantees that batches are processed one at a time. Note that using this option may significantly increase the processing time for a job.\" values=\"Parallel,Serial\" default=\"Parallel\" />" +
"    <input name=\"ContentType\"              desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\" default=\"XML\" /> " +
"    <input name=\"ExternalIdColumn\"         desc=\"Specifies the external Id column to use if performing an upsert.\" />" +
"    <input name=\"ChunkSize\"                desc=\"Salesforce recommends that you enable chunking when querying tables with more than 10 million records or when a bulk query consistently times out. If chunksize is specified the query is split into multiple batches. Use this paramter only if action value is query.\"/>" +
"    <output name=\"ID\"                      desc=\"The Id of the job created.\"/> " +
"    <output name=\"JobID\"                   desc=\"The Id of the job.\"/> " +
"    <output name=\"ObjectName\"              desc=\"The name of the object to be used with the job.\"   other:internalname=\"object\"/>" +
"    <output name=\"Operation\"               desc=\"The operation for the job. For example, delete, insert, query, upsert, update, or hardDelete.\"/> " +
" " +
"    <output name=\"ApiVersion\"              desc=\"The API version of the job set in the URI when the job was created. The earliest supported version is 17.0.\"/> " +
"    <output name=\"ApexProcessingTime\"      desc=\"The number of milliseconds taken to process triggers and other processes related to the job data. This is the sum of the equivalent times in all batches in the job. This does not include the time used for processing asynchronous and batch Apex operations. If there are no triggers, the value is 0. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"ApiActiveProcessingTime\" desc=\"The number of milliseconds taken to actively process the job. This value includes ApexProcessingTime but not the time the job waited in the queue to be processed or the time required for serialization and deserialization. This is the sum of the equivalent times in all batches in the job. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"AssignmentRuleId\"        desc=\"The Id of a specific assignment rule to run for a case or a lead. The assignment rule can be active or inactive.\"/> " +
"    <output name=\"ConcurrencyMode\"         desc=\"The concurrency mode for the job. The valid values are: parallel and serial.\"/> " +
"    <output name=\"ContentType\"             desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\"/> " +
"    <output name=\"CreatedById\"             desc=\"Id of the user who created the job.\"/> " +
"    <output name=\"CreatedDate\"             desc=\"Date the job was created.\"/> " +
"    <output name=\"ExternalIdFieldName\"     desc=\"The name of the external Id field for an upsert. \"/> " +
"    <output name=\"NumberBatchesCompleted\"  desc=\"The number of batches that have been completed for this job.\"/> " +
"    <output name=\"NumberBatchesQueued\"     desc=\"The number of batches queued for this job. \"/> " +
"    <output name=\"NumberBatchesFailed\"     desc=\"The number of batches that have failed for this job. \"/> " +
"    <output name=\"NumberBatchesInProgress\" desc=\"The number of batches that are in progress for this job. \"/> " +
"    <output name=\"NumberBatchesTotal\"      desc=\"The number of total batches currently in the job. This value increases as more batches are added to the job. When the jobstate is Closed or Failed, this number represents the final total. The job is complete when NumberBatchesTotal equals the sum of NumberBatchesCompleted and NumberBatchesFailed.\"/> " +
"    <output name=\"NumberRecordsFailed\"     desc=\"The number of records that were not processed successfully in this job. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"NumberRecordsProcessed\"  desc=\"The number of records already processed. This number increases as more batches are processed.\"/> " +
"    <output name=\"NumberRetries\"           desc=\"The number of times that Salesforce attempted to save the results of an operation. The repeated attempts are due to a problem, such as a lock contention.\"/> " +
"    <output name=\"State\"                   desc=\"The state of the job. For example, Open, Closed, Aborted, or Failed.\"/> " +
"    <output name=\"SystemModStamp\"          desc=\"Date and time in the UTC time zone when the job finished.\"/> " +
"    <output name=\"TotalProcessingTime\"     desc=\"The number of milliseconds taken to process the job. This is the sum of the total processing times for all batches in the job. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/>" +
"   </rsb:info>" +
"  <rsb:set attr=\"operationname\"        value=\"salesforceCreateJob\"/>" +
"  <rsb:set attr=\"ConstraintType\"       value=\"insert,update,delete,upsert\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:check attr=\"out.id\">" +
"      <rsb:set attr=\"out.JobID\" value=\"[out.id]\"/>" +
"    </rsb:check>" +
"    " +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as CREATEJOB.RSB.
			scripts.put("CREATEJOB.RSB", script);

		  // CreateJobV2 requires ObjectName and Action. It also accepts ColumnDelimiter,
		  // LineEnding, a boolean MultiPartRequest and CSVFilePath. It sets operationname to
		  // salesforceCreateJobV2 and ConstraintType to "insert,update,delete,upsert", and pushes
		  // the toout item. Its outputs include ContentUrl, the value that UploadJobDataV2 below
		  // requires as input.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CreateJobV2\" " +
"                          " +
" description=\"Creates a job, which represents a bulk operation (and associated data) that is sent to Salesforce for asynchronous processing. Provide job data via an Upload Job Data request, or as part of a multipart create job request.\">" +
"    <input name=\"ObjectName\"                               description=\"Name of the object to be used for the job (i.e., Account, Campaign, Event, etc.)\"                 required=\"true\" />" +
"    <input name=\"Action\"                                   description=\"Type of action to use in the job. Valid values are 'insert', 'delete', 'update' or 'upsert'.\"     required=\"true\" />" +
"    <input name=\"ExternalIdColumn\"                         description=\"The external ID field in the object being updated. Only needed for upsert operations. Field values must also exist in CSV job data.\" />" +
"    <input name=\"ColumnDelimiter\"                          description=\"The column delimiter used for CSV job data. The default value is COMMA. Valid values are 'BACKQUOTE','CARET','COMMA', 'PIPE', 'SEMICOLON', 'TAB'.\" />" +
"    <input name=\"LineEnding\"                               description=\"The line ending used for CSV job data, marking the end of a data row. The default is LF. Valid values are 'LF' and 'CRLF'.\" />" +
"    <input name=\"MultiPartRequest\"    xs:type=\"boolean\"    description=\"Enable this feature only when the total size of the CSV data does not exceed 20,000 characters. You must also specify the path of your CSV file.\" />" +
"    <input name=\"CSVFilePath\"                              description=\"Specifies the path of your CSV File.\" />" +
"    <output name=\"ID\"                                      description=\"The Id of the job created.\" />" +
"    <output name=\"State\"                                   description=\"The state of the job. For example, 'Open', 'Closed', 'Aborted', or 'Failed'.\" />" +
"    <output name=\"JobType\"                                 description=\"The type of the job. Values include:  'BigObjectIngest', 'Classic', 'V2Ingest'.\" />" +
"    <output name=\"ContentUrl\"                              description=\"The URL to use for 'Upload Job Data' requests for this job. Only valid if the job is in Open state.\" />" +
"    <output name=\"ContentType\"                             description=\"The format of the data being processed. Only CSV is supported.\" />" +
"    <output name=\"CreatedDate\"                             description=\"The date and time in the UTC time zone when the job was created.\" />" +
"    <output name=\"CreatedById\"                             description=\"The ID of the user who created the job.\" />" +
"    <output name=\"ConcurrencyMode\"                         description=\"The concurrency mode for the job. The valid values are: parallel and serial.\" />" +
"    <output name=\"SystemModStamp\"                          description=\"Date and time in the UTC time zone when the job finished.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\"         value=\"salesforceCreateJobV2\"/>" +
"  <rsb:set attr=\"ConstraintType\"        value=\"insert,update,delete,upsert\"/>" +
"  " +
"  <rsb:call op=\"salesforceadoExecuteOperation\" out=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as CREATEJOBV2.RSB.
			scripts.put("CREATEJOBV2.RSB", script);

		  // CreateReportSchema requires ReportName and ReportId. It sets ConstraintType to
		  // "createschema" and UseReportAPI to "true". Then it calls the dedicated op
		  // salesforceadoCreateReportSchema rather than salesforceadoExecuteOperation, and pushes
		  // that call's items directly, without naming an output item.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CreateReportSchema\" " +
"  desc=\"Creates a schema file based on the specified report.\">" +
"    <input name=\"ReportName\"             desc=\"The name for the new table.\"                    required=\"true\" />" +
"    <input name=\"ReportId\"               desc=\"The Id for the report in Salesforce.\"           required=\"true\"/>" +
"    <input name=\"Description\"            desc=\"An optional description for the table.\" />" +
"    <input name=\"WriteToFile\"            desc=\"Whether to write the contents of the generated schema to a file or not. The input defaults to true. Set it to false to write to FileStream or FileData.\" />" +
"    <input name=\"FileStream\"             desc=\"An instance of an output stream where file data is written to. Only used if WriteToFile=false.\"           streamoutput=\"true\" />" +
"    <output name=\"Success\"               desc=\"Whether or not the schema was created successfully.\"/>" +
"    <output name=\"FileData\"              desc=\"The generated schema encoded in Base64. Only returned if WriteToFile=false and FileStream is not provided.\"/>" +
"    <output name=\"SchemaFile\"            desc=\"The generated schema file.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"createschema\"/>" +
"  <rsb:set attr=\"UseReportAPI\"            value=\"true\"/>" +
"  <rsb:call op=\"salesforceadoCreateReportSchema\">" +
"    <rsb:push />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as CREATEREPORTSCHEMA.RSB.
			scripts.put("CREATEREPORTSCHEMA.RSB", script);

		  // CreateSchema requires TableName; WriteToFile, FileName and FileStream choose where the
		  // generated schema goes, according to the input descriptions. Like CreateReportSchema it
		  // sets ConstraintType to "createschema" and calls its own op, salesforceadoCreateSchema,
		  // with a bare push. Unlike CreateReportSchema, it does not set UseReportAPI.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CreateSchema\" " +
"   desc=\"Creates a schema file for the specified table.\">" +
"    <input name=\"TableName\"         desc=\"The name of the table for which to create a schema.\"          required=\"True\"/>" +
"    <input name=\"TableDescription\"  desc=\"An optional description of the table.\"/>" +
"    <input name=\"WriteToFile\"       desc=\"Whether to write the contents of the generated schema to a file or not. The input defaults to true. Set it to false to write to FileStream or FileData.\" />" +
"    <input name=\"FileName\"          desc=\"The filename of the schema to generate. Ex: 'Accounts.rsd'\" />" +
"    <input name=\"FileStream\"        desc=\"An instance of an output stream where file data is written to. Only used if WriteToFile=false.\"           streamoutput=\"true\" />" +
"    <output  name=\"Result\"          desc=\"Returns Success or Failure.\" />" +
"    <output  name=\"FileData\"        desc=\"The generated schema encoded in Base64. Only returned if WriteToFile=false and FileStream is not provided.\" />" +
"    <output  name=\"SchemaFile\"      desc=\"The generated schema file.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"createschema\"/>" +
"  <rsb:call op=\"salesforceadoCreateSchema\">" +
"    <rsb:push/>" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as CREATESCHEMA.RSB.
			scripts.put("CREATESCHEMA.RSB", script);

		  // DeleteJobV2 takes one required JobId. It sets operationname to salesforceDeleteJobV2
		  // and ConstraintType to "delete", and pushes the toout item, whose declared output is
		  // the Deleted flag.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DeleteJobV2\" " +
"  desc=\"Deletes a job. To be deleted, a job must have a state of UploadComplete, JobComplete, Aborted, or Failed.\">" +
"    <input name=\"JobId\"           desc=\"Id of the job being deleted.\"                         required=\"true\" />" +
"    <output name=\"Deleted\"        desc=\"Whether the Job was successfully deleted or not.\"/>" +
"  </rsb:info>" +
"  " +
"  <rsb:set attr=\"operationname\"       value=\"salesforceDeleteJobV2\"/>" +
"  <rsb:set attr=\"ConstraintType\"      value=\"delete\"/>" +
"   " +
"  <rsb:call op=\"salesforceadoExecuteOperation\" out=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as DELETEJOBV2.RSB.
			scripts.put("DELETEJOBV2.RSB", script);

		  // DownloadAttachment calls salesforceadoDownloadClassicObject, the same op
		  // DownloadDocument uses. The operationname it sets beforehand, "DownloadAttachment", is
		  // therefore the only attribute in the script that tells the two apart. Encoding defaults
		  // to BASE64 and is limited by its values list to NONE or BASE64.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Download Attachment\" desc=\"Downloads the attachment or attachments associated with a specific entity in Salesforce.\">" +
"     <input name=\"ObjectId\"              desc=\"The Id of the object to download attachments for.\"                                                 />" +
"    <input name=\"Id\"                    desc=\"The Id of the attachment to download. If neither Name nor Id are specified, all attachments will be downloaded.\" />" +
"    <input name=\"Name\"                  desc=\"The name of the attachment to download. If neither Name nor Id are specified, all attachments will be downloaded.\" />" +
"    <input name=\"LocalPath\"             desc=\"The local path to save the files to. If no path is specified, the file is kept in memory in the FileData output.\" />" +
"    <input name=\"LightningMode\"         desc=\"Defaults to false. If set to 'True' the file will be downloaded from the list of 'Salesforce Files'. If you used UploadAttachment with 'LightningMode' to true, you should also set it to true when using this stored procedure, to download the uploaded file. Also downloading the attachment by name is not supported when this is set to true. You should either specify the Id or ObjectId of the file.\" />" +
"\t<input name=\"Encoding\"      \t\tdesc=\"The encoding of the data that will be output to FileData.\" values=\"NONE, BASE64\" default=\"BASE64\" />" +
"\t<output name=\"FileId\"      \t\t    desc=\"The id of the file.\" />" +
"\t<output name=\"Success\"      \t\tdesc=\"The status of the download for a specific file.\" />" +
"    <output name=\"FileName\"             desc=\"The name of the downloaded file.\"/>" +
"    <output name=\"FullPath\"             desc=\"The full path (including name) of the downloaded file.\"/>" +
"\t<output name=\"FileData\"      \t\tdesc=\"The file data output, if the LocalPath input is empty.\" />" +
"\t<output name=\"FailureMessage\"      \tdesc=\"In multi-file download mode, shows the failure message of any unsuccessful download.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\"           value=\"DownloadAttachment\"/>" +
"  <rsb:call op=\"salesforceadoDownloadClassicObject\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as DOWNLOADATTACHMENT.RSB.
			scripts.put("DOWNLOADATTACHMENT.RSB", script);

		  // DownloadContentDocument sets operationname to "DownloadContentDocument" and calls its
		  // own op, salesforceadoDownloadContentDocument. Unlike the other two download scripts,
		  // it declares a FileStream input marked streamoutput="true". Encoding again defaults to
		  // BASE64.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Download Content Document\"       desc=\"Downloads the content document or documents in Salesforce.\">" +
" " +
"    <input name=\"Id\"                        desc=\"The Id of the content document to download. If Title or Id are not specified, all content documents will be downloaded.\" />" +
" " +
"    <input name=\"Title\"                      desc=\"The title of the content document to download. If Title or Id are not specified, all content documents will be downloaded.\" />" +
"    <input name=\"LocalPath\"                 desc=\"The local path to save the files to. If no path is specified, the file is kept in memory in the FileData output.\" />" +
"\t<input name=\"Encoding\"      \t\t\tdesc=\"The encoding of the data that will be output to FileData.\" values=\"NONE, BASE64\" default=\"BASE64\" />" +
"    <input name=\"FileStream\"                desc=\"An instance of an output stream where file data is written to. Only used if LocalPath is not set.\"                                                streamoutput=\"true\"   />" +
"\t<output name=\"FileId\"      \t\t        desc=\"The id of the file.\" />" +
"\t<output name=\"Success\"      \t\t    desc=\"The status of the download for a specific file.\" />" +
"    <output name=\"FileName\"                 desc=\"The name of the downloaded file.\"/>" +
"    <output name=\"FullPath\"                 desc=\"The full path (including name) of the downloaded file.\"/>" +
"\t<output name=\"FileData\"      \t\t    desc=\"The file data output, if the LocalPath input is empty.\" />" +
"\t<output name=\"FailureMessage\"      \t\tdesc=\"In multi-file download mode, shows the failure message of any unsuccessful download.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\"           value=\"DownloadContentDocument\"/>" +
"  <rsb:call op=\"salesforceadoDownloadContentDocument\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as DOWNLOADCONTENTDOCUMENT.RSB.
			scripts.put("DOWNLOADCONTENTDOCUMENT.RSB", script);

		  // DownloadDocument accepts Id, Name or Folderid to select documents, plus LocalPath and
		  // Encoding. It sets operationname to "DownloadDocument" before calling
		  // salesforceadoDownloadClassicObject, the op shared with DownloadAttachment, and pushes
		  // out.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Download Document\"       desc=\"Downloads the document or documents in Salesforce.\">" +
" " +
"    <input name=\"Id\"                        desc=\"The Id of the document to download. If Name, Id or Folderid are not specified, all documents will be downloaded.\" />" +
" " +
"    <input name=\"Name\"                      desc=\"The name of the document to download. If Name, Id or Folderid are not specified, all documents will be downloaded.\" />" +
" " +
"    <input name=\"Folderid\"                  desc=\"The folder id of the documents to download. If Name, Id or Folderid are not specified, all documents will be downloaded.\" />" +
" " +
"    <input name=\"LocalPath\"                 desc=\"The local path to save the files to. If no path is specified, the file is kept in memory in the FileData output.\" />" +
" " +
"\t<input name=\"Encoding\"      \t\t\tdesc=\"The encoding of the data that will be output to FileData.\" values=\"NONE, BASE64\" default=\"BASE64\" />" +
"\t<output name=\"FileId\"      \t\t        desc=\"The id of the file.\" />" +
"\t<output name=\"Success\"      \t\t    desc=\"The status of the download for a specific file.\" />" +
"    <output name=\"FileName\"                 desc=\"The name of the downloaded file.\"/> " +
"    <output name=\"FullPath\"                 desc=\"The full path (including name) of the downloaded file.\"/>" +
"   " +
"\t<output name=\"FileData\"      \t\t    desc=\"The file data output, if the LocalPath input is empty.\" />" +
"\t<output name=\"FailureMessage\"      \t\tdesc=\"In multi-file download mode, shows the failure message of any unsuccessful download.\" />" +
"  </rsb:info>" +
"    " +
"  <rsb:set attr=\"operationname\"           value=\"DownloadDocument\"/>" +
"  <rsb:call op=\"salesforceadoDownloadClassicObject\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as DOWNLOADDOCUMENT.RSB.
			scripts.put("DOWNLOADDOCUMENT.RSB", script);

		  // GetBatch declares required JobId and BatchId inputs. Before calling
		  // salesforceadoExecuteOperation with operationname salesforceGetBatch, it copies
		  // _input.JobID into jobid and _input.BatchID into batchid. It pushes out without any ID
		  // rewriting.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetBatch\" " +
"                 desc=\"Gets information about a Salesforce batch.\">" +
"    <input name=\"JobId\"                       desc=\"Id of the job the batch is associated with.\"    required=\"true\" />" +
"    <input name=\"BatchId\"                     desc=\"Id of the batch being retrieved.\"               required=\"true\" />" +
"    " +
"    <output name=\"ID\"                         desc=\"The Id of the batch.\"/> " +
"\t<output name=\"JobID\"                      desc=\"The Id of the job.\"/> " +
"    <output name=\"ApexProcessingTime\"         desc=\"The number of milliseconds taken to process triggers and other processes related to the batch data. If there are no triggers, the value is 0. This does not include the time used for processing asynchronous and batch Apex operations. See also ApiActiveProcessingTime and TotalProcessingTime. This field is available in API version 19.0 and later.\"/> " +
"   <output name=\"ApiActiveProcessingTime\"    desc=\"The number of milliseconds taken to actively process the batch. This value includes ApexProcessingTime but not the time the batch waited in the queue to be processed or the time required for serialization and deserialization. See also TotalProcessingTime. This field is available in API version 19.0 and later.\"/> " +
" " +
"    <output name=\"CreatedDate\"                desc=\"The date and time in the UTC time zone when the batch was created. This is not the time processing began, but the time the batch was added to the job.\"/> " +
"    <output name=\"NumberRecordsFailed\"        desc=\"The unique, 18-character Id for the job associated with this batch.\"/> " +
"    <output name=\"NumberRecordsProcessed\"     desc=\"The number of records processed in this batch at the time the request was sent. This number increases as more batches are processed. \"/> " +
"    <output name=\"State\"                      desc=\"The current state of processing for the batch. For instance, Queued, InProgress, Completed, Failed, or Not Processed.\"/> " +
"    <output name=\"StateMessage\"               desc=\"Contains details about the state. For example, if the state value is Failed, this field contains the reasons for failure. If there are multiple failures, the message may be truncated. If so, fix the known errors and resubmit the batch. Even if the batch failed, some records could have been completed successfully.\"/>" +
"    <output name=\"SystemModstamp\"             desc=\"The date and time in the UTC time zone that processing ended. This is only valid when the state is Completed.\"/> " +
"    <output name=\"TotalProcessingTime\"        desc=\"The number of milliseconds taken to process the batch. This excludes the time the batch waited in the queue to be processed. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/>" +
"   </rsb:info>" +
"  <rsb:set attr=\"jobid\"           value=\"[_input.JobID]\" />" +
"  <rsb:set attr=\"batchid\"         value=\"[_input.BatchID]\" />" +
"  <rsb:set attr=\"operationname\"   value=\"salesforceGetBatch\" />" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as GETBATCH.RSB.
			scripts.put("GETBATCH.RSB", script);

		  // GetBatchResults takes the same two required inputs as GetBatch but sets only
		  // operationname (salesforceGetBatchResults) before the call, so the inputs reach the
		  // operation unchanged. Its outputs flatten errors into Errors_Fields, Errors_Message and
		  // Errors_StatusCode columns.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetBatchResults\" " +
"          desc=\"Gets the results of a Salesforce batch.\">" +
"    <input name=\"JobId\"                       desc=\"Id of the job the batch is associated with.\"          required=\"true\" />" +
"    <input name=\"BatchId\"                     desc=\"Id of the batch being retrieved.\"                     required=\"true\" />" +
"    " +
"    <output name=\"ID\"                         desc=\"The Id of the result.\" other:internalname=\"result\"/> " +
"    <output name=\"Created\"                    desc=\"Boolean indicating whether or not the result was created.\"/>" +
"    <output name=\"Success\"                    desc=\"Boolean indicating whether or not the result was a success.\"/> " +
" " +
"    <output name=\"Errors_Fields\"              desc=\"Fields that resulted in an error.\"/> " +
"    <output name=\"Errors_Message\"             desc=\"Error message returned.\"/> " +
"    <output name=\"Errors_StatusCode\"          desc=\"The status code for the error.\"/> " +
"    </rsb:info>" +
"    " +
"  <rsb:set attr=\"operationname\"               value=\"salesforceGetBatchResults\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as GETBATCHRESULTS.RSB.
			scripts.put("GETBATCHRESULTS.RSB", script);

		  // GetCustomReport writes its info attributes in single quotes. That is why the sample
		  // filter inside reportFilter's description escapes its quotes and comparison sign as
		  // &quot; and &gt;. reportId is required. Like CreateReportSchema, it sets UseReportAPI
		  // to "true", with operationname salesforceGetCustomReport, and pushes out. Its single
		  // output is declared with the wildcard name "*".
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetCustomReport\" desc=\"Get the custom report by report Id.\">" +
"    <input  name='reportId'         desc='The ID of the report.'                              required='true'/>" +
"    <input  name='reportUrl'        desc='The base url of the report, like: https://na2.salesforce.com/' />" +
"    <input  name='reportFilter'     desc='Filter in the form of SQL condition (EX: WHERE CREATE_DATE&gt;&quot;2015-01-01&quot;). Used to sort and get specific rows. Note, the name of the column being filtered must be the full column name (including the table name if applicable) and not its label. If you want to use labels for filtering or sorting the data, consider creating a report schema with the stored procedure CreateReportSchema and then querying from the created schema.'/>" +
"    " +
"    <output name='*'                desc='Output the records in report.' />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"salesforceGetCustomReport\"/>" +
"  <rsb:set attr=\"UseReportAPI\"            value=\"true\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as GETCUSTOMREPORT.RSB.
			scripts.put("GETCUSTOMREPORT.RSB", script);

		  // GetDeleted requires ObjectType, StartDate and EndDate and outputs Id and DeletedDate.
		  // It sets only operationname (salesforceGetDeleted) and sets no ConstraintType before
		  // pushing the toout item.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetDeleted\" " +
"         desc=\"Retrieves the list of individual records that have been deleted within the given timespan for the specified object.\">" +
"    <input name=\"ObjectType\"            desc=\"Object type. The specified value must be a valid object for your organization.\"                             required=\"true\" />" +
"    <input name=\"StartDate\"             desc=\"Starting date/time (Coordinated Universal Time (UTC)-not local- timezone) of the timespan for which to retrieve the data. The API ignores the seconds portion of the specified dateTime value (for example, 12:30:15 is interpreted as 12:30:00 UTC).\"    required=\"true\"/>" +
"    <input name=\"EndDate\"               desc=\"Ending date/time (Coordinated Universal Time (UTC)-not local- timezone) of the timespan for which to retrieve the data. The API ignores the seconds portion of the specified dateTime value (for example, 12:35:15 is interpreted as 12:35:00 UTC).\"   required=\"true\"/>" +
"    <output name=\"Id\"                   desc=\"ID of the deleted records which satisfy the start and end dates specified in the getDeleted() call.\" />" +
"    <output name=\"DeletedDate\"          desc=\"Date of the deleted records which satisfy the start and end dates specified in the getDeleted() call.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\"        value=\"salesforceGetDeleted\"/>" +
"  " +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as GETDELETED.RSB; this procedure is separate from the GETDELETED method
			// block in SYS_DATA.RSD.
			scripts.put("GETDELETED.RSB", script);

		  // GetJob follows the AbortJob and CloseJob pattern. It sets id from _input.JobId, sets
		  // operationname to salesforceGetJob, copies out.id into out.JobID inside rsb:check, and
		  // pushes out. Unlike those two, it sets no ConstraintType.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetJob\" " +
"                desc=\"Gets information about a Salesforce job.\">" +
"    <input name=\"JobId\"                    desc=\"Id of the job being retrieved.\"                                  required=\"true\" />" +
"    " +
"    <output name=\"ID\"                      desc=\"The Id of the job.\"/> " +
"    <output name=\"JobID\"                   desc=\"The Id of the job.\"/> " +
"    <output name=\"ObjectName\"              desc=\"The name of the object to be used with the job.\" other:internalname=\"object\"/>" +
"    <output name=\"Operation\"               desc=\"The operation for the job. For example, delete, insert, query, upsert, update, or hardDelete.\"/> " +
" " +
"    <output name=\"ApiVersion\"              desc=\"The API version of the job set in the URI when the job was created. The earliest supported version is 17.0.\"/> " +
"    <output name=\"ApexProcessingTime\"      desc=\"The number of milliseconds taken to process triggers and other processes related to the job data. This is the sum of the equivalent times in all batches in the job. This does not include the time used for processing asynchronous and batch Apex operations. If there are no triggers, the value is 0. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"ApiActiveProcessingTime\" desc=\"The number of milliseconds taken to actively process the job. This value includes ApexProcessingTime but not the time the job waited in the queue to be processed or the time required for serialization and deserialization. This is the sum of the equivalent times in all batches in the job. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"AssignmentRuleId\"        desc=\"The Id of a specific assignment rule to run for a case or a lead. The assignment rule can be active or inactive.\"/> " +
"    <output name=\"ConcurrencyMode\"         desc=\"The concurrency mode for the job. The valid values are: parallel and serial.\"/> " +
"    <output name=\"ContentType\"             desc=\"The content type for the job. The valid values are: CSV, XML, ZIP_CSV, and ZIP_XML.\"/> " +
"    <output name=\"CreatedById\"             desc=\"Id of the user who created the job.\"/> " +
"    <output name=\"CreatedDate\"             desc=\"Date the job was created.\"/> " +
"    <output name=\"ExternalIdFieldName\"     desc=\"The name of the external Id field for an upsert. \"/> " +
"    <output name=\"NumberBatchesCompleted\"  desc=\"The number of batches that have been completed for this job.\"/> " +
"    <output name=\"NumberBatchesQueued\"     desc=\"The number of batches queued for this job. \"/> " +
"    <output name=\"NumberBatchesFailed\"     desc=\"The number of batches that have failed for this job. \"/> " +
"    <output name=\"NumberBatchesInProgress\" desc=\"The number of batches that are in progress for this job. \"/> " +
"    <output name=\"NumberBatchesTotal\"      desc=\"The number of total batches currently in the job. This value increases as more batches are added to the job. When the jobstate is Closed or Failed, this number represents the final total. The job is complete when NumberBatchesTotal equals the sum of NumberBatchesCompleted and NumberBatchesFailed.\"/> " +
"    <output name=\"NumberRecordsFailed\"     desc=\"The number of records that were not processed successfully in this job. This field is available in API version 19.0 and later.\"/> " +
"    <output name=\"NumberRecordsProcessed\"  desc=\"The number of records already processed. This number increases as more batches are processed.\"/> " +
"    <output name=\"NumberRetries\"           desc=\"The number of times that Salesforce attempted to save the results of an operation. The repeated attempts are due to a problem, such as a lock contention.\"/> " +
"    <output name=\"State\"                   desc=\"The state of the job. For example, Open, Closed, Aborted, or Failed.\"/> " +
"    <output name=\"SystemModStamp\"          desc=\"Date and time in the UTC time zone when the job finished.\"/> " +
"    <output name=\"TotalProcessingTime\"     desc=\"The number of milliseconds taken to process the job. This is the sum of the total processing times for all batches in the job. See also ApexProcessingTime and ApiActiveProcessingTime. This field is available in API version 19.0 and later.\"/> " +
"    </rsb:info>" +
"    " +
"  <rsb:set attr=\"id\"                    value=\"[_input.JobId]\" />" +
"  <rsb:set attr=\"operationname\"         value=\"salesforceGetJob\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:check attr=\"out.id\">" +
"      <rsb:set attr=\"out.JobID\" value=\"[out.id]\"/>" +
"    </rsb:check>" +
"    " +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as GETJOB.RSB.
			scripts.put("GETJOB.RSB", script);

		  // GetJobBatchIds copies _input.JobID into jobid, sets operationname to
		  // salesforceGetJobBatchIds, and pushes out. Its declared outputs are a batch ID and
		  // State.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetJobBatchIds\" " +
"           desc=\"Get batch id for all batches in a Job.\">" +
"    <input name=\"JobId\"                       desc=\"Id of the job.\"            required=\"true\" />" +
"    <output name=\"ID\"                         desc=\"The Id of the batch.\"/> " +
"\t<output name=\"State\"                      desc=\"The state of the batch.\"/> " +
"  </rsb:info>" +
"    " +
"  <rsb:set attr=\"jobid\"                 value=\"[_input.JobID]\" />" +
"  <rsb:set attr=\"operationname\"         value=\"salesforceGetJobBatchIds\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as GETJOBBATCHIDS.RSB.
			scripts.put("GETJOBBATCHIDS.RSB", script);

		  // GetLimitInfo declares no inputs. Its outputs Current and Limit are typed integer and
		  // Type is a string. The script only sets operationname to salesforceGetLimitInfo, calls
		  // salesforceadoExecuteOperation and pushes out.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"   <rsb:info title=\"GetLimitInfo\" desc=\"Retrieves limit information for the organization. Use this stored procedure to monitor your SOAP API limits as you make calls against the organization.\">" +
"     <output   name=\"Current\"   xs:type=\"integer\"   desc=\"The number of calls for the specified limit type that have already been used in the organization.\"                                               />" +
"     <output   name=\"Limit\"     xs:type=\"integer\"   desc=\"The organization's limit for the specified limit type.\"                                                                                          />" +
"     <output   name=\"Type\"      xs:type=\"string\"    desc=\"The type of limit information specified in the header. API REQUESTS-the daily API usage for the organization against which the call was made.\"   />" +
"   </rsb:info>" +
"   <rsb:set attr=\"operationname\" value=\"salesforceGetLimitInfo\" />" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"     <rsb:push item=\"out\" />" +
"   </rsb:call>" +
"</rsb:script>";

			// Stored as GETLIMITINFO.RSB.
			scripts.put("GETLIMITINFO.RSB", script);

		  // GetOAuthAccessToken sets OperationName (capitalized here) to salesforceAuth. Authmode
		  // defaults to APP and Api_Version to 50.0. Inside the call, before pushing out, it
		  // copies out.OAuthServerUrl into the connection-scoped attribute
		  // _connection._persist_OAuthServerUrl. The value is therefore recorded on the connection
		  // as well as returned in the OAuthServerUrl output.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"\t  <rsb:info title=\"GetOAuthAccessToken\"   desc=\"If using a Windows application, set Authmode to App. If using a Web app, set Authmode to Web and specify the Verifier obtained by GetOAuthAuthorizationUrl.\">" +
"    <input name=\"Authmode\"                desc=\"The type of authentication mode to use. Select App for getting authentication tokens via a desktop app. Select Web for getting authentication tokens via a Web app.\" values=\"APP,WEB\" default=\"APP\"/>" +
"\t    <input name=\"Verifier\"                desc=\"The verifier token returned by Salesforce after using the URL obtained with GetOAuthAuthorizationUrl.\"/>" +
"    <input name=\"Scope\"                   desc=\"A space-separated scope of permissions you need the app to have access to. The available values are api, chatter_api, full, id, refresh_token, visualforce, and web. For details, refer to: http://help.salesforce.com/help/doc/en/remoteaccess_oauth_scopes.htm.\"/>" +
"    <input name=\"CallbackUrl\"             desc=\"The page to return the Salesforce app after authentication has been completed.\"/>" +
"    <input name=\"Api_Version\"             desc=\"The API version you would like to authenticate to.\" default=\"50.0\"/>" +
"    <input name=\"State\"                   desc=\"Any value that you wish to be sent with the callback.\"/>" +
"    <input name=\"GrantType\"               desc=\"Authorization grant type. Only available for OAuth 2.0. If left unspecified, the default value is the value of the OAuthGrantType connection property.\" values=\"CODE,PASSWORD\" />" +
"    <output name=\"Scope\"                  desc=\"The scope of permissions for the app.\" />" +
"    <output name=\"Instance_Url\"           desc=\"The instance URL being used by the app.\" />" +
"    <output name=\"Id\"                     desc=\"The Id associated with the OAuth token.\" />" +
"    <output name=\"Issued_At\"              desc=\"When the token was issued at.\" />" +
"    <output name=\"Signature\"              desc=\"A signature for the OAuth token.\" />" +
"    <output name=\"OAuthServerUrl\"         desc=\"The OAuth server URL.\" />" +
"    <output name=\"OAuthRefreshToken\"      desc='A token that may be used to obtain a new access token.'/>" +
"    <output name=\"OAuthAccessToken\"       desc=\"The OAuth access token.\"/>" +
"    <output name=\"ExpiresIn\"              desc='The remaining lifetime on the access token. A -1 denotes that it will not expire.'/>" +
"  </rsb:info>" +
"\t" +
"    <rsb:set attr=\"OperationName\" value=\"salesforceAuth\"/>" +
"    <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:set attr='_connection._persist_OAuthServerUrl' value='[out.OAuthServerUrl]'/>" +
"        <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as GETOAUTHACCESSTOKEN.RSB.
			scripts.put("GETOAUTHACCESSTOKEN.RSB", script);

		  // GetOAuthAuthorizationUrl takes optional CallbackUrl, Scope, Grant_Type and State
		  // inputs. Grant_Type is limited by its values list to Implicit or Code. It sets
		  // OperationName to salesforceGetUserAuthorizationURL and pushes out, whose declared
		  // output is Url.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"\t  <rsb:info title=\"GetOAuthAuthorizationUrl\"    desc=\"Gets the authorization URL that must be opened separately by the user to grant access to your application. Only needed when developing Web apps.\">" +
"    <input name=\"CallbackUrl\"                   desc=\"The page to return the user after authorization is complete.\" />" +
"    <input name=\"Scope\"                         desc=\"A space-separated scope of permissions you need the app to have access to. The available values are api, chatter_api, full, id, refresh_token, visualforce, web. For more details, refer to: http://help.salesforce.com/help/doc/en/remoteaccess_oauth_scopes.htm.\"/>" +
"    <input name=\"Grant_Type\"                    desc=\"The type of authorization to be granted for your app. If this is set to code, the stored procedure will return an authorization URL containing the verifier code in a query string parameter, which you will need to submit back with the GetOAuthAccessToken stored procedure. Implicit will cause the OAuth access token to be returned directly in the URL.\" values=\"Implicit,Code\"/>" +
"    <input name=\"State\"                         desc=\"Any value that you wish to be sent with the callback.\"/>" +
"    " +
"    <output name=\"Url\"                          desc=\"The authorization url.\"/>" +
"  </rsb:info>" +
"\t  <rsb:set attr=\"OperationName\" value=\"salesforceGetUserAuthorizationURL\"/>" +
"    <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as GETOAUTHAUTHORIZATIONURL.RSB.
			scripts.put("GETOAUTHAUTHORIZATIONURL.RSB", script);

		  // GetUpdated mirrors GetDeleted: the same three required inputs, with operationname
		  // salesforceGetUpdated and no ConstraintType. It declares only Id as output and pushes
		  // toout.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetUpdated\" " +
"         desc=\"Retrieves the list of individual records that have been updated within the given timespan for the specified object.\">" +
"    <input name=\"ObjectType\"            desc=\"Object type. The specified value must be a valid object for your organization.\"   required=\"true\" />" +
"    <input name=\"StartDate\"             desc=\"Starting date/time (Coordinated Universal Time (UTC)-not local- timezone) of the timespan for which to retrieve the data. The API ignores the seconds portion of the specified dateTime value (for example, 12:30:15 is interpreted as 12:30:00 UTC).\"    required=\"true\"/>" +
"    <input name=\"EndDate\"               desc=\"Ending date/time (Coordinated Universal Time (UTC)-not local- timezone) of the timespan for which to retrieve the data. The API ignores the seconds portion of the specified dateTime value (for example, 12:35:15 is interpreted as 12:35:00 UTC).\"   required=\"true\"/>" +
"    <output name=\"Id\"                   desc=\"ID of the updated records which satisfy the start and end dates specified in the getUpdated() call.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\"        value=\"salesforceGetUpdated\"/>" +
"  " +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as GETUPDATED.RSB.
			scripts.put("GETUPDATED.RSB", script);

		  // GetUserInformation takes one optional input, BasicInfoOnly, and declares a long list
		  // of user, organization and session outputs. It sets only operationname
		  // (salesforceGetUserInfo) before the call and pushes out unchanged.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetUserInformation\"            desc=\"Retrieves personal information for the user associated with the current session.\">" +
"    <input  name=\"BasicInfoOnly\"                  desc=\"Default is false. If this input is set to true, the procedure will only return basic information like the ServerURL, SessionID, Sandbox, OrganizationId and OrganizationName.\" />" +
"    " +
"    <output name=\"AccessibilityMode\"              desc=\"Available in API version 7.0 and later. Indicates whether user interface modifications for the visually impaired are on (true) or off (false). The modifications facilitate the use of screen readers, such as JAWS.\" />" +
"    <output name=\"CurrencySymbol\"                 desc=\"Currency symbol to use for displaying currency values. Applicable only when OrganizationMultiCurrency is false.\" />" +
"    <output name=\"OrganizationId\"                 desc=\"Id of the organization. Allows third-party tools to uniquely identify individual organizations in Salesforce, which is useful for retrieving billing or organization-wide setup information.\" />" +
"    <output name=\"OrganizationMultiCurrency\"      desc=\"Indicates whether the user's organization uses multiple currencies (true) or not (false).\" />" +
"    <output name=\"OrganizationName\"               desc=\"Name of the user's organization or company.\" />" +
"    <output name=\"OrgDefaultCurrencyIsoCode\"      desc=\"Default currency ISO code. Applicable only when OrganizationMultiCurrency is false. When the logged-in user creates any objects that have a currency ISO code, the API uses this currency ISO code if it is not explicitly specified in the create() call.\" />" +
"    <output name=\"ProfileID\"                      desc=\"Id of the profile associated with the role currently assigned to the user.\" />" +
"    <output name=\"RoleID\"                         desc=\"Role Id of the role currently assigned to the user.\" />" +
"    <output name=\"Sandbox\"                        desc=\"Whether the current organization is a sandbox. Either 'true' or 'false' for Basic authorization, and NULL otherwise.\" />" +
"    <output name=\"ServerURL\"                      desc=\"The server URL of the Salesforce instance.\" />" +
"    <output name=\"SessionID\"                      desc=\"The currently active section used by the API connection.\" />" +
"    <output name=\"SessionSecondsValid\"            desc=\"Number of seconds remaining until the user's session expires.\" />" +
"    <output name=\"UserDefaultCurrencyIsoCode\"     desc=\"Default currency ISO code. Applicable only when OrganizationMultiCurrency is true. When the logged-in user creates any objects that have a currency ISO code, the API uses this currency ISO code if it is not explicitly specified in the create() call.\" />" +
"    <output name=\"UserEmail\"                      desc=\"The user's email address.\" />" +
"    <output name=\"UserFullName\"                   desc=\"The user's full name.\" />" +
"    <output name=\"UserID\"                         desc=\"The user's Id.\" />" +
"    <output name=\"UserLanguage\"                   desc=\"User's language, which controls the language for labels displayed in an application. String is 2-5 characters long. The first two characters are always an ISO language code. For example, fr or en. If the value is further qualified by country, then the string also has an underscore (_) and another ISO country code, for example US or UK. For example, the string for the United States is en_US, and the string for French Canadian is fr_CA.\" />" +
"    <output name=\"UserLocale\"                     desc=\"User's locale, which controls the formatting of dates and choice of symbols for currency. The first two characters are always an ISO language code; for example, fr or en. If the value is further qualified by country, then the string also has an underscore (_) and another ISO country code; for example, US or UK. For example, the string for the United States is en_US, and the string for French Canadian is fr_CA.\" />" +
"    <output name=\"UserName\"                       desc=\"User's login name.\" />" +
"    <output name=\"UserTimeZone\"                   desc=\"User's time zone.\" />" +
"    <output name=\"UserType\"                       desc=\"Type of user license assigned to the Profile associated with the user.\" />" +
"    <output name=\"UserUISkin\"                     desc=\"Available in API version 7.0 and later. Returns the value Theme2 if the user is using the newer user interface theme of the online application, labeled Salesforce. Returns Theme1 if the user is using the older user interface theme, labeled Salesforce Classic. In the online application, this look and feel setting is configurable from Setup by clicking Customize | User Interface.\" />" +
"  </rsb:info>" +
"    " +
"  <rsb:set attr=\"operationname\"        value=\"salesforceGetUserInfo\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as GETUSERINFORMATION.RSB.
			scripts.put("GETUSERINFORMATION.RSB", script);

		  // Merge requires ObjectType, MasterRecordId and RecordToMergeIds. It sets operationname
		  // to salesforceMerge and ConstraintType to "update", the only shown procedure using that
		  // single constraint. It pushes toout, whose outputs include Success, error columns and
		  // the merged and reparented ids.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Merge\" " +
"              desc=\"Combines up to 3 records of the same type into 1 record.\">" +
"    <input name=\"ObjectType\"            desc=\"Object type. The specified value must be a valid object for your organization.\"                     required=\"true\" />" +
"    <input name=\"MasterRecordId\"        desc=\"Must provide the ID of the object that other records will be merged into.\"                          required=\"true\"/>" +
"    <input name=\"RecordToMergeIds\"      desc=\"Minimum of one, maximum of two. The other record or records to be merged into the master record.\"   required=\"true\"/>" +
"                                         " +
"" +
"" +
"    <output name=\"Id\"                   desc=\"ID of the master record, the record into which the other records were merged.\" />" +
"    <output name=\"Success\"              desc=\"Indicates whether the merge was successful (true) or not (false).\" />" +
"    <output name=\"Errors_statusCode\"    desc=\"If an error occurred during the merge() call, an array of one or more Error objects providing the error code and description.\" />" +
"    <output name=\"Errors_message\"       desc=\"If an error occurred during the merge() call, an array of one or more Error objects providing the error code and description.\" />" +
"    <output name=\"MergedRecordIds\"      desc=\"ID of the records that were merged into the master record. If successful, the values match mergeRequest.recordToMergeIds.\" />" +
"    <output name=\"UpdatedRelatedIds\"    desc=\"ID of all related records that were moved (reparented) as a result of the merge, and that are viewable by the user sending the merge call.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\"           value=\"salesforceMerge\"/>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"update\"/>" +
"  " +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as MERGE.RSB; this is the MERGE.RSB procedure, separate from the MERGE method
			// blocks inside SYS_DATA.RSD and SYS_TABLES.RSD.
			scripts.put("MERGE.RSB", script);

		  // MetadataDeploy requires FullPath; its boolean-style options each describe a default of
		  // false. It sets neither operationname nor ConstraintType. Instead it calls its own op,
		  // salesforceadoDeploy, and pushes out. The JobId it returns is what
		  // MetadataDeployDetails below requires.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"MetadataDeploy\" " +
"    desc=\"Deploys file representations of components into an org by creating, updating or deleting the components they represent. To be used after executing MetadataRetrieve Stored Procedure.\">" +
"      <input name=\"FullPath\"             desc=\"The full path to the zip file to upload/deploy. For instance: C:/Users/admin/Documents/deployment.zip.\"   required=\"true\"  />" +
"    <input name=\"AllowMissingFiles\"    desc=\"Defaults to false. Specifies whether a deployment can still succeed if files that are specified in package.xml are not in the .zip file.\" />" +
"    <input name=\"AutoUpdatePackage\"    desc=\"Defaults to false. If a file is in the .zip file but not specified in package.xml, specifies whether the file is automatically added to the package. A MetadataRetrieve() is issued with the updated package.xml that includes the .zip file.\" />" +
"    <input name=\"IgnoreWarnings\"       desc=\"Defaults to false. Indicates whether deployments with warnings complete successfully or not. NOTE: Do not set this argument to true for deployments to production organizations.\" />" +
"    <input name=\"RollbackOnError\"      desc=\"Defaults to false. Indicates whether any failure causes a complete rollback or not.\" />" +
"    <input name=\"RunAllTests\"          desc=\"Defaults to false. Set to true to run all Apex tests after deployment, including tests that originate from installed managed packages.\" />" +
"    <input name=\"RunTests\"             desc=\"A list of Apex tests to run during deployment. Specify the class name, one name per instance. The class name can also specify a namespace with a dot notation. NOTE: To use this option, set testLevel to RunSpecifiedTests.\" />" +
"    <input name=\"SinglePackage\"        desc=\"Defaults to false. Indicates whether the specified .zip file points to a directory structure with a single package (true) or a set of packages.\" />" +
"    <input name=\"TestLevel\"            desc=\"Specifies which tests are run as part of a deployment. The test level is enforced regardless of the types of components that are present in the deployment package. Available values are 'NoTestRun', 'RunSpecifiedTests', 'RunLocalTests' and 'RunAllTestsInOrg'.\" />" +
"    " +
"    <output name=\"JobId\"                       desc=\"The JobId for Deploy operation. \"/>" +
"    <output name=\"Success\"                     desc=\"Whether the deploy was successful or not.\"/>" +
"    <output name=\"Status\"                      desc=\"The Status of the deployment.\"/>" +
"    <output name=\"IgnoreWarnings\"              desc=\"Specifies whether a deployment should continue even if the deployment generates warnings.\"/>" +
"    <output name=\"NumberComponentErrors\"       desc=\"The number of components that generated errors during this deployment.\"/>" +
"    <output name=\"numberComponentsDeployed\"    desc=\"The number of components deployed in the deployment process.\"/>" +
"    <output name=\"numberComponentsTotal\"       desc=\"The total number of components in the deployment. \"/>" +
"    <output name=\"numberTestErrors\"            desc=\"The number of Apex tests that have generated errors during this deployment.\"/>" +
"    <output name=\"numberTestsCompleted\"        desc=\"The number of completed Apex tests for this deployment.\"/>" +
"    <output name=\"numberTestsTotal\"            desc=\"The total number of Apex tests for this deployment.\"/>" +
"  </rsb:info>" +
" " +
" " +
"  <rsb:call op=\"salesforceadoDeploy\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as METADATADEPLOY.RSB.
			scripts.put("METADATADEPLOY.RSB", script);

		  // MetadataDeployDetails requires the JobId returned by MetadataDeploy. It calls
		  // salesforceadoDeployDetails directly and pushes out. Its outputs split per-component
		  // results into ComponentFailures_ and ComponentSuccesses_ columns, plus test counts.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"MetadataDeployDetails\" " +
"      desc=\"Used to retrieve additional details about MetadataDeploy job. Can be used after executing MetadataDeploy Stored Procedure.\">" +
"      <input name=\"JobId\"                         desc=\"The JobId for Deploy operation.\"   required=\"true\"  />" +
"    <output name=\"ComponentFailures_changed\"            desc=\"If true, the component was changed as a result of this deployment. If false, the deployed component was the same as the corresponding component already in the organization.\"/>" +
"    <output name=\"ComponentFailures_componentType\"      desc=\"The metadata type of the component in this deployment.\"/>" +
"    <output name=\"ComponentFailures_created\"            desc=\"If true, the component was created as a result of this deployment. If false, the component was either deleted or modified as a result of the deployment.\"/>" +
"    <output name=\"ComponentFailures_createdDate\"        desc=\"The date and time when the component was created as a result of this deployment.\"/>" +
"    <output name=\"ComponentFailures_deleted\"            desc=\"If true, the component was deleted as a result of this deployment. If false, the component was either new or modified as result of the deployment.\"/>" +
"    <output name=\"ComponentFailures_fileName\"           desc=\"The name of the file in the .zip file used to deploy this component.\"/>" +
"    <output name=\"ComponentFailures_fullName\"           desc=\"The full name of the component.\"/>" +
"    <output name=\"ComponentFailures_problem\"            desc=\"Description of the problem that caused the compile to fail.\"/>" +
"    <output name=\"ComponentFailures_problemType\"        desc=\"Indicates the problem type. Valid values are 'Warning' and 'Error'.\"/>" +
"    <output name=\"ComponentFailures_success\"            desc=\"Indicates whether the component was successfully deployed (true) or not (false).\"/>" +
"    <output name=\"ComponentSuccesses_changed\"           desc=\"If true, the component was changed as a result of this deployment. If false, the deployed component was the same as the corresponding component already in the organization.\"/>" +
"    <output name=\"ComponentSuccesses_componentType\"     desc=\"The metadata type of the component in this deployment.\"/>" +
"    <output name=\"ComponentSuccesses_created\"           desc=\"If true, the component was created as a result of this deployment. If false, the component was either deleted or modified as a result of the deployment.\"/>" +
"    <output name=\"ComponentSuccesses_createdDate\"       desc=\"The date and time when the component was created as a result of this deployment.\"/>" +
"    <output name=\"ComponentSuccesses_deleted\"           desc=\"If true, the component was deleted as a result of this deployment. If false, the component was either new or modified as result of the deployment.\"/>" +
"    <output name=\"ComponentSuccesses_fileName\"          desc=\"The name of the file in the .zip file used to deploy this component.\"/>" +
"    <output name=\"ComponentSuccesses_fullName\"          desc=\"The full name of the component.\"/>" +
"    <output name=\"ComponentSuccesses_id\"                desc=\"ID of the component being deployed.\"/>" +
"    <output name=\"ComponentSuccesses_success\"           desc=\"Indicates whether the component was successfully deployed (true) or not (false).\"/>" +
"    <output name=\"NumTestsRun\"                          desc=\"The number of unit tests that were run.\"/>" +
"    <output name=\"NumFailures\"                          desc=\"The number of failures for the unit tests.\"/>" +
"    <output name=\"TotalTime\"                            desc=\"The total cumulative time spent running tests, in milliseconds.\"/>" +
"  </rsb:info>" +
"  " +
"  <rsb:call op=\"salesforceadoDeployDetails\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as METADATADEPLOYDETAILS.RSB.
			scripts.put("METADATADEPLOYDETAILS.RSB", script);

		  // MetadataRetrieve takes only optional inputs (package names, SinglePackage,
		  // SpecificFiles, ManifestLocation, DownloadLocation). It calls salesforceadoRetrieve
		  // directly, and pushes out with Success and the downloaded file's FullPath.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"MetadataRetrieve\" " +
"   desc=\"Retrieve file representations of components in an organization.\">" +
"" +
"      <input name=\"PackageNames\"          desc=\"A list of package names to be retrieved. If you are retrieving only unpackaged components, do not specify a name here. You can retrieve packaged and unpackaged components in the same retrieve.\"/>" +
"" +
"     <input name=\"SinglePackage\"         desc=\"Defaults to false. Specifies whether only a single package is being retrieved or not. If false, then more than one package is being retrieved.\" />" +
"" +
"    <input name=\"SpecificFiles\"         desc=\"A list of file names to be retrieved. If a value is specified for this property, packageNames must be set to null and singlePackage must be set to true.\" />" +
"" +
"    <input name=\"ManifestLocation\"      desc=\"Specifies which metadata components to retrieve as part of a Retrieve call. It should point to a .xml file. Sample package.xml files can be found here: https://developer.salesforce.com/docs/atlas.en-us.api_meta.meta/api_meta/manifest_samples.htm. If not specified, it defaults to retrieve all custom objects.\"/>" +
"" +
"    <input name=\"DownloadLocation\"      desc=\"The local path to save the zip file to. If not specified, the current execution path is used.\"/>" +
"    <output name=\"Success\"              desc=\"Whether the retrieve was successful or not.\"/>" +
"    <output name=\"FullPath\"             desc=\"The full path (including name) of the downloaded file.\"/> " +
"  " +
"  </rsb:info>" +
"  " +
"  <rsb:call op=\"salesforceadoRetrieve\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as METADATARETRIEVE.RSB.
			scripts.put("METADATARETRIEVE.RSB", script);

		  // QueryBatch accepts either a Query or a JobId and BatchId pair, according to the input
		  // descriptions. ChunkSize defaults to 30000, ConcurrencyMode to Parallel and SkipErrors
		  // to false, and Rows@Next carries paging. It sets operationname to
		  // salesforceadoQueryBatch and calls salesforceadoExecuteOperation without naming an
		  // output, so the bare push emits the call's items as they are.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"QueryBatch\" " +
"             desc=\"Get data from Salesforce using query batch. Only batches created with content type CSV can be queried with this stored procedure.\">" +
"    <input name=\"Query\"                     desc=\"Bulk API query does not support the following SOQL: COUNT, ROLLUP, SUM, GROUP BY CUBE, OFFSET, Nested SOQL queries, Relationship fields. Also, Bulk API cannot access or query compound address or compound geolocation fields. Query parameter is required if job id and batch id are not specified. Columns name should be used instead of wildcard (*) because it is not supported. \"/>" +
"    <input name=\"JobId\"                     desc=\"The id of the job. If this parameter is specified, batch id should be specified too.\"/>" +
"    <input name=\"BatchId\"                   desc=\"The id of the batch. If this parameter is specified, job id should be specified too.\"/>" +
"    <input name=\"ChunkSize\"                 desc=\"Salesforce recommends that you enable chunking when querying tables with more than 10 million records or when a bulk query consistently times out. If chunksize is specified the query, result will be splited into multiple batches. Set the value equal to 0 to disable spliting the result into chunks. The maximum size of the chunk cannot be more than 250000\"      default=\"30000\"/>" +
"    <input name=\"ConcurrencyMode\"           desc=\"The concurrency mode for the job. The valid values are Parallel or Serial. Parallel: Process batches in parallel mode which is the default value. Serial: Process batches in serial mode. Processing in parallel can cause database contention. When this is severe, the job may fail. If you experience this issue, submit the job with serial concurrency mode. This guarantees that batches are processed one at a time. Note that using this option may significantly increase the processing time for a job.\" values=\"Parallel,Serial\" default=\"Parallel\" />" +
"    <input name=\"SkipErrors\"                desc=\"This boolean parameter indicates if the provider should skip failed batches and get results for completed batches.\"            value=\"true,false\"      default=\"false\"/>" +
"    <input name=\"Rows@Next\"                 desc=\"This is used to page through multiple pages of results and should not be set manually.\"/>" +
"    <output name=\"Id\"                       desc=\"The Id of the batch.\"/>" +
"    <output name=\"*\"                        desc=\"The columns of the query.\"/>" +
"  </rsb:info>" +
"    " +
"  <rsb:set attr=\"operationname\"           value=\"salesforceadoQueryBatch\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" >" +
"    <rsb:push />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as QUERYBATCH.RSB.
			scripts.put("QUERYBATCH.RSB", script);

		  // RefreshOAuthAccessToken requires OAuthRefreshToken. It sets OperationName to
		  // salesforceRefreshSession. It then copies the input into refresh_token through the
		  // expression [_input.OAuthRefreshToken | def('')] before calling
		  // salesforceadoExecuteOperation, and pushes out, which carries the new token and its
		  // metadata.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"\t  <rsb:info title=\"RefreshOAuthAccessToken\"   desc=\"Refreshes the OAuth token or session id after the session has expired. Your OAuth application must have the refresh_token scope enabled.\">" +
"    <input name=\"OAuthRefreshToken\"           desc=\"The refresh token returned when the OAuth Token was first created.\" required=\"true\"/>" +
"\\    " +
"    <output name=\"Instance_Url\"               desc=\"Instance of Salesforce the OAuth token is valid for.\" />" +
"    <output name=\"OAuthAccessToken\"           desc=\"The OAuth token.\" />" +
"    <output name=\"Id\"                         desc=\"Id associated with the OAuth Token.\" />" +
"    <output name=\"Issued_At\"                  desc=\"When the OAuth Token was issued.\" />" +
"    <output name=\"Signature\"                  desc=\"Signature of the OAuth Token.\" />" +
"    <output name=\"ExpiresIn\"                  desc='The remaining lifetime on the access token. A -1 denotes that it will not expire.'/>" +
"  </rsb:info>" +
"\t  <rsb:set attr=\"OperationName\" value=\"salesforceRefreshSession\"/>" +
"  <rsb:set attr=\"refresh_token\" value=\"[_input.OAuthRefreshToken | def('')]\" />" +
"    <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as REFRESHOAUTHACCESSTOKEN.RSB.
			scripts.put("REFRESHOAUTHACCESSTOKEN.RSB", script);

		  // Undelete accepts an ID or an XML id list, neither marked required. It sets
		  // operationname to salesforceUndelete and ConstraintType to "delete", then pushes out
		  // with Success and the restored ID.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Undelete\" " +
"              desc=\"Restores from Salesforce's RecycleBin a deleted record.\">" +
"    <input name=\"ID\"                       desc=\"The Id of the object that has been deleted. This or XML input are required.\" />" +
"    <input name=\"XML\"                      desc=\"List of ids formatted in XML. This or ID input are required.\" />" +
"     " +
"    <output name=\"Success\"                 desc=\"Returns true if the object is restored successfully.\"/>" +
"    <output name=\"ID\"                      desc=\"The Id of the restored object/s, if the operation is successful.\"/> " +
"\t" +
"  </rsb:info>" +
"  " +
"  <rsb:set attr=\"operationname\"           value=\"salesforceUndelete\"/>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"delete\"/>" +
"  <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as UNDELETE.RSB.
			scripts.put("UNDELETE.RSB", script);

		  // UploadAttachment uses '#'-suffixed inputs (ObjectId#, FullPath#, Base64Data#,
		  // FileName#, FolderPath#) alongside LightningMode and AttachmentTempTable. It sets
		  // ConstraintType to "insert,update" and no operationname, and calls its own op,
		  // salesforceadoUploadAttachment, before pushing out.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Upload Attachment\"   desc=\"Uploads an attachment and associates it with an entity in Salesforce.\">" +
"      <input name=\"ObjectId#\"             desc=\"Required. The Id of the object to associate the uploaded document with.\"                       />" +
"     <input name=\"FullPath#\"             desc=\"The full path to the document to upload. If Base64Data is not specified, this input is required. Either specify this or FullPath/FolderPath for a single object and not both.\" />" +
"    <input name=\"Base64Data#\"           desc=\"A string of data that will be used as the full contents of the file. This must be base-64 encoded. Required if FullPath is not specified.\" />" +
"    <input name=\"FileName#\"             desc=\"The name you would like to give the attachment. If none is specified, the file name specified in the FullPath will be used. Required if Base64Data is specified.\"/>" +
"    <input name=\"FolderPath#\"           desc=\"Used to batch upload every file inside a specified folder. Either specify this or FullPath for a single object and not both.\" />" +
"    <input name=\"LightningMode\"         desc=\"Defaults to false. If set to 'True' the file will be uploaded as 'Salesforce Files'. The 'FullPath' must be specified if this is set to true.\" />" +
"    <input name=\"AttachmentTempTable\"        desc=\"Used to batch upload multiple Attachment objects. Set this to a temporary table, whose rows contain upload inputs like in the example below.\"  />" +
"    " +
"    <output name=\"Id\"                   desc=\"The Id of the uploaded attachment.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"insert,update\"/>" +
"  " +
"  <rsb:call op=\"salesforceadoUploadAttachment\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as UPLOADATTACHMENT.RSB.
			scripts.put("UPLOADATTACHMENT.RSB", script);

		  // UploadContentDocument follows UploadAttachment's shape, with ConstraintType
		  // "insert,update" and a dedicated op, salesforceadoUploadContentDocument. Its inputs
		  // swap ObjectId for FileExtension#, Title# and Description#, plus a
		  // ContentDocumentTempTable. It outputs both Id and ContentDocumentId.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Upload Content Document\"   desc=\"Uploads a content document in Salesforce.\">" +
"      <input name=\"FullPath#\"           desc=\"The full path to the file to upload. If Base64Data is not specified, this input is required. Either specify this or FullPath/FolderPath for a single object and not both.\" />" +
"    <input name=\"Base64Data#\"         desc=\"A string of data that will be used as the full contents of the file. This must be base-64 encoded. Required if FullPath is not specified.\" />" +
"    <input name=\"FileExtension#\"           desc=\"Type of content. Required if Base64Data is specified.\" />" +
"    <input name=\"Title#\"              desc=\"The title you would like to give the content document. If none is specified, the file name specified in the FullPath will be used. Required if Base64Data is specified.\"/>" +
"    <input name=\"FolderPath#\"         desc=\"Used to batch upload every file inside a specified folder. Either specify this or FullPath for a single object and not both.\" />" +
"    <input name=\"Description#\"        desc=\"Text description of the ContentDocument. Limit: 255 characters.\"  />" +
"    <input name=\"ContentDocumentTempTable\"        desc=\"Used to batch upload multiple ContentDocument objects. Set this to a temporary table, whose rows contain upload inputs like in the example below.\"  />" +
"    " +
"    <output name=\"Id\"                 desc=\"The Id of the uploaded content version.\"/>" +
"\t<output name=\"ContentDocumentId\"  desc=\"The Id of the content document.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"insert,update\"/>" +
"  " +
"  <rsb:call op=\"salesforceadoUploadContentDocument\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as UPLOADCONTENTDOCUMENT.RSB.
			scripts.put("UPLOADCONTENTDOCUMENT.RSB", script);

		  // UploadDocument uses the same pattern as the other upload scripts. Its inputs add Name#
		  // and FolderId# and a DocumentTempTable. It sets ConstraintType to "insert,update" and
		  // calls salesforceadoUploadDocument, pushing out with the new Id.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Upload Document\"   desc=\"Uploads a document in Salesforce.\">" +
"      <input name=\"FullPath#\"           desc=\"The full path to the document to upload. If Base64Data is not specified, this input is required. Either specify this or FullPath/FolderPath for a single object and not both.\" />" +
"    <input name=\"Base64Data#\"         desc=\"A string of data that will be used as the full contents of the file. This must be base-64 encoded. Required if FullPath is not specified.\" />" +
"    <input name=\"Name#\"               desc=\"The name you would like to give the document. If none is specified, the file name specified in the FullPath will be used. Required if Base64Data is specified.\"/>" +
"    <input name=\"FolderId#\"           desc=\"Required. Id of the Folder where the documents will be uploaded.\"                         />" +
"    <input name=\"FolderPath#\"         desc=\"Used to batch upload every file inside a specified folder. Either specify this or FullPath for a single object and not both.\" />" +
"    <input name=\"Description#\"        desc=\"Text description of the Document. Limit: 255 characters.\"  />" +
"    <input name=\"DocumentTempTable\"        desc=\"Used to batch upload multiple Document objects. Set this to a temporary table, whose rows contain upload inputs like in the example below.\"  />" +
"    " +
"    <output name=\"Id\"                 desc=\"The Id of the uploaded attachment.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"insert,update\"/>" +
"  " +
"  <rsb:call op=\"salesforceadoUploadDocument\" output=\"out\">" +
"    <rsb:push item=\"out\" />" +
"  </rsb:call>" +
"  </rsb:script>";

			// Stored as UPLOADDOCUMENT.RSB.
			scripts.put("UPLOADDOCUMENT.RSB", script);

		  // UploadJobDataV2 requires ContentUrl, the value CreateJobV2 returns. Data comes from
		  // CSVFilePath or from Content, marked streaminput="true". It sets operationname to
		  // salesforceUploadJobDataV2 and ConstraintType to "insert,update", and pushes toout with
		  // the Uploaded flag.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"UploadJobDataV2\"         description=\" Upload the CSV file to Salesforce.\">" +
"    <input name=\"ContentUrl\"                description=\"The URL to use for 'Upload Job Data' requests for this job. Only valid if the job is in Open state.\"   required=\"true\" />" +
"    <input name=\"CSVFilePath\"               description=\"Specifies the path of your CSV File.\"                                                                  />" +
"    <input name=\"Content\"                   description=\"The CSV file content as an InputStream. Only used if CSVFilePath is empty.\"     streaminput=\"true\" />" +
"    <output name=\"Uploaded\"                 description=\"Indicates that the job data was successfully received by Salesforce.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\"           value=\"salesforceUploadJobDataV2\"/>" +
"  <rsb:set attr=\"ConstraintType\"          value=\"insert,update\"/>" +
"  " +
"  <rsb:call op=\"salesforceadoExecuteOperation\" out=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>";

			// Stored as UPLOADJOBDATAV2.RSB.
			scripts.put("UPLOADJOBDATAV2.RSB", script);

		  // SYS_ACTIVATELICENSE is flagged other:ishidden="true" and has an empty description. It
		  // requires ProductKey and FileLocation and pushes the op coreInstallLicense at the top
		  // level. It shares that op with SYS_INSTALLTRIALLICENSE, the two differing only in their
		  // declared inputs.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>";

			// Stored as SYS_ACTIVATELICENSE.RSB.
			scripts.put("SYS_ACTIVATELICENSE.RSB", script);

		  // SYS_CLEARMETADATACACHE is hidden like SYS_ACTIVATELICENSE. CacheType is limited by its
		  // values list to All, Tables, Views, TableColumns, Procedures or ProcedureParameters,
		  // with an optional Name. It pushes coreClearMetadataCache, one of two ops in this table
		  // with the core prefix.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />" +
"    <input name=\"Name\" desc=\"The table or procedure name.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreClearMetadataCache\"/>" +
"</rsb:script>";

			// Stored as SYS_CLEARMETADATACACHE.RSB.
			scripts.put("SYS_CLEARMETADATACACHE.RSB", script);

		  // SYS_INSTALLTRIALLICENSE is hidden and requires Name, Email and FileLocation. It pushes
		  // the same coreInstallLicense op as SYS_ACTIVATELICENSE, so the inputs supplied are what
		  // differ between the two calls.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
"    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>";

			// Stored as SYS_INSTALLTRIALLICENSE.RSB.
			scripts.put("SYS_INSTALLTRIALLICENSE.RSB", script);

		  // sys_extensionColumns contains only an info block flagged other:isinternal="true",
		  // declaring one string column NextPageToken with columnsize 255 and
		  // other:extension="api_call". It performs no call or push, so requesting it yields
		  // metadata only.
		  script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">" +
"    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />" +
"  </rsb:info>" +
"</rsb:script>";

			// The final entry, stored as SYS_EXTENSIONCOLUMNS.RSD. After this line the static
			// block ends, and nothing in this class adds to or removes from the table again.
			scripts.put("SYS_EXTENSIONCOLUMNS.RSD", script);



	}

	/**
	 * Private, so code outside this class cannot create a registry. Every instance comes from
	 * forProvider, which decides which table the scripts field points at.
	 */
	private ScriptRegistry() { }

	/**
	 * Returns the XML text stored for scriptName, or null when the name is null, empty or not
	 * registered. Matching ignores case because the name is upper-cased before lookup, while the
	 * extension must still match. For example, "sys_tables.rsd" becomes "SYS_TABLES.RSD" and finds
	 * the Sys_Tables script, but "Sys_Tables" finds nothing.
	 */
	public String getScript(String scriptName) {

		// Starts as null so that every early exit and every miss returns null without a separate
		// branch.
		String script = null;

		// Guards the lookup. A null name would make toUpperCase throw, and Hashtable rejects null
		// keys, so null and "" both return null here instead.
		if (scriptName == null || scriptName.length() <= 0)
			return script;

		// Reassigns the parameter to its upper-case form, matching how every key was stored. The
		// caller's own String is untouched, since Java passes the reference by value.
		scriptName = scriptName.toUpperCase();

		// containsKey followed by get performs two lookups. Both read the same table, which
		// nothing in this class changes after static initialization.
		if (this.scripts.containsKey(scriptName)) {
			// The stored value is never null, because Hashtable.put rejects null values. A hit
			// therefore always yields non-null text, which hasScript relies on.
			script = this.scripts.get(scriptName);
		}

		// Returns either the matched script or the initial null; no exception escapes for a
		// missing name.
		return script;
	}

	/**
	 * Reports whether getScript would find the name. It applies the same null check, empty check
	 * and upper-casing.
	 */
	public boolean hasScript(String scriptName) {
		// Because stored values cannot be null, a non-null result here is exactly equivalent to
		// the normalized name being a key. For example, "merge.rsb" gives true and "MERGE" gives
		// false.
		return this.getScript(scriptName) != null;
	}

	/**
	 * Returns every registered key as stored, upper-cased with extension, in an array sized to the
	 * table. For a registry from an unknown provider the table is empty, so the result is a
	 * zero-length array rather than null.
	 */
	public String[] getScriptNames() {

		// Hashtable.keys enumerates in no guaranteed order, so callers must not rely on the array
		// being sorted or matching insertion order.
		Enumeration scriptNamesEnumeration = this.scripts.keys();
		// Sized from size() before enumerating. This holds only because nothing in this class
		// changes the table between the two calls.
		String[] scriptNames = new String[this.scripts.size()];

		// Next free slot in scriptNames; after the loop it equals the number of keys copied.
		int cnt = 0;
		// Walks the enumeration until it is exhausted, copying one key per pass.
		while (scriptNamesEnumeration.hasMoreElements()) {
			// The cast is needed because the raw Enumeration yields Object. Every key is a String,
			// since the table's type parameter allows only String keys.
			scriptNames[cnt] = (String)scriptNamesEnumeration.nextElement();
			// Advances to the next slot; it never passes scriptNames.length because the table
			// holds exactly size() keys.
			cnt++;
		}

		// The returned array is newly allocated on each call, so changing its elements does not
		// affect the registry.
		return scriptNames;
	}

	/**
	 * Shortcut for the one provider registered by the static block.
	 */
	public static ScriptRegistry forSalesforce()
	throws FunctionException {
		// Delegates with the literal "Salesforce". forProvider upper-cases it to "SALESFORCE", the
		// key registered at class initialization, so this registry always gets the populated
		// table.
		return forProvider("Salesforce");
	}

	/**
	 * Builds a registry for providerName. When the upper-cased name is a key of providerSchemas,
	 * the registry reads that provider's shared table; otherwise its scripts field keeps its own
	 * empty table. providerName must not be null, because toUpperCase is called on it first.
	 */
	public static ScriptRegistry forProvider(String providerName)
	throws FunctionException {

		// Upper-cases the name so that "salesforce", "Salesforce" and "SALESFORCE" all resolve to
		// the same entry, mirroring the upper-casing used when the key was stored.
		providerName = providerName.toUpperCase();
		// Created through the private constructor, so scripts starts as an empty Hashtable. That
		// empty table is what the registry keeps if the provider lookup below misses.
		ScriptRegistry registry = new ScriptRegistry();

		// Checked with containsKey so that an unknown name leaves the empty table in place instead
		// of assigning null, which would make getScript and getScriptNames throw.
		if (providerSchemas.containsKey(providerName)) {
			// Assigns the shared table itself, not a copy, so every registry for the same provider
			// reads the one Hashtable built in the static block.
			registry.scripts = providerSchemas.get(providerName);
		}

		// Returns the registry in either case; an unknown provider yields an instance where
		// getScript returns null and getScriptNames returns an empty array.
		return registry;
	}
}
