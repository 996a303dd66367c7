/*
 * Lists the four choices for showing a dialed-number message. Each constant carries a Portuguese
 * label, and toString returns that label, so the constant displays as that text.
 */
package com.evtetix.android.app.operadora.config;

public enum DialedNumberMessage {

	DIALED_NUMBER_MESSAGE_DONT_SHOW("Não mostrar"), DIALED_NUMBER_MESSAGE_SHOW_TOP("Mostrar no topo"), DIALED_NUMBER_MESSAGE_SHOW_MIDDLE("Mostrar no centro"), DIALED_NUMBER_MESSAGE_SHOW_BOTTOM(
			"Mostrar embaixo");

	private final String label;

	private DialedNumberMessage(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}

}
