/*
 * Uploads files as ContentVersion records and outputs each created version Id with its
 * ContentDocumentId. execute reads rows from a temp table; a single row replaces the input.
 * Several rows, or an input with a folderpath or several fullpath or base64data values, go through
 * BatchContentBuilder. Its record comes back to collectRecord, which submits one CreateRecord
 * carrying the XML batch and collects the returned ids into idList. queryDocumentIds then resolves
 * those ids in one IN query. A single upload runs CreateRecord directly, and collectRecord looks
 * up each returned id on its own. updateDocumentLinks writes one output row per entry of
 * documentIds.
 */
package PrileZo;

import java.io.File;
import java.util.HashMap;

public class ContentDocumentUploader extends SalesforceAction implements Action, RecordListener {
   /**
    * Set before the builder runs and decides which branch collectRecord takes.
    */
   private boolean batchMode = false;
   /**
    * Makes the batch CreateRecord run once. Its own records re-enter collectRecord through this
    * callback, and there they only add ids.
    */
   private boolean batchSubmitted = false;
   /**
    * Comma-separated quoted ids, for example 'a','b', placed directly into the IN list of
    * queryDocumentIds.
    */
   StringBuilder idList = new StringBuilder();
   /**
    * Maps a ContentVersion Id to its ContentDocumentId; filled by recordDocumentId or
    * queryDocumentIds.
    */
   HashMap<String, String> documentIds = new HashMap();

   @Override
   public void execute(ExecutionContext context) throws FunctionException {
      SalesforceConnection connection = (SalesforceConnection)context.getObject("connection");
      connection.checkConstraint(context.getAttribute("ConstraintType"), "UploadContentDocument");
      ValueSet[] tempRows = new ValueSet[0];

      // Any failure reading the temp table is ignored; tempRows stays empty and the context input
      // is used.
      try {
         tempRows = connection.getTempStorage().readTable(context.getAttribute("ContentDocumentTempTable"));
      } catch (Exception e) {
      }

      ValueSet input = context.getInput();
      if (tempRows.length == 1) {
         input = tempRows[0];
      }

      if (tempRows.length > 1) {
         this.batchMode = true;
         ValueSet batchInput = context.newValueSet();

         // Row index becomes the value index, so each key in batchInput holds one value per temp
         // row.
         for (int index = 0; index < tempRows.length; ++index) {
            ValueSet row = tempRows[index];
            if (row.count("folderpath") > 0 || row.count("fullpath") > 0) {
               connection.checkConstraint("diskio", "UploadContentDocument");
            }

            for (String key : row.keys()) {
               batchInput.setAt(key, row.get(key), index);
            }
         }

         this.login(context);
         ((ScriptContext)context).runWithCallback(new BatchContentBuilder(), batchInput, this);
         this.queryDocumentIds(context, this.parameters);
         this.updateDocumentLinks(context);
      } else {
         // Single upload: no folderpath, and at most one fullpath and one base64data value.
         if (input.count("folderpath") <= 0 && input.count("fullpath") <= 1 && input.count("base64data") <= 1) {
            String content;
            String title;
            String extension;
            // The given Base64 content is used only when base64data, title and fileextension are
            // all set; otherwise fullpath is required.
            if (Strings.isNullOrEmpty(input.get("base64data")) || Strings.isNullOrEmpty(input.get("title")) || Strings.isNullOrEmpty(input.get("fileextension"))) {
               if (Strings.isNullOrEmpty(input.get("fullpath"))) {
                  throw new ValidationException("You must specify either the Base64Data, Title and the FileExtension or the FullPath to the file.");
               }

               connection.checkConstraint("diskio", "UploadContentDocument");
               String fullPath = input.get("fullpath");
               File file = new File(fullPath);
               if (!file.exists()) {
                  throw new ValidationException("Could not locate the file specified in the FullPath.");
               }

               String fileName = file.getName();
               // Extension is the text after the last dot, lowercased, and the default title is
               // the text before it. For example, "Report.PDF" gives "pdf" and "Report". A name
               // without a dot gives an empty extension and the whole name as title.
               extension = fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length()).toLowerCase();
               if (Strings.isNullOrEmpty(input.get("title"))) {
                  title = fileName.lastIndexOf('.') < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));
               } else {
                  title = input.get("title");
               }

               content = Strings.toBase64(LocalFiles.readBytes(context, fullPath, 2));
            } else {
               content = input.get("base64data");
               title = input.get("title");
               extension = input.get("fileextension");
            }

