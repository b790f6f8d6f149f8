package PrileZo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The file procedures: UploadAttachment and UploadDocument create Attachment and Document records
 * (op salesforceadoUploadAttachment, salesforceadoUploadDocument); DownloadAttachment and
 * DownloadDocument (op salesforceadoDownloadClassicObject, told apart by operationname) and
 * DownloadContentDocument (op salesforceadoDownloadContentDocument) read the bodies of files
 * through REST, into LocalPath or as FileData.
 */
class FileOperations {
    static void uploadAttachment(StatementContext context) throws QueryException {
        upload(context, "Attachment", "ParentId", "ObjectId", "FileName", "AttachmentTempTable");
    }

    static void uploadDocument(StatementContext context) throws QueryException {
        upload(context, "Document", "FolderId", "FolderId", "Name", "DocumentTempTable");
    }

    /**
     * Creates a record of the object for value i of FullPath (a file) or Base64Data, with value i of
     * the parent and name inputs (the parent given once goes with every file), and one for each
     * file of a FolderPath; the rows of a temporary table count as the values. A row a record: Id.
     */
    private static void upload(StatementContext context, String object, String parentField, String parentInput, String nameInput, String tempTable)
            throws QueryException {
        SalesforceConnection connection = context.getConnection();
        String procedure = "Upload" + object;
        connection.checkConstraint(context.getString("ConstraintType"), procedure);
        ValueSet input = context.getInput();
        if (!Strings.isNullOrEmpty(context.getString(tempTable))) {
            ValueSet[] rows = connection.getTempStorage().readTable(context.getString(tempTable));
            input = context.newValueSet();
            for (int i = 0; i < rows.length; i++) {
                for (String key : rows[i].keys()) input.setAt(key, rows[i].get(key), i);
            }
        }
        StringBuilder records = new StringBuilder();
        for (int i = 1; i <= Math.max(input.count("FullPath"), input.count("Base64Data")); i++) {
            String path = ProcedureCalls.at(input, "FullPath", i);
            String data = ProcedureCalls.at(input, "Base64Data", i);
            String name = ProcedureCalls.at(input, nameInput, i);
            if (data == null && !Strings.isNullOrEmpty(path)) {
                connection.checkConstraint("diskio", procedure);
                data = Strings.toBase64(LocalFiles.readBytes(context, path, 2));
                if (name == null) name = new File(path).getName();
            }
            if (data == null) continue;
            if (name == null) throw new ValidationException("The " + nameInput + " is required with the Base64Data.");
            String parent = ProcedureCalls.at(input, parentInput, i) != null ? ProcedureCalls.at(input, parentInput, i) : ProcedureCalls.at(input, parentInput, 1);
            record(records, object, parentField, parent, name, data, ProcedureCalls.at(input, "Description", i));
        }
        for (int i = 1; i <= input.count("FolderPath"); i++) {
            connection.checkConstraint("diskio", procedure);
            File[] files = new File(ProcedureCalls.at(input, "FolderPath", i)).listFiles(File::isFile);
            if (files == null) throw new ValidationException("Could not locate the folder " + ProcedureCalls.at(input, "FolderPath", i) + ".");
            for (File f : files) {
                record(records, object, parentField, ProcedureCalls.at(input, parentInput, 1), f.getName(),
                        Strings.toBase64(LocalFiles.readBytes(context, f.getPath(), 2)), null);
            }
        }
        if (records.length() == 0) throw new ValidationException("You must specify the FullPath, the FolderPath, or the Base64Data and the " + nameInput + ".");
        ServiceRequest request = new ServiceRequest();
        request.setValue("objectname", object);
        request.setValue("XMLBatchContent", records.toString());
        context.runOperation(new CreateRecord(), request);
    }

    private static void record(StringBuilder records, String object, String parentField, String parent, String name, String data, String description) {
        records.append("<sObjects><type>").append(object).append("</type>");
        if (parent != null) records.append(ProcedureCalls.element(parentField, parent));
        records.append(ProcedureCalls.element("Name", name)).append("<Body>").append(data).append("</Body>");
        if (description != null) records.append(ProcedureCalls.element("Description", description));
        records.append("</sObjects>");
    }

    /** The records of the SOQL, as the procedure's operation reads them. */
    private static ValueSet[] query(StatementContext context, String soql) throws QueryException {
        ServiceRequest request = new ServiceRequest();
        request.setValue("query", soql);
        return context.run(new QueryRecords(), request);
    }

