package PrileZo;

import java.io.File;

/**
 * Settings to control the behavior of http tests.
 *
 */
public class HttpTestSettings {
	
	/**
	 * Check the response status code.
	 */
	public boolean checkStatusCode;
	
	/**
	 * Check the response headers returned.
	 */
	public boolean checkResponseHeaders;
	
	/**
	 * Check the request headers sent.
	 */
	public boolean checkRequestHeaders;

	/**
	 * Compare the response lines.
	 */
	public boolean checkResponseLines;
	
	/**
	 * Set by the "RequestLines" token, and turned on by default when parse gets no settings.
	 */
	public boolean checkRequestLines;
	
	/**
	 * Validate the url string that was generated.
	 */	
	public boolean validateUrl;
	
	/**
	 * Validate the http method that was chosen.
	 */	
	public boolean validateHttpMethod;
	
	/**
	 * Compare without regard to case.
	 */
	public boolean caseInsensitive;

	/**
	 * Ignore the order of the compared elements.
	 */
	public boolean ignoreOrder;

	/**
	 * Validate the request headers that were sent.
	 */
	public boolean validateRequestHeaders;
	
	/**
	 * Encode symbols found in the request body.
	 */
	public boolean encodeRequest;

	/**
	 * Set by the "EncodeResponse" token; toString writes it back under the same name.
	 */
	public boolean encodeResponse;
	
	/**
	 * Indicates to reset connection to the host.
	 */
	public boolean resetConnection;
	
	/**
	 * Indicates that the test was interrupted.
	 */
	public boolean interrupted;

	/**
	 * A string of url query elements
	 * that should be skipped when comparing.
	 */
	public String skipUrlParameters;
	
	/**
	 * A string of http body elements
	 * that should be skipped when comparing.
	 */
	public String skipRequestElements;

	/**
	 * A string of headers
	 * that should be skipped when comparing.
	 */
	public String skipHeaders;

	/**
	 * The line separator to use for this Http Test entry.
	 */
	public String lineSeparator;
	
	/**
	 * Path the rht file holding the http entry.
	 */
	public String httpTestFile;
	
	public String reserved1;
	
	public String reserved2;
	
	public String reserved3;
	
	/**
	 * Key value options that haven't been parsed.
	 */
	public OptionMap options;
	
	/**
	 * Boxed so that null can stand for "not given"; parse never assigns these.
	 */
	public Boolean userName = null;
	public Boolean password = null;
	
	
	/**
	 * Creates and initializes the settings object.
	 */
	public HttpTestSettings() {
		// options is never null after construction; parse leaves it empty.
		options = new OptionMap();
	}
	
	
	/**
	 * Parses the given string into a HttpTestSettings object.
	 * @param settings string of comma separated options.
	 * @return a wrapper object for all the options.
	 */
	public static HttpTestSettings parse(String filename, String settings)
	throws CoreException {	
		String text = null;
		HttpTestSettings options = new HttpTestSettings();
		
		// The file is read only if it exists; a missing file leaves text null and lineSeparator at
		// "\r\n".
		boolean fileExists = new File(filename).exists();
		if (fileExists) {
			text = Strings.readFile(filename, "utf-8");
		}
		
		// Store the "line" separator for all messages.
		options.lineSeparator = "\r\n";
		// Bare "\n" is chosen only when the file has newlines and no "\r\n" at all; a single CRLF
		// anywhere keeps "\r\n". Checking fileExists first keeps text from being null here.
		if (fileExists
				&& !text.contains("\r\n")
				&& text.contains("\n")) {
			options.lineSeparator = "\n";
		}
		
		// Store a reference of the file parsed to this object.
		options.httpTestFile = filename;
				
		// Without settings, compare the request and response lines.
		if (Strings.isNullOrEmpty(settings)) {
			// Null or empty settings turn on line comparison only; every other flag stays false.
			options.checkRequestLines = true;
			options.checkResponseLines = true;
			return options;
		}
		
		// If anything was specified, then parse.
		String[] list =
			Strings.split(settings, ",");
		
		// Unknown tokens are skipped without error, and a repeated token just sets the same flag
		// again. No token ever clears a flag.
		for (String one : list) {
			if (Strings.equalsIgnoreCase(one, "StatusCode")) {
				options.checkStatusCode = true;
			} else if (Strings.equalsIgnoreCase(one, "RequestHeaders")) {
				options.checkRequestHeaders = true;
			} else if (Strings.equalsIgnoreCase(one, "ResponseHeaders")) {
				options.checkResponseHeaders = true;
			} else if (Strings.equalsIgnoreCase(one, "RequestLines")) {
				options.checkRequestLines = true;
			} else if (Strings.equalsIgnoreCase(one, "ResponseLines")) {
				options.checkResponseLines = true;
			} else if (Strings.equalsIgnoreCase(one, "ValidateUrl")) {
				options.validateUrl = true;
			} else if (Strings.equalsIgnoreCase(one, "ValidateHttpMethod")) {
				options.validateHttpMethod = true;
			} else if (Strings.equalsIgnoreCase(one, "ValidateRequestHeaders")) {
				options.validateRequestHeaders = true;
			} else if (Strings.equalsIgnoreCase(one, "IgnoreOrder")) {
				options.ignoreOrder = true;
			} else if (Strings.equalsIgnoreCase(one, "CaseInsensitive")) {
				options.caseInsensitive = true;
			} else if (Strings.equalsIgnoreCase(one, "EncodeRequest")) {
				options.encodeRequest = true;
			} else if (Strings.equalsIgnoreCase(one, "EncodeResponse")) {
				options.encodeResponse = true;
			} else if (Strings.equalsIgnoreCase(one, "RessetConnection")) {
				options.resetConnection = true;
			} else if (Strings.equalsIgnoreCase(one, "Interrupted")) {
				options.interrupted = true;
			} else if (Strings.startsWith(one, "SkipURLParameters=", true)) {
				options.skipUrlParameters = one.substring(18);
			} else if (Strings.startsWith(one, "SkipRequestElements=", true)) {
				options.skipRequestElements = one.substring(20);
			} else if (Strings.startsWith(one, "SkipHeaders=", true)) {
				options.skipHeaders = one.substring(12);
			}
		}
		
		return options;
	}
	
