package PrileZo;

/**
 * A record a step read, as its callback sees it: the values by name.
 */
public class RecordContext extends Frame {
    private final ServiceRequest record;

    public RecordContext(ServiceRequest record) {
        this.record = record;
    }

    @Override
    public String getValue(String name) {
        return record.getValue(name);
    }
}
