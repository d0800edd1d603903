/*
 * Runs credit card, EFT, bonus and mobile payments by launching external commands named in
 * CPD.properties and exchanging data with them through files in one work directory. The
 * constructor reads and checks the settings once. initialize, authorize, commit and cancel then
 * each hand a CPDPaymentState to executeCommand, which builds a variable map from the event, the
 * settings and the state's record, runs the command and, when a response is expected, runs the
 * parse command and reloads the record from the record file. The record Properties of a state is
 * the shared channel: values put in it by one step reach the next command's variables.
 * assertResponseOK turns a RESPONSE_CODE other than "0" into a PaymentException, printSlip sends
 * text files from the work directory to a slip printer, and endOfDayPerformed runs the optional
 * end-of-day command and logs its failures instead of throwing.
 */
package com.norsarel.gdpos.payments.protocols;

import com.norsarel.gdpos.extensions.ConnectionPoints;
import com.norsarel.gdpos.extensions.EODListener;
import com.norsarel.gdpos.extensions.PaymentPoint;
import com.norsarel.gdpos.extensions.SlipPrinter;
import com.norsarel.gdpos.payments.DefaultPaymentEvent;
import com.norsarel.gdpos.payments.Payment;
import com.norsarel.gdpos.payments.PaymentDispatcher;
import com.norsarel.gdpos.payments.PaymentEvent;
import com.norsarel.gdpos.payments.PaymentException;
import com.norsarel.gdpos.payments.PaymentSettings;
import com.norsarel.gdpos.payments.PaymentState;
import com.norsarel.gdpos.payments.PaymentType;
import com.norsarel.gdpos.payments.PaymentUtil;
import com.norsarel.gdpos.util.Currency;
import com.norsarel.gdpos.util.Env;
import com.norsarel.gdpos.util.FileUtil;
import com.norsarel.gdpos.util.ProcessResult;
import com.norsarel.gdpos.util.ProcessUtil;
import com.norsarel.gdpos.util.Progressable;
import com.norsarel.gdpos.util.Strings;
import com.norsarel.gdpos.util.TimeoutException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class CommonPaymentDispatcher implements PaymentDispatcher, EODListener {
	
	/**
	 * Localized error, timeout and end-of-day status texts are looked up here by key.
	 */
	public final static ResourceBundle BUNDLE = ResourceBundle.getBundle("com.norsarel.gdpos.payments.protocols.CPDBundle"); //$NON-NLS-1$
	
	/**
	 * Defaults used when the matching fileName property is absent; every file name is resolved
	 * inside workDirPath.
	 */
	private static final String DEFAULT_RESPONSE_FILE = "RESPONSE.DAT"; //$NON-NLS-1$
	private static final String DEFAULT_RECORD_FILE = "RECORD.DAT"; //$NON-NLS-1$
	private static final String DEFAULT_CREDIT_SUCCESS_SLIP_FILE = "SLP_CRDF.TXT"; //$NON-NLS-1$
	private static final String DEFAULT_SERVICES_STATEMENT_SLIP_FILE = "SLP_SERS.TXT"; //$NON-NLS-1$
	private static final String DEFAULT_SERVICES_SUCCESS_SLIP_FILE = "SLP_SERF.TXT"; //$NON-NLS-1$
	private static final String DEFAULT_EOD_REPORT_FILE = "RPT_EODF.TXT"; //$NON-NLS-1$
	
	/**
	 * Always ends with File.separator (see the constructor), so plain string concatenation with a
	 * file name yields a path inside the directory.
	 */
	private final String workDirPath;
	private final String encoding;
	private final String recordFileName;
	private final String responseFileName;
	private final String creditsSuccessSlipFileName;
	private final String creditsSuccessSlipCommand;
	private final String servicesStatementSlipFileName;
	private final String servicesStatementSlipCommand;
	private final String servicesSuccessSlipFileName;
	private final String servicesSuccessSlipCommand;
	private final boolean canDispatchCreditCardPayments;
	private final boolean canDispatchMobilePayments;
	private final boolean canDispatchEFTPayments;
	private final boolean canDispatchBonusPayments;
	private final boolean capSaleSelectAuthType;
	private final boolean promptReturnAuthCmd;
	private final boolean capReturnSelectAuthType;
	private final String parseResponseCommand;
	private final String authorizeCommand;
	private final String commitCommand;
	private final String cancelCommand;
	private final String findTransactionCommand;
	private final String eodCommand;
	private final String eodReportFileName;
	private final String eodReportCommand;
	/**
	 * Passed to the cashier prompts as the length limit for typed authorization codes; the
	 * constructor rejects a missing value.
	 */
	private final int authorizationCodeMaxLength;
	
	public CommonPaymentDispatcher(File settingsDir) throws IOException {
		Properties env = new Properties();
		// Settings come from CPD.properties in settingsDir; the stream is closed in finally even
		// if load fails.
		FileInputStream in = new FileInputStream( new File(settingsDir, "CPD.properties") );
		try {
			env.load(in);
		}
		finally {
			in.close();
		}

		Env.logEnv(CPDPlugin.LOGGER, env);
		
		// Read before the system entries are merged in below, so the encoding comes from the
		// file's own entries or from FileUtil.ENCODING.
		encoding = Env.getProperty(env, "file.encoding", FileUtil.ENCODING); //$NON-NLS-1$
		
		// System entries are copied over the file's entries, so a key present in both takes the
		// system value; plugin.home is then set to the parent of settingsDir.
		env.putAll(Env.SYSTEM);
		env.put("plugin.home", settingsDir.getParentFile().getAbsolutePath() ); //$NON-NLS-1$
		
		String workDirPath = Env.getProperty(env, "work.dir.path", null); //$NON-NLS-1$
		// The work directory is mandatory, must exist and must be a directory; each failure stops
		// construction.
		if (Strings.isEmpty(workDirPath)) {
			throw new IllegalArgumentException("property 'work.dir.path' was not specified"); //$NON-NLS-1$
		}
		
		File file = new File(workDirPath);
		if (!file.exists()) {
			throw new FileNotFoundException(workDirPath);
		}
		if (!file.isDirectory()) {
			throw new FileNotFoundException(workDirPath + " is not a directory"); //$NON-NLS-1$
		}
		// Example: with separator "/", "/var/pos/work" becomes "/var/pos/work/", so workDirPath +
		// "RESPONSE.DAT" names a file inside it.
		if (!workDirPath.endsWith(File.separator)) {
			workDirPath = workDirPath + File.separator;
		}
		
		this.promptReturnAuthCmd = Env.getProperty(env, "return.auth.cmd", false);
		this.workDirPath = workDirPath;
		this.recordFileName = Env.getProperty(env, "record.fileName", DEFAULT_RECORD_FILE); //$NON-NLS-1$
		this.responseFileName = Env.getProperty(env, "response.fileName", DEFAULT_RESPONSE_FILE); //$NON-NLS-1$
		// The four capability flags are derived from settingsDir through PaymentUtil rather than
		// from CPD.properties.
		this.canDispatchCreditCardPayments = PaymentUtil.isCreditOption(settingsDir);
		this.canDispatchMobilePayments = PaymentUtil.isMobileOption(settingsDir);
		this.canDispatchEFTPayments = PaymentUtil.isEFTOption(settingsDir);
		this.canDispatchBonusPayments = PaymentUtil.isBonusOption(settingsDir);
		this.capSaleSelectAuthType = Env.getProperty(env, "capability.sale.select.authType", false); //$NON-NLS-1$
		this.capReturnSelectAuthType = Env.getProperty(env, "capability.return.select.authType", false); //$NON-NLS-1$
		
		// The authorize, parseResponse and commit commands are required; cancel, findTransaction,
		// eod and the slip and report commands may be absent, and the methods using them skip that
		// step or fall back when they are empty.
		this.authorizeCommand = Env.getProperty(env, "authorize.command", null); //$NON-NLS-1$
		if (Strings.isEmpty(authorizeCommand)) {
			throw new IllegalArgumentException("property 'authorize.command' was not specified"); //$NON-NLS-1$
		}
		this.parseResponseCommand = Env.getProperty(env, "parseResponse.command", null); //$NON-NLS-1$
		if (Strings.isEmpty(parseResponseCommand)) {
			throw new IllegalArgumentException("property 'parseResponse.command' was not specified"); //$NON-NLS-1$
		}
		this.commitCommand = Env.getProperty(env, "commit.command", null); //$NON-NLS-1$
		if (Strings.isEmpty(commitCommand)) {
			throw new IllegalArgumentException("property 'commit.command' was not specified"); //$NON-NLS-1$
		}
		this.cancelCommand = Env.getProperty(env, "cancel.command", null); //$NON-NLS-1$
		this.findTransactionCommand = Env.getProperty(env, "findTransaction.command", null); //$NON-NLS-1$
		this.eodCommand = Env.getProperty(env, "eod.command", null); //$NON-NLS-1$
		
		this.creditsSuccessSlipFileName = Env.getProperty(env, "slip.credit.success.fileName", DEFAULT_CREDIT_SUCCESS_SLIP_FILE ); //$NON-NLS-1$
		this.creditsSuccessSlipCommand = Env.getProperty(env, "slip.credit.success.command", null); //$NON-NLS-1$
		
		this.servicesStatementSlipFileName = Env.getProperty(env, "slip.services.statement.fileName", DEFAULT_SERVICES_STATEMENT_SLIP_FILE); //$NON-NLS-1$
		this.servicesStatementSlipCommand = Env.getProperty(env, "slip.services.statement.command", null); //$NON-NLS-1$
		
		this.servicesSuccessSlipFileName = Env.getProperty(env, "slip.services.success.fileName", DEFAULT_SERVICES_SUCCESS_SLIP_FILE); //$NON-NLS-1$
		this.servicesSuccessSlipCommand = Env.getProperty(env, "slip.services.success.command", null); //$NON-NLS-1$
		
		this.eodReportFileName = Env.getProperty(env, "eod.report.fileName", DEFAULT_EOD_REPORT_FILE); //$NON-NLS-1$
		this.eodReportCommand = Env.getProperty(env, "eod.report.command", null); //$NON-NLS-1$
		
		// -1 serves as the not-specified marker, so an explicit value of -1 in the file is
		// rejected as well.
		this.authorizationCodeMaxLength = Env.getProperty(env, "authorization.code.max.length", -1); //$NON-NLS-1$
		if (authorizationCodeMaxLength == -1) {
			throw new IllegalArgumentException("property 'authorization.code.max.length' was not specified"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Entries go in the order context, IS_ONLINE, settings, then record, so a record key overrides
	 * any earlier entry of the same name, such as POS_NUMBER put by endOfDayPerformed. With a null
	 * state only the settings are included.
	 */
	private Map createEnv(CPDPaymentState state) {
		Map env = new HashMap();

		if (state != null) {
			PaymentEvent event = state.getEvent();
			if (event != null) {
				dumpContext(env, event);
			}
			env.put("IS_ONLINE", String.valueOf(state.isOnline())); //$NON-NLS-1$
			dumpSettings(env);
			env.putAll(state.getRecord());
		} else {
			dumpSettings(env);
		}
		
		return env;
	}
	
	/**
	 * Exposes the event's card data, receipt context and payment type flags as string entries for
	 * the external commands.
	 */
	private void dumpContext(Map env, PaymentEvent event) {
		if (event != null) {
			Payment payment = event.getPayment();
			PaymentType paymentType = payment.getType();
			
			env.put("CARD_EXPIRE_DATE", PaymentUtil.getCardExpireDate(event.getDataContext())); //$NON-NLS-1$
			env.put("CARD_NUMBER", PaymentUtil.getCardNumber(event.getDataContext())); //$NON-NLS-1$
			env.put("CARD_TRACK1", PaymentUtil.getCardTrack1(event.getDataContext())); //$NON-NLS-1$
			env.put("CARD_TRACK2", PaymentUtil.getCardTrack2(event.getDataContext())); //$NON-NLS-1$
			env.put("CARD_TRACK3", PaymentUtil.getCardTrack3(event.getDataContext())); //$NON-NLS-1$
			env.put("CASHIER_LINE", PaymentUtil.getCashierLine(event.getDataContext())); //$NON-NLS-1$
			env.put("ITEM_DEPARTMENT_NUMBER", PaymentUtil.getItemDepartmentNumber(event.getDataContext()) ); //$NON-NLS-1$
			env.put("ITEM_NUMBER", PaymentUtil.getItemNumber(event.getDataContext()) ); //$NON-NLS-1$
			env.put("POS_NUMBER", PaymentUtil.getPosNumber(event.getDataContext()) ); //$NON-NLS-1$
			env.put("RECEIPT_NUMBER", PaymentUtil.getReceiptNumber(event.getDataContext()) ); //$NON-NLS-1$
			env.put("TRAILER_LINE", PaymentUtil.getTrailerLine(event.getDataContext()) ); //$NON-NLS-1$
			
			env.put("PAYMENT_TYPE_IS_CREDIT_CARD", String.valueOf(paymentType.isCreditCard()) ); //$NON-NLS-1$
			env.put("PAYMENT_TYPE_IS_EFT", String.valueOf(paymentType.isEFT()) ); //$NON-NLS-1$
			env.put("PAYMENT_TYPE_IS_MOBILE", String.valueOf(paymentType.isMobile()) ); //$NON-NLS-1$
			env.put("PAYMENT_TYPE_IS_BONUS", String.valueOf(paymentType.isBonus()) ); //$NON-NLS-1$
			env.put("PAYMENT_TENDER_INDEX", String.valueOf(paymentType.getTenderIndex()) ); //$NON-NLS-1$
			env.put("PAYMENT_TENDER_TYPE", String.valueOf(paymentType.getTenderType()) ); //$NON-NLS-1$
			env.put("PAYMENT_TENDER_NAME", paymentType.getTenderName() ); //$NON-NLS-1$
			env.put("PAYMENT_TENDER_SYMBOL", paymentType.getTenderSymbol() ); //$NON-NLS-1$
			env.put("PAYMENT_IDC_TYPE", String.valueOf( paymentType.getIdcType()) ); //$NON-NLS-1$
			env.put("PAYMENT_DEPARTMENT", String.valueOf(paymentType.getDepartment()) ); //$NON-NLS-1$
			env.put("PAYMENT_TYPE", paymentType.getDescription() ); //$NON-NLS-1$
			
			// Amounts are made absolute, so a return and a sale of the same size give the same
			// values; PAYMENT_IS_RETURN carries the direction.
			Currency amount = payment.getAmount().abs();
			// Integer division truncates: an asLong() of 12345 gives "123", while the _TEXT entry
			// keeps the formatted amount with the tender symbol.
			env.put("PAYMENT_AMOUNT", String.valueOf(amount.asLong() / 100L) ); //$NON-NLS-1$
			env.put("PAYMENT_AMOUNT_TEXT", amount.format( paymentType.getTenderSymbol()) ); //$NON-NLS-1$
			
			Currency total = payment.getTotal().abs();
			env.put("PAYMENT_TOTAL", String.valueOf(total.asLong() / 100L) ); //$NON-NLS-1$
			env.put("PAYMENT_TOTAL_TEXT", total.format( paymentType.getTenderSymbol()) ); //$NON-NLS-1$
			
			env.put("PAYMENT_IS_SALE", String.valueOf( payment.isSale()) ); //$NON-NLS-1$
			env.put("PAYMENT_IS_RETURN", String.valueOf( payment.isReturn()) ); //$NON-NLS-1$
			env.put("PAYMENT_IS_NO_SALE", String.valueOf( payment.isNoSale()) ); //$NON-NLS-1$
		} 
	}
	
	/**
	 * Every setting goes in, including the other command lines; optional commands that are unset
	 * are stored as null values.
	 */
	private void dumpSettings(Map env) {
		env.put("WORK_DIR_PATH", workDirPath ); //$NON-NLS-1$
		env.put("RESPONSE_FILE_NAME", responseFileName ); //$NON-NLS-1$
		env.put("RECORD_FILE_NAME", recordFileName ); //$NON-NLS-1$
		env.put("PARSE_RESPONSE_COMMAND", parseResponseCommand ); //$NON-NLS-1$
		env.put("AUTHORIZE_COMMAND", authorizeCommand ); //$NON-NLS-1$
		env.put("COMMIT_COMMAND", commitCommand ); //$NON-NLS-1$
		env.put("CANCEL_COMMAND", cancelCommand ); //$NON-NLS-1$
		env.put("FIND_TRANSACTION_COMMAND", findTransactionCommand ); //$NON-NLS-1$
		env.put("EOD_COMMAND", eodCommand ); //$NON-NLS-1$
		
		env.put("CAP_CREDITS", String.valueOf(canDispatchCreditCardPayments) ); //$NON-NLS-1$
		env.put("CAP_SERVICES", String.valueOf(canDispatchMobilePayments) ); //$NON-NLS-1$
		env.put("CAP_EFT", String.valueOf(canDispatchEFTPayments) ); //$NON-NLS-1$
		env.put("CAP_BONUS", String.valueOf(canDispatchBonusPayments) ); //$NON-NLS-1$
		env.put("CAP_SALE_SELECT_AUTH_TYPE", String.valueOf(capSaleSelectAuthType) ); //$NON-NLS-1$
		env.put("CAP_RETURN_SELECT_AUTH_TYPE", String.valueOf(capReturnSelectAuthType) ); //$NON-NLS-1$
		
		env.put("CREDITS_SUCCESS_SLIP_FILE_NAME", creditsSuccessSlipFileName ); //$NON-NLS-1$
		env.put("CREDITS_SUCCESS_SLIP_COMMAND", creditsSuccessSlipCommand ); //$NON-NLS-1$
		
		env.put("SERVICES_SUCCESS_SLIP_FILE_NAME", servicesSuccessSlipFileName ); //$NON-NLS-1$
		env.put("SERVICES_SUCCESS_SLIP_COMMAND", servicesSuccessSlipCommand ); //$NON-NLS-1$
		env.put("SERVICES_STATEMENT_SLIP_FILE_NAME", servicesStatementSlipFileName ); //$NON-NLS-1$
		env.put("SERVICES_STATEMENT_SLIP_COMMAND", servicesStatementSlipCommand ); //$NON-NLS-1$
		
		env.put("REPORT_EOD_FILE_NAME", eodReportFileName ); //$NON-NLS-1$
		env.put("REPORT_EOD_COMMAND", eodReportCommand ); //$NON-NLS-1$
		
		env.put("AUTHORIZATION_CODE_MAX_LENGTH", String.valueOf(authorizationCodeMaxLength)); //$NON-NLS-1$ 
	}
	
	/**
	 * Only a RESPONSE_CODE that trims to "0" passes; a missing or blank code fails like any other.
	 * The message is padded with spaces to at least 20 characters, e.g. "DECLINED" (8 characters)
	 * gains 12 spaces before "(Response Code: ...)", and a blank message is replaced by the
	 * bundle's system.error text.
	 */
	private void assertResponseOK(Properties record) throws PaymentException {
		
		String responseCode = record.getProperty("RESPONSE_CODE"); //$NON-NLS-1$
		if (Strings.isEmpty(responseCode) || !"0".equals(responseCode.trim())) { //$NON-NLS-1$
			String message = record.getProperty("RESPONSE_MESSAGE", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
			
			if (!Strings.isEmpty(message)) {
				while (message.length() < 20) {
					message += " "; //$NON-NLS-1$
				}
			}
			else {
				message = BUNDLE.getString("system.error");
			}
			
			throw new PaymentException(
					MessageFormat.format(BUNDLE.getString("error.code"), responseCode), //$NON-NLS-1$
					message + "(Response Code: " + (responseCode == null ? "" : responseCode.trim()) + ")");
		}
	}
	
	/**
	 * Runs one external command and, when withResponse is set, waits for the response file and
	 * runs parseResponseCommand to rebuild the record. I/O errors, timeouts and non-zero exit
	 * codes all surface as PaymentException. The state must be non-null, since its record is read
	 * right after the env is built.
	 */
	private void executeCommand(String command, Progressable progressable, boolean withResponse, long timeout, long sleepTime, CPDPaymentState state) throws PaymentException {
		
		Map env = createEnv(state);
		env.put("TIMEOUT", String.valueOf(timeout) ); //$NON-NLS-1$
		env.put("SLEEP_TIME", String.valueOf(sleepTime) ); //$NON-NLS-1$
		
		// The env above already holds the old record, so values such as an AUTHORIZATION_CODE
		// stored by initialize reach the command even though the record is emptied here for the
		// new results.
		Properties record = state.getRecord();
		record.clear();
		
        try {
        	
        	if (withResponse) {
        		// Removing a leftover response file keeps waitFileCreation from accepting a stale
        		// one from an earlier run.
        		FileUtil.deleteFile( workDirPath + responseFileName );
        	}
        	
        	// A non-zero exit code aborts before any response is awaited.
        	ProcessResult result = ProcessUtil.executeCommand(command, env, workDirPath, progressable, 0, timeout, sleepTime );
        	int code = result.getExitCode();
        	if (code != 0) {
        		throw new PaymentException(
        				BUNDLE.getString("system.error") + " : Error executing command: " + command + ", Exit code: " + code  //$NON-NLS-1$ //$NON-NLS-2$
        		);
        	}
        	
        	if (withResponse) {
        		File responseFile = new File(workDirPath, responseFileName);
        		// The returned time is handed to the parse command and to the record read as their
        		// start time, the way result.getTime() is handed here, with the same timeout and
        		// sleep values.
        		long time = FileUtil.waitFileCreation(responseFile, progressable, result.getTime(), timeout, sleepTime);
        		
        		if (responseFile.exists()) {
        			
        			// run 'parse response'
        			FileUtil.deleteFile( workDirPath + recordFileName );
        			// The old record file was deleted just above, so waitAndRead only sees the
        			// file written by this parse run.
        			result = ProcessUtil.executeCommand(parseResponseCommand, env, workDirPath, progressable, time, timeout, sleepTime );
        			code = result.getExitCode();
                	if (code != 0) {
                		throw new PaymentException(
                				BUNDLE.getString("system.error") + " : Error executing command: " + parseResponseCommand + ", Exit code: " + code //$NON-NLS-1$ //$NON-NLS-2$
                		);
                	}

                	// read parsed result from the record file

                	byte[] bytes = FileUtil.waitAndRead( workDirPath + recordFileName, progressable, time, timeout, sleepTime );
                	Properties parsed = new Properties();
                	parsed.load(new ByteArrayInputStream(bytes));
                	
                	for (Iterator iterator = parsed.keySet().iterator(); iterator.hasNext();) {
                		String key = (String) iterator.next();
                		// Properties.load reads the stream as ISO 8859-1, so each value is turned
                		// back into its raw bytes and decoded with the configured encoding;
                		// without this, text outside Latin-1 from the record file would be
                		// garbled.
                		String value = new String(parsed.getProperty(key).getBytes("8859_1"), encoding); //$NON-NLS-1$
                		// Keys are taken as read; only the values are re-decoded.
                		record.setProperty(key, value);
					}
                	// The record file is removed once loaded, so the next response cannot be mixed
                	// with this one.
                	FileUtil.deleteFile( workDirPath + recordFileName );
        		}
        		else {
        			// A response file that still does not exist after the wait is reported through
        			// the IOException handler below as a PaymentException.
        			throw new FileNotFoundException(responseFile.getPath());
        		}
        	}
        	
        } catch (IOException e) {
        	throw new PaymentException(e);
        } catch (TimeoutException e) {
        	// The TimeoutException itself is dropped; only the localized timeout text reaches the
        	// caller.
        	throw new PaymentException( BUNDLE.getString("timeout"));
        }
	}
	
	/**
	 * toFile selects the fiscal printer's file slip printer, otherwise its direct slip printer.
	 * With an empty command an existing file in the work directory is printed as is; otherwise the
	 * command is run first to produce it. The file is deleted in finally, whether printing
	 * succeeded or not.
	 */
	private void printSlip(String command, String fileName, boolean toFile, CPDPaymentState state) throws PaymentException {
		try {
			PaymentEvent event = state.getEvent();
			ConnectionPoints connectionPoints = event.getConnectionPoints();
			
			SlipPrinter slipPrinter = toFile 
				? connectionPoints.getFiscalPrinterPoint().getFileSlipPrinter()
				: connectionPoints.getFiscalPrinterPoint().getDirectSlipPrinter();
				
			File file = new File(workDirPath, fileName);
			try {
				if (Strings.isEmpty(command)) {
				 	printFile(slipPrinter, file);
				}
				else {
					Map env = createEnv(state);
					// Passing null and zeros gives the command no progress feedback and timing
					// values of 0, the same values cancel and commit use.
					ProcessResult result = ProcessUtil.executeCommand(command, env, workDirPath, null, 0, 0, 0 );
					int code = result.getExitCode();
					if (code != 0) {
						throw new PaymentException(
								BUNDLE.getString("system.error") + " : Error executing command: " + command + ", Exit code: " + code //$NON-NLS-1$ //$NON-NLS-2$
						);
					}
					printFile(slipPrinter, file);
				}
			}
			catch (TimeoutException e) {
				throw new PaymentException( BUNDLE.getString("timeout")); //$NON-NLS-1$
			}
			finally {
				file.delete();
			}
		}
		catch (IOException e) {
			throw new PaymentException(e);
		}
	}
	
	/**
	 * A missing file or one with no lines prints nothing and skips end(); otherwise each line is
	 * sent in order and end() closes the slip.
	 */
	private void printFile(SlipPrinter slipPrinter, File file) throws IOException {

		if (file.exists()) {
			String[] strings = FileUtil.readFileLines(file, encoding);
			if (strings != null && strings.length > 0) {
				for (int i = 0; i < strings.length; i++) {
					slipPrinter.print(strings[i]);
				}
				slipPrinter.end();
			}
		}
	}

	/**
	 * Builds the CPDPaymentState and gathers cashier input before authorization. A mobile sale
	 * first prints and confirms the statement slip, and non-EFT payments ask for the authorization
	 * type. A return may also ask for a slip code and look up the original transaction. Each
	 * cashier cancellation ends in a PaymentException.
	 */
	public PaymentState initialize(PaymentEvent event, PaymentSettings settings) throws PaymentException {
		Payment payment = event.getPayment();
		ConnectionPoints points = event.getConnectionPoints();
		PaymentPoint paymentPoint = points.getPaymentPoint();
		PaymentType type = payment.getType();
		
		CPDPaymentState state = new CPDPaymentState(event, settings);
		
		Properties record = state.getRecord();
		if (payment.isSale()) {
			// The statement slip is printed directly only when mobile payments are enabled and a
			// statement command exists, and the cashier must then confirm the client's signature.
			if (type.isMobile() && canDispatchMobilePayments && !Strings.isEmpty(servicesStatementSlipCommand)) {
				printSlip(servicesStatementSlipCommand, servicesStatementSlipFileName, false, state);
				if (! paymentPoint.promptForConfirmSignature()) {
					throw new PaymentException(
							"Mobile statement was not signed by client. Payment canceled by cashier.", //$NON-NLS-1$
							true);
				}
			}
			
			if (!type.isEFT()) {
				// When capSaleSelectAuthType is false, the offline value is replaced by 0 in the
				// settings passed to the prompt.
				int authType = paymentPoint.promptForAuthorizationType(new PaymentSettings(
						settings.getOnlineReg(),
						capSaleSelectAuthType ? settings.getOfflineReg() : 0,
						settings.getTimeout()
					));
				
				// 0 - none selected (canceled)
				if (authType == 0) {
					throw new PaymentException("Authorization canceled by cashier", true); //$NON-NLS-1$
				}
				
				// 2 - offline authorization by voice code
				if (authType == 2) {
					String value = paymentPoint.promptForAuthorizationCodeFromVoice(authorizationCodeMaxLength, type.isMobile());
					if (value == null) {
						throw new PaymentException("Offline authorization canceled by cashier", true); //$NON-NLS-1$
					}
					else {
						// The voice code is stored in the record, so createEnv passes it as
						// AUTHORIZATION_CODE to the authorize command; the state is switched to
						// offline.
						record.put("AUTHORIZATION_CODE", value); //$NON-NLS-1$
						state.setOnline(false);
					}
				}
			}
		}
		else {
			if (!type.isEFT()) {
				int authType = paymentPoint.promptForAuthorizationType(new PaymentSettings(
						settings.getOnlineReg(),
						capReturnSelectAuthType ? settings.getOfflineReg() : 0,
						settings.getTimeout()
					));
				
				// For a return, any selection other than 1 marks the state offline, e.g. 2 gives
				// IS_ONLINE "false"; 0 cancels before that.
				if (authType == 0) {
					throw new PaymentException("Authorization canceled by cashier", true); //$NON-NLS-1$
				}
				
				// 1 - online authorization
				state.setOnline(authType == 1);
			}
				
			String value = null;
			// Controlled by return.auth.cmd: the cashier types the code from the original slip,
			// and it goes into the record the same way as a voice code.
			if (promptReturnAuthCmd) {
				value = paymentPoint.promptForAuthorizationCodeFromSlip(authorizationCodeMaxLength, type.isMobile());
				if (value == null) {
					throw new PaymentException("Offline return canceled by cashier", true); //$NON-NLS-1$
				}
				else {
					record.put("AUTHORIZATION_CODE", value); //$NON-NLS-1$
				}
			}			
				
			if (!Strings.isEmpty(findTransactionCommand)) {
				// Waits up to 2 * 60 * 1000 = 120000 ms with a 500 ms sleep time, and the lookup's
				// RESPONSE_CODE must be "0" for the return to go on. executeCommand empties the
				// record after copying it, so the slip code reaches this command but stays in the
				// record afterwards only if the parsed response contains it.
				executeCommand(findTransactionCommand, null, true, 2 * 60 * 1000, 500, state);
				assertResponseOK(record);
			}
		}
		
		return state;
	}
	
	/**
	 * Uses the authorization progressable and the timeout from the payment settings; the parsed
	 * response must carry RESPONSE_CODE "0", otherwise assertResponseOK throws.
	 */
	public void authorize(PaymentState state) throws PaymentException {
		PaymentEvent event = state.getEvent();
		ConnectionPoints points = event.getConnectionPoints();
		CPDPaymentState paymentState = (CPDPaymentState) state;
		executeCommand(
				authorizeCommand,
				points.getPaymentPoint().getAuthorizationProgressable(),
				true,
				state.getSettings().getTimeout(),
				500,
				paymentState
			);
		assertResponseOK(paymentState.getRecord());
	}

	/**
	 * Cancelling is optional: without a cancel command nothing runs. No response file is awaited
	 * and no response code is checked.
	 */
	public void cancel(PaymentState state) throws PaymentException {
		PaymentEvent event = state.getEvent();
		ConnectionPoints points = event.getConnectionPoints();
		if (!Strings.isEmpty(cancelCommand)) {
			executeCommand(cancelCommand, points.getPaymentPoint().getCancelProgessable(), false, 0, 0, (CPDPaymentState) state);
		}
	}
	
	/**
	 * Slips are printed before the commit command runs, so a slip failure throws before
	 * committing. Credit card and EFT payments use the credit success slip and mobile payments the
	 * services slip, each through two printSlip calls in a row. The commit command is checked only
	 * by its exit code.
	 */
	public void commit(PaymentState state) throws PaymentException {
		PaymentEvent event = state.getEvent();
		ConnectionPoints points = event.getConnectionPoints();
		PaymentType paymentType = event.getPayment().getType();
		if (paymentType.isCreditCard() || paymentType.isEFT()) {
			printSlip(creditsSuccessSlipCommand, creditsSuccessSlipFileName, true, (CPDPaymentState) state);
			printSlip(creditsSuccessSlipCommand, creditsSuccessSlipFileName, true, (CPDPaymentState) state);
		}
		if (paymentType.isMobile()) {
			printSlip(servicesSuccessSlipCommand, servicesSuccessSlipFileName, true, (CPDPaymentState) state);
			printSlip(servicesSuccessSlipCommand, servicesSuccessSlipFileName, true, (CPDPaymentState) state);
		}
		executeCommand(commitCommand, points.getPaymentPoint().getCommitProgressable(), false, 0, 0, (CPDPaymentState) state);		
	}
	
	/**
	 * These flags are set from PaymentUtil's option checks in the constructor and do not change
	 * afterwards.
	 */
	public boolean canDispatchCreditCardPayments() {
		return canDispatchCreditCardPayments;
	}
	
	public boolean canDispatchEFTPayments() {
		return canDispatchEFTPayments;
	}
	
	public boolean canDispatchBonusPayments() {
		return canDispatchBonusPayments;
	}

	public boolean canDispatchMobilePayments() {
		return canDispatchMobilePayments;
	}

	/**
	 * Runs only when an end-of-day command is configured. The state has no settings; the terminal
	 * id put into the record as POS_NUMBER still reaches the command's variables, because
	 * executeCommand builds them before clearing the record.
	 */
	public void endOfDayPerformed(ConnectionPoints points) {
		
		if (!Strings.isEmpty(eodCommand)) {
			CPDPaymentState paymentState = new CPDPaymentState( new DefaultPaymentEvent(points), null );
			Properties record = paymentState.getRecord();
			record.clear();
			
			record.put("POS_NUMBER", points.getTerminalPoint().getTerminalId() ); //$NON-NLS-1$
			
			try {
				points.getUIPoint().setStatusLine( BUNDLE.getString("eod.start") ); //$NON-NLS-1$
				// Two-minute limit and no response file; the report is printed directly only if
				// the end-of-day command succeeded.
				executeCommand(eodCommand, null, false, 2 * 60 * 1000, 500, paymentState);
				printSlip(eodReportCommand, eodReportFileName, false, paymentState);
			}
			catch (PaymentException e) {
				CPDPlugin.LOGGER.error(e);
				points.getTerminalPoint().writeJournalMessage( BUNDLE.getString("eod.failed") ); //$NON-NLS-1$
			}
		}
	}
}
