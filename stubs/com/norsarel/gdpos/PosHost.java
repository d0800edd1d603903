/*	Stand-in for the POS program that loads the payment plug-in: it plays the host's part on a
 *	console, and no more.
 */
package com.norsarel.gdpos;

import com.norsarel.gdpos.extensions.ConnectionPoints;
import com.norsarel.gdpos.extensions.EODListener;
import com.norsarel.gdpos.extensions.FiscalPrinterPoint;
import com.norsarel.gdpos.extensions.PaymentPoint;
import com.norsarel.gdpos.extensions.SlipPrinter;
import com.norsarel.gdpos.extensions.TerminalPoint;
import com.norsarel.gdpos.extensions.UIPoint;
import com.norsarel.gdpos.payments.DefaultPaymentEvent;
import com.norsarel.gdpos.payments.Payment;
import com.norsarel.gdpos.payments.PaymentDispatcher;
import com.norsarel.gdpos.payments.PaymentException;
import com.norsarel.gdpos.payments.PaymentSettings;
import com.norsarel.gdpos.payments.PaymentState;
import com.norsarel.gdpos.payments.PaymentType;
import com.norsarel.gdpos.payments.protocols.CPDPlugin;
import com.norsarel.gdpos.util.Currency;
import com.norsarel.gdpos.util.Progressable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

/**	Usage: PosHost HOME (sale|return) (credit|eft|mobile|bonus) AMOUNT [CARD] | PosHost HOME eod
 */
