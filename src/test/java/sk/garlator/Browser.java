/*
 * Drives HTTP requests at the test host over the loopback address and keeps the last status,
 * Location header and body in public fields for the tests to check. The name=value part of any
 * Set-Cookie reply is sent back on each later request, so one Browser object is one session. ntlm
 * builds on send. It sends a Type 1 message and reads the Type 2 challenge from the 401 reply. It
 * then answers with a Type 3 message carrying the LM and NT responses, on the same session.
 */
package sk.garlator;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * A browser for the stand-in host: keeps its session cookie, and does the NTLM handshake with
 * jcifs's own messages.
 */
public class Browser
{
    /**
     * Set in a static block so the property is in place before any connection in this class is
     * opened.
     */
    static
    {
        // lets the tests send a Via header, as a proxy would
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private final int port;
    /**
     * Only the name=value part of the cookie the server last set; null until a reply carries
     * Set-Cookie.
     */
    private String cookie;
    /**
     * These three hold the results of the latest send and are overwritten by each call.
     */
    public int status;
    public String location;
    public String page;

    public Browser(int port)
    {
        this.port = port;
    }

    /** Sends a request; headers come as name, value pairs. Returns the page. */
    public String send(String method, String path, String... headers) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so a 302 and its Location stay visible to the tests.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (cookie != null)
        {
            c.setRequestProperty("Cookie", cookie);
        }
        // Expects an even count, since headers[i + 1] is read for each name.
        for (int i = 0; i < headers.length; i += 2)
        {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A POST gets an empty body: the output stream is opened and closed without writing.
        if ("POST".equals(method))
        {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        status = c.getResponseCode();
        location = c.getHeaderField("Location");
        // The cookie is cut at the first ';', so attributes are dropped; e.g. "JSESSIONID=abc;
        // Path=/" is kept as "JSESSIONID=abc".
        if (c.getHeaderField("Set-Cookie") != null)
        {
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        // On 401 the body is skipped and the page is the WWW-Authenticate value: "NTLM" for a
        // first challenge, or "NTLM " plus a base64 Type 2 message in the middle of the handshake.
        if (status == 401)
        {
            page = c.getHeaderField("WWW-Authenticate");
            return page;
        }
        // getInputStream throws for error statuses, so 4xx and 5xx bodies come from the error
        // stream; that stream can be null, and the loop then leaves the page empty.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; in != null && (b = in.read()) >= 0; )
        {
            out.write(b);
        }
        page = out.toString("UTF-8");
        return page;
    }

    /** The NTLM handshake as a Windows browser does it, from its first message; returns the last page. */
    public String ntlm(String method, String path, String domain, String user, String password, String... headers)
            throws IOException
    {
        // The caller's headers are shifted two places so Authorization is always the first pair;
        // only slot 1 changes between the two rounds.
        String[] withAuthorization = new String[headers.length + 2];
        System.arraycopy(headers, 0, withAuthorization, 2, headers.length);
        withAuthorization[0] = "Authorization";
        withAuthorization[1] = "NTLM " + Base64.encode(new Type1Message().toByteArray());
        String challenge = send(method, path, withAuthorization);
        // The Type 1 message must draw a 401 whose header carries the challenge; the "NTLM "
        // prefix is cut off before decoding.
        assertEquals(401, status);
        Type2Message type2 = new Type2Message(Base64.decode(challenge.substring("NTLM ".length())));
        // The flags ask for Unicode strings and NTLM authentication; the LM and NT responses come
        // from type2's server challenge and the password, and the workstation name is fixed.
        Type3Message type3 = new Type3Message(NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM,
                Type3Message.getLMResponse(type2, password), Type3Message.getNTResponse(type2, password), domain,
                user, "WORKSTATION");
        withAuthorization[1] = "NTLM " + Base64.encode(type3.toByteArray());
        // The same Browser sends both rounds, so the cookie from the first round ties the Type 3
        // message to the session that got the challenge.
        return send(method, path, withAuthorization);
    }
}
