/*
 * Drives CPDPlugin end to end through PosHost. Each test feeds the cashier's answers as
 * newline-separated input, runs a console command, and checks the printed lines and the
 * journal.txt that the plug-in writes in the work folder. setUp points work.dir.path at a fresh
 * temporary folder, and tearDown clears every property in PROPERTIES, so settings never pass from
 * one test to the next. Answers are read in prompt order: usually the authorization type, then any
 * voice or slip code, then whether to finish the payment.
 */
package com.norsarel.gdpos.payments.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsarel.gdpos.PosHost;
import com.norsarel.gdpos.payments.PaymentDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.MessageFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**	Runs each job through the stand-in POS host, the plug-in's settings and the stand-in terminal.
 */
public class CPDPluginTest {
	/**
	 * The plug-in home for most runs; registersNothingWithoutSettingsWorkFolderOrRequiredCommand
	 * passes the empty temporary folder instead and expects nothing to be registered.
	 */
	private static final File HOME = new File("."); //$NON-NLS-1$
	private static final String CARD = "4111111111111111"; //$NON-NLS-1$
	/**
	 * Cleared after each test, so a value such as eod.command set to "false" cannot reach a later
	 * test.
	 */
	private static final String[] PROPERTIES = { "work.dir.path", "authorize.command", "eod.command" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File work;
	/**
	 * JUnit makes a new instance for each test, so lowering this in one test does not affect the
	 * others.
	 */
	private long timeout = 60000;

	@Before
	public void setUp() {
		work = folder.getRoot();
		System.setProperty("work.dir.path", work.getPath()); //$NON-NLS-1$
	}

	@After
	public void tearDown() {
		for (int i = 0; i < PROPERTIES.length; i++) {
			System.clearProperty(PROPERTIES[i]);
		}
	}

	/**
	 * Reads answers line by line from input and captures everything the host prints, so the
	 * returned string holds the whole console session.
	 */
	private String run(File home, String input, String[] command) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PosHost host = new PosHost(new BufferedReader(new StringReader(input)), new PrintStream(out, true));
		// The host passes this on to the dispatcher through PaymentSettings.
		host.timeout = timeout;
		host.run(home, command);
		return out.toString();
	}

	private String run(String input, String command) throws Exception {
		// Splits on single spaces, so "sale credit 5" has no fourth word and the card becomes
		// null.
		return run(HOME, input, command.split(" ")); //$NON-NLS-1$
	}

	private String journal() throws Exception {
		// Files.readAllBytes throws NoSuchFileException when the file is absent, so calling this
		// also asserts that the plug-in wrote a journal.
		return new String(Files.readAllBytes(new File(work, "journal.txt").toPath())); //$NON-NLS-1$
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so a match at the very end is still counted:
		// "a--b--" split on "--" gives a, b and "", which is 2. The quote makes the brackets in
		// "[file slip]" literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void registersWithBothPointsAndDisposeRemovesThem() {
		// Null reader and stream are enough because init and dispose neither prompt nor print.
		PosHost host = new PosHost(null, null);
		CPDPlugin plugin = new CPDPlugin();
		plugin.init(HOME, host);
		assertEquals(1, host.dispatchers.size());
		// Equal lists with one element each mean the same object was registered as dispatcher and
		// as end-of-day listener.
		assertEquals(host.dispatchers, host.listeners);
		plugin.dispose(host);
		assertTrue(host.dispatchers.isEmpty());
		assertTrue(host.listeners.isEmpty());
	}

