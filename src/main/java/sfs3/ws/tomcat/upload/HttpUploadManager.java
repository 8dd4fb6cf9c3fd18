/*
 * Accepts multipart file uploads over HTTP from logged-in sessions and hands them to the server's
 * event system. doPost checks the query-string session token against the session's socket address,
 * then reserves a unit of the per-session UploadState budget before writing each file part to
 * data/uploads under a random temp name. Refusals travel as UploadRefusedException and become
 * plain-text status responses. A finally block releases the reservation and deletes any written
 * files when the request did not complete.
 */
package sfs3.ws.tomcat.upload;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.core.ISFSEventParam;
import com.smartfoxserver.core.SFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.util.MD5;
import com.smartfoxserver.util.UploadedFile;
import com.smartfoxserver.util.UsersUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.shared.Headers;

/**
 * File Upload servlet: accepts multipart uploads from logged-in sessions of upload-enabled Zones,
 * stores each part under a random temp name and dispatches a FILE_UPLOAD event.
 */
@WebServlet("/SFSFileUpload")
@MultipartConfig(
  fileSizeThreshold = 1024 * 1024 * 2, // 2 MB
  maxFileSize = 115343360L, // 110 MB
  maxRequestSize = 115343360L
)
public class HttpUploadManager extends HttpServlet
{
    private static final long serialVersionUID = 7814653075385893063L;

    private static final String TEMP_FILE_EXT = ".upload.dat";        // extension for temp files
    private static final String HTTP_SPECIAL_PARAM_PREFIX = "__";     // prefix for special http params
    private static final String PARAM_HASH_ID = "sessHashId";		    // session id token
    
	// Errors	
	private static final String ERROR_INVALID_SESSION = "Upload Refused from: %s Missing valid session token";
	private static final String ERROR_INVALID_USER = "Upload Refused from: %s. Session is not logged in: %s";
	private static final String ERROR_INVALID_ZONE = "Upload Refused from: %s. Zone is not upload-enabled: %s";
	private static final String ERROR_COOLDOWN_NOT_EXPIRED = "Upload refused from: %s. Request sent before cooldown is complete (%s sec)";
	private static final String ERROR_MAX_ALLOWED_UPLOADS = "Upload refused from %s.  Max allowed uploads (%s) has already been reached";
	private static final String ERROR_UPLOAD_IN_PROGRESS = "Upload refused from: %s. Another upload is in progress";
	private static final String ERROR_INVALID_FILE_NAME = "Upload refused from: %s. Invalid file name: %s";
	private static final int MAX_FILE_NAME_LEN = 255;
	private static final int SC_TOO_MANY_REQUESTS = 429; // HttpServletResponse lacks this constant
	private static final String ERROR_TOO_LARGE = "Upload refused from: %s. Request too large: %s";
	private static final String ERROR_NOT_MULTIPART = "Upload refused from: %s. Invalid multipart request: %s";
	private static final String ERROR_INTERRUPTED = "Upload interrupted from: %s. %s";

    /**
     * The limits and proxy-header switches are read once, in the constructor.
     */
    private final SmartFoxServer server = SmartFoxServer.getInstance();
    private final Random rnd;
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    
    private final boolean isXFFActive;
    private final boolean isCFActive;
    private final int uploadCooldownSec;
    private final int maxUploadsPerUser;
    private final int maxRefusedUploads;

    /**
     * Carries the HTTP status and optional Retry-After seconds that doPost's catch block passes to
     * sendStatus. A retryAfterSec of zero sends no header.
     */
    private static final class UploadRefusedException extends ServletException
    {
    	private static final long serialVersionUID = 1L;
    	final int status;
    	final long retryAfterSec;

    	UploadRefusedException(int status, String message)
	    {
    		this(status, message, 0L);
	    }

    	UploadRefusedException(int status, String message, long retryAfterSec)
	    {
		    super(message);
		    this.status = status;
		    this.retryAfterSec = retryAfterSec;
	    }
    }
    
