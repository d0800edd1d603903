/*
 * Carries one payment's event and settings, fixed at construction, together with a mutable record
 * and an online flag that callers read and change through the accessors.
 */
package com.norsarel.gdpos.payments.protocols;

import com.norsarel.gdpos.payments.PaymentEvent;
import com.norsarel.gdpos.payments.PaymentSettings;
import com.norsarel.gdpos.payments.PaymentState;

import java.util.Properties;

/**	Holds a payment event and payment settings.
 */
public class CPDPaymentState implements PaymentState {
	/**
	 * Handed out by reference from getRecord, so callers fill it in place; it starts empty.
	 */
	private final Properties record = new Properties();

	private final PaymentEvent event;
	private final PaymentSettings settings;
	private boolean online = true;

	public CPDPaymentState(
		PaymentEvent event, PaymentSettings settings)
	{
		this.event = event;
		this.settings = settings;
	}

	public PaymentEvent getEvent() {
		return event;
	}

	public PaymentSettings getSettings() {
		return settings;
	}

	public Properties getRecord() {
		return record;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isOnline() {
		return online;
	}
}