	/**
	 * Returns a formatted string for use when saving the settings information to disk.
	 */
	@Override
	public String toString() {
		// Tokens are joined with commas in a fixed order. For example, checkStatusCode plus
		// ignoreOrder gives "StatusCode,IgnoreOrder".
		StringBuilder text = new StringBuilder();
		
		// Write out each known setting.
		if (checkStatusCode) {
			// No separator is needed here because the builder is still empty.
			text.append("StatusCode");
		}
		
		if (checkRequestHeaders) {
			appendSeparator(text);
			text.append("RequestHeaders");
		}
		
		if (checkResponseHeaders) {
			appendSeparator(text);
			text.append("ResponseHeaders");
		}

		if (checkRequestLines) {
			appendSeparator(text);
			text.append("RequestLines");
		}
		
		if (checkResponseLines) {
			appendSeparator(text);
			text.append("ResponseLines");
		}
		
		if (validateUrl) {
			appendSeparator(text);
			text.append("ValidateUrl");
		}
		
		if (validateHttpMethod) {
			appendSeparator(text);
			text.append("ValidateHttpMethod");
		}
		
		if (ignoreOrder) {
			appendSeparator(text);
			text.append("IgnoreOrder");
		}
		
		if (validateRequestHeaders) {
			appendSeparator(text);
			text.append("ValidateRequestHeaders");
		}
		
		if (caseInsensitive) {
			appendSeparator(text);
			text.append("CaseInsensitive");
		}
		
		if (encodeRequest) {
			appendSeparator(text);
			text.append("EncodeRequest");
		}

		if (encodeResponse) {
			appendSeparator(text);
			text.append("EncodeResponse");
		}
		
		if (resetConnection) {
			appendSeparator(text);
			text.append("RessetConnection");
		}
		
		if (interrupted) {
			appendSeparator(text);
			text.append("Interrupted");
		}
		
		// The separator is written as raw characters, so "\r\n" ends up as control characters
		// inside the text.
		if (!Strings.isNullOrEmpty(lineSeparator)) {
			appendSeparator(text);
			text.append("LineSeparator=").
					append(lineSeparator);
		}
		
		if (!Strings.isNullOrEmpty(httpTestFile)) {
			appendSeparator(text);
			text.append("HttpTestFile=").
					append(httpTestFile);
		}
		
		if (!Strings.isNullOrEmpty(skipUrlParameters)) {
			appendSeparator(text);
			text.append("SkipURLParameters=").
					append(skipUrlParameters);
		}
		
		if (!Strings.isNullOrEmpty(skipRequestElements)) {
			appendSeparator(text);
			text.append("SkipRequestElements=").
					append(skipRequestElements);
		}
		
		if (!Strings.isNullOrEmpty(skipHeaders)) {
			appendSeparator(text);
			text.append("SkipHeaders=").
					append(skipHeaders);
		}
		
		return text.toString();
	}
	
	/**
	 * Adds a comma only between tokens, never before the first one.
	 */
	private void appendSeparator(StringBuilder builder) {
		if (builder.length() > 0) {
			builder.append(",");
		}
	}
}
