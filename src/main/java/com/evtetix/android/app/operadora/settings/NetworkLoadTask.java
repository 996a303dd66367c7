package com.evtetix.android.app.operadora.settings;

import android.os.AsyncTask;

import com.evtetix.android.app.operadora.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Loads the remaining entry of the network data archive in background
 * and closes the streams. */
class NetworkLoadTask extends AsyncTask
{
	final DatabaseUpgrader owner;
	final ZipInputStream zipStream;
	final InputStream inputStream;

	NetworkLoadTask(DatabaseUpgrader owner, ZipInputStream zipStream, InputStream inputStream)
	{
		this.owner = owner;
		this.zipStream = zipStream;
		this.inputStream = inputStream;
	}

	@Override
	protected Object doInBackground(Object... arg)
	{
		try
		{
			// Reads the sixth archive entry, the one after the five that loadNetworkData loads
			// synchronously.
			ZipEntry entry = zipStream.getNextEntry();
			Logger.debug(owner.context, "Loading " + entry.getName());
			owner.importCsv(zipStream);
		}
		catch(Exception ex)
		{
			Logger.error(owner.context, ex);
		}
		finally
		{
			try
			{
				zipStream.close();
				inputStream.close();
			}
			catch(IOException ex) {}
		}
		// Cleared even when reading fails, because the exception is caught above.
		DatabaseUpgrader.loading = false;
		return null;
	}
}
