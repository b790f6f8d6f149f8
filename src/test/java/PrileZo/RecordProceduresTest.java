/*
 * Runs record procedures in sequence on one statement. It converts a lead, merges the account from
 * that conversion into another account, undeletes it, and reads changes, limits and user details.
 * Ids flow from step to step, so the order matters. GetUpdated and GetDeleted search a window from
 * an hour before now to an hour after.
 */
package PrileZo;

import static PrileZo.BulkJobProceduresTest.first;
import static PrileZo.BulkJobProceduresTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The record procedures through the driver (issue 10): convert, merge, undelete, changes, limits, user. */
class RecordProceduresTest extends StandInBase {

    @Test
    void recordsAreConvertedMergedUndeletedAndTheirChangesLimitsAndUserRead() throws Exception {
        String window = "StartDate = '" + Instant.now().minusSeconds(3600) + "', EndDate = '" + Instant.now().plusSeconds(3600) + "'";
        try (Statement s = connect(null).createStatement()) {
            String convert = "EXEC ConvertLead LeadId = '00Q000000000001AAA', ConvertedStatus = 'Closed - Converted', DoNotCreateOpportunity = 'true'";
            // The fields come back in the order Success, OpportunityId, AccountId, ContactId.
            String[] converted = first(s, convert, "Success", "OpportunityId", "AccountId", "ContactId").split("\\|");
            // With DoNotCreateOpportunity set, OpportunityId reads as the text null.
            assertEquals("true|null", converted[0] + "|" + converted[1]);
            // Converting the same lead again fails for that record, and the failure is reported in
            // the row rather than thrown.
            assertEquals("false|CANNOT_UPDATE_CONVERTED_LEAD: cannot reference converted lead", first(s, convert, "Success", "Errors"));
            assertEquals(List.of("00Q000000000001AAA"), rows(s, "EXEC GetUpdated ObjectType = 'Lead', " + window).stream().map(r -> r.get("Id")).toList());

            // The account the conversion created becomes the record merged into the master
            // account.
            String merged = converted[2];
            String merge = "EXEC Merge ObjectType = 'Account', MasterRecordId = '001000000000002AAA', RecordToMergeIds = '" + merged + "'";
            // UpdatedRelatedIds lists the contact from the conversion and then the lead id, joined
            // by a comma.
            assertEquals("true|" + merged + "|" + converted[3] + ",00Q000000000001AAA", first(s, merge, "Success", "MergedRecordIds", "UpdatedRelatedIds"));
            // After the merge, GetDeleted finds the merged account.
            assertEquals(merged, first(s, "EXEC GetDeleted ObjectType = 'Account', " + window, "Id"));
            assertEquals("true|" + merged, first(s, "EXEC Undelete ID = '" + merged + "'", "Success", "ID"));
            // The same id passed in the XML form now fails, once the first Undelete has restored
            // the record.
            assertEquals("false", first(s, "EXEC Undelete XML = '<ids><id>" + merged + "</id></ids>'", "Success"));
            assertEquals(0, rows(s, "EXEC GetDeleted ObjectType = 'Account', " + window).size());

            // Picks the DailyApiRequests row. get throws if that row is missing.
            Map<String, String> api = rows(s, "EXEC GetLimitInfo").stream().filter(r -> r.get("Type").equals("DailyApiRequests")).findFirst().get();
            assertTrue(Integer.parseInt(api.get("Current")) > 0 && api.get("Limit").equals("15000"), api.toString());
            assertEquals("admin@example.com|00D000000000001AAA|005000000000001AAA|" + standIn.getUrl() + "/services/Soap/u/56.0/00D000000000001AAA",
                    first(s, "EXEC GetUserInformation", "UserName", "OrganizationId", "UserID", "ServerURL"));
            // BasicInfoOnly leaves UserName as null but still returns the user id.
            assertEquals("null|005000000000001AAA", first(s, "EXEC GetUserInformation BasicInfoOnly = 'true'", "UserName", "UserID"));
        }
    }
}
