/*
 * Each test builds its objects directly, with no connection, and compares their output with
 * literal text. The write helper sets the options on a RenderContext that holds an in-memory
 * output stream, configures a ConsoleResultWriter once, writes the rows in order, and returns
 * everything written. The interpreter, TextStack and filter tests call their objects several times
 * in a row, so every check depends on the state the earlier calls left behind. The template test
 * shares one Query token stream between two readers, which read it one after the other.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

/** The console writer, the scripts' formatters and tokenizer stack, and the value encoding filter. */
class ScriptPiecesTest {

    /**
     * configure is called once, after the options are set and before any row is written. tableMode
     * and columnWidth are the only options the tests vary, and columnWidth is a string that is
     * null in block mode.
     */
    private static String write(boolean tableMode, String width, ServiceRequest... rows) throws Exception {
        RenderContext context = new RenderContext();
        context.output = new ByteArrayOutputStream();
        context.options.tableMode = tableMode;
        context.options.columnWidth = width;
        ConsoleResultWriter writer = new ConsoleResultWriter();
        writer.configure(context);
        for (ServiceRequest row : rows) writer.write(context, row);
        return context.output.toString();
    }

    /**
     * The arguments are read as name, value pairs and set in order, so numbered names such as
     * tags#1 and tags#2 arrive in sequence. An odd count throws ArrayIndexOutOfBoundsException on
     * the last name.
     */
    private static ServiceRequest row(String... namesAndValues) {
        ServiceRequest row = new ServiceRequest();
        for (int i = 0; i < namesAndValues.length; i += 2) row.setValue(namesAndValues[i], namesAndValues[i + 1]);
        return row;
    }

    @Test
    void consolePrintsItemBlocksOrATable() throws Exception {
        // In block mode the numbered names tags#1 and tags#2 are shown as one tags line. A comma
        // inside a value is written as /, then the parts are joined by commas. The name with a
        // space in it is left out.
        ServiceRequest acme = row("Name", "Acme", "tags#1", "a,b", "tags#2", "c", "bad name", "x");
        assertEquals("\n\n  ##### Item 1#####\n\nName                 : Acme\ntags                 : a/,b,c\n", write(false, null, acme));

        // In table mode the columns come from the first row, so Extra, which only the second row
        // has, is not shown. The rss: column is hidden because the row has other columns. A value
        // longer than width 5 is cut and ends in " ...".
        ServiceRequest second = row("rss:link", "http://b", "Name", "A longer name here", "Extra", "left out");
        assertEquals("      Name\n      Acme\n  A lo ...\n",
                write(true, "5", row("rss:link", "http://a", "Name", "Acme"), second));
        // only rss columns (and a name that is none): the rss ones are shown
        assertEquals("      link\n  http://a\n", write(true, "10", row("rss:link", "http://a", "bad name", "x")));
    }

    @Test
    void interpreterFormatsValuesByNamedFunctions() throws Exception {
        ServiceRequest input = row("Name", "Acme", "When", "2024-03-01T10:00:00Z", "Day", "2024-03-01 10:00");
        // Only the input row matters to these formats. In each bracket, _input.<name> reads a
        // value from that row, and each | passes it to the named function with its quoted
        // arguments.
        ScriptInterpreter interpreter = new ScriptInterpreter(new StatementContext(null, input, new Hashtable<String, Object>(), r -> { }), "GET");
        // Function names match whatever their case, so Transform and transform both work. With one
        // argument, transform reads an ISO instant and writes it in the given zone, so 10:00Z
        // becomes 19:00+09:00.
        assertEquals("<span style=\"color: red; font-weight: bold\">Acme</span> 2024-03-01T19:00:00+09:00",
                interpreter.format("[_input.Name | htmlspan('color: red; font-weight: bold')] [_input.When | Transform('Asia/Tokyo')]"));
        // the format both reads the value (in this machine's zone) and writes it in the target zone
        String utc = LocalDateTime.of(2024, 3, 1, 10, 0).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // The expected text is built with the same zone rules, so the check holds in any default
        // zone of the machine.
        assertEquals(utc, interpreter.format("[_input.Day | transform('UTC', 'yyyy-MM-dd HH:mm')]"));
        // A function given too few arguments fails with a QueryException, and its message starts
        // with the function name in brackets.
        assertEquals("[htmlspan] You must set one parameter.",
                assertThrows(QueryException.class, () -> interpreter.format("[_input.Name | htmlspan()]")).getMessage());
        // An unknown zone ID also fails, and the exception's code is the function's name.
        assertEquals("transform", assertThrows(QueryException.class, () -> interpreter.format("[_input.When | transform('Nowhere/City')]")).getCode());
    }

