/*
 * Runs the script interpreter on a bundled script and on value formats. The first test swaps a
 * fake operation into the static OPERATIONS registry, runs TableRelationships.rsd for GET and
 * POST, and restores the previous entry in finally, because the registry is static and shared. The
 * second test checks bracketed references with a def default, and the error an unknown formatter
 * raises.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The script elements the registry's scripts use beyond SYS_DATA's push (call, first, enum, set, check). */
class ScriptInterpreterTest {

    @Test
    void tableRelationshipsScriptEnumeratesTheFirstRowOfItsCall() throws Exception {
        // put returns the entry it replaced, which is kept for the restore. The fake commits two
        // rows, the first named after ObjectName and the operation name it was called with.
        java.util.function.Supplier<RequestOperation> operation = ScriptInterpreter.OPERATIONS.put("salesforceadoexecuteoperation", () -> context -> {
            for (String table : new String[] { context.getString("ObjectName"), "Ignored" }) {
                // Each output is a comma list with one item per relationship.
                context.setOutput("tablename", table + ":" + context.getString("operationname"));
                context.setOutput("relationshipnames", "Contacts,Opportunities");
                context.setOutput("childtables", "Contact,Opportunity");
                context.setOutput("childtableRelatedFields", "AccountId,AccountId");
                context.setOutput("cascadeDeletes", "false,true");
                context.setOutput("deprecatedAndHiddens", "false,false");
                context.commitRow();
            }
        });
        try {
            ServiceRequest input = new ServiceRequest();
            input.setValue("ObjectName", "Account");
            List<String> rows = new ArrayList<String>();
            // The row sink records, joined with |, the five columns the script writes for each
            // relationship.
            StatementContext context = new StatementContext(null, input, new Hashtable<String, Object>(), row -> rows.add(
                    row.getValue("RelationshipName") + "|" + row.getValue("childsobject") + "|" + row.getValue("field") + "|"
                    + row.getValue("cascadedelete") + "|" + row.getValue("parentobject")));
            // The operation sees ObjectName Account and operationname salesforceDescribeObject.
            // Only the first committed row is expanded, one output row per list item, and the
            // Ignored row never appears.
            new ScriptInterpreter(context, "GET").run(ScriptInterpreter.load("TableRelationships.rsd"));
            assertEquals(List.of("Contacts|Contact|AccountId|false|Account:salesforceDescribeObject",
                    "Opportunities|Opportunity|AccountId|true|Account:salesforceDescribeObject"), rows);
            // the POST block is absent: nothing runs
            rows.clear();
            // The file name in upper case still loads.
            new ScriptInterpreter(context, "POST").run(ScriptInterpreter.load("TABLERELATIONSHIPS.RSD"));
            assertEquals(List.of(), rows);
        } finally {
            // Puts back whatever entry was there before, even when an assertion failed.
            ScriptInterpreter.OPERATIONS.put("salesforceadoexecuteoperation", operation);
        }
    }

    @Test
    void valuesFormatNestedReferencesAndDefaults() throws Exception {
        ServiceRequest input = new ServiceRequest();
        input.setValue("JobId", "750x");
        ScriptInterpreter interpreter = new ScriptInterpreter(new StatementContext(null, input, new Hashtable<String, Object>(), row -> { }), "GET");
        // A missing input takes the def value, while a present input is copied unchanged.
        assertEquals("750x/none", interpreter.format("[_input.JobId]/[_input.OAuthRefreshToken | def('none')]"));
        // An unknown formatter throws instead of passing the value through.
        QueryException e = assertThrows(QueryException.class, () -> interpreter.format("[_input.JobId | upper()]"));
        assertEquals("The formatter upper() is not supported.", e.getMessage());
    }
}
