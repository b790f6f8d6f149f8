package PrileZo;

import java.util.List;

/**
 * An operator over all output rows of a query (a window function): it places its input values
 * in each row (project), takes every row (accumulate) and gives the rows when all are in
 * (finish).
 */
public interface ProjectionOperator extends FilterOperator {
    EvalResult project(Row source, Row destination, int index) throws Exception;

    void accumulate(Row row, int count) throws Exception;

    List<Row> finish(Scope query) throws Exception;

    void setInputs(List<FilterOperator> inputs);
}
