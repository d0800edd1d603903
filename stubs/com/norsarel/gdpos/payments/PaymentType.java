/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

/**	A tender of the host. kinds holds the bits CREDIT_CARD, EFT, MOBILE and BONUS.
 */
public class PaymentType {
	public static final int CREDIT_CARD = 1;
	public static final int EFT = 2;
	public static final int MOBILE = 4;
	public static final int BONUS = 8;

	private final int kinds;
	private final int tenderIndex;
	private final int tenderType;
	private final String tenderName;
	private final String tenderSymbol;
	private final int idcType;
	private final int department;
	private final String description;

	public PaymentType(int kinds, int tenderIndex, int tenderType, String tenderName,
		String tenderSymbol, int idcType, int department, String description)
	{
		this.kinds = kinds;
		this.tenderIndex = tenderIndex;
		this.tenderType = tenderType;
		this.tenderName = tenderName;
		this.tenderSymbol = tenderSymbol;
		this.idcType = idcType;
		this.department = department;
		this.description = description;
	}

	public boolean isCreditCard() {
		return (kinds & CREDIT_CARD) != 0;
	}

	public boolean isEFT() {
		return (kinds & EFT) != 0;
	}

	public boolean isMobile() {
		return (kinds & MOBILE) != 0;
	}

	public boolean isBonus() {
		return (kinds & BONUS) != 0;
	}

	public int getTenderIndex() {
		return tenderIndex;
	}

	public int getTenderType() {
		return tenderType;
	}

	public String getTenderName() {
		return tenderName;
	}

	public String getTenderSymbol() {
		return tenderSymbol;
	}

	public int getIdcType() {
		return idcType;
	}

	public int getDepartment() {
		return department;
	}

	public String getDescription() {
		return description;
	}
}
