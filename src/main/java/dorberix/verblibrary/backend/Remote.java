/*
 * Sends JSON POST requests to a server, turns the text replies into model objects, and downloads
 * files to local storage. One shared instance is created lazily through getInstance. It holds a
 * Context used only for error-message strings, one Gson, and a cookie string. Each typed call
 * joins three address constants with an endpoint constant and hands its argument to executeAction.
 * That method serializes the argument, posts it, accepts only status 200, keeps any set-cookie
 * value and returns the body as text, which fromJson maps to the result class. The cookie from the
 * latest reply that set one goes out with every later request.
 */
package dorberix.verblibrary.backend;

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

import dorberix.verblibrary.R;
import dorberix.verblibrary.backend.model.ExecuteCommandDataV2;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;
import dorberix.verblibrary.backend.model.LoginData;
import dorberix.verblibrary.backend.model.LoginResult;
import dorberix.verblibrary.backend.model.OctavusCreateMFileData;
import dorberix.verblibrary.backend.model.OctavusCreateMFileResult;
import dorberix.verblibrary.backend.model.OctavusCreateProjectData;
import dorberix.verblibrary.backend.model.OctavusCreateProjectResult;
import dorberix.verblibrary.backend.model.OctavusGetMFilesResult;
import dorberix.verblibrary.backend.model.OctavusGetProjectsResult;
import dorberix.verblibrary.backend.model.OctavusLoadMFileResult;
import dorberix.verblibrary.backend.model.OctavusRenameProjectData;
import dorberix.verblibrary.backend.model.OctavusSaveData;
import dorberix.verblibrary.backend.model.PollScaData;
import dorberix.verblibrary.backend.model.PollScaResult;
import dorberix.verblibrary.backend.model.QueryUserResult;
import dorberix.verblibrary.backend.model.RegisterData;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;
import dorberix.verblibrary.system.SystemInformation;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class Remote implements IRemote {
	/**
	 * Only exactly 200 is accepted; any other code, including other 2xx codes, fails the request.
	 */
	private final int STATUS_CODE_OK = 200;
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance to another thread.
     */
    private static volatile IRemote remote = null;
    /**
     * Used only to look up localized error messages; it is the context passed to the first
     * getInstance call.
     */
    private Context context;
    /**
     * Null until a successful reply carries set-cookie, then replaced by each newer value and
     * never cleared, so a session outlives the call that started it.
     */
    private String cookie = null;
    private Gson gson = null;

    private Remote(Context context) {
    	this.context = context;
    	gson = new Gson();
    }

    /**
     * Wraps any Gson failure, such as malformed text or a type mismatch, in ConnectException so
     * callers handle parse errors like network errors.
     */
    private <T> T fromJson(String o, Class<T> classOfT) throws ConnectException {
    	try {
    		return gson.fromJson(o, classOfT);
    	} catch (Exception e) {
    		throw new ConnectException("Could not generate JSON", e);
    	}
    }

    /**
     * Reads the stream line by line and appends Constant.CHARACTER_NEWLINE after each line, so
     * original line endings are replaced and a final separator is added: a two-line body yields
     * two separators. It closes both the reader and the stream itself.
     */
    private static String generateString(InputStream stream) 
    		throws Exception {
    	// No charset is given, so bytes are decoded with the platform default charset.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    	StringBuilder sb = new StringBuilder();
    	String line = null;

    	try {
    		while((line = reader.readLine()) != null) {
    			sb.append(line + Constant.CHARACTER_NEWLINE);
    		}
    	} catch (IOException e) {
    		throw new Exception("Could not read data", e);
    	} catch (OutOfMemoryError e) {
    		// Turning the error into a checked Exception lets executeAction's catch-all report it
    		// as a failed action instead of letting it escape.
    		throw new Exception("Out of memory", e);
    	} finally {
    		// Close failures are only printed, so a body that was read completely is still
    		// returned.
    		try {
    			reader.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}

    		try {
    			stream.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}

    	return sb.toString();
    }

    /**
     * Double-checked locking: the unsynchronized check avoids locking once the instance exists,
     * and the second check stops two racing threads from both constructing one. Contexts passed
     * after the first call are ignored.
     */
    public static IRemote getInstance(Context context) {
    	if (remote == null) {
    		synchronized (Remote.class) {
    			if (remote == null) {
    				remote = new Remote(context);
    			}
    		}
    	}
    	
    	return remote;
    }

    @Override
    public String executeAction(Object data, String address) throws ConnectException {
    	InputStream input = null;
    	OutputStreamWriter output = null;
    	
    	try {
    		// Parsing through URI first makes syntax errors surface as URISyntaxException with
    		// their own message before URL conversion.
    		URL url = new URI(address).toURL();
    		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    		connection.setConnectTimeout(Constant.SERVER_TIMEOUT);
    		connection.setReadTimeout(Constant.SERVER_TIMEOUT);
    		// Required before getOutputStream so the connection accepts a request body.
    		connection.setDoOutput(true);
    		connection.setRequestMethod("POST");
    		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			// Sends back the session value stored from an earlier reply.
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}

    		// Every request carries these two fixed identification headers along with the JSON
    		// content type.
    		connection.setRequestProperty("mobile", "a");
    		connection.setRequestProperty("clientId", "" + SystemInformation.getInstance().getClientId());
    		output = new OutputStreamWriter(connection.getOutputStream());

    		// With null data, as in the no-argument calls, an empty body is still posted.
    		if (data != null) {
    			output.write(gson.toJson(data));
    		}
    		
    		output.flush();
    		// Closing the writer finishes the body before getResponseCode sends the request and
    		// waits for the reply.
    		output.close();
    		
    		int responseCode = connection.getResponseCode();
    		
    		if (responseCode != STATUS_CODE_OK) {
    			throw new ConnectException(context.getString(R.string.invalidResponseCode, responseCode));
    		}
    		
    		// Read only after the status check, so a failed reply never replaces the stored
    		// cookie.
    		String cookieResponse = connection.getHeaderField("set-cookie");
    		
    		if (cookieResponse != null) {
    			cookie = cookieResponse;
    		}
    		
    		input = connection.getInputStream();
    		return generateString(input);
    	} catch (URISyntaxException e) {
    		throw new ConnectException(context.getString(R.string.invalidURISyntax), e);
    	} catch (MalformedURLException e) {
    		throw new ConnectException(context.getString(R.string.malformedURL), e);
    	} catch (ProtocolException e) {
    		throw new ConnectException(context.getString(R.string.clientProtocolNotUnderstood), e);
        } catch (SSLException e) {
    		// Only the SSL case is logged here; every case becomes a ConnectException carrying a
    		// localized message and the cause.
    		logger.error(e, "SSL exception [executeAction]: Could not validate SSL certificate: " + e.getMessage());

    		throw new ConnectException(context.getString(R.string.sslCertificateError), e);
    	} catch (SocketTimeoutException e) {
    		throw new ConnectException(context.getString(R.string.timeoutOccurred), e);
    	} catch (IOException e) {
    		throw new ConnectException(context.getString(R.string.generalErrorOccurred), e);
    	} catch (Exception e) {
    		throw new ConnectException(context.getString(R.string.couldNotExecuteAction), e);
    	} finally {
    		// The input was already closed by generateString, and the output was closed before the
    		// status check.
    		if (input != null) {
    			try {
    				input.close();
    			} catch (IOException e) {
    				throw new ConnectException(context.getString(R.string.couldNotCloseInputStream), e);
    			}
    		}

    		if (output != null) {
    			try {
    				output.close();
    			} catch (IOException e) {
    				throw new ConnectException(context.getString(R.string.couldNotCloseOutputStream), e);
    			}
    		}
    	}
    }

    @Override
    public ExecuteCommandResult executeCommand(ExecuteCommandDataV2 executeCommandData) throws ConnectException {
    	// Same request path as the stateless variant below; only the endpoint constant differs.
    	return fromJson(executeAction(executeCommandData, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_EXECUTECOMMAND), ExecuteCommandResult.class);
    }

    @Override
    public ExecuteCommandResult executeCommandStateless(ExecuteCommandDataV2 executeCommandData) throws ConnectException {
        return fromJson(executeAction(executeCommandData, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_EXECUTECOMMANDSTATELESS), ExecuteCommandResult.class);
    }

    @Override
    public void getBinaryFile(String address, File file) throws ConnectException {
    	URLConnection connection = null;
    	BufferedInputStream input = null;
    	FileOutputStream output = null;
    	
    	try {
    		// Only spaces are escaped; any other character that is not allowed in a URL is passed
    		// through as it is.
    		address = address.replace(" ", "%20");
    		connection = new URL(address).openConnection();
    		connection.setConnectTimeout(Constant.SERVER_TIMEOUT);
    		connection.setReadTimeout(Constant.SERVER_TIMEOUT);
    		connection.connect();
    		
    		input = new BufferedInputStream(connection.getInputStream());
    		output = new FileOutputStream(file);
    		// Copies in 1024-byte chunks, so memory use stays flat whatever the file size.
    		byte data[] = new byte[1024];
    		int count = 0;
    		
    		// read returns -1 at end of stream, and count bytes may be fewer than the buffer, so
    		// only that many are written.
    		while ((count = input.read(data)) != -1) {
    			output.write(data, 0, count);
    		}
    	} catch (SSLException e) {
    		logger.error(e, "SSL exception [getBinaryFile]: Could not validate SSL certificate: " + e.getMessage());

    		throw new ConnectException(context.getString(R.string.sslCertificateError), e);
        }
    	catch (FileNotFoundException e) {
    		// Before the input is open it is the server's not-found answer, not the local file.
    		throw new ConnectException(context.getString(input == null ? R.string.couldNotGetBinaryFile : R.string.errorStorageNotWritable), e);
    	} catch (Exception e) {
    		// Any other failure, including malformed addresses and timeouts, gets the generic
    		// download message.
    		throw new ConnectException(context.getString(R.string.couldNotGetBinaryFile), e);
    	} finally {
    		// Closing the output first flushes the written bytes to the file; close failures are
    		// only printed and do not fail a completed download.
    		if (output != null) {
    			try {
    				output.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		if (input != null) {
    			try {
    				input.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }

    @Override
    public LoginResult login(LoginData data) throws ConnectException {
    	// The set-cookie value of a successful reply is stored by executeAction and then sent by
    	// every later call.
    	return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_LOGIN), LoginResult.class);
    }
    
    @Override
    public StatusResult octavusChangeProject(Long data) throws ConnectException {
    	// The Long is sent as a bare JSON number, which is the whole request body.
    	return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_CHANGEPROJECT), StatusResult.class);
    }
    
    @Override
    public OctavusCreateMFileResult octavusCreateMFile(OctavusCreateMFileData data) throws ConnectException {
    	return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_CREATEMFILE), OctavusCreateMFileResult.class);
    }

    @Override
    public OctavusCreateProjectResult octavusCreateProject(OctavusCreateProjectData data) throws ConnectException {
    	return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_CREATEPROJECT), OctavusCreateProjectResult.class);
    }
    
    @Override
    public OctavusGetMFilesResult octavusGetMFiles() throws ConnectException {
    	// Posts no body; the result depends on server state, such as the cookie sent with the
    	// request.
    	return fromJson(executeAction(null, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_GETMFILES), OctavusGetMFilesResult.class);
    }

    @Override
    public OctavusGetProjectsResult octavusGetProjects() throws ConnectException {
    	return fromJson(executeAction(null, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_GETPROJECTS), OctavusGetProjectsResult.class);
    }

    @Override
    public OctavusLoadMFileResult octavusLoadMFile(Long data) throws ConnectException {
    	return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_LOADMFILE), OctavusLoadMFileResult.class);
    }
    
    @Override
    public StatusResult octavusRemoveMFile(Long data) throws ConnectException {
    	return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_REMOVEMFILE), StatusResult.class);
    }
    
    @Override
    public StatusResult octavusRemoveProject(Long data) throws ConnectException {
    	return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_REMOVEPROJECT), StatusResult.class);
    }
    
    @Override
    public StatusResult octavusRenameProject(OctavusRenameProjectData data) throws ConnectException {
    	return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_RENAMEPROJECT), StatusResult.class);
    }

    @Override
    public StatusResult octavusSave(OctavusSaveData data) throws ConnectException {
        return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_OCTAVUS_SAVE), StatusResult.class);
    }

    @Override
    public PollScaResult pollSca(PollScaData pollScaData) throws ConnectException {
        // Shares the same POST path, cookie handling and error mapping as every other typed call.
        return fromJson(executeAction(pollScaData, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_POLL_SCA), PollScaResult.class);
    }

    @Override
    public QueryUserResult queryUser() throws ConnectException {
    	return fromJson(executeAction(null, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_QUERYUSER), QueryUserResult.class);
    }
    
    @Override
    public StatusResult register(RegisterData data) throws ConnectException {
        // The status result is returned as parsed; nothing here inspects it.
        return fromJson(executeAction(data, Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_REGISTER), StatusResult.class);
    }
}
