/*
 * Fetches a report through the analytics REST endpoint as JSON and outputs its detail rows.
 * execute builds the URL and authenticates, either with given session attributes or by logging in.
 * It then sets up a JsonStreamReader that maps the report format and detail column info and calls
 * readRow for each row path. readRow parses the column info into columnIndexes and columnCount on
 * first use, then groups incoming cells into arrays of columnCount values. After the request
 * finishes, execute rejects formats other than TABULAR and commits the buffered rows, so all rows
 * are held in memory until then.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ReportDataReader extends RestAction implements Action, RowHandler {
   private boolean includeAllColumns = false;
   /**
    * Normalized column label mapped to its position in each row array; shared by every committed
    * row.
    */
   HashMap columnIndexes = new HashMap();
   String reportFormat = null;
   String detailColumnsJson = null;
   ArrayList<String[]> rows = new ArrayList();
   String[] currentRow = null;
   /**
    * Position of the next cell within currentRow; returns to 0 after the last column.
    */
   int cellIndex = 0;
   int columnCount = 0;

   @Override
   public void execute(ExecutionContext context) throws FunctionException {
      String reportsPath = "services/data/v" + SalesforceApi.getVersion(context) + "/analytics/reports/";
      String reportId = context.getAttribute("ReportId");
      if (Strings.isNullOrEmpty(reportId)) {
         throw ErrorFactory.create("300", "The attribute {0} is required by {1}.", new Object[]{"ReportId", "GetCustomReportRest"});
      } else {
         // Reuses the session only when both sessionid and serverurl are given; otherwise logs in
         // to obtain them.
         if (!Strings.isNullOrEmpty(context.getAttribute("sessionid")) && !Strings.isNullOrEmpty(context.getAttribute("serverurl"))) {
            this.serverUrl = context.getAttribute("serverurl");
            this.sessionId = context.getAttribute("sessionid");
         } else {
            this.login(context);
         }

         String reportUrl = context.getAttribute("reportUrl");
         String serverUrl = this.serverUrl;
         // Keeps serverUrl up to and including the slash before "services/", so "x/services/y"
         // gives "x/". Without "/services/", indexOf returns -1 and the result is empty.
         String baseUrl = serverUrl.substring(0, serverUrl.indexOf("/services/") + 1);
         // Any non-empty allcolumns value turns it on.
         this.includeAllColumns = !Strings.isNullOrEmpty(context.getAttribute("allcolumns"));
         if (Strings.isNullOrEmpty(reportId)) {
            throw new ValidationException("Unable to get customer report, please fill the report ID.");
         } else {
            if (Strings.isNullOrEmpty(reportUrl)) {
               reportUrl = baseUrl;
            }

            boolean hasFilter = !Strings.isNullOrEmpty(context.getAttribute("reportFilter"));
            // A trailing slash is added because reportsPath starts with "services/".
            if (!reportUrl.endsWith("/")) {
               reportUrl = reportUrl + "/";
            }

            String requestUrl = reportUrl + reportsPath + reportId;
            // Details are requested in the URL, for a GET and for the POST of a filter with its
            // post data alike.
            requestUrl = requestUrl + "?includeDetails=true";

            RestRequest request = new RestRequest(context.getInput(), NetworkSettings.fromContext(context));
            request.setConfig("UsePlatformHTTPClient=false");
            request.setUrl(requestUrl);
            request.setAuthorization("Bearer " + this.sessionId);
            request.setFormat("json");
            request.setLogger((EventLogger)context.getObject("logger"));
            JsonStreamReader reader = new JsonStreamReader(context);
            reader.setStrict(false);
            Hashtable pathMappings = new Hashtable();
            pathMappings.put("/json/reportMetadata/reportFormat", "reportFormat");
            pathMappings.put("/json/reportExtendedMetadata/detailColumnInfo", "detailColumns");
            reader.setPathMappings(pathMappings);
            ArrayList rowPaths = new ArrayList();
            // Both the top-level object, which carries the mapped reportFormat and detailColumns,
            // and each dataCells row are passed to readRow.
            rowPaths.add("/json");
            rowPaths.add("/json/factMap/*/rows/dataCells");
            reader.setRowPaths(rowPaths);
            reader.setHandler(this);
            RequestExecutor executor = RestAction.createExecutor(request, reader, context);
            String postData = context.getAttribute("customReportPostData");
            // POST is used only when both customReportPostData and reportFilter are set; otherwise
            // a GET is sent.
            if (!Strings.isNullOrEmpty(postData) && hasFilter) {
               executor.setPostData(postData);
               executor.post();
            } else {
               executor.get();
            }

            // An empty or missing format is accepted, and so is TABULAR.
            if (!Strings.isNullOrEmpty(this.reportFormat) && !Strings.isEqual(this.reportFormat, "TABULAR")) {
               throw new ValidationException("The " + this.reportFormat + " report format is not currently supported.");
            } else {
               for(int index = 0; index < this.rows.size(); ++index) {
                  // Each buffered array is committed as an indexed row that uses the shared column
                  // map.
                  ValueSet row = context.getRow();
                  row.setIndexed(true);
                  row.setColumnIndexes(this.columnIndexes);
                  row.setValues(Strings.toList(this.rows.get(index)));
                  context.commitRow();
               }

            }
         }
      }
   }

   @Override
   public void readRow(ExecutionContext context) throws FunctionException {
      ValueSet cell = context.getRow();
      // Column info is parsed again on each call until detailColumnsJson is non-empty, and
      // reportFormat is read the same way.
      if (Strings.isNullOrEmpty(this.detailColumnsJson)) {
         this.detailColumnsJson = cell.get("detailColumns");
         this.mapColumns();
      }

      if (Strings.isNullOrEmpty(this.reportFormat)) {
         this.reportFormat = cell.get("reportFormat");
      }

      String label = cell.get("label");
      String amount = cell.get("value.amount");
      // "-" as a cell label is output as an empty string.
      if (label.equals("-")) {
         label = "";
      }

      // With allcolumns set, a cell's amount replaces its label whenever the amount is present.
      if (this.includeAllColumns && !Strings.isNullOrEmpty(amount)) {
         label = amount;
      }

      if (this.cellIndex == 0) {
         this.currentRow = new String[this.columnCount];
      }

      this.currentRow[this.cellIndex] = label;
      // With columnCount 3, cells go to indexes 0, 1 and 2; the third completes the array, which
      // is stored, and the index returns to 0.
      if (this.cellIndex == this.columnCount - 1) {
         this.rows.add(this.currentRow);
         this.currentRow = new String[0];
         this.cellIndex = 0;
      } else {
         ++this.cellIndex;
      }

   }

   /**
    * columnCount is the number of children under the column info, including those later skipped,
    * so positions follow the JSON order. Each label that can be read is normalized and mapped to
    * its child's index.
    */
   private void mapColumns() {
      JsonNavigator navigator = new JsonNavigator();
      navigator.setStrict(true);
      navigator.load(this.detailColumnsJson);
      navigator.select("/json");
      this.columnCount = navigator.getChildCount();

      for(int index = 0; index < navigator.getChildCount(); ++index) {
         String columnName = navigator.getChildName(index);
         columnName = Strings.normalize(columnName);
         if (!Strings.isNullOrEmpty(columnName)) {
            try {
               navigator.select("/json/" + columnName + "/label");
            } catch (Exception e) {
               continue;
            }

            String label = navigator.getText();
            label = Strings.unescape(label, true);
            // Selecting /json again is needed so the next getChildName reads from the parent
            // object.
            navigator.select("/json");
            if (!Strings.isNullOrEmpty(label)) {
               this.columnIndexes.put(NameUtils.normalize(label), index);
            }
         }
      }

   }

   @Override
   public String getLabel() {
      return null;
   }
}
