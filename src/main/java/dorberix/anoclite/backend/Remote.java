/*
 * Sends JSON requests by HTTP POST to a server, turns the JSON replies into result objects, and
 * downloads files to local storage. One shared instance, created lazily by getInstance, holds a
 * Gson converter, the Context used to look up localized error texts, and a cookie string. Each
 * typed call builds its URL from Constant parts and passes its argument to executeAction. That
 * method serializes the argument, posts it, checks for status 200, stores any returned cookie and
 * reads the body through generateString, and fromJson then maps the text onto the result class.
 * Checked and runtime failures reach callers as ConnectException.
 */
package dorberix.anoclite.backend;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLException;

import dorberix.anoclite.R;
import dorberix.anoclite.backend.model.ExecuteCommandDataV2;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.backend.model.LoginData;
import dorberix.anoclite.backend.model.LoginResult;
import dorberix.anoclite.backend.model.OctavusCreateMFileData;
import dorberix.anoclite.backend.model.OctavusCreateMFileResult;
import dorberix.anoclite.backend.model.OctavusCreateProjectData;
import dorberix.anoclite.backend.model.OctavusCreateProjectResult;
import dorberix.anoclite.backend.model.OctavusGetMFilesResult;
import dorberix.anoclite.backend.model.OctavusGetProjectsResult;
import dorberix.anoclite.backend.model.OctavusLoadMFileResult;
import dorberix.anoclite.backend.model.OctavusRenameProjectData;
import dorberix.anoclite.backend.model.OctavusSaveData;
import dorberix.anoclite.backend.model.PollScaData;
import dorberix.anoclite.backend.model.PollScaResult;
import dorberix.anoclite.backend.model.QueryUserResult;
import dorberix.anoclite.backend.model.RegisterData;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Remote Connector to Octavus
 */
public class Remote implements IRemote {

	// Logger
	private final static ILogger logger = LogManager.getLogger();
	
	// Instance
	private static volatile IRemote remote = null;

	// Http Status
	private final int STATUS_CODE_OK = 200;
		
	// Cookie (for further requests)
	private String cookie = null;
	
	// JSON conversion class
	private Gson gson = null;
	
	// Context
	private Context context;
	
	/**
	 * Creates Remote Class
	 * @param context
	 */
	private Remote (Context context) {
		// The Context is used only to resolve message strings for ConnectException texts.
		this.context = context;
		// One Gson instance both serializes request bodies and parses response bodies.
		this.gson = new Gson();
	}
	
	/**
	 * Converts JSON String to object
	 * @param json
	 * @param t
	 * @return
	 * @throws ConnectException
	 */
	private <T> T fromJson (String json, Class<T> t) throws ConnectException {
		try {
			return this.gson.fromJson (json, t);
		} catch (Exception e) {
			// Any exception from Gson, such as one for malformed JSON, is wrapped so that callers
			// only ever handle ConnectException.
			throw new ConnectException ("Could not generate JSON", e);
		}
	}
	
	/**
	 * Generates string from input stream
	 * @param is
	 * @return
	 * @throws Exception
	 */
	private static String generateString (InputStream is) throws Exception {
	
		BufferedReader rd = new BufferedReader (new InputStreamReader (is));
		StringBuilder sb = new StringBuilder (); 
		
		String line;  
		try {  
			// readLine strips line terminators, so each line gets Constant.CHARACTER_NEWLINE
			// appended. A body "a\r\nb" becomes "a", separator, "b", separator, and an empty
			// stream gives "".
			while ((line = rd.readLine ()) != null) {  
				sb.append (line).append (Constant.CHARACTER_NEWLINE);  
			}  
		} catch (IOException e) {  
			throw new Exception ("Could not read data", e);
		} catch (java.lang.OutOfMemoryError e) {
			// An OutOfMemoryError from a very large body is turned into an ordinary Exception, so
			// the caller's generic catch can map it to a ConnectException.
			throw new Exception ("Out of memory", e);
		} finally {  
			// Both closes are attempted and their failures are only printed, so a close problem
			// does not replace the text already read or an exception already thrown.
			try {  
				rd.close ();  			
			} catch (IOException e) {  
				e.printStackTrace ();  
			}
			try {  
				is.close ();  			
			} catch (IOException e) {  
				e.printStackTrace ();  
			}
		}
		
		return sb.toString ();
		
	}
	
	/**
	 * Returns instance of class
	 * @return	IRemote-Reference
	 */
	public static IRemote getInstance (Context context) {
		// The volatile field lets this unsynchronized check see a fully built instance. The second
		// check inside the lock stops two threads from each creating one. Only the Context from
		// the first call is kept, and later arguments are ignored.
		if (remote == null) {
			synchronized (Remote.class) {
				if (remote == null) {
					remote = new Remote (context);
				}
			}
		}
		return remote;
	}
	
