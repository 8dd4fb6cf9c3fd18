/*
 * Servlet at /CryptoManager that, on POST, sets up AES encryption for an existing session. It
 * requires HTTPS unless the sfs3.crypto.nossl system property read in init is "true". It then
 * validates the SessToken parameter against the server's session manager, creates a 128-bit AES
 * key and a random 16-byte IV and stores them in the session. It replaces the session's hash id
 * and UDP token with new random tokens. The reply is the Base64 text of an SFSObject holding the
 * combined key bytes and both new tokens. Validation failures log a warning and write no body.
 */
package sfs3.ws.tomcat.secure;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.exceptions.ExceptionMessageComposer;
import com.smartfoxserver.exceptions.SFSRequestValidationException;
import com.smartfoxserver.protocol.binary.CryptoKey;
import com.smartfoxserver.util.CryptoUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.bluebox.protocol.Base64;

/**
 * The <b>CryptoKeyManager</b> handles the generation of the cryptography keys used
 * for encrypting socket traffic.
 * <p>
 * The AES keys are generated on request and the combined bytes (AES key + IV) are returned to the 
 * client for the codec initialization.
 * 
 * <p><b>Request parameters:</b></p>
 * <br><i>SessToken</i> - the public session token of the session requesting cryptography initialization
 * 
 * <p><b>Response:</b></p>
 * <br>The response is a Base64 encoded SFSObject containing:
 * <br>the combined AES Key (128 bit) and IV (128 bit), the new session token and the new UDP token
 */
@WebServlet("/CryptoManager")
public class CryptoKeyManager extends HttpServlet
{
	private static final long serialVersionUID = -6590590631274606909L;

	// Keys used for the request parameter and the response fields
	private static final String KEY_SESSION_TOKEN = "SessToken";
	private static final String KEY_UDP_TOKEN = "UdpToken";
	private static final String KEY_BINARY_KEYS = "BinKeys";
	
	// AES key length in bits and IV length in bytes
	private static final int AES_KEY_LEN = 128;
	/**
	 * 16 bytes equals the 128-bit AES block size used for the IV.
	 */
	private static final int AES_IV_LEN = 16;
	// System property that disables the SSL requirement when set to "true"
	private static final String DEBUG_MODE_NO_SSL = "sfs3.crypto.nossl";
	
	private final Logger log = LoggerFactory.getLogger(CryptoKeyManager.class);
	/**
	 * One static SecureRandom is shared by all requests; Java's SecureRandom supports concurrent
	 * use.
	 */
	private static final SecureRandom secureRng = new SecureRandom();
	
	private SmartFoxServer sfs;
	
	/**
	 * Only init can turn this off, so the setting is fixed for the servlet's lifetime.
	 */
	private boolean checkSSL = true;
	
	@Override
	public void init() throws ServletException
	{
		super.init();
		sfs = SmartFoxServer.getInstance();
		
		String debugMode = System.getProperty(DEBUG_MODE_NO_SSL);
		
		// Case-insensitive match; any other value, or no property, keeps the HTTPS check on.
		if (debugMode != null && debugMode.equalsIgnoreCase("true"))
			checkSSL = false;
		
		log.info(getClass().getSimpleName() + " initialized.");
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Default HttpServlet handling answers GET with an error status, so keys are issued only
		// over POST.
		super.doGet(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Starts true so that, with the check disabled, plain HTTP requests are processed.
		boolean verified = true;
		
		// NO SSL, return nothing
		if (checkSSL)
			verified = req.isSecure();
		
		// Process only if the request is over SSL
		if (verified)
		{
			ISession session = null;
			
			try
			{
				// Request validation
				session = validateRequest(req);
				
				// Create the crypto keys
				CryptoKey ck = generateCryptoKey();
				// The key is stored on the session before the tokens are replaced and before the
				// response is written.
				session.setCryptoKey(ck);
				
				// Generate new public tokens
				String newSessionToken = CryptoUtils.getUniqueRandomToken();
				String newUdpToken = CryptoUtils.getUniqueRandomToken();
				// The new tokens reach the client only through this response.
				session.setHashId(newSessionToken);
				session.setUdpToken(newUdpToken);
				
				// Compose the response
				SFSObject resObj = new SFSObject();
				
				resObj.putByteArray(KEY_BINARY_KEYS, ck.combinedBytes());
				resObj.putShortString(KEY_SESSION_TOKEN, newSessionToken);
				resObj.putShortString(KEY_UDP_TOKEN, newUdpToken);
				
				sendResponse(resp, resObj.toBinary());
			}
			catch (SFSRequestValidationException e)
			{
				// On a validation failure nothing is written, so the client receives an empty
				// body.
				log.warn("Crypto Init Failed :: " + e.getMessage() + ", from: " + req.getRemoteAddr());
			}
			catch (Exception e)
			{
				ExceptionMessageComposer emc = new ExceptionMessageComposer(e);
				emc.setDescription("Unexpected error during Crypto Init");
				log.error(emc.toString());
			}
		}
		// Inform the incident
		else if (log.isDebugEnabled())
			log.warn("Unsupported CryptoInit call over HTTP, from: " + req.getRemoteAddr());
	}
	
	private void sendResponse(HttpServletResponse resp, byte[] cryptoKey) throws IOException
	{
		// Base64 text goes out through the character writer; no content type is set here.
		String encoded = Base64.encodeToString(cryptoKey, false);
		resp.getWriter().write(encoded);
	}
	
	private CryptoKey generateCryptoKey() throws GeneralSecurityException
	{
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		// Initialising with 128 makes KeyGenerator produce a 16-byte AES key.
		keyGen.init(AES_KEY_LEN);
		
		SecretKey secretKey = keyGen.generateKey();
		
		byte[] iv = new byte[AES_IV_LEN];
		// A fresh IV is drawn for every request.
		secureRng.nextBytes(iv);
		
		return new CryptoKey(secretKey.getEncoded(), iv);
	}
	
	private ISession validateRequest(HttpServletRequest req) throws SFSRequestValidationException
	{
		// Session token
		String sessionToken = req.getParameter(KEY_SESSION_TOKEN);
		
		if (sessionToken == null)
			throw new SFSRequestValidationException("Missing mandatory parameters");
		
		// Tokens must be exactly 32 characters before any session lookup is attempted.
		if (sessionToken.length() != 32)
			throw new SFSRequestValidationException("Invalid session token");
		
		// Session lookup
		ISession session = sfs.getSessionManager().getSessionByHash(sessionToken);
		
		if (session == null)
			throw new SFSRequestValidationException("Server side session not found for the given token");
		
		SessionType type = session.getType();
		
		// Only TCP and BlueBox sessions can set up encryption here.
		if (type != SessionType.TCP && type != SessionType.BLUEBOX)
			throw new SFSRequestValidationException("Invalid session type:" + type);
		
		// Encryption can be set up only before login and only once per session, so a repeat call
		// is rejected below.
		if (session.isLoggedIn())
			throw new SFSRequestValidationException("Session must not be logged in: " + session);
		
		if (session.isEncrypted())
			throw new SFSRequestValidationException("Cryptography already initialized: " + session);
		
		return session;
	}
	
}
