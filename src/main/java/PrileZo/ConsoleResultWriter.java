package PrileZo;

import java.util.Arrays;
import java.util.Vector;

/**
 * Class used to Render console- display the contents of the record object to the console;
 *
 */
public class ConsoleResultWriter implements RecordWriter {
	private int columnWidth = 20;
	private int outputMode = 0; // 0: one item per block, 1: table
	private int columnCount = 0;
	/**
	 * In table mode these are fixed by the first record; later records print only these keys, in
	 * this order.
	 */
	private Vector headers = null;
	private StringBuffer buffer = new StringBuffer();
	private int itemIndex = 0;

	private String headerLine = "";
	private String rowLine = "";

	private void formatRecord(Record record) {
		Vector vector = record.getFieldNames(null, false);

		// build a sorted array of the names of the fields
		String[] sorted = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++)
			sorted[i] = (String) vector.elementAt(i);
		// Sorted so fields print in the same order for every record.
		Arrays.sort(sorted);

		if (outputMode == 0) {
			// output just the values for the fields of the objects
			rowLine = rowLine + "\n  ##### Item " + itemIndex + "#####\n";
			for (int i = 0; i < sorted.length; i++) {
				String key = sorted[i];
				ColumnInfo col = TextUtil.findColumn(key);

				if (col != null) {
					rowLine = rowLine + "\n" + pad(key) + " : " + joinValues(record.getValues(key, true));
				}
			}
		} else if (headers == null) // only once, get the headers
		{
			headers = new Vector();

			// output out tabular data
			for (int i = 0; i < sorted.length; i++) {
				String key = sorted[i];
				ColumnInfo col = TextUtil.findColumn(key);

				// Columns in the "rss" namespace are left out unless no other columns exist.
				if (col != null && (col.namespace == null || !col.namespace.equals("rss"))) {
					headers.add(key);
					headerLine = headerLine + pad(col.name);

					rowLine = rowLine + pad(joinValues(record.getValues(key, true)));
					++columnCount;
				}
			}

			// If no columns were taken because the only ones existing are rss columns, then include them anyway.
			if (columnCount == 0)
			{
				for (int i = 0; i < sorted.length; i++) {
					String key = sorted[i];
					ColumnInfo col = TextUtil.findColumn(key);
					if (col == null) continue;

					headers.add(key);
					headerLine = headerLine + pad(col.name);

					rowLine = rowLine + pad(joinValues(record.getValues(key, true)));
					++columnCount;
				}

			}
		} else /* output a row of a tabular result set */
		{
			for (int i = 0; i < headers.size(); i++) {
				String key = (String) headers.elementAt(i);
				rowLine = rowLine + pad(joinValues(record.getValues(key, true)));
			}
		}
	}

	@Override
	public void write(RenderContext context, Record record) throws ProviderException {
		// Per-record state is reset; only itemIndex and headers persist across records.
		columnCount = 0;
		++itemIndex;

		headerLine = "";
		rowLine = "";

		// format the current record. results are stored in appendable buffers for later output
		formatRecord(record);

		// The header goes out only before the first record; in mode 0 headerLine is empty, so this
		// writes a blank line.
		if (itemIndex == 1) {
			buffer.append(headerLine + "\n");
		}

		buffer.append(rowLine + "\n");

		flushToStream(context);
	}

	private void flushToStream(RenderContext context) throws ProviderException {
		try {
			byte[] bytes = Encoding.toBytes(buffer.toString());
			if (context.output != null) {
				context.output.write(bytes);
				context.output.flush();
			}

			// The buffer is cleared only after a successful write; if the write fails, its text is
			// sent again with the next record.
			buffer = new StringBuffer();
		} catch (Exception ex) {
			throw new ProviderException("rsb:console_repsonse",
					"Unable to write to the console." + "The write failed because of the following error."
							+ ErrorText.describe(ex));
		}
	}

	/**
	 * Helper method which joins the strings in the list of string preserving the ordering.
	 */
	private String joinValues(Vector values) {
		String result = "";

		if (values != null) {
			if (values.size() == 1) {
				// A single value is printed unescaped; with several, commas inside values are
				// escaped with '/'.
				result = (String) values.elementAt(0);
			} else {
				for (int i = 0; i < values.size(); i++) {
					if (i != 0) {
						result = result + ',';
					}
					result = result + TextUtil.escape((String) values.elementAt(i), new char[] { ',' }, '/');
				}
			}
		}

		return result;
	}

	/**
	 * Pad data to column width
	 */
	private String pad(String target) {
		// truncate the string if it won't fit in our column
		if (target.length() > (columnWidth - 1)) {
			// With width 20, text over 19 characters becomes its first 14 plus " ...", 18 in all,
			// then padded to 20.
			target = target.substring(0, (columnWidth - 6)) + " ...";
		}

		while ((columnWidth - target.length()) > 0) {
			// Mode 0 pads on the right and table mode on the left, so table cells are
			// right-aligned.
			if (outputMode == 0) {
				target = target + " ";
			} else {
				target = " " + target;
			}
		}

		return target;
	}

	@Override
	public void configure(RenderContext context) throws ProviderException {
		// Set table mode
		if (context.options.tableMode) {
			outputMode = 1;
		}

		// Set column width for console output
		String width = context.options.columnWidth;
		if (width != null) {
			int value = TextUtil.parseInt(width);

			// A value of 0 keeps the current width; any width below 10 is raised to 10.
			if (value != 0) {
				columnWidth = value;
			}

			if (columnWidth < 10) {
				columnWidth = 10;
			}
		}
	}
}
