/*
 * Holds one email account's settings in static fields and fills them in from the address's domain.
 * setHost splits the address and looks for a matching provider entry, first in the bundled
 * providers XML and then in a remote lookup response. It copies the hosts, SMTP port and security
 * types from that entry, then calls finishAutoSetup, which picks the store protocol, the
 * socket-factory property names and a default port. finishAutoSetupByServer and setProperties are
 * alternative finishing steps. sendEmailInfo posts a configured account's settings as query
 * parameters. Because all state is static, every caller shares and overwrites the same account.
 */
package com.torravik.ly.email;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.torravik.ly.R;
import com.torravik.ly.toolkit.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Account {

    /**
     * Values for accountType; every switch in this class treats DEFAULT exactly like POP.
     */
    public static final int DEFAULT = 0;
    public static final int POP = 1;
    public static final int IMAP = 2;

    public static String emailId = "";
    public static String password = "";
    public static String host = "";
    /**
     * A value of -1 means no port has been chosen; finishAutoSetup fills in a default only while
     * it is still -1, and clear restores it.
     */
    public static int port = -1;
    /**
     * Set only when SSL is chosen; for other security types it keeps whatever value it had before.
     */
    public static String socketFactory = "";
    public static String store = "";
    public static String folder = "";
    /**
     * These hold property names, not values; for POP, for example, this becomes
     * "mail.pop3.socketFactory.class".
     */
    public static String socketFactoryClass= "";
    public static String socketFactoryFallback= "";
    public static String socketFactoryPort= "";
    public static String securityType = "";
    public static String securityTypeSmtp = "";
    public static String connectionError = "";
    public static int accountType = DEFAULT;
    public static String provider = "";
    public static int emailCheckFrequncy;
    public static boolean read;
    public static boolean fallback;
    public static String note = "";
    public static int smtpPort = 465;
    public static String smtpHost = "";

    /**
     * The provider entry from the latest successful setHost lookup.
     */
    private static Provider mProvider;
    /**
     * Used by fetchEmailInfo to read the lookup response body.
     */
    private static DataInputStream stream;
    /**
     * Saved by the resource lookup so getXmlAttribute can resolve string-resource references; it
     * must be set before that overload runs.
     */
    private static Context context;

    public static boolean setHost(Context c) {
        if (null != emailId) {
            // Cleared first so a previous provider's note does not survive a lookup that finds no
            // note.
            note = "";
            final String[] emailParts = splitEmail(emailId);
            final String domain = emailParts[1];
            mProvider = findProviderForDomain(domain, c);
            if (null == mProvider) {
                // The remote lookup is the fallback; any failure inside it is printed and reported
                // as null.
                mProvider = findProviderFromServer(domain, emailId);
                if (null == mProvider) {
                    return true;
                }
            }
            accountType = mProvider.accountType;
            securityType = mProvider.securityType;
            smtpPort = mProvider.smtpPort;
            smtpHost = mProvider.outgoing;
            host = mProvider.incoming;
            securityTypeSmtp = mProvider.securityTypeSmtp;
            if (mProvider.note != null)
                note = mProvider.note;
        } else {
            return false;
        }
        // port is not reset here, so a port chosen earlier keeps its value and the protocol
        // default applies only if port is still -1.
        finishAutoSetup();
        return false;
    }

    /**
     * Applies fixed SSL settings whatever securityType holds, and always overwrites the port: POP
     * and DEFAULT get 995, IMAP gets 993. Any other accountType leaves every field unchanged.
     */
    public static void finishAutoSetupByServer() {
        switch (accountType) {
            case POP:
            case DEFAULT:
                if (!emailId.equals("") && null != emailId) {
                    socketFactory = "javax.net.ssl.SSLSocketFactory";
                    fallback = false;
                    socketFactoryClass = "mail.pop3.socketFactory.class";
                    socketFactoryFallback = "mail.pop3.socketFactory.fallback";
                    socketFactoryPort = "mail.pop3.socketFactory.port";
                    store = "pop3";
                    emailCheckFrequncy = 5;
                    read = true;
                    port = 995;
                }
                break;
            case IMAP:
                if (!emailId.equals("") && null != emailId) {
                    socketFactory = "javax.net.ssl.SSLSocketFactory";
                    fallback = false;
                    socketFactoryClass = "mail.imap.socketFactory.class";
                    socketFactoryFallback = "mail.imap.socketFactory.fallback";
                    socketFactoryPort = "mail.imap.socketFactory.port";
                    store = "imap";
                    emailCheckFrequncy = 5;
                    read = true;
                    port = 993;
                }
                break;
        }
    }

    /**
     * Chooses settings from securityType, compared case-insensitively. For example, IMAP with
     * "tls" and port -1 gets port 143 and an unchanged socketFactory, while "SSL" gets 993 and the
     * SSL socket factory. POP gives 995 or 110 in the same way.
     */
    public static void finishAutoSetup() {
        switch (accountType) {
            case POP:
            case DEFAULT:
                if (!emailId.equals("") && null != emailId) {
                    fallback = false;
                    if (securityType.equalsIgnoreCase("ssl")) {
                        socketFactory = "javax.net.ssl.SSLSocketFactory";
                    } else if (securityType.equalsIgnoreCase("none")) {
                    } else if (securityType.equalsIgnoreCase("tls")) {
                    }
                    socketFactoryClass = "mail.pop3.socketFactory.class";
                    socketFactoryFallback = "mail.pop3.socketFactory.fallback";
                    socketFactoryPort = "mail.pop3.socketFactory.port";
                    store = "pop3";
                    emailCheckFrequncy = 5;
                    read = true;
                    // A port that is already set, for example from an earlier run, takes priority
                    // over the protocol default.
                    if (port == -1) {
                        port = securityType.equalsIgnoreCase("ssl") ? 995 : 110;
                    }
                }
                break;
            case IMAP:
                if (!emailId.equals("") && null != emailId) {
                    fallback = false;
                    if (securityType.equalsIgnoreCase("ssl")) {
                        socketFactory = "javax.net.ssl.SSLSocketFactory";
                    } else if (securityType.equalsIgnoreCase("none")) {
                    } else if (securityType.equalsIgnoreCase("tls")) {
                    }
                    socketFactoryClass = "mail.imap.socketFactory.class";
                    socketFactoryFallback = "mail.imap.socketFactory.fallback";
                    socketFactoryPort = "mail.imap.socketFactory.port";
                    store = "imap";
                    emailCheckFrequncy = 5;
                    read = true;
                    if (port == -1) {
                        port = securityType.equalsIgnoreCase("ssl") ? 993 : 143;
                    }
                }
                break;
        }
    }

    /**
     * Unlike finishAutoSetup, this matches only the exact text "SSL" (case-sensitive) and never
     * touches port. It refreshes the socket factory, the protocol-specific property names, store
     * and the polling fields.
     */
    public static void setProperties() {
        if (!securityType.equals("")) {
            if (securityType.equals("SSL")) {
                socketFactory = "javax.net.ssl.SSLSocketFactory";
            }
        }

        switch (accountType) {
            case POP:
            case DEFAULT:
                if (!emailId.equals("") && null != emailId) {
                    fallback = false;
                    socketFactoryClass = "mail.pop3.socketFactory.class";
                    socketFactoryFallback = "mail.pop3.socketFactory.fallback";
                    socketFactoryPort = "mail.pop3.socketFactory.port";
                    store = "pop3";
                    emailCheckFrequncy = 5;
                    read = true;
                }
                break;
            case IMAP:
                if (!emailId.equals("") && null != emailId) {
                    fallback = false;
                    socketFactoryClass = "mail.imap.socketFactory.class";
                    socketFactoryFallback = "mail.imap.socketFactory.fallback";
                    socketFactoryPort = "mail.imap.socketFactory.port";
                    store = "imap";
                    emailCheckFrequncy = 5;
                    read = true;
                }
                break;
        }
    }

    /**
     * Always returns two elements, the local part and the domain, with "" for any missing piece.
     * Only the first two '@' pieces are kept: "a@b@c" gives "a" and "b", and "user@" gives "user"
     * and "" because split drops trailing empty strings.
     */
    private static String[] splitEmail(String email) {
        String emailId = "";
        String domain = "";
        String[] tokens = new String[2];
        final String[] emailParts = email.split("@");

        if (emailParts.length > 0) {
            emailId = emailParts[0];
        } else {
            emailId = "";
        }

        if (emailParts.length > 1) {
            domain = emailParts[1];
        } else {
            domain = "";
        }

        tokens[0] = emailId;
        tokens[1] = domain;

        return tokens;
    }

    /**
     * Any exception from the network or from parsing is printed and turned into null, so the
     * caller only sees found or not found.
     */
    private static Provider findProviderFromServer(String domain, String emailId) {
        Provider email = null;
        try {
            email = fetchEmailInfo(domain, emailId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Builds a query string from the account and sends a POST with no body, then always returns
     * null. The store value "pop3" maps to accountType 1 and anything else maps to 2, matching POP
     * and IMAP.
     */
    public static String sendEmailInfo(EmailAccount emailAccount) {
        final StringBuilder uri = new StringBuilder();
        final String strparts[] = splitEmail(emailAccount.getEmailId());
        final int lenght = strparts.length;
        uri.append("https://www.appserver.example/email/send?");
        // splitEmail always returns two elements, so lenght - 1 is 1 and the id, label and domain
        // parameters all carry the domain part.
        uri.append("id=" + strparts[lenght - 1] + "&");
        uri.append("label=" + strparts[lenght - 1] + "&");
        uri.append("domain=" + strparts[lenght - 1] + "&");
        uri.append("securityType=" + emailAccount.getSecurityType() + "&");
        uri.append("securityTypeSmtp=" + emailAccount.getSecurityTypeSmtp() + "&");
        if (emailAccount.getStore().equals("pop3")) {
            uri.append("accountType=1&");
        } else {
            uri.append("accountType=2&");
        }
        uri.append("port=" + emailAccount.getPort() + "&");
        uri.append("smtpPort=" + emailAccount.getSmtpPort() + "&");
        uri.append("incomingUri=" + emailAccount.getHost() + "&");
        uri.append("outgoingUri=" + emailAccount.getSmtpHost());
        try {
            URI url = new URI(uri.toString());
            final URL uRL = url.toURL();
            final HttpURLConnection conn = (HttpURLConnection) uRL.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // sends the request
            conn.getResponseCode();
            conn.disconnect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a GET with the URL-encoded address, reads the whole body in 16 KB chunks, and drops
     * everything before the first "<?" so parsing starts at the XML declaration. It then searches
     * that text the same way as the bundled file.
     */
    public static Provider fetchEmailInfo(String domain, String emailId) throws IOException {
        final URL url = new URL("https://www.appserver.example/email/retrieve/?email=" + URLEncoder.encode(emailId, "UTF-8"));
        final URLConnection conn = url.openConnection();
        conn.connect();

        ((HttpURLConnection) conn).getResponseCode();

        stream = new DataInputStream(conn.getInputStream());

        final byte[] data = new byte[16384];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len1 = 0;
        while (-1 != (len1 = stream.read(data))) {
            bytes.write(data, 0, len1);

        }
        stream.close();
        StringBuffer raw = new StringBuffer(bytes.toString());
        int beginIndex = raw.indexOf("<?");
        // If the body has no "<?", indexOf returns -1 and substring throws, which also ends in
        // null through findProviderFromServer.
        raw = new StringBuffer(raw.substring(beginIndex));
        String rawXml = raw.substring(0);
        Provider pr = findProviderForDomain(domain, rawXml);

        return pr;
    }

    /**
     * Streaming match: a provider start tag whose domain matches case-insensitively creates a
     * Provider, and later incoming and outgoing tags fill its hosts. The provider end tag returns
     * it, so the first matching entry wins. It returns null at the end of the document or on a
     * number, IO or parse error.
     */
    private static Provider findProviderForDomain(String domain, String rawXml) {
        XmlPullParser xml = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            xml = factory.newPullParser();
            xml.setInput(new StringReader(rawXml));

            int eventType = xml.getEventType();
            Provider provider = null;
            try {
                while (true) {
                    // The loop calls next() first, which skips the START_DOCUMENT event read
                    // above.
                    if ((eventType = xml.next()) == XmlPullParser.END_DOCUMENT) {
                        break;
                    } else if (eventType == XmlPullParser.START_TAG &&
                            "provider".equals(xml.getName()) &&
                            domain.equalsIgnoreCase(getXmlAttribute(xml, "domain"))) {
                        provider = new Provider();
                        provider.id = getXmlAttribute(xml, "id");
                        provider.label = getXmlAttribute(xml, "label");
                        provider.domain = getXmlAttribute(xml, "domain");
                        provider.note = getXmlAttribute(xml, "note");
                        provider.securityType = getXmlAttribute(xml, "securityType");
                        provider.securityTypeSmtp = getXmlAttribute(xml, "securityTypeSmtp");
                        // A missing or non-numeric accountType or smtpport throws
                        // NumberFormatException, caught below, so the whole lookup returns null.
                        provider.accountType = Integer.parseInt(getXmlAttribute(xml, "accountType"));
                        provider.smtpPort = Integer.parseInt(getXmlAttribute(xml, "smtpport"));
                    } else if (eventType == XmlPullParser.START_TAG &&
                            "incoming".equals(xml.getName()) &&
                            provider != null) {
                        String sUri = getXmlAttribute(xml, "uri");
                        provider.incoming = sUri.substring(sUri.indexOf("//"));
                        provider.incoming = provider.incoming.replaceAll("/", "");
                    } else if (eventType == XmlPullParser.START_TAG &&
                            "outgoing".equals(xml.getName()) &&
                            provider != null) {
                        String sUri = getXmlAttribute(xml, "uri");
                        provider.outgoing = sUri.substring(sUri.indexOf("//"));
                        provider.outgoing = provider.outgoing.replaceAll("/", "");
                    } else if (eventType == XmlPullParser.END_TAG &&
                            "provider".equals(xml.getName()) &&
                            provider != null) {
                        return provider;
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same matching as the string version but reads the bundled providers resource. It
     * closes the parser on both return paths, and any exception is logged and gives null.
     */
    private static Provider findProviderForDomain(String domain, Context c) {
        try {
            // This must happen before the first getXmlAttribute call, which reads the static
            // context.
            context = c;
            XmlResourceParser xml = context.getResources().getXml(R.xml.providers);
            Provider provider = null;
            while (true) {
                int eventType = xml.next();
                if (eventType == XmlResourceParser.END_DOCUMENT) {
                    xml.close();
                    return null;
                } else if (eventType == XmlResourceParser.START_TAG &&
                        "provider".equals(xml.getName()) &&
                        domain.equalsIgnoreCase(getXmlAttribute(xml, "domain"))) {
                    provider = new Provider();
                    provider.id = getXmlAttribute(xml, "id");
                    provider.label = getXmlAttribute(xml, "label");
                    provider.domain = getXmlAttribute(xml, "domain");
                    provider.note = getXmlAttribute(xml, "note");
                    provider.securityType = getXmlAttribute(xml, "securityType");
                    provider.securityTypeSmtp = getXmlAttribute(xml, "securityTypeSmtp");
                    provider.accountType = Integer.parseInt(getXmlAttribute(xml, "accountType"));
                    provider.smtpPort = Integer.parseInt(getXmlAttribute(xml, "smtpport"));
                } else if (eventType == XmlResourceParser.START_TAG &&
                        "incoming".equals(xml.getName()) &&
                        provider != null) {
                    String sUri = getXmlAttribute(xml, "uri");
                    provider.incoming = sUri.substring(sUri.indexOf("//"));
                    provider.incoming = provider.incoming.replaceAll("/", "");
                } else if (eventType == XmlResourceParser.START_TAG &&
                        "outgoing".equals(xml.getName()) &&
                        provider != null) {
                    String sUri = getXmlAttribute(xml, "uri");
                    provider.outgoing = sUri.substring(sUri.indexOf("//"));
                    provider.outgoing = provider.outgoing.replaceAll("/", "");
                } else if (eventType == XmlResourceParser.END_TAG &&
                        "provider".equals(xml.getName()) &&
                        provider != null) {
                    xml.close();
                    return provider;
                }
            }
        } catch (Exception e) {
            Logger.e("<<>>", "Error while trying to load provider settings.", e);
            return null;
        }
    }

    /**
     * An attribute may be literal text or a string-resource reference. A non-zero resource id is
     * resolved through context; otherwise the raw text is returned, which is null when the
     * attribute is absent.
     */
    private static String getXmlAttribute(XmlResourceParser xml, String name) {
        int resId = xml.getAttributeResourceValue(null, name, 0);
        if (resId == 0) {
            return xml.getAttributeValue(null, name);
        } else {
            return context.getString(resId);
        }
    }

    /**
     * A parsed remote document carries no resource ids, so only raw attribute values are read.
     */
    private static String getXmlAttribute(XmlPullParser xml, String name) {
        return xml.getAttributeValue(null, name);
    }

    /**
     * One parsed provider entry; setHost copies its account type, security types, SMTP port, hosts
     * and note into the static fields.
     */
    static class Provider implements Serializable {
        private static final long serialVersionUID = 8511656164616538989L;
        public String id;
        public String label;
        public String domain;
        public int accountType;
        public String incoming;
        public String incomingUsernameTemplate;
        public URI incomingUriTemplate;
        public String outgoing;
        public String outgoingUsernameTemplate;
        public URI outgoingUriTemplate;
        public String note;
        public String securityType;
        public String securityTypeSmtp;
        public int smtpPort;
    }

    /**
     * Restores the declared defaults, except that emailCheckFrequncy becomes 5 and read becomes
     * true instead of 0 and false; fallback and the saved provider are left unchanged.
     */
    public static void clear() {
        emailId = "";
        password = "";
        host = "";
        port = -1;
        socketFactory = "";
        store = "";
        folder = "";
        socketFactoryClass = "";
        socketFactoryFallback = "";
        socketFactoryPort = "";
        securityType = "";
        securityTypeSmtp = "";
        connectionError = "";
        accountType = DEFAULT;
        provider = "";
        emailCheckFrequncy = 5;
        read = true;
        note = "";
        smtpPort = 465;
        smtpHost = "";
    }
}