	@Test
	public void registersNothingWithoutSettingsWorkFolderOrRequiredCommand() throws Exception {
		String nothing = "The plug-in registered nothing"; //$NON-NLS-1$
		assertTrue(run(work, "", new String[] { "eod" }).contains(nothing)); //$NON-NLS-1$ //$NON-NLS-2$
		// The work folder now names a directory that does not exist.
		System.setProperty("work.dir.path", new File(work, "missing").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(run("", "eod").contains(nothing)); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("work.dir.path", work.getPath()); //$NON-NLS-1$
		System.setProperty("authorize.command", ""); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(run("", "eod").contains(nothing)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void capabilitiesFollowThePaymentOptions() throws Exception {
		PosHost host = new PosHost(null, null);
		new CPDPlugin().init(HOME, host);
		PaymentDispatcher dispatcher = (PaymentDispatcher) host.dispatchers.get(0);
		assertTrue(dispatcher.canDispatchCreditCardPayments());
		assertTrue(dispatcher.canDispatchEFTPayments());
		assertTrue(dispatcher.canDispatchMobilePayments());
		assertFalse(dispatcher.canDispatchBonusPayments());
		// PosHost rejects the tender before any prompt, because canDispatchBonusPayments is false.
		assertTrue(run("", "sale bonus 1 " + CARD).contains("does not take bonus")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void approvedSalePrintsTwoSlipsAndIsCommitted() throws Exception {
		// "1" picks online authorization, and "y" finishes the payment.
		String out = run("1\ny\n", "sale credit 12.34 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, count(out, "[file slip] ----")); //$NON-NLS-1$
		assertEquals(2, count(out, "[file slip] Card: ************1111")); //$NON-NLS-1$
		assertTrue(out.contains("Payment committed")); //$NON-NLS-1$
		// matches must cover the whole file, so exactly one newline-terminated line is allowed:
		// type, formatted amount, a code of one to six digits, then digits.
		assertTrue(journal().matches("sale;12.34 EUR;\\d{1,6};\\d+\\n")); //$NON-NLS-1$
	}

	@Test
	public void declinedSaleFailsWithTheTerminalsMessageAndCode() throws Exception {
		String out = run("1\n", "sale credit 5"); //$NON-NLS-1$ //$NON-NLS-2$
		// Builds the expected text from the same bundle entry, so the test keeps following the
		// bundle's wording.
		String error = MessageFormat.format(CommonPaymentDispatcher.BUNDLE.getString("error.code"), new Object[] { "5" }); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out, out.contains(error + " - Declined: no card   (Response Code: 5)")); //$NON-NLS-1$
		assertFalse(journal().contains("sale")); //$NON-NLS-1$
	}

	@Test
	public void cashierCancelsTheAuthorizationType() throws Exception {
		// "0" cancels at the authorization-type prompt. Existence is checked directly because
		// journal() would throw here.
		String out = run("0\n", "sale credit 5 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Authorization canceled by cashier")); //$NON-NLS-1$
		assertFalse(new File(work, "journal.txt").exists()); //$NON-NLS-1$
	}

	@Test
	public void noResponseFailsWithTheTimeoutMessage() throws Exception {
		// With the command replaced by true, no response arrives, so the run must fail within the
		// 300 ms timeout.
		System.setProperty("authorize.command", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		timeout = 300;
		String out = run("1\n", "sale credit 5 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Payment failed: " + CommonPaymentDispatcher.BUNDLE.getString("timeout"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void offlineSalePassesTheVoiceCode() throws Exception {
		// No card: the terminal approves it only because IS_ONLINE is false.
		run("2\n777777\ny\n", "sale credit 7.50"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(journal().startsWith("sale;7.50 EUR;777777;")); //$NON-NLS-1$
	}

	@Test
	public void mobileSalePrintsTheStatementAndNeedsTheSignature() throws Exception {
		// The "y" answers the signature question, which comes before the authorization-type prompt
		// on mobile.
		String out = run("y\n1\ny\n", "sale mobile 3 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.indexOf("[direct slip] Amount: 3.00 EUR") < out.indexOf("Did the client sign")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, count(out, "[file slip] ----")); //$NON-NLS-1$
		assertTrue(journal().startsWith("sale;3.00 EUR;")); //$NON-NLS-1$

		// Refusing the signature must end the payment before the authorization prompt appears.
		out = run("n\n", "sale mobile 3 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Mobile statement was not signed by client")); //$NON-NLS-1$
		assertFalse(out.contains("Authorization: 0 cancel")); //$NON-NLS-1$
	}

	@Test
	public void returnNeedsTheSalesAuthorizationCode() throws Exception {
		run("1\ny\n", "sale credit 12.34 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		// Field 2 of the only journal line so far is the sale's code.
		String code = journal().split(";")[2]; //$NON-NLS-1$
		// The three answers are online, the code from the sale's slip, and finish.
		String out = run("1\n" + code + "\ny\n", "return credit 12.34 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(out.contains("[file slip] RETURN")); //$NON-NLS-1$
		assertTrue(journal().contains("\nreturn;12.34 EUR;")); //$NON-NLS-1$

		// An unknown code must fail with response code 7; no finish answer is needed.
		out = run("1\n999999x\n", "return credit 12.34 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Transaction not found(Response Code: 7)")); //$NON-NLS-1$
	}

	@Test
	public void cancelRunsTheCancelCommand() throws Exception {
		// "n" at the finish question makes the host call cancel.
		String out = run("1\nn\n", "sale credit 5 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Payment canceled")); //$NON-NLS-1$
		assertTrue(journal().startsWith("cancel;;;")); //$NON-NLS-1$
	}

	@Test
	public void endOfDayPrintsTheReportAndJournalsAFailure() throws Exception {
		run("1\ny\n", "sale credit 12.34 " + CARD); //$NON-NLS-1$ //$NON-NLS-2$
		String out = run("", "eod"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Status: " + CommonPaymentDispatcher.BUNDLE.getString("eod.start"))); //$NON-NLS-1$ //$NON-NLS-2$
		// "POS 1" matches the terminal id that PosHost reports.
		assertTrue(out.contains("[direct slip] End of day, POS 1")); //$NON-NLS-1$
		assertTrue(out.contains("[direct slip] Sales: 1, 12.34")); //$NON-NLS-1$

		// With a command that exits with failure, the host's journal must show the eod.failed
		// text.
		System.setProperty("eod.command", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		out = run("", "eod"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Journal: " + CommonPaymentDispatcher.BUNDLE.getString("eod.failed"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