            this.login(context);
            // Unless isBatchUpload is set and parses as true, the record is created now. Otherwise
            // only title, versiondata and pathonclient are output as a row.
            if (Strings.isNullOrEmpty(input.get("isBatchUpload")) || !Strings.toBoolean(input.get("isBatchUpload"), true)) {
               this.parameters.set("timeout", "0");
               this.parameters.set("objectname", "ContentVersion");
               this.parameters.set("new:title", title);
               this.parameters.set("datatype:title", "String");
               this.parameters.set("new:versiondata", content);
               this.parameters.set("datatype:versiondata", "String");
               // pathonclient is title plus "." plus extension, or the bare title when the
               // extension is empty.
               this.parameters.set("new:pathonclient", extension.isEmpty() ? title : title + "." + extension);
               this.parameters.set("datatype:pathonclient", "String");
               this.parameters.set("new:description", input.get("description"));
               this.parameters.set("datatype:description", "String");
               ((ScriptContext)context).runWithCallback(new CreateRecord(), this.parameters, this);
               this.updateDocumentLinks(context);
            } else {
               context.setOutput("title", title);
               context.setOutput("versiondata", content);
               context.setOutput("pathonclient", extension.isEmpty() ? title : title + "." + extension);
               context.commitRow();
            }

         } else {
            // Several values in one input row are uploaded as a batch, with the same disk check as
            // the temp-table batch.
            if (input.count("folderpath") > 0 || input.count("fullpath") > 0) {
               connection.checkConstraint("diskio", "UploadContentDocument");
            }

            this.batchMode = true;
            this.login(context);
            ((ScriptContext)context).runWithCallback(new BatchContentBuilder(), input, this);
            this.queryDocumentIds(context, this.parameters);
            this.updateDocumentLinks(context);
         }
      }
   }

   /**
    * Runs one query per created version and reads only the first result row. An id is recorded
    * only when a ContentDocumentId comes back.
    */
   private void recordDocumentId(ExecutionContext context, ValueSet parameters, String versionId) throws FunctionException {
      parameters.set("query", Strings.format("SELECT ContentDocumentId FROM ContentVersion WHERE Id = '{0}'", versionId));
      ValueSet[] results = context.run(new QueryRecords(), parameters);
      if (!Strings.isNullOrEmpty(results[0].get("contentDocumentId"))) {
         this.documentIds.put(versionId, results[0].get("contentDocumentId"));
      }

   }

   /**
    * Does nothing outside batch mode or when no ids were collected, leaving documentIds as
    * collectRecord filled it.
    */
   private void queryDocumentIds(ExecutionContext context, ValueSet parameters) throws FunctionException {
      if (this.batchMode && this.idList.length() > 0) {
         parameters.set("query", Strings.format("SELECT Id, ContentDocumentId FROM ContentVersion WHERE Id IN ({0})", this.idList.toString()));
         ValueSet[] results = context.run(new QueryRecords(), parameters);

         for (int index = 0; index < results.length; ++index) {
            this.documentIds.put(results[index].get("Id"), results[index].get("contentDocumentId"));
         }

      }
   }

   private void updateDocumentLinks(ExecutionContext context) throws FunctionException {
      // Output columns are set before the loop, so a run with no ids still declares them.
      context.setOutputColumns("*");
      for (String versionId : Strings.keysOf(this.documentIds)) {
         context.setOutput("Id", versionId);
         context.setOutput("ContentDocumentId", this.documentIds.get(versionId));
         context.commitRow();
      }
   }

   @Override
   public String getLabel() {
      return null;
   }

   @Override
   public void collectRecord(ValueSet record) throws FunctionException {
      if (!this.batchMode) {
         if (!Strings.isNullOrEmpty(record.get("id"))) {
            this.recordDocumentId(this.context, this.parameters, record.get("id"));
         }
      } else {
         // The first batch record supplies XMLBatchContent for the one CreateRecord call. The
         // records that call produces arrive while batchSubmitted is already true.
         if (!this.batchSubmitted) {
            this.batchSubmitted = true;
            this.parameters.set("timeout", "0");
            this.parameters.set("objectname", "ContentVersion");
            this.parameters.set("XMLBatchContent", record.get("XMLBatchContent"));
            ((ScriptContext)this.context).runWithCallback(new CreateRecord(), this.parameters, this);
         }

         if (!Strings.isNullOrEmpty(record.get("id"))) {
            if (this.idList.length() > 0) {
               this.idList.append(",");
            }

            this.idList.append("'" + record.get("id") + "'");
         }
      }

   }
}