	@Override
	public String executeAction (Object data, String url) throws ConnectException {		
        	
        // These are declared outside the try so that the finally block can close whatever was
        // opened.
        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        InputStream is = null;
        try {
            	
            // Parsing through URI first makes a badly formed address fail with URISyntaxException
            // before any connection is opened.
            connection = (HttpURLConnection) (new URI (url)).toURL ().openConnection ();
            connection.setConnectTimeout (Constant.SERVER_TIMEOUT);
            connection.setReadTimeout (Constant.SERVER_TIMEOUT);
            // setDoOutput has to be set before getOutputStream is requested, or no request body
            // could be written.
            connection.setDoOutput (true);
              	
            connection.setRequestMethod ("POST");
            connection.setRequestProperty ("Content-Type", "application/json; charset=UTF-8");

            // This sends back the cookie saved from an earlier response, so the server receives
            // the value it last set.
            if (cookie != null) {
                connection.setRequestProperty ("Cookie", cookie);
            }
                
            connection.setRequestProperty ("mobile", "a");
            // The client id is converted to a string by concatenation and sent with every request.
            connection.setRequestProperty ("clientId", "" + SystemInformation.getInstance ().getClientId ());
              
            // The body is written and the writer closed before getResponseCode, because once the
            // response is read nothing more can be sent. With null data nothing is written, and
            // the POST carries an empty body.
            writer = new OutputStreamWriter (connection.getOutputStream ());
            if (data != null) {
                writer.write (gson.toJson (data));
            }
            writer.flush ();
            writer.close ();
                
            int statusCode = connection.getResponseCode ();                    
            // Only 200 counts as success, so 201 or 204, for example, also throw. The message is
            // formatted with the received code.
            if (statusCode != STATUS_CODE_OK) {
                throw new ConnectException (context.getString (R.string.invalidResponseCode, statusCode) );
            }
                
            // Cookie handling
            String headerCookie = connection.getHeaderField ("set-cookie");
            // The stored cookie changes only when a response sets a new one; otherwise the
            // previous value stays for later calls.
            if (headerCookie != null)
                cookie = headerCookie;
                
            is = connection.getInputStream ();                                  
            // generateString closes the stream itself; the finally block below closes it again.
            return generateString (is);
                                                
        } catch (URISyntaxException e) {
            throw new ConnectException (context.getString (R.string.invalidURISyntax), e);
        } catch (MalformedURLException e) {
            // MalformedURLException, ProtocolException, SSLException and SocketTimeoutException
            // are all IOException subclasses. Their catches must stay above the IOException catch
            // so that each keeps its own message.
            throw new ConnectException (context.getString (R.string.malformedURL), e);
        } catch (ProtocolException e) {
            throw new ConnectException (context.getString (R.string.clientProtocolNotUnderstood), e);
        } catch (SSLException e) { 
            logger.error (e, "SSL exception [executeAction]: Could not validate SSL certificate: " + e.getMessage ());
            throw new ConnectException (context.getString (R.string.sslCertificateError), e);
        } catch (SocketTimeoutException e) {
            throw new ConnectException (context.getString (R.string.timeoutOccurred), e);
        } catch (IOException e) {
            throw new ConnectException (context.getString (R.string.generalErrorOccurred), e);
        } catch (ConnectException e) {
            // This rethrows the status-code ConnectException unchanged. Without this catch, the
            // generic Exception handler below would wrap it and replace its message.
            throw e;
        } catch (Exception e) {
            throw new ConnectException (context.getString (R.string.couldNotExecuteAction), e);
        } finally {
            	
            // A close failure here is thrown as ConnectException. If the try block was already
            // throwing, this new exception takes its place.
            if (is != null) {
                try {
                    is.close ();
                } catch (IOException e) {
                    throw new ConnectException (context.getString (R.string.couldNotCloseInputStream), e);
                }
            }
            if (writer != null) {
                try {
                    writer.close ();
                } catch (IOException e) {
                    throw new ConnectException (context.getString (R.string.couldNotCloseOutputStream), e);
                }            		
            }
         
        }            
	}
	
