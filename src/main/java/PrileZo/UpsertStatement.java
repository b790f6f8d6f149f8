/*
 * ChangeStatement whose statementType is "UPSERT". clone builds an instance with a null table,
 * then copies state from this through copyFrom.
 */
package PrileZo;

public class UpsertStatement extends ChangeStatement {

    public UpsertStatement(Table table) {
        super(table);
        this.statementType = "UPSERT";
    }

    public UpsertStatement(Query query, Table tgtTable) throws Exception {
        super(query, tgtTable);
        this.statementType = "UPSERT";
    }

    @Override
    public Object clone() {
        UpsertStatement clonedObject = new UpsertStatement(null);
        clonedObject.copyFrom(this);
        return clonedObject;
    }

}