    public HttpUploadManager()
	{
		rnd = new Random();		
		ServerSettings serverSettings = server.getConfigurator().getServerSettings();
		this.isXFFActive = serverSettings.webServer.isXForwardedForActive;
		this.isCFActive = serverSettings.webServer.isCFHeaderActive;
		this.uploadCooldownSec = serverSettings.webServer.uploadCooldownSec;
		this.maxUploadsPerUser = serverSettings.webServer.maxUploadsPerUser;
		this.maxRefusedUploads = serverSettings.webServer.maxRefusedUploads;
	}
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    {
		UploadState state = null;
		boolean reserved = false;
		boolean completed = false;
		String senderIp = null;
		List<UploadedFile> uppedFiles = new ArrayList<>();

		try
		{		

			// Set before any parameter or part is read, because the request encoding must be fixed
			// before the body is parsed.
			req.setCharacterEncoding("UTF-8");
			resp.setCharacterEncoding("UTF-8");

			// The token is taken from the raw query string through getQueryParam, not from the
			// request parameters.
			String clientToken = getQueryParam(req, PARAM_HASH_ID);
			senderIp = Headers.detectHTTPClientAddress(req, isXFFActive, isCFActive);

			ISession session = validateSession(clientToken, senderIp);
			User user = server.getUserManager().getUserBySession(session);
			if(user == null)
			{
				throw new UploadRefusedException(403,
						String.format(ERROR_INVALID_USER, senderIp, session));
			}
			state = getUploadState(session);
			// A session already flagged as a spammer gets a bare 403, with no log entry and no
			// further counting.
			if(state.isSpammer)
			{	
				sendStatus(resp, 403, 0L);
				return;
			}
			else
			{
				Zone zone = user.getZone();
				if(!zone.isUploadEnabled())
				{
					// Requests to a zone without uploads still count as refusals, so repeated
					// attempts can get the user flagged and kicked.
					state.totRefusedUploads.incrementAndGet();
					checkTotalRefusedUploads(user, state);
					throw new UploadRefusedException(403,
							String.format(ERROR_INVALID_ZONE, user, zone));
				}
				reserveUpload(user, state);
				// Set only after reserveUpload returns, so the finally block never releases a
				// refused reservation.
				reserved = true;	

				File targetDir = checkUploadFolder();
				for(Part part : getParts(req, senderIp))
				{
					String submittedName = part.getSubmittedFileName();
					// Parts with no submitted file name, such as plain form fields, are skipped
					// and write nothing.
					if(submittedName == null || submittedName.isEmpty())
					{
						continue;
					}
					submittedName = Normalizer.normalize(submittedName,
							Normalizer.Form.NFC);
					String fileName = sanitizeFileName(submittedName, senderIp);
					// The stored name does not use the client's name; the sanitized original is
					// kept only inside UploadedFile.
					String tempName = MD5.getInstance().getHash(rnd.nextInt() + "_" + System.nanoTime()) + TEMP_FILE_EXT;
					String destFile = targetDir.toString() + File.separator + tempName;
					UploadedFile upFile = new UploadedFile(fileName, destFile);
					// The file is listed before it is written, so a write that fails midway still
					// leaves a path for deleteFiles to remove.
					uppedFiles.add(upFile);
					part.write(new File(destFile).getAbsolutePath());
				}

				if(log.isDebugEnabled())
				{
					StringBuilder sb = new StringBuilder();
					sb.append("User :").append(user)
						.append(" uploaded ").append(uppedFiles.size()).append(" file(s): ");
					for(UploadedFile uf : uppedFiles)
					{
						sb.append(uf.getOriginalName()).append(", ");
					}
					// Drops the trailing separator: with no files, "... uploaded 0 file(s): "
					// becomes "... uploaded 0 file(s)".
					log.debug(sb.substring(0, sb.length() - 2));
				}						
				
				Map<String, String> customParams = new HashMap<>();
				Enumeration<String> paramNames = req.getParameterNames();
				while(paramNames.hasMoreElements())
				{
					String paramName = paramNames.nextElement();
					// Only names starting with "__" are forwarded to the event; for example,
					// "__tag" is passed and "sessHashId" is not.
					if(paramName.startsWith(HTTP_SPECIAL_PARAM_PREFIX))
					{
						customParams.put(paramName, req.getParameter(paramName));
					}
				}
				// Set before dispatch, so if dispatchEvent throws, a 500 is sent but the files
				// stay on disk and the upload keeps counting against the quota.
				completed = true;

				// Fire event
				Map<ISFSEventParam, Object> evtParams = new HashMap<>();
				evtParams.put(SFSEventParam.ZONE, zone);
				evtParams.put(SFSEventParam.USER, user);
				evtParams.put(SFSEventParam.UPLOAD_FILE_LIST, uppedFiles);
				evtParams.put(SFSEventParam.UPLOAD_HTTP_PARAMS, customParams);
				server.getEventManager().dispatchEvent(new SFSEvent(SFSEventType.FILE_UPLOAD, evtParams));
			}
		} 
		catch(UploadRefusedException ex)
		{
			log.warn(ex.getMessage());
			sendStatus(resp, ex.status, ex.retryAfterSec);
		}
		catch(Exception ex)
		{
			log.warn("Unexpected error during upload", ex);
			sendStatus(resp, 500, 0L);
		} 
		finally
		{
			// Release runs only for a reservation that was actually made. Deletion runs whenever
			// completed was not reached, including refusals thrown before any part was written,
			// when the list is still empty.
			if(reserved)
			{
				releaseUpload(state, completed);
			}
			if(!completed)
			{
				deleteFiles(uppedFiles);
			}
		}
    }