public class PosHost implements ConnectionPoints, PaymentPoint, TerminalPoint, FiscalPrinterPoint,
	UIPoint, Progressable
{
	private static final String[] TENDERS = { "credit", "eft", "mobile", "bonus" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String POS_NUMBER = "1"; //$NON-NLS-1$

	public final List dispatchers = new ArrayList();
	public final List listeners = new ArrayList();
	/**	The payment timeout in milliseconds.
	 */
	public long timeout = 60000;

	private final BufferedReader in;
	private final PrintStream out;
	private final SlipPrinter fileSlipPrinter = new Printer("file slip"); //$NON-NLS-1$
	private final SlipPrinter directSlipPrinter = new Printer("direct slip"); //$NON-NLS-1$

	public PosHost(BufferedReader in, PrintStream out) {
		this.in = in;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		new PosHost(new BufferedReader(new InputStreamReader(System.in)), System.out)
			.run(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	public void run(File home, String[] command) throws PaymentException {
		CPDPlugin plugin = new CPDPlugin();
		plugin.init(home, this);
		if (dispatchers.isEmpty() && listeners.isEmpty()) {
			out.println("The plug-in registered nothing"); //$NON-NLS-1$
			return;
		}
		try {
			if ("eod".equals(command[0])) { //$NON-NLS-1$
				for (int i = 0; i < listeners.size(); i++) {
					((EODListener) listeners.get(i)).endOfDayPerformed(this);
				}
			}
			else {
				pay("sale".equals(command[0]), command[1], command[2], command.length > 3 ? command[3] : null); //$NON-NLS-1$
			}
		}
		finally {
			plugin.dispose(this);
		}
	}

	private void pay(boolean sale, String tender, String amount, String card) throws PaymentException {
		PaymentDispatcher dispatcher = (PaymentDispatcher) dispatchers.get(0);
		int kind = Arrays.asList(TENDERS).indexOf(tender);
		boolean[] can = { dispatcher.canDispatchCreditCardPayments(), dispatcher.canDispatchEFTPayments(),
			dispatcher.canDispatchMobilePayments(), dispatcher.canDispatchBonusPayments() };
		if (kind < 0 || !can[kind]) {
			out.println("The plug-in does not take " + tender + " payments"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		long hundredths = new BigDecimal(amount).movePointRight(2).longValue();
		Currency value = new Currency(sale ? hundredths : -hundredths);
		PaymentType type = new PaymentType(1 << kind, kind + 1, kind + 1, tender, "EUR", 0, 0, tender); //$NON-NLS-1$
		Map context = new HashMap();
		context.put("cardNumber", card); //$NON-NLS-1$
		context.put("posNumber", POS_NUMBER); //$NON-NLS-1$
		context.put("receiptNumber", String.valueOf(System.currentTimeMillis() % 100000)); //$NON-NLS-1$
		DefaultPaymentEvent event = new DefaultPaymentEvent(this, new Payment(type, value, value, sale, !sale), context);

		PaymentState state = null;
		try {
			state = dispatcher.initialize(event, new PaymentSettings(1, 2, timeout));
			dispatcher.authorize(state);
			if ("y".equals(ask("Authorized. Finish the payment? (y/n)"))) { //$NON-NLS-1$ //$NON-NLS-2$
				dispatcher.commit(state);
				out.println("Payment committed"); //$NON-NLS-1$
			}
			else {
				dispatcher.cancel(state);
				out.println("Payment canceled"); //$NON-NLS-1$
			}
		}
		catch (PaymentException e) {
			out.println("Payment failed: " + e.getMessage() //$NON-NLS-1$
				+ (e.getDetail() == null ? "" : " - " + e.getDetail())); //$NON-NLS-1$ //$NON-NLS-2$
			if (state != null) {
				dispatcher.cancel(state);
			}
		}
	}

	/**	Prints the question and returns the answer, null when it is empty or the input ends.
	 */
	private String ask(String question) {
		out.println(question);
		try {
			String line = in.readLine();
			return line == null || line.trim().length() == 0 ? null : line.trim();
		}
		catch (IOException e) {
			return null;
		}
	}

	public PaymentPoint getPaymentPoint() {
		return this;
	}

	public TerminalPoint getTerminalPoint() {
		return this;
	}

	public FiscalPrinterPoint getFiscalPrinterPoint() {
		return this;
	}

	public UIPoint getUIPoint() {
		return this;
	}

	public void registerPaymentDispatcher(PaymentDispatcher dispatcher) {
		dispatchers.add(dispatcher);
	}

	public void unregisterPaymentDispatcher(PaymentDispatcher dispatcher) {
		dispatchers.remove(dispatcher);
	}

	public boolean promptForConfirmSignature() {
		return "y".equals(ask("Did the client sign the statement slip? (y/n)")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public int promptForAuthorizationType(PaymentSettings settings) {
		String code = ask("Authorization: 0 cancel, 1 online" //$NON-NLS-1$
			+ (settings.getOfflineReg() != 0 ? ", 2 offline by voice code" : "")); //$NON-NLS-1$ //$NON-NLS-2$
		return code == null ? 0 : Integer.parseInt(code);
	}

	public String promptForAuthorizationCodeFromVoice(int maxLength, boolean mobile) {
		return ask("Authorization code given by voice (at most " + maxLength + " characters, empty cancels)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String promptForAuthorizationCodeFromSlip(int maxLength, boolean mobile) {
		return ask("Authorization code on the sale's slip (at most " + maxLength + " characters, empty cancels)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Progressable getAuthorizationProgressable() {
		return this;
	}

	public Progressable getCancelProgessable() {
		return this;
	}

	public Progressable getCommitProgressable() {
		return this;
	}

	public void progress(long elapsed, long timeout) {
	}

	public void addEODListener(EODListener listener) {
		listeners.add(listener);
	}

	public void removeEODListener(EODListener listener) {
		listeners.remove(listener);
	}

	public String getTerminalId() {
		return POS_NUMBER;
	}

	public void writeJournalMessage(String message) {
		out.println("Journal: " + message); //$NON-NLS-1$
	}

	public SlipPrinter getFileSlipPrinter() {
		return fileSlipPrinter;
	}

	public SlipPrinter getDirectSlipPrinter() {
		return directSlipPrinter;
	}

	public void setStatusLine(String text) {
		out.println("Status: " + text); //$NON-NLS-1$
	}

	private class Printer implements SlipPrinter {
		private final String name;

		Printer(String name) {
			this.name = name;
		}

		public void print(String line) {
			out.println("[" + name + "] " + line); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void end() {
			out.println("[" + name + "] ----"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
