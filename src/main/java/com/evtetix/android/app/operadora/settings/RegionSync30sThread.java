/*
 * Resets contacts through ContactManager for each two-digit prefix from 31 to 38 and from 71 to
 * 77, one call after another in that order. upgrade starts this thread without joining it when the
 * previous version code is below 2097 or 1097 and a network or number reload is pending, so it can
 * run alongside the catch-up sync. It uses the upgrader only to reach its context, and an
 * exception in one call ends the thread before the later prefixes.
 */
package com.evtetix.android.app.operadora.settings;

import com.evtetix.android.app.operadora.contact.ContactManager;

class RegionSync30sThread extends Thread
{
	final DatabaseUpgrader owner;

	RegionSync30sThread(DatabaseUpgrader owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("31");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("32");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("33");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("34");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("35");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("36");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("37");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("38");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("71");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("72");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("73");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("74");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("75");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("76");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("77");
	}
}