	/**
	 * Each file is attempted on its own; a delete error is logged and the loop moves on to the
	 * rest.
	 */
	private void deleteFiles(List<UploadedFile> files)
	{
		for(UploadedFile file : files)
		{
			try
			{
				Files.deleteIfExists(Path.of(file.getTempFilePath()));
			} catch(IOException ex)
			{
				log.warn("Could not delete file of failed upload: {}, {}",
						file.getTempFilePath(), ex.toString());
			}
		}
	}

	private File checkUploadFolder()
	{
		// A relative path, resolved against the process working directory and created with its
		// missing parents on first use.
		File uploadDir = new File("data/uploads/");
		if(!uploadDir.isDirectory())
		{
			uploadDir.mkdirs();
		}
		return uploadDir;
	}


	private ISession validateSession(String token, String address) throws ServletException
	{
		if(token != null)
		{
			ISession session = server.getSessionManager().getSessionByHash(token);
			if(session != null)
			{
				// Addresses are only compared when both belong to the same family (IPv4 or IPv6)
				String socketAddress = session.getAddress();
				boolean bothIPv4 = socketAddress.indexOf('.') > 0 && address.indexOf('.') > 0;
				boolean bothIPv6 = socketAddress.indexOf(':') > -1 && address.indexOf(':') > -1;
				if(!bothIPv4 && !bothIPv6) // different families: cannot be compared, accept
				{
					return session;
				}
				if(socketAddress.equals(address)) // addresses must match
				{
					return session;
				}
			}
		}
		throw new UploadRefusedException(403,
				String.format(ERROR_INVALID_SESSION, address));
	}

	/**
	 * Maps container multipart failures to client statuses. Exceeding the MultipartConfig size
	 * limits raises IllegalStateException and gives 413; a malformed or non-multipart body
	 * (ServletException) and a broken read (IOException) both give 400.
	 */
	private Collection<Part> getParts(HttpServletRequest req, String senderIp)
			throws UploadRefusedException
	{
		try
		{
			return req.getParts();
		} catch(IllegalStateException ex)
		{
			throw new UploadRefusedException(413,
					String.format(ERROR_TOO_LARGE, senderIp, ex.getMessage()));
		} catch(ServletException ex)
		{
			throw new UploadRefusedException(400,
					String.format(ERROR_NOT_MULTIPART, senderIp, ex.getMessage()));
		} catch(IOException ex)
		{
			throw new UploadRefusedException(400,
					String.format(ERROR_INTERRUPTED, senderIp, ex.getMessage()));
		}
	}

	private void sendStatus(HttpServletResponse resp, int status, long retryAfterSec)
	{
		if(resp.isCommitted())
		{
			return;
		}
		resp.setStatus(status);
		resp.setContentType("text/plain");
		if(retryAfterSec > 0L)
		{
			resp.setHeader("Retry-After", String.valueOf(retryAfterSec));
		}
		// The body is a fixed text chosen by status alone; the detailed refusal message goes only
		// to the log.
		String body = switch(status)
		{
			case 403 -> "Upload refused";
			case 400 -> "Invalid upload request";
			case 413 -> "Upload too large";
			case SC_TOO_MANY_REQUESTS -> "Too many uploads";
			default -> "Upload failed";
		};
		try
		{
			resp.getWriter().write(body);
		} catch(IOException ignore)
		{
		}
	}

	/**
	 * Rejects blank or unsafe submitted names and reduces them to their terminal path component.
	 */
	private String sanitizeFileName(String submittedName, String senderIp)
			throws UploadRefusedException
	{
		// sep is -1 when neither separator appears, so the whole name is kept. "C:\docs\a.txt" and
		// "x/a.txt" both become "a.txt", while "x/.." leaves ".." and is refused.
		int sep = Math.max(submittedName.lastIndexOf("/"), submittedName.lastIndexOf("\\"));
		String baseName = submittedName.substring(sep + 1);
		boolean invalid = baseName.isBlank()
				|| baseName.equals(".") || baseName.equals("..")
				|| baseName.length() > MAX_FILE_NAME_LEN
				|| baseName.chars().anyMatch(c -> c < 0x20 || c == 0x7F);
		if(invalid)
		{
			// The logged copy is capped at 64 characters, and control characters are shown as "?"
			// so the entry stays on one line.
			String loggedName = submittedName.length() > 64
					? submittedName.substring(0, 64) : submittedName;
			throw new UploadRefusedException(400,
					String.format(ERROR_INVALID_FILE_NAME, senderIp,
							loggedName.replaceAll("\\p{Cntrl}", "?")));
		}
		return baseName;
	}