    @Test
    void textStackReadsLineTokensOnEachLevel() throws Exception {
        // The blank line and the ## line are never returned as tokens. After a, the next token
        // this level gives (once the upper level is popped) is b.
        TextStack stack = new TextStack();
        stack.push("a\n\n## note\nb");
        assertEquals("a", stack.currentToken());
        assertEquals(false, stack.hasCurrentToken());
        // The setting applies to the levels pushed after it, so the level for x keeps blank lines
        // and the lower level still skips them.
        stack.setSkipBlankLines(false);
        stack.push("x");
        // feedAll, encodeAll and flushAll add to every level on the stack, not only the top one.
        // The lower level later gives the same encoded line after b.
        stack.feedAll("\n\n");
        stack.encodeAll("<y>");
        stack.flushAll();
        assertEquals("x", stack.currentToken());
        // The first fed line break ends x, and the second one gives an empty token, because this
        // level keeps blank lines.
        assertEquals("", stack.currentToken());
        // currentText shows the unread rest of the level without consuming it. flushAll ended that
        // rest with a line break, and encodeAll escaped the < and >.
        assertEquals("&lt;y&gt;\n", stack.currentText());
        // pop throws while the encoded line is still unread. Once the line has been read, the pop
        // below succeeds.
        assertThrows(FunctionException.class, stack::pop);
        assertEquals("&lt;y&gt;", stack.currentToken());
        stack.pop();
        // the lower level skips blank lines, as when it was pushed
        assertEquals("b", stack.currentToken());
        assertEquals("&lt;y&gt;", stack.currentToken());
        stack.pop();
        assertEquals(true, stack.isEmpty());
    }

    @Test
    void encodingFilterEncodesAndEncryptsEachColumn() throws Exception {
        Column name = new Column("Name");
        name.setAttribute("expression", "<b> & é");
        Column same = new Column("Again");
        same.setAttribute("expression", "&lt;b&gt; &amp; &#233;");
        RowBatch batch = new RowBatch();
        batch.sourceColumns = new Column[] { name, same, new Column("Id") };
        ValueEncodingFilter filter = new ValueEncodingFilter();
        // With no settings changed, the filter passes the columns through untouched: targetColumns
        // is the very same array as the source.
        filter.transform(batch);
        assertSame(batch.sourceColumns, batch.targetColumns);

        // Level 2 HTML-encodes each expression, writing é as the numeric reference &#233;. The Id
        // column has no expression attribute, so its expression reads back as its name.
        filter.setEncodeLevel(2);
        filter.transform(batch);
        // the second value is already encoded: it is not encoded again
        assertEquals("&lt;b&gt; &amp; &#233;|&lt;b&gt; &amp; &#233;|Id", batch.targetColumns[0].getExpression() + "|"
                + batch.targetColumns[1].getExpression() + "|" + batch.targetColumns[2].getExpression());

        // Encryption is tried with encoding off. Each expression is replaced by hex ciphertext,
        // which a CryptoProcessor set up with the same key password and hex flag must decrypt to
        // the expected text.
        filter.setEncodeLevel(0);
        filter.setEncryptValues(true);
        filter.setEncryptionKey("k3y");
        filter.transform(batch);
        CryptoProcessor processor = new CryptoProcessor(null, null, 0);
        processor.setKeyPassword("k3y");
        processor.setHexEncoded(true);
        processor.setInputData(batch.targetColumns[2].getExpression().getBytes(StandardCharsets.US_ASCII));
        processor.decrypt();
        assertEquals("SWQ=", new String(processor.getOutputData(), StandardCharsets.UTF_8));
        // Only the expression is encrypted: the column keeps its plain name.
        assertEquals("Id", batch.targetColumns[2].getName());
    }

    @Test
    void templateNodesReadTheirTokens() throws Exception {
        // The KeyValueParser and the DirectiveNode read the same Query, so the directive starts
        // where the parser stopped. After both, the stream is at its end.
        Query tokens = new Query("position@| #set($x = 1) ");
        KeyValueParser parser = new KeyValueParser(tokens);
        parser.parse();
        assertEquals("position|", parser.getKey() + parser.getSeparator());
        // The clone keeps the directive's text, trimmed of the surrounding spaces.
        DirectiveNode directive = (DirectiveNode) new DirectiveNode(tokens, MySqlDialect.TABLE).clone();
        assertEquals("#set($x = 1)", directive.getText());
        assertEquals(true, tokens.isAtEnd());

        // With no separator character in the input, the trimmed name is followed by %.
        parser = new KeyValueParser(new Query(" name "));
        parser.parse();
        assertEquals("name%", parser.getKey() + parser.getSeparator());
        assertEquals("id", ((IdentifierNode) new IdentifierNode("id", null).clone()).getName());
    }
}
