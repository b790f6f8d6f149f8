package PrileZo;

/**
 * Writes the records of a script's result somewhere (ConsoleResultWriter: to a console): configure
 * takes the options of the context once, write renders each record in turn.
 */
public interface RecordWriter {
    void configure(RenderContext context) throws ProviderException;

    void write(RenderContext context, Record record) throws ProviderException;
}