	@Override
	public ExecuteCommandResult executeCommand (ExecuteCommandDataV2 data) throws ConnectException {
		// Each wrapper posts to SERVER_ADDRESS + SERVER_ACTION + a command constant and parses the
		// reply into the named class. All of them share the cookie handling and error mapping of
		// executeAction.
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_EXECUTECOMMAND), ExecuteCommandResult.class);
	}
		
	@Override
	public ExecuteCommandResult executeCommandStateless (ExecuteCommandDataV2 data) throws ConnectException {
		// This takes the same payload and result type as executeCommand; only the command constant
		// in the URL differs.
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_EXECUTECOMMANDSTATELESS), ExecuteCommandResult.class);
	}
	
	@Override
	public void getBinaryFile (String fileURL, File outputFile) throws ConnectException   {
		
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try {
        		
            // encode URL to preserve spaces etc..
            // Open the encoded URL to work with spaces in filename
            URL url = new URL (fileURL.replace (" ", "%20"));
            // The timeouts must be set before connect() to take effect on this download.
            URLConnection connection = url.openConnection ();
            connection.setConnectTimeout (Constant.SERVER_TIMEOUT);
            connection.setReadTimeout (Constant.SERVER_TIMEOUT);
            connection.connect ();
            bis = new BufferedInputStream (connection.getInputStream ());

            // Opens file located under outputFile                	
            fos = new FileOutputStream (outputFile);
            // The file is copied in 1024-byte chunks, and only len bytes are written each time
            // because the last read is usually short. A 2500-byte file is written as 1024, 1024
            // and 452 bytes.
            byte [] data = new byte[1024];			
                	
            int len;
            while ((len = bis.read (data)) != -1) {               			
                fos.write (data, 0, len);
            }
                
        } catch (SSLException e) {                    	
            logger.error (e, "SSL exception [getBinaryFile]: Could not validate SSL certificate: " + e.getMessage ());
            throw new ConnectException (context.getString (R.string.sslCertificateError), e);
        } catch (FileNotFoundException e) {
            // Any FileNotFoundException, whether from opening outputFile or from the connection's
            // stream, is reported with the storage-not-writable message.
            throw new ConnectException (context.getString (R.string.errorStorageNotWritable), e);
        } catch (Exception e) {
            throw new ConnectException (context.getString (R.string.couldNotGetBinaryFile), e);
        } finally {

            // Close failures are only printed, so a finished download is not reported as failed
            // because of them.
            if (fos != null) {
                try {
                    fos.close ();
                } catch (IOException e) {
                    e.printStackTrace ();
                }
            }                		
            if (bis != null) {
                try {
                    bis.close ();
                } catch (IOException e) {
                    e.printStackTrace ();
                }
            }                		
				
        }
		
	}
	
	@Override
	public LoginResult login (LoginData data) throws ConnectException {
		// Like every call here, any set-cookie header in this response is stored by executeAction
		// and sent with later requests.
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_LOGIN), LoginResult.class);
	}
	
	@Override
	public StatusResult octavusChangeProject (Long projectId) throws ConnectException {
		// Gson serializes the bare Long as a JSON number, so project id 42 goes out as the body
		// 42.
		return fromJson (executeAction (projectId, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_CHANGEPROJECT), StatusResult.class);
	}

	@Override
	public OctavusCreateMFileResult octavusCreateMFile (OctavusCreateMFileData data) throws ConnectException {
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_CREATEMFILE), OctavusCreateMFileResult.class);
	}

	@Override
	public OctavusCreateProjectResult octavusCreateProject (OctavusCreateProjectData data) throws ConnectException {
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_CREATEPROJECT), OctavusCreateProjectResult.class);
	}

	@Override
	public OctavusGetMFilesResult octavusGetMFiles () throws ConnectException {
		// Null data sends the request with an empty body.
		return fromJson (executeAction (null, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_GETMFILES), OctavusGetMFilesResult.class);
	}

	@Override
	public OctavusGetProjectsResult octavusGetProjects () throws ConnectException {
		return fromJson (executeAction (null, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_GETPROJECTS), OctavusGetProjectsResult.class);
	}

	@Override
	public OctavusLoadMFileResult octavusLoadMFile (Long fileId) throws ConnectException {
		// The file id is posted as a plain JSON number, in the same way as the project ids.
		return fromJson (executeAction (fileId, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_LOADMFILE), OctavusLoadMFileResult.class);
	}

	@Override
	public StatusResult octavusRemoveMFile (Long fileId) throws ConnectException {
		return fromJson (executeAction (fileId, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_REMOVEMFILE), StatusResult.class);
	}

	@Override
	public StatusResult octavusRemoveProject (Long projectId) throws ConnectException {
		return fromJson (executeAction (projectId, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_REMOVEPROJECT), StatusResult.class);
	}

	@Override
	public StatusResult octavusRenameProject (OctavusRenameProjectData data) throws ConnectException {
		// Unlike the remove calls, this one sends a data object rather than a bare id, and it
		// expects the same StatusResult reply.
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_RENAMEPROJECT), StatusResult.class);
	}

	@Override
	public StatusResult octavusSave (OctavusSaveData data) throws ConnectException {
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_SAVE), StatusResult.class);
	}

	@Override
	public PollScaResult pollSca (PollScaData data) throws ConnectException {
		// The poll goes through the same executeAction path, so each poll also refreshes the
		// stored cookie when the server sets one.
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_POLL_SCA), PollScaResult.class);
	}

	@Override
	public QueryUserResult queryUser () throws ConnectException {
		// The request has no body, so only the headers go with it, including any stored cookie and
		// the clientId.
		return fromJson (executeAction (null, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_QUERYUSER), QueryUserResult.class);
	}

	@Override
	public StatusResult register (RegisterData data) throws ConnectException {
		// Registration returns only a StatusResult, parsed the same way as the other status
		// replies.
		return fromJson (executeAction (data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_REGISTER), StatusResult.class);
	}

}
