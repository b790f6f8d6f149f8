/*
 * Builds one row, XMLBatchContent, that holds the ContentVersion sObjects XML for a batch upload.
 * execute walks the indexed inputs FullPath, Base64Data, Title, FileExtension and Description up
 * to the highest index it finds, and makes one record for each index that has data or a path. It
 * then lists the files of every FolderPath and adds one record per file. add writes each record
 * and passes the title, the path and the description through PartnerSoap.escape.
 */
package PrileZo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the ContentVersion records of a batch upload: value number i of FullPath (a file),
 * Base64Data with Title and FileExtension, and Description make record i, and each file of a
 * FolderPath makes one more. Gives one row: XMLBatchContent, the sObjects XML of the records.
 */
public class BatchContentBuilder implements RequestOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        ValueSet in = context.getInput();
        List<String> paths = new ArrayList<String>();
        StringBuilder xml = new StringBuilder();
        // The last index is the larger of the two value counts, raised by any key with a #n
        // suffix; for example, fullpath#5 with a single FullPath value makes last 5.
        int last = Math.max(in.count("fullpath"), in.count("base64data"));
        for (String key : in.keys()) {
            if (key.matches("(?i)(fullpath|base64data)#\\d+")) last = Math.max(last, Integer.parseInt(key.substring(key.indexOf('#') + 1)));
        }
        for (int i = 1; i <= last; i++) {
            String data = ProcedureCalls.at(in, "base64data", i);
            String path = ProcedureCalls.at(in, "fullpath", i);
            // An index with neither data nor a path makes no record, so gaps in the numbering are
            // skipped.
            if (data == null && path == null) continue;
            String name = path == null ? "" : new File(path).getName();
            int dot = name.lastIndexOf('.');
            // Title and extension default to the file name split at its last dot, so report.v2.pdf
            // gives report.v2 and pdf; with Base64Data and no path, the name is "" and both
            // default to empty.
            String title = ProcedureCalls.at(in, "title", i) != null ? ProcedureCalls.at(in, "title", i) : dot < 0 ? name : name.substring(0, dot);
            String extension = ProcedureCalls.at(in, "fileextension", i) != null ? ProcedureCalls.at(in, "fileextension", i)
                    : dot < 0 ? "" : name.substring(dot + 1);
            if (data == null) data = Strings.toBase64(LocalFiles.readBytes(context, path, 2));
            add(xml, title, extension, data, ProcedureCalls.at(in, "description", i));
        }
        for (int i = 1; i <= in.count("folderpath"); i++) {
            File[] files = new File(ProcedureCalls.at(in, "folderpath", i)).listFiles(File::isFile);
            // listFiles gives null when the path is not a listable directory, and that is reported
            // as a validation error.
            if (files == null) throw new ValidationException("Could not locate the folder " + ProcedureCalls.at(in, "folderpath", i) + ".");
            for (File f : files) paths.add(f.getPath());
        }
        for (String path : paths) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            add(xml, dot < 0 ? name : name.substring(0, dot), dot < 0 ? "" : name.substring(dot + 1),
                    Strings.toBase64(LocalFiles.readBytes(context, path, 2)), null);
        }
        context.setOutput("XMLBatchContent", xml.toString());
        context.commitRow();
    }

    private static void add(StringBuilder xml, String title, String extension, String data, String description) {
        xml.append("<sObjects><type>ContentVersion</type><Title>").append(PartnerSoap.escape(title)).append("</Title><PathOnClient>")
                .append(PartnerSoap.escape(extension.isEmpty() ? title : title + "." + extension)).append("</PathOnClient><VersionData>")
                .append(data).append("</VersionData>");
        if (description != null) xml.append("<Description>").append(PartnerSoap.escape(description)).append("</Description>");
        xml.append("</sObjects>");
    }
}
