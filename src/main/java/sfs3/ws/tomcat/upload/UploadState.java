/*
 * Holds the per-session upload counters and flags, stored as a session system property. The upload
 * servlet reads and updates it, mostly while holding this object's monitor.
 */
package sfs3.ws.tomcat.upload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class UploadState
{
	public AtomicLong lastUploadTime = new AtomicLong(); // Last time an upload was accepted for this session (ms)
	public AtomicInteger totRefusedUploads = new AtomicInteger(); // Count of refused upload attempts
	public AtomicInteger totUploads = new AtomicInteger(); // Count of accepted upload requests
	public volatile boolean isSpammer = false; // if the client tried to spam the server with many bad upload requests
	/**
	 * Neither volatile nor atomic; every read and write of this field in the servlet happens
	 * inside synchronized(state).
	 */
	public boolean inProgress = false; // whether this session has a running upload request
	
	@Override
	public String toString()
	{
		// A zero lastUploadTime, meaning no upload has been accepted yet, formats as the epoch in
		// the local time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String lastUpTimeStr = formatter.format(new Date(lastUploadTime.get()));	    
		return String.format("[ TotUploads: %s, TotRefused: %s, Last Up Time: %s]", totUploads.get(), totRefusedUploads.get(), lastUpTimeStr);
	}	
}
