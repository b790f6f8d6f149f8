package PrileZo;

import java.util.List;

/**
 * A sort key of a row: its ORDER BY values with their directions. NULL sorts first ascending
 * and last descending; values compare as the driver compares them (numbers, dates, text).
 */
public class RowKey implements EvalResult, Comparable<RowKey> {
  protected final List<Object> values;
  protected final boolean[] descending;

  public RowKey(List<Object> values, boolean[] descending) {
    this.values = values;
    this.descending = descending;
  }

  @Override
  public int compareTo(RowKey other) {
    for (int i = 0; i < values.size(); i++) {
      Object a = values.get(i);
      Object b = other.values.get(i);
      int c = a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1)
          : EvaluationContext.compareValues(ColumnBinding.text(a), ColumnBinding.text(b));
      if (c != 0) return descending[i] ? -c : c;
    }
    return 0;
  }
}
