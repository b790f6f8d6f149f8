package PrileZo;

/**
 * A handler a walker registers: it is initialized with the state of the query and takes each
 * row.
 */
public interface NodeHandler {
    void initialize(ReportContext context) throws Exception;

    void process(DataRow row) throws Exception;
}