	/**
	 * Gets or creates the per-session upload state.
	 */
	private UploadState getUploadState(ISession session)
	{
		// Locking the session makes the get-or-create step atomic, so concurrent requests of one
		// session share a single UploadState.
		synchronized(session)
		{
			UploadState state = (UploadState) session.getSystemProperty("UploadState");
			if(state == null)
			{
				state = new UploadState();
				session.setSystemProperty("UploadState", state);
			}
			return state;
		}
	}

	/**
	 * Reserves a unit of this session's upload budget (cooldown, concurrency and max-uploads).
	 *
	 * noinspection SynchronizationOnLocalVariableOrMethodParameter We synchronize the UploadState
	 */
	private void reserveUpload(User user, UploadState state) throws UploadRefusedException
	{
		// Checks, in order, for an upload already running, an unexpired cooldown and the
		// accepted-upload cap, and reports only the first that applies. On success the state is
		// marked in progress, time-stamped and counted, all under the lock, so two requests cannot
		// both pass. Admins skip the checks but are still recorded.
		String refusal = null;
		long retryAfterSec = 0L;
		synchronized(state)
		{
			long now = System.currentTimeMillis();
			// Negative once the cooldown has passed; with a zero lastUploadTime the elapsed time
			// is huge, so a first upload passes.
			long cooldownLeftMs = uploadCooldownSec*1000L - (now - state.lastUploadTime.get());
			if(!user.isAdmin()) // limits do not apply to admins
			{
				if(state.inProgress)
				{
					refusal = String.format(ERROR_UPLOAD_IN_PROGRESS, user);
				}
				else if(cooldownLeftMs >= 0)
				{
					refusal = String.format(ERROR_COOLDOWN_NOT_EXPIRED, user, uploadCooldownSec);
				}
				else if(state.totUploads.get() >= maxUploadsPerUser)
				{
					refusal = String.format(ERROR_MAX_ALLOWED_UPLOADS, user, maxUploadsPerUser);
					cooldownLeftMs = -1; // permanent refusal: no point telling a client to retry
				}
				// Round up so a client honoring Retry-After is not rejected again for a fraction of a second
				if(refusal != null && cooldownLeftMs >= 0)
				{
					// Example: with a 5 s cooldown and the last accepted upload 2.3 s ago,
					// cooldownLeftMs is 2700, so Retry-After is (2700 + 999) / 1000 = 3. Exactly 0
					// ms left still gives 1.
					retryAfterSec = Math.max(1, (cooldownLeftMs + 999) / 1000);
				}
			}
			if(refusal == null)
			{
				state.inProgress = true;
				state.lastUploadTime.set(now);
				state.totUploads.incrementAndGet();
			}
		}
		if(refusal != null)
		{
			// Refusal counting and the possible kick happen after the lock is released.
			state.totRefusedUploads.incrementAndGet();
			checkTotalRefusedUploads(user, state);
			throw new UploadRefusedException(SC_TOO_MANY_REQUESTS, refusal, retryAfterSec);
		}
	}

	/**
	 * @noinspection SynchronizationOnLocalVariableOrMethodParameter We synchronize the UploadState
	 */
	private void releaseUpload(UploadState state, boolean completed)
	{
		// A failed request gives its unit back to totUploads, but lastUploadTime keeps its value,
		// so the cooldown still runs from the failed attempt.
		synchronized(state)
		{
			state.inProgress = false;
			if(!completed)
			{
				state.totUploads.decrementAndGet();
			}
		}
	}
    
    private void checkTotalRefusedUploads(User user, UploadState state)
    {
    	// Strictly greater: with maxRefusedUploads of 3, the fourth refusal flags the session and
    	// kicks the user. Later requests then stop at the isSpammer check.
    	if(state.totRefusedUploads.get() > maxRefusedUploads)
    	{
    		state.isSpammer = true;
    		server.getAPIManager().getSFSApi().kickUser(user, UsersUtil.getServerAdmin(),
    				"Too many failed upload attempts (" + maxRefusedUploads + ")", 2);
    	}
    }

	/**
	 * Returns the URL-decoded value of the first pair that starts with "name=", or null.
	 * "xsessHashId=..." does not match, and "+" decodes to a space.
	 */
	private static String getQueryParam(HttpServletRequest req, String name)
	{
		String qs = req.getQueryString();
		if(qs == null)
		{
			return null;
		}
		String prefix = name + "=";
		for(String pair : qs.split("&"))
		{
			if(pair.startsWith(prefix))
			{
				return URLDecoder.decode(pair.substring(prefix.length()), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
        
}
