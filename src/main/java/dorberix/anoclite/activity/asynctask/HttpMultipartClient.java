/*
 * Sends one multipart/form-data POST over a raw socket and parses the JSON reply into a
 * StatusResult. The socket uses TLS when the port is 443. Callers add headers, cookies, text
 * fields and one file, then call send. send builds the request headers, the part headers and
 * Content-Length, then streams the file in chunks, telling observers each chunk's byte count. It
 * then writes the closing boundary and reads the response headers and JSON body. The socket is
 * made in the constructor and closed at the end of send, so each instance serves a single request.
 */
package dorberix.anoclite.activity.asynctask;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Random;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import dorberix.anoclite.R;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

import com.google.gson.Gson;

public class HttpMultipartClient extends Observable
{
	private static final String END = "\r\n";

	private final static ILogger logger = LogManager.getLogger();

	private StringBuilder bodyBuffer;
	/**
	 * A random non-negative int as decimal text, for example "42", separates the parts for this
	 * instance's request.
	 */
	private final String boundary = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
	private String cookie;
	private List<Parameter> cookies;
	private Context context;
	private List<Parameter> fields;
	private String fileName;
	private InputStream fileStream;
	private int fileSize;
	private List<Parameter> headers;
	private StringBuilder headersBuffer;
	private final String host;
	/**
	 * The leading CRLF ends the file data, and the trailing "--" marks the last part; with
	 * boundary "42" it is 10 characters long.
	 */
	private final String lastBoundary = END + "--" + boundary + "--" + END;
	private long length = 0;
	private final String method = "POST";
	private final int port;
	private final String path;
	private List<Parameter> responseHeaders;
	private Socket socket;
	private Gson gson = null;