    /**
     * Downloads the attachments (operationname DownloadAttachment: by Id, or those of ObjectId,
     * with that Name) or the documents (by Id, or by Name, in Folderid).
     */
    static void downloadClassicObject(StatementContext context) throws QueryException {
        boolean attachment = "DownloadAttachment".equalsIgnoreCase(context.getString("operationname"));
        String object = attachment ? "Attachment" : "Document";
        String id = context.getString("Id");
        String parent = context.getString(attachment ? "ObjectId" : "Folderid");
        String name = context.getString("Name");
        String where = !Strings.isNullOrEmpty(id) ? "Id = " + ProcedureCalls.quote(id)
                : (parent == null ? "" : (attachment ? "ParentId = " : "FolderId = ") + ProcedureCalls.quote(parent))
                + (name == null ? "" : (parent == null ? "" : " AND ") + "Name = " + ProcedureCalls.quote(name));
        if (where.isEmpty()) throw new ValidationException("The Id or the " + (attachment ? "ObjectId" : "Name") + " of the file is required.");
        for (ValueSet file : query(context, "SELECT Id, Name" + (attachment ? "" : ", Type") + " FROM " + object + " WHERE " + where)) {
            String fileName = file.get("Name");
            String type = file.get("Type");
            if (type != null && !fileName.toLowerCase().endsWith("." + type.toLowerCase())) fileName += "." + type;
            download(context, object + "/" + file.get("Id") + "/Body", file.get("Id"), fileName);
        }
    }

    /** Downloads the latest version of the content documents of Id, or of that Title. */
    static void downloadContentDocument(StatementContext context) throws QueryException {
        String id = context.getString("Id");
        String title = context.getString("Title");
        if (Strings.isNullOrEmpty(id) && Strings.isNullOrEmpty(title)) throw new ValidationException("The Id or the Title of the document is required.");
        String where = Strings.isNullOrEmpty(id) ? "Title = " + ProcedureCalls.quote(title) : "ContentDocumentId = " + ProcedureCalls.quote(id);
        for (ValueSet version : query(context, "SELECT Id, ContentDocumentId, Title, FileExtension FROM ContentVersion WHERE IsLatest = true AND " + where)) {
            String extension = version.get("FileExtension");
            download(context, "ContentVersion/" + version.get("Id") + "/VersionData", version.get("ContentDocumentId"),
                    version.get("Title") + (Strings.isNullOrEmpty(extension) ? "" : "." + extension));
        }
    }

    /**
     * Reads the body at the sObject path: into LocalPath (a folder takes the file's name), else as
     * FileData, base64 unless Encoding is NONE. A file that fails is a row with its FailureMessage.
     */
    private static void download(StatementContext context, String path, String fileId, String fileName) throws QueryException {
        SalesforceConnection connection = context.getConnection();
        context.setOutput("FileId", fileId);
        context.setOutput("FileName", fileName);
        try {
            HttpRequest request = ProcedureCalls.request(connection, ProcedureCalls.data(connection) + "/sobjects/" + path, null, true);
            HttpConnection http = new HttpConnection(request, null, null) {
                @Override
                void onWrite(byte[] data, String contentType, String charset, String query, boolean[] flags) {
                    super.onWrite(data, contentType, "ISO-8859-1", query, flags); // one character a byte, whatever charset the server names
                }
            };
            http.get();
            if (http.getStatus() >= 400) throw ProcedureCalls.error(http.getStatus(), http.getResponseText());
            byte[] data = http.getResponseText().getBytes(StandardCharsets.ISO_8859_1);
            String local = context.getString("LocalPath");
            if (!Strings.isNullOrEmpty(local)) {
                File file = new File(local).isDirectory() ? new File(local, fileName) : new File(local);
                Files.write(file.toPath(), data);
                context.setOutput("FullPath", file.getPath());
            } else {
                context.setOutput("FileData", "NONE".equalsIgnoreCase(context.getString("Encoding")) ? new String(data, StandardCharsets.UTF_8) : Strings.toBase64(data));
            }
            context.setOutput("Success", "true");
        } catch (Exception e) {
            context.setOutput("Success", "false");
            context.setOutput("FailureMessage", Strings.getMessage(e));
        }
        context.commitRow();
    }
}
