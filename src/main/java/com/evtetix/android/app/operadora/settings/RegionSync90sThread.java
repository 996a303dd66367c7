/*
 * Resets contacts through ContactManager for each prefix from 91 to 99 in turn, using the upgrader
 * only for its context. upgrade starts this thread without joining it when the previous version
 * code is below 2066 or 1066 and a reload is pending.
 */
package com.evtetix.android.app.operadora.settings;

import com.evtetix.android.app.operadora.contact.ContactManager;

class RegionSync90sThread extends Thread
{
	final DatabaseUpgrader owner;

	RegionSync90sThread(DatabaseUpgrader owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("91");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("92");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("93");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("94");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("95");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("96");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("97");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("98");
		ContactManager.getInstance(owner.context).resetContactsWithPrefix("99");
	}
}