	public HttpMultipartClient(String host, String path, int port, String cookie, Context context)
	{
		this.cookie = cookie;
		this.context = context;

		if (host == null || host.length() == 0)
		{
			throw new IllegalArgumentException(String.format("Invalid host name '%s'", host));
		}

		this.host = host;
		this.path = path;
		this.port = port;
		// Only port 443 gets a TLS socket from the default factory; if creating it fails, the
		// trace is printed and socket stays null. Any other port gets a plain socket, which stays
		// unconnected until send.
		if (this.port == 443)
		{
			SocketFactory factory = SSLSocketFactory.getDefault();

			try
			{
				socket = factory.createSocket();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			socket = new Socket();
		}

		headers = new ArrayList<Parameter>();
		cookies = new ArrayList<Parameter>();
		fields = new ArrayList<Parameter>();
		responseHeaders = new ArrayList<Parameter>();

		gson = new Gson();
	}

	/**
	 * Any Gson parse error becomes a ConnectException with the no-connection message, keeping the
	 * cause.
	 */
	private <T> T fromJson(String json, Class<T> classOfT) throws ConnectException
	{
		T token = null;

		try
		{
			token = gson.fromJson(json, classOfT);
		}
		catch (Exception ex)
		{
			throw new ConnectException(context.getString(R.string.errorNoInternetConnection), ex);
		}

		return token;
	}

	private void postHeaders()
	{
		logger.debug("Post headers");

		// fileSize must equal the number of bytes the stream really yields, or the server reads a
		// wrong body length. The buffered part headers are counted in the UTF-8 bytes send writes.
		length = fileSize + lastBoundary.length() + bodyBuffer.toString().getBytes(StandardCharsets.UTF_8).length;

		// Completes the "Content-Length: " line left open by preHeaders; the second CRLF is the
		// blank line that ends the header block. With a 1000-byte file, boundary "42" and 150 body
		// bytes, the value is 1000 + 10 + 150 = 1160.
		headersBuffer.append(length);
		headersBuffer.append(END);
		headersBuffer.append(END);
	}

	/**
	 * Starts a fresh buffer and leaves the Content-Length header without a value, so postHeaders
	 * must run after it.
	 */
	private void preHeaders()
	{
		logger.debug("Pre headers");

		headersBuffer = new StringBuilder();
		headersBuffer.append(method + " " + path + " HTTP/1.1" + END);
		headersBuffer.append("User-Agent: VerbTeXClient" + END);
		headersBuffer.append("Host: " + host + END);
		// The socket serves this one request, so the server is asked to close the connection after
		// its reply; the reply is read up to that end.
		headersBuffer.append("Connection: close" + END);

		// The constructor's cookie becomes its own Cookie line; any cookies from addCookie go on a
		// second Cookie line below it.
		if (cookie != null)
		{
			headersBuffer.append("Cookie: " + cookie + END);
		}

		headersBuffer.append("Content-Type: multipart/form-data; boundary=" + boundary + END);
		if (!headers.isEmpty())
		{
			for (Parameter h : headers)
			{
				headersBuffer.append(h.getName());
				headersBuffer.append(": ");
				headersBuffer.append(h.getValue());
				headersBuffer.append(END);

				logger.debug("Header added: " + h);
			}
		}
		if (!cookies.isEmpty())
		{
			headersBuffer.append("Cookie: ");

			// Build cookies header:
			// e.g. Cookie: name=value; name2=value2
			for (Iterator<Parameter> iterator = cookies.iterator(); iterator.hasNext();)
			{
				Parameter c = iterator.next();
				headersBuffer.append(c.getName());
				headersBuffer.append("=");
				headersBuffer.append(c.getValue());
				if (iterator.hasNext())
				{
					headersBuffer.append("; ");
				}

				logger.debug("Cookie added: " + c);
			}

			headersBuffer.append(END);
		}
		headersBuffer.append("Content-Length: ");
	}

	/**
	 * The order matters: bodyBuffer must be built before postHeaders measures its bytes for
	 * Content-Length.
	 */
	private void prepare()
	{
		preHeaders();
		prepareBody();
		postHeaders();
	}
	
	/**
	 * Each field becomes one part: a boundary line, a Content-Disposition line, a blank line, then
	 * the value and CRLF. The file part gets only its header and blank line here, because send
	 * writes its bytes straight from the stream.
	 */
	private void prepareBody()
	{
		logger.debug("Preparing body");

		bodyBuffer = new StringBuilder();
		if (!fields.isEmpty())
		{
			for (Parameter f : fields)
			{
				bodyBuffer.append("--");
				bodyBuffer.append(boundary);
				bodyBuffer.append(END);

				bodyBuffer.append("Content-Disposition: form-data; name=\"");
				bodyBuffer.append(f.getName());
				bodyBuffer.append("\"");

				bodyBuffer.append(END);
				bodyBuffer.append(END);

				bodyBuffer.append(f.getValue());
				bodyBuffer.append(END);

				logger.debug("Field added: " + f);
			}
		}
		// With no file set, the body holds only field parts.
		if (fileStream != null)
		{
			bodyBuffer.append("--");
			bodyBuffer.append(boundary);
			bodyBuffer.append(END);

			bodyBuffer.append("Content-Disposition: form-data; name=\"");
			bodyBuffer.append("file");
			bodyBuffer.append("\"");
			
			bodyBuffer.append("; filename=\"");
			bodyBuffer.append(fileName);
			bodyBuffer.append("\"");
			
			bodyBuffer.append(END);
			
			bodyBuffer.append(END);
		}
	}

	/**
	 * Null names or values are rejected. Duplicate names are kept and each one is sent.
	 */
	public void addCookie(String name, String value)
	{
		if (name == null || value == null)
		{
			throw new IllegalArgumentException("Cookie invalid: name=" + name + ", value=" + value);
		}

		Parameter p = new Parameter(name, value);
		cookies.add(p);

		logger.debug("Adding cookie [" + name + ": " + value + "]");
	}

	public void addField(String name, String value)
	{
		if (name == null || value == null)
		{
			throw new IllegalArgumentException("Field invalid: name=" + name + ", value=" + value);
		}

		Parameter p = new Parameter(name, value);
		fields.add(p);

		logger.debug("Adding field [" + name + ": " + value + "]");
	}

	/**
	 * A second call replaces the earlier file. fileSize counts toward Content-Length, so it must
	 * equal the bytes the stream yields.
	 */
	public void addFile(String filename, InputStream inputStream, int fileSize)
	{
		if (inputStream == null)
		{
			throw new IllegalArgumentException("Invalid null input stream");
		}

		this.fileName = filename;
		this.fileStream = inputStream;
		this.fileSize = fileSize;

		logger.debug("Adding file [filename: " + fileName + "]");
	}

	public void addHeader(String name, String value)
	{
		if (name == null || value == null)
		{
			throw new IllegalArgumentException("Header invalid: name=" + name + ", value=" + value);
		}

		Parameter p = new Parameter(name, value);
		headers.add(p);

		logger.debug("Adding header [" + name + ": " + value + "]");
	}

	public void disconnect() throws IOException
	{
		if (socket != null)
		{
			socket.close();
		}
	}

	/**
	 * Adds the clientId header, builds all buffers, then connects with a connect timeout and a
	 * long read timeout. send reads from the file stream, so without addFile the read throws,
	 * which comes out as a ConnectException.
	 */
	public StatusResult send() throws ConnectException
	{
		addHeader("clientId", "" + SystemInformation.getInstance().getClientId());

		// Prepare the upload
		prepare();

		StatusResult backendResult = null;
		BufferedReader reader = null;

		try
		{
			socket.connect(new InetSocketAddress(host, port), Constant.SERVER_TIMEOUT_CONNECT);

			// Set the receive timeout
			socket.setSoTimeout(Constant.SERVER_TIMEOUT_READ_LONG);

			// UTF-8 with autoflush, so the printed header and body text has exactly the bytes
			// counted in postHeaders.
			PrintStream output = new PrintStream(socket.getOutputStream(), true, "UTF-8");
			output.print(headersBuffer);
			output.print(bodyBuffer);

			byte[] buffer = new byte[65536];
			int bytesRead = fileStream.read(buffer);
			// Ends when read returns -1 at end of stream, or 0. setChanged is needed because
			// Observable ignores notifyObservers otherwise. Observers get each chunk's size and
			// can add them up as progress.
			while (bytesRead > 0)
			{
				output.write(buffer, 0, bytesRead);

				setChanged();
				notifyObservers(bytesRead);

				bytesRead = fileStream.read(buffer);
			}

			output.print(lastBoundary);

			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			String line;

			// Skip response status
			line = reader.readLine();

			boolean stop = false;

			// Read response headers
			while (!stop && (line = reader.readLine()) != null)
			{
				if (line.length() == 0)
				{
					stop = true;
					continue;
				}

				// Splits at the first colon only, so a value such as a time keeps its own colons;
				// the value keeps its leading space. A line without a colon leaves no second
				// element, which throws and ends as a ConnectException.
				String[] arr = line.trim().split(":", 2);
				responseHeaders.add(new Parameter(arr[0], arr[1]));
			}

			stop = false;
			StringBuffer buff = new StringBuffer();

			// Read response body as Json; blank lines before it are skipped, one after it ends it.
			while (!stop && (line = reader.readLine()) != null)
			{
				if (line.length() == 0)
				{
					stop = buff.length() > 0;
					continue;
				}

				// Trimmed lines are joined with no separator, so JSON spread over several lines is
				// rejoined into one string.
				buff.append(line.trim());
			}

			// An empty body makes Gson return null, which the check below turns into a
			// ConnectException.
			backendResult = fromJson(buff.toString(), StatusResult.class);
			if (backendResult == null)
			{
				throw new ConnectException(context.getString(R.string.errorNoInternetConnection));
			}
		}
		catch (Exception e)
		{
			// Every failure here, including the ConnectExceptions thrown above, is replaced by a
			// new ConnectException with the same message and no cause.
			throw new ConnectException(context.getString(R.string.errorNoInternetConnection));
		}
		finally
		{
			// Closes the stream, the socket and the reader in that order; an IOException from one
			// close is logged and skips the closes after it.
			try
			{
				if (fileStream != null)
				{
					fileStream.close();
				}
				if (socket != null)
				{
					socket.close();
				}
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException ex)
			{
				logger.error(String.format("Could not close the reader: %s", ex.getMessage()));
			}
		}

		return backendResult;
	}

	/**
	 * A mutable name and value pair used for headers, cookies, fields and response headers;
	 * toString gives "name:value" for the log.
	 */
	public class Parameter
	{
		private String name;
		private String value;

		public Parameter(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return getName() + ":" + getValue();
		}
	}
}
